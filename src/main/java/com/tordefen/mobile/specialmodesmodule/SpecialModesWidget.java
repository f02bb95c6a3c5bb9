/*
 * Shows a summary of the special modes on the current contract. getView inflates and caches the
 * layout once, sets up the icon views and then calls updateWidgetView. updateWidgetView reads the
 * signed-in user's current contract and counts the special modes that are switched on and not yet
 * expired. From that count it picks the icon glyph, the status text and the last-update date.
 * updateWidgetView does nothing until getView has created the view, and it relies on txtInfo,
 * which only getView assigns.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.ContractFleet;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.cobraserverlibrary.models.UserFleet;

import java.util.ArrayList;
import java.util.Date;

public class SpecialModesWidget implements UIWidget {

    /**
     * Root view cached by getView. It stays null until the first getView call, and
     * updateWidgetView checks for that.
     */
    private View view = null;
    private int widget_title_max_chars_lenght = 18;
    private TextView lastUpdate;
    private TextView txtInfo;
    private ImageView imgView;
    private int textInfo = 0;

    @Override
    public void updateWidgetView(Context ctx) {
        // Both guards make the call do nothing before getView has run or when no context is given.
        if (view != null && ctx != null) {

            User user = CobraAppLib_.getInstance_(ctx).getServerLib().getUser();
            // c is null when there is no user or the user has no contracts. Otherwise it is the
            // contract at the index stored in the app prefs.
            Contract c = user == null || user.getContracts().isEmpty() ? null : user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
            imgView = (ImageView) view.findViewById(R.id.imgView);
            lastUpdate = (TextView) view.findViewById(R.id.specialmodesW_last_update);
            // txtInfo is hidden first, so it stays hidden unless a branch below shows it. With no
            // contract the method returns here and leaves the date and icon as they were.
            txtInfo.setVisibility(View.GONE);
            if (c == null) {
                return;
            }

            TextDrawable textDrawable = new TextDrawable(ctx);
            textDrawable.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
            Typeface custom_font = CobraAppLib_.getInstance_(ctx).getFleetAppIconsFont();
            textDrawable.setTypeface(custom_font);

            // number of special modes that are active and not yet expired
            int spm_elem = 0;

            // A mode counts only when its flag is set and its expiry is non-null and in the
            // future. For example, garage mode active until tomorrow plus transport mode active
            // until yesterday gives spm_elem 1.
            if(c.protectionDeactivationActive && c.forceUnsetModeExp != null && c.forceUnsetModeExp.after(new Date())){
                spm_elem += 1;
            }
            if(c.garageModeActive && c.garageModeExp != null && c.garageModeExp.after(new Date())){
                spm_elem += 1;
            }
            if(c.transportModeActive && c.transportModeExp != null && c.transportModeExp.after(new Date())){
                spm_elem += 1;
            }


            if (!CobraAppLib_.getInstance_(ctx).getServerLib().getUser().getContracts().isEmpty()) {

                User u =
                        CobraAppLib_.getInstance_(ctx).getServerLib().getUser();
                UserFleet uf = (UserFleet) u;
                if (u != null) {
                    // The date comes from the contract at the current index. A null date is
                    // replaced by the current time, so the widget then shows now as the last
                    // update.
                    Date d = u.getContract(Prefs.getAppPrefs().getCurrentContractIndex()).specialModeStatusDate;
                    if (d == null) {
                        d = new Date();
                    }
                    String s = Utils.formatDate(d);
                    lastUpdate.setText(s);
                } else {
                    lastUpdate.setText("");
                }

                // With no active mode the widget shows the privacy-mode status. A state containing
                // FORCED takes precedence, then the privacyMode flag chooses ON or OFF. A contract
                // that is not a ContractFleet always gets OFF.
                if (spm_elem == 0) {
                    ContractFleet cf = c instanceof ContractFleet ? (ContractFleet) c : null;
                    txtInfo.setVisibility(View.VISIBLE);
                    textDrawable.setText("b");
                    imgView.setImageDrawable(textDrawable);

                    int message = R.string.privacymode_OFF;
                    if (cf != null && cf.privacyModestate != null && cf.privacyModestate.contains("FORCED")) {
                        message = R.string.privacymode_FORCED;
                    } else {
                        if (cf != null && cf.privacyMode) {
                            message = R.string.privacymode_ON;
                        } else {
                            message = R.string.privacymode_OFF;
                        }
                    }
                    txtInfo.setText(message);

                } else if (spm_elem > 1) {
                    // With two or three active modes only the icon is set, and txtInfo stays
                    // hidden from the earlier step.
                    textDrawable.setText("b");
                    imgView.setImageDrawable(textDrawable);
                    ArrayList<String> text = new ArrayList<>();

                    if(c.protectionDeactivationActive && c.forceUnsetModeExp != null && c.forceUnsetModeExp.after(new Date())){
                    }
                    if(c.garageModeActive && c.garageModeExp != null && c.garageModeExp.after(new Date())){
                    }
                    if(c.transportModeActive && c.transportModeExp != null && c.transportModeExp.after(new Date())){
                    }

                } else {
                    // Exactly one mode is active here. The checks run in the same order as the
                    // count, and the first match sets both the text and its glyph.
                    if(c.protectionDeactivationActive && c.forceUnsetModeExp != null && c.forceUnsetModeExp.after(new Date())){
                        txtInfo.setVisibility(View.VISIBLE);
                        txtInfo.setText(ctx.getString(R.string.sm_protection_deactivation_active));
                        textDrawable.setText("K");
                        imgView.setImageDrawable(textDrawable);
                    }
                    else if(c.garageModeActive && c.garageModeExp != null && c.garageModeExp.after(new Date())){
                        txtInfo.setVisibility(View.VISIBLE);
                        txtInfo.setText(ctx.getString(R.string.sm_garage_mode_active));
                        textDrawable.setText("g");
                        imgView.setImageDrawable(textDrawable);
                    }
                    else if(c.transportModeActive && c.transportModeExp != null && c.transportModeExp.after(new Date())){
                        txtInfo.setVisibility(View.VISIBLE);
                        txtInfo.setText(ctx.getString(R.string.sm_transport_mode_active));
                        textDrawable.setText("L");
                        imgView.setImageDrawable(textDrawable);
                    }
                }
            }


        }
    }

    @Override
    public String getTitle() {
        // Uses the static context on CobraAppLib_ rather than a context passed in by the caller.
        return CobraAppLib_.context.getString(R.string.title);
    }

    @Override
    public View getView(Context ctx,
                        int pref_width,
                        int pref_height) {


        // The layout is inflated only once. Later calls return the cached view for any context,
        // and pref_width and pref_height are not used.
        if (view == null) {

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the caller attaches the returned view.
            view = inflater.inflate(R.layout.specialmodes_widget_layout, null);
            view.setBackgroundColor(Color.WHITE);
            imgView = (ImageView) view.findViewById(R.id.imgView);
            TextDrawable textDrawable = new TextDrawable(ctx);
            textDrawable.setText("b");
            textDrawable.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
            Typeface custom_font = CobraAppLib_.getInstance_(ctx).getFleetAppIconsFont();
            textDrawable.setTypeface(custom_font);
            imgView.setImageDrawable(textDrawable);

            txtInfo = (TextView) view.findViewById(R.id.txtInfo);
            TextView smw_icon = (TextView) view.findViewById(R.id.specialmodesW_calendar_icon);
            smw_icon.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
            smw_icon.setTypeface(custom_font);

            // Fills the view with current data right after setup, once txtInfo has been assigned.
            updateWidgetView(ctx);

        }
        return view;
    }

    @Override
    public Point getPreferredSize() {
        // No preferred size is given; callers receive null.
        return null;
    }

    public int getTextInfo() {
        return textInfo;
    }

    public void setTextInfo(int txt) {
        this.textInfo = txt;
    }
}
