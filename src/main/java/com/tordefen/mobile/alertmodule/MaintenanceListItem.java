/*
 * Builds one expandable row for a maintenance record held in a JSONObject. The row shows a
 * title-cased "name - type" header, the status, an icon, and a hidden container of detail rows.
 * Only the JSONObject constructor fills in data and click handling; the other constructors just
 * inflate the layout. Clicking the row or its title collapses every MaintenanceListItem sibling in
 * the same parent LinearLayout and then toggles this row's details. The static expand and collapse
 * methods animate the details container's height and rotate the row's arrow.
 */
package com.tordefen.mobile.alertmodule;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MaintenanceListItem extends LinearLayout {

    /**
     * Assigned only by init(JSONObject), so it stays null for items created through the other
     * constructors.
     */
    CobraAppLib appLib  = null;

    public MaintenanceListItem(Context context) {
        super(context);
        init();
    }

    /**
     * Throws ParseException when a maintenance date is present but does not match the expected
     * timestamp pattern.
     */
    public MaintenanceListItem(Context context, JSONObject data) throws ParseException {
        super(context);
        init(data);
    }

    public MaintenanceListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaintenanceListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    public void init() {
        inflate(getContext(), R.layout.maintenance_list_item, this);

    }
    /**
     * Each call inflates the layout and appends eight detail rows, so calling it twice on one item
     * duplicates its content.
     */
    public void init(JSONObject data) throws ParseException {

        // Must be set before the typeface and color calls below, which dereference it.
        appLib = CobraAppLib_.getInstance_(null);

        inflate(getContext(), R.layout.maintenance_list_item, this);

        StringBuffer stringbfName = new StringBuffer();
        // Each run of letters (matched case-insensitively) is rewritten with its first letter
        // upper-case and the rest lower-case, for example "OIL change" becomes "Oil Change". Text
        // between the runs is copied through by appendReplacement and by appendTail in the setText
        // call below.
        Matcher m_name = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(data.optString("name"));
        while (m_name.find()) {
            m_name.appendReplacement(stringbfName, m_name.group(1).toUpperCase() + m_name.group(2).toLowerCase());
        }
        // Same title-casing for the type. A missing key yields "", so the header can read " - "
        // when both fields are absent.
        StringBuffer stringbfType = new StringBuffer();
        Matcher m_type = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(data.optString("type"));
        while (m_type.find()) {
            m_type.appendReplacement(stringbfType, m_type.group(1).toUpperCase() + m_type.group(2).toLowerCase());
        }

        ((TextView) findViewById(R.id.event_name)).setText(m_name.appendTail(stringbfName).toString()+" - "+ m_type.appendTail(stringbfType).toString());
        // optString returns the text "null" for a JSON null and "" for an absent key; both skip
        // the parser.
        String dateStringLastMaintenance = "";
        if (!"null".equals(data.optString("lastMaintenanceDate")) && !data.optString("lastMaintenanceDate").isEmpty()) {
            // The trailing 'Z' is a literal, not a zone, so setTimeZone on the next line makes the
            // parser read the timestamp as UTC. A value with no fractional-seconds part fails to
            // parse and the exception leaves the constructor.
            SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
            fm.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The parsed Date is handed, with the flag true, to the framework's date formatter;
            // the resulting text feeds the last-maintenance detail row.
            dateStringLastMaintenance = com.tordefen.mobile.appframework.Utils.formatDateTime(fm.parse(data.optString("lastMaintenanceDate")),true);

        }
        String dateStringMaintenance = "";
        // Same null/empty guard and UTC parsing as the last-maintenance date, applied to the
        // scheduled maintenance date.
        if (!"null".equals(data.optString("maintenanceDate")) && !data.optString("maintenanceDate").isEmpty()) {
            final SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
            fm.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateStringMaintenance = com.tordefen.mobile.appframework.Utils.formatDateTime(fm.parse(data.optString("maintenanceDate")), true);
        }
        ((TextView) findViewById(R.id.event_description)).setText(data.optString("status"));
        ((TextView) findViewById(R.id.event_name)).setTypeface(appLib.getAppFont(), Typeface.BOLD);
        ((TextView) findViewById(R.id.event_description)).setTypeface(appLib.getAppFont());
        ((TextView) findViewById(R.id.arrow)).setTypeface(appLib.getAppIconsFont());
        // The icon is a single glyph code drawn in the fleet icon font and tinted with the
        // configured primary color.
        TextView maintenance_icon = (TextView) findViewById(R.id.textView);
        maintenance_icon.setTypeface(appLib.getFleetAppIconsFont());
        maintenance_icon.setTextColor(appLib.getAppConfig().getPrimaryColor());
        maintenance_icon.setText("L");
        LinearLayout info_box = (LinearLayout) findViewById(R.id.contract_info_container);
        Resources res = getResources();
        String maintenance_reason = "";
        String maintenance_mileage_threshold = "";
        if (data.optString("insuranceClaimReason") != "null") {
            maintenance_reason = data.optString("insuranceClaimReason");
        }
        if(data.optString("oncomingMileageThreshold")!= "null"){
            maintenance_mileage_threshold = data.optString("oncomingMileageThreshold");
        }

        if(data.optString("oncomingMileageThreshold")!= "null"){
            double mdThreshold = data.optDouble("oncomingMileageThreshold");
            double mileage_cur = data.optDouble("current_vehicle_mileage");
            double mileage_km = mdThreshold - mileage_cur;
            String mdThresholdKm = String.format("%.2f", mileage_km);

        }
        String maintenance_mileage_last = "";
        String maintenance_mileage_cur_mileage = "";

        if(data.optString("lastMaintenanceMileage")!= "null"){
            maintenance_mileage_last = data.optString("lastMaintenanceMileage");
        }
        if(data.optString("maintenanceMileage")!= "null"){
            maintenance_mileage_cur_mileage = data.optString("maintenanceMileage");
        }

        // Rows are appended in this fixed order. Type, status and name use the raw JSON text, not
        // the title-cased header text.
        info_box.addView(new InfoItem(this.getContext(), res.getString(R.string.maintenance_type), data.optString("type")));
        info_box.addView(new InfoItem(this.getContext(), res.getString(R.string.maintenance_status), data.optString("status")));
        info_box.addView(new InfoItem(this.getContext(), res.getString(R.string.maintenance_name), data.optString("name")));
        info_box.addView(new InfoItem(this.getContext(), res.getString(R.string.maintenance_reason), maintenance_reason));
        info_box.addView(new InfoItem(this.getContext(), res.getString(R.string.maintenance_lastmaintenanceMileage), maintenance_mileage_last));
        info_box.addView(new InfoItem(this.getContext(), res.getString(R.string.maintenance_lastmaintenanceDate), dateStringLastMaintenance));
        info_box.addView(new InfoItem(this.getContext(), res.getString(R.string.maintenance_maintenanceMileage), maintenance_mileage_cur_mileage));
        info_box.addView(new InfoItem(this.getContext(), res.getString(R.string.maintenance_maintenanceDate), dateStringMaintenance));

       // The parent is cast to LinearLayout, so the item must sit directly in one. The loop also
       // collapses this item's own box. Collapse sets GONE only on its last animation frame, so
       // the visibility check below still sees the state from before the loop and the click
       // toggles. The exact class comparison skips subclasses.
       this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                LinearLayout box = (LinearLayout) v.findViewById(R.id.contract_info_main_container);
                LinearLayout contract_container = (LinearLayout)v.getParent();
                for(int j=0;j<contract_container.getChildCount();j++){
                    if(contract_container.getChildAt(j).getClass()==MaintenanceListItem.class){

                        collapse(contract_container.getChildAt(j).findViewById(R.id.contract_info_main_container));
                    }
                }

                if(box.getVisibility()==View.GONE)
                    expand(box);
                else
                    collapse(box);


            }});

        // A click listener on the title makes it handle its own taps instead of passing them to
        // the row. It therefore repeats the row logic, reaching the item through the outer
        // instance rather than the clicked view.
        this.findViewById(R.id.event_name).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                LinearLayout box = (LinearLayout) MaintenanceListItem.this.findViewById(R.id.contract_info_main_container);
                LinearLayout contract_container = (LinearLayout) MaintenanceListItem.this.getParent();
                for(int j=0;j<contract_container.getChildCount();j++){
                    if(contract_container.getChildAt(j).getClass()==MaintenanceListItem.class){

                        collapse(contract_container.getChildAt(j).findViewById(R.id.contract_info_main_container));
                    }
                }
                if(box.getVisibility()== View.GONE)
                    expand(box);
                else
                    collapse(box);
            }
        });
    }

    /**
     * Does nothing unless the view is hidden. The parent must already be laid out so its width is
     * known, and it must contain a TextView with id arrow.
     */
    public static void expand(final View v) {

        if(v.getVisibility()!=View.VISIBLE) {
            // The content is measured at the parent's width with unbounded height; the result
            // drives the animation end value.
            v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // A 300 px result means the height grows toward 300, reaching 150 px when the
            // interpolated time is 0.5.
            final int targetHeight = v.getMeasuredHeight();

            // Starting at zero height keeps the first frame from showing the full content. It also
            // clears the pixel height that collapse leaves in the layout params.
            v.getLayoutParams().height = 0;
            v.setVisibility(View.VISIBLE);
            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // On the final frame the height is set back to WRAP_CONTENT instead of a
                    // pixel size.
                    v.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT: (int)(targetHeight * interpolatedTime);
                    // Changing the layout params does not trigger a new layout by itself.
                    v.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    // Tells the animation framework that the view's bounds change on every frame.
                    return true;
                }
            };

            a.setDuration(700);
            a.setInterpolator(new DecelerateInterpolator(2));
            v.startAnimation(a);
            // The arrow turns from 0 to 180 degrees around its center. setFillAfter keeps it
            // turned once the animation ends.
            TextView arrow = (TextView) ((View)v.getParent()).findViewById(R.id.arrow);
            RotateAnimation rotate = new RotateAnimation(0, 180, arrow.getWidth()/2, arrow.getHeight()/2);
            rotate.setDuration(400);
            rotate.setFillAfter(true);
            arrow.startAnimation(rotate);
        }
    }

    /**
     * Does nothing when the view is already GONE. The arrow rotation runs in reverse of expand,
     * from 180 back to 0.
     */
    public static void collapse(final View v) {
        if(v.getVisibility()!=View.GONE) {
            // Uses the height from the last measure pass, so the view must have been measured
            // already.
            final int initialHeight = v.getMeasuredHeight();

            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // On the last frame the view is hidden rather than set to 0 height, so its
                    // pixel height remains in the layout params.
                    if (interpolatedTime == 1) {
                        v.setVisibility(View.GONE);
                    } else {
                        // With a 300 px start and an interpolated time of 0.25, the height becomes
                        // 300 - 75 = 225.
                        v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        v.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            a.setDuration(700);
            a.setInterpolator(new DecelerateInterpolator(2));
            v.startAnimation(a);
            TextView arrow = (TextView) ((View) v.getParent()).findViewById(R.id.arrow);
            RotateAnimation rotate = new RotateAnimation(180, 0, arrow.getWidth() / 2, arrow.getHeight() / 2);
            rotate.setDuration(400);
            rotate.setFillAfter(true);
            arrow.startAnimation(rotate);
        }
    }

    /**
     * Shows a short toast with "Click " in front of the given text.
     */
    public void toast(String txt) {
        Toast.makeText(getContext(), "Click " + txt, Toast.LENGTH_SHORT).show();
    }
    public void setCarName(){
    }

}
