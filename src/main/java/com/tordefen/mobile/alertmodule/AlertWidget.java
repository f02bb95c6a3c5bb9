/*
 * Shows an alert summary tile for the current contract. getView inflates alert_widget_layout once,
 * styles the icon and the calendar glyph, and then calls updateWidgetView, which can be called
 * again later to refresh the tile. A refresh reads the user from the server library, takes the
 * contract at the index stored in Prefs, and fills in the last-update date and a line saying
 * whether that contract's alert list has entries. The inflated view and its children are cached in
 * fields, so one instance backs one view.
 */
package com.tordefen.mobile.alertmodule;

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

import java.util.Date;

public class AlertWidget implements UIWidget {

    private TextView lastUpdate;
    private TextView txtInfo;
    private View view = null;
    private int widget_title_max_chars_lenght = 18;
    private ImageView imgView;


    public void updateWidgetView(final Context ctx) {

        // This does nothing until getView has inflated the view, and also does nothing when ctx is
        // null.
        if (this.view != null && ctx != null) {
            // Reads the contract at the current preference index; it is null when the user is
            // missing or the index is outside the user's contracts.
            final User currentUser = CobraAppLib_.getInstance_(ctx).getServerLib().getUser();
            final int contractIndex = Prefs.getAppPrefs().getCurrentContractIndex();
            // The bounds check yields null instead of throwing. For example, a user with 2
            // contracts and a stored index of 2 gets a null contract.
            final Contract contract = (currentUser != null && currentUser.getContracts() != null && contractIndex >= 0 && contractIndex < currentUser.getContracts().size()) ? currentUser.getContract(contractIndex) : null;

            imgView = (ImageView)this.view.findViewById(R.id.imgView);

            lastUpdate = (TextView)view.findViewById(R.id.specialmodesW_last_update);
            txtInfo = (TextView)view.findViewById(R.id.txtInfo);
            // The info line starts hidden and is shown again only when a contract exists, so with
            // no contract it stays hidden.
            txtInfo.setVisibility(View.GONE);

            TextDrawable textDrawable= new TextDrawable(ctx);
            textDrawable.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
            Typeface custom_font = CobraAppLib_.getInstance_(ctx).getFleetAppIconsFont();
            textDrawable.setTypeface(custom_font);

            // Counts the modes that are both active and unexpired, and is 0 when there is no
            // contract. For example, garage mode active until tomorrow plus transport mode active
            // but already expired gives 1.
            int active_modes = contract == null ? 0 : (contract.protectionDeactivationActive && contract.forceUnsetModeExp != null && contract.forceUnsetModeExp.after(new Date())? 1 : 0) +
                    ((contract.garageModeActive && contract.garageModeExp != null && contract.garageModeExp.after(new Date())) ? 1 : 0) +
                    ((contract.transportModeActive && contract.transportModeExp != null && contract.transportModeExp.after(new Date())) ? 1 : 0);

            if (contract != null) {
                //Update the last status date label
                User user = CobraAppLib_.getInstance_(ctx).getServerLib().getUser();
                if (user != null) {
                    // When the contract has no status date, the label falls back to the current
                    // time.
                    Date today = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex()).specialModeStatusDate;
                    if (today == null) {
                        today = new Date();
                    }

                    String note = Utils.formatDate(today);
                    lastUpdate.setText(note);
                } else {
                    lastUpdate.setText("");
                }

                //Show the alert icon and whether the contract has alerts
                txtInfo.setVisibility(View.VISIBLE);
                textDrawable.setText("a");
                imgView.setImageDrawable(textDrawable);
                // The no-alerts text is the default. It is replaced only when the contract's
                // alertsList is non-null and has a length above zero.
                txtInfo.setText(R.string.alert_widget_NoAlerts);

                if (((ContractFleet) contract).alertsList != null && ((ContractFleet) contract).alertsList.length() > 0) {
                    txtInfo.setText(R.string.alert_widget_Alerts);
                }
            }
        }
    }

    @Override
    public String getTitle() {
        // The title comes from the static context held by CobraAppLib_, not from a context passed
        // in by the caller.
        return CobraAppLib_.context.getString(R.string.alert_widget_title);
    }

    @Override
    public View getView(Context ctx, int pref_width, int pref_height) {
        // Only the first call inflates the view. Later calls return the cached view, and the size
        // arguments have no effect.
        if (this.view == null) {
            LayoutInflater inflater = (LayoutInflater)ctx.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            // With a null root, the layout_ attributes on the XML root element are not applied, so
            // the host decides the sizing.
            view = inflater.inflate(R.layout.alert_widget_layout, null);

            view.setBackgroundColor(Color.WHITE);

            //Set icon
            imgView = (ImageView) view.findViewById(R.id.imgView);
            TextDrawable textDrawable = new TextDrawable(ctx);
            textDrawable.setText("a");
            textDrawable.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
            Typeface custom_font = CobraAppLib_.getInstance_(ctx).getFleetAppIconsFont();
            textDrawable.setTypeface(custom_font);
            imgView.setImageDrawable(textDrawable);

            txtInfo = (TextView) view.findViewById(R.id.txtInfo);

            final TextView smw_icon = (TextView) view.findViewById(R.id.specialmodesW_calendar_icon);
            smw_icon.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
            smw_icon.setTypeface(custom_font);

            // The freshly inflated view is filled immediately, so the first view returned already
            // shows the contract data.
            updateWidgetView(ctx);
        }
        return view;
    }

    @Override
    public Point getPreferredSize() {
        // No preferred size is given, and callers receive null.
        return null;
    }

}
