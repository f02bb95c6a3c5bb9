/*
 * Dashboard widget for missions. On its first call getView inflates the widget layout, sets up the
 * icon-font drawable and the calendar icon, and then lets updateWidgetView fill in the current
 * state. updateWidgetView reads the current user and the contract chosen by the index in app
 * preferences. With a contract it shows the status date, or the current time when none is stored,
 * together with the missions info text. The view and its child references are kept in fields and
 * reused.
 */
package com.tordefen.mobile.missionsmodule;

import android.content.Context;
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
import com.tordefen.mobile.cobraserverlibrary.models.User;

import java.util.Date;

public class MissionsWidget
    implements UIWidget
{

    /**
     * Cached root view. getView builds it only while it is null, so the context passed to later
     * calls is not used to rebuild it.
     */
    private View view;
    private ImageView imgView;
    private TextView lastUpdate;
    private TextView txtInfo;
    private int textInfo;
    private int widget_title_max_chars_lenght;

    public MissionsWidget()
    {
        widget_title_max_chars_lenght = 18;
        textInfo = 0;
    }

    public String getTitle()
    {
        return CobraAppLib_.context.getString(R.string.title_Missions);
    }

    /**
     * The pref_width and pref_height arguments are not read. The layout decides the widget's size.
     */
    public View getView(Context ctx, int pref_width, int pref_height)
    {
        if(view == null)
        {
            LayoutInflater mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.missions_widget_layout, null);
            // -1 is 0xFFFFFFFF as an ARGB int, which gives an opaque white background.
            view.setBackgroundColor(-1);
            imgView = (ImageView)view.findViewById(R.id.imgView);
            TextDrawable textDrawable = new TextDrawable(ctx);
            textDrawable.setText("M");
            textDrawable.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
            Typeface custom_font = CobraAppLib_.getInstance_(ctx).getFleetAppIconsFont();
            textDrawable.setTypeface(custom_font);
            imgView.setImageDrawable(textDrawable);
            txtInfo = (TextView)view.findViewById(R.id.txtInfo);
            TextView smw_icon = (TextView)view.findViewById(R.id.specialmodesW_calendar_icon);
            smw_icon.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
            smw_icon.setTypeface(custom_font);
            // Filling happens inside the null check, so the first getView already shows current
            // data. Later refreshes must call updateWidgetView directly.
            updateWidgetView(ctx);
        }
        return view;
    }

    public Point getPreferredSize()
    {
        return null;
    }

    public int getTextInfo()
    {
        return textInfo;
    }

    public void setTextInfo(int txt)
    {
        textInfo = txt;
    }

    public void updateWidgetView(Context ctx)
    {
        // Does nothing until getView has built the view, or when ctx is null.
        if(view != null && ctx != null)
        {
            User user = CobraAppLib_.getInstance_(ctx).getServerLib().getUser();
            // The contract is null when there is no user or the user has no contracts.
            Contract contract = user == null || user.getContracts().isEmpty() ? null : user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
            // Views are looked up again on every refresh. lastUpdate is assigned only here, so it
            // stays null until the first update.
            imgView = (ImageView)view.findViewById(R.id.imgView);
            lastUpdate = (TextView)view.findViewById(R.id.specialmodesW_last_update);
            // The info text stays hidden unless the user has at least one contract.
            txtInfo.setVisibility(View.GONE);
            TextDrawable textDrawable = new TextDrawable(ctx);
            textDrawable.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
            Typeface custom_font = CobraAppLib_.getInstance_(ctx).getFleetAppIconsFont();
            textDrawable.setTypeface(custom_font);
            if(contract != null)
            {
                if(user != null)
                {
                    // The contract is fetched again with the same preference index. If it has no
                    // status date, the current time is formatted instead, so the shown date
                    // becomes the moment of this refresh.
                    Date d = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex()).specialModeStatusDate;
                    if(d == null)
                        d = new Date();
                    String date = Utils.formatDate(d);
                    lastUpdate.setText(date);
                } else
                {
                    lastUpdate.setText("");
                }
                txtInfo.setVisibility(View.VISIBLE);
                textDrawable.setText("M");
                imgView.setImageDrawable(textDrawable);
                // The info text comes from the widget_Missions string resource. The icon is
                // redrawn as M with a new drawable on every refresh.
                int resourceString = R.string.widget_Missions;
                txtInfo.setText(resourceString);
            }
        }
    }
}
