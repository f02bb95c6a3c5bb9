/*
 * Row view for one mission entry, built on a LinearLayout. After its views are bound, init applies
 * the app font and theme colors from the shared library, and setTexts fills the labels and the
 * mission values. The fields are bound by MissionsItem_, so init and setTexts rely on them being
 * non-null, and a plain MissionsItem leaves them null.
 */
package com.tordefen.mobile.missionsmodule;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * Names the missions_item layout that MissionsItem_ inflates into this LinearLayout.
 */
@EViewGroup(resName="missions_item")
public class MissionsItem extends LinearLayout
{

    public MissionsItem(Context context)
    {
        super(context);
    }

    /**
     * Assigned during field initialisation, before any view is bound, using a null context.
     */
    CobraAppLib appLib = CobraAppLib_.getInstance_(null);
    @ViewById(resName="mode_icon")
    TextView modeIcon;
    @ViewById(resName="txtPoiLabel")
    TextView txtPoiLabel;
    @ViewById(resName="txtPoi")
    TextView txtPoi;
    @ViewById(resName="mode_title")
    TextView modeTitle;
    @ViewById(resName="mode_description")
    TextView modeDecription;
    @ViewById(resName="txtExecutionDateLabel")
    TextView txtExecutionDateLabel;
    @ViewById(resName="txtExecutionDate")
    TextView txtExecutionDate;
    @ViewById(resName="txtPercent")
    TextView txtPercent;
    @ViewById(resName="txtStatus")
    TextView txtStatus;

    /**
     * Called from MissionsItem_.onViewChanged once every field is bound. A layout missing one of
     * the ids would leave that field null, and the call on it here would throw.
     */
    @AfterViews
    void init()
    {
        modeIcon.setTextColor(appLib.getAppConfig().getPrimaryColor());
        modeIcon.setTypeface(appLib.getFleetAppIconsFont());
        txtPoiLabel.setTypeface(appLib.getAppFont());
        txtPoiLabel.setTextColor(appLib.getAppConfig().getDefaultTextColor());
        txtPoi.setTypeface(appLib.getAppFont());
        txtPoi.setTextColor(appLib.getAppConfig().getDefaultTextColor());
        // Style argument 1 is Typeface.BOLD, so the title and the percent are bold while the other
        // texts use the regular app font.
        modeTitle.setTypeface(appLib.getAppFont(), 1);
        modeTitle.setTextColor(appLib.getAppConfig().getDefaultTextColor());
        modeDecription.setTypeface(appLib.getAppFont());
        modeDecription.setTextColor(appLib.getAppConfig().getDefaultTextColor());
        txtExecutionDate.setTypeface(appLib.getAppFont());
        txtExecutionDate.setTextColor(appLib.getAppConfig().getDefaultTextColor());
        txtExecutionDateLabel.setTypeface(appLib.getAppFont());
        txtExecutionDateLabel.setTextColor(appLib.getAppConfig().getDefaultTextColor());
        txtPercent.setTypeface(appLib.getAppFont(), 1);
        txtPercent.setTextColor(appLib.getAppConfig().getDefaultTextColor());
        txtStatus.setTypeface(appLib.getAppFont());
        // Status uses the primary color, like the icon, which sets it apart from the
        // default-colored texts.
        txtStatus.setTextColor(appLib.getAppConfig().getPrimaryColor());
    }

    public void setTexts(String title, String description, String icon_text, String executionDate, String percent, String status, String poiNumber)
    {
        // Labels are reset from string resources on every call, so a row can be refilled
        // repeatedly. The other values are shown exactly as passed.
        txtPoiLabel.setText(R.string.missions_missions_poi);
        txtExecutionDateLabel.setText(R.string.missions_missions_executiondate);
        modeTitle.setText(title);
        modeIcon.setText(icon_text);
        modeDecription.setText(description);
        txtExecutionDate.setText(executionDate);
        txtPercent.setText(percent);
        txtStatus.setText(status);
        txtPoi.setText(poiNumber);
    }
}
