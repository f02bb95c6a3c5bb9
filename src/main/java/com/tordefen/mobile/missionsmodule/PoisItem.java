/*
 * Row view for one point of interest. Once its layout is bound, init applies the app fonts and
 * colors: the primary color for the icon and status, and the default text color for the title,
 * description and location. setTexts fills all five text views and shows "completed" for a reached
 * point or an empty status otherwise. It writes to the bound views, so it can only be called after
 * binding.
 */
package com.tordefen.mobile.missionsmodule;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;

import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(resName = "pois_item")
public class PoisItem extends LinearLayout {
    @ViewById(resName = "mode_icon")    TextView modeIcon;
    @ViewById(resName = "mode_title")   TextView modeTitle;
    @ViewById(resName = "mode_description")   TextView modeDescription;
    @ViewById(resName = "txt_location") TextView txtLocation;
    @ViewById(resName = "txt_status")   TextView txtStatus;

    boolean click_enabled       =true;
    boolean state               =false;
    boolean prevState           =true;
    long duration=0;
    Date expire=new Date();
    Date _selected_expire_date=new Date();

    private int current_mode_item=-1;

    /**
     * Obtained with a null context as soon as the item is constructed, before init uses it.
     */
    CobraAppLib appLib = CobraAppLib_.getInstance_(null);

    public PoisItem(Context context) {
        super(context);
    }

    @AfterViews
    void init(){
        modeIcon.setTextColor(appLib.getAppConfig().getPrimaryColor());
        // The icon uses the fleet icons font, which differs from the app icons font used in
        // OptionListAdapter.
        modeIcon.setTypeface(appLib.getFleetAppIconsFont());

        modeTitle.setTypeface(appLib.getAppFont(), Typeface.BOLD);
        modeTitle.setTextColor(appLib.getAppConfig().getDefaultTextColor());

        modeDescription.setTypeface(appLib.getAppFont());
        modeDescription.setTextColor(appLib.getAppConfig().getDefaultTextColor());

        txtLocation.setTextColor(appLib.getAppConfig().getDefaultTextColor());
        txtStatus.setTextColor(appLib.getAppConfig().getPrimaryColor());
    }

    public void setTexts(String title, String description, String icon_text, String location, boolean status){
        modeTitle.setText(title);
        modeDescription.setText(description);
        modeIcon.setText(icon_text);
        txtLocation.setText(location);
        // An unreached point gets an empty status, so nothing shows in the primary-colored status
        // text.
        String s = status?"completed":"";

        txtStatus.setText(s);
    }

}
