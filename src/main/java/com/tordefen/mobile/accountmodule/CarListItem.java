/*
 * Builds one expandable row of a car list from a contract and an optional telemetry summary. The
 * public init(Contract, CarTelemetrySummary) inflates the layout, fills in the car's name, colour
 * and plate, and styles the icon. It then branches on the signed-in user: fleet users get plate,
 * VIN, box and telemetry rows collected in infoList and added by showInfo, while other users get
 * contract number, type and dates. Tapping a row runs the static collapse on every sibling row,
 * then runs expand or collapse on this row's own container, which animates its height and rotates
 * its arrow.
 */
package com.tordefen.mobile.accountmodule;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.cobraserverlibrary.models.CarTelemetrySummary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.ContractFleet;
import com.tordefen.mobile.cobraserverlibrary.models.UserFleet;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(resName = "car_list_item")
public class CarListItem extends LinearLayout {

	/**
	 * Log tag used when displayValue catches a formatting failure.
	 */
	private static String TAG = CarListItem.class.getSimpleName();

    CobraAppLib appLib;
    /**
     * Holds the fleet-mode rows until showInfo adds them. It is cleared at the start of init so a
     * second init does not repeat rows.
     */
    private List<InfoItem> infoList = new ArrayList<InfoItem>();
    /**
     * Field initializers run after the LinearLayout constructor has set the context, so resources
     * are ready before any init body runs.
     */
    Resources res = getResources();
    /**
     * Picks the unit label and the unit conversion that displayValue applies.
     */
    private enum DATA_FORMAT {
    	VOLTAGE, FUEL_LEVEL, FUEL_CONSUMPTION, MILIAGE
    }

	/**
	 * The three standard View constructors only inflate the empty layout and set no data.
	 */
	public CarListItem(Context ctx) {
		super(ctx);
		init();
	}

	public CarListItem(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init();
	}

	public CarListItem(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		init();
	}

	/**
	 * Builds a row and fills it at once from a contract and an optional telemetry summary.
	 */
	public CarListItem(Context ctx, Contract data, CarTelemetrySummary carTelemetrySummary) {
		super(ctx);
		init(data, carTelemetrySummary);
	}

	/**
	 * Inflates the layout with this view as its root, so the layout's views become children of
	 * this row.
	 */
	public void init() {
		inflate(getContext(), R.layout.car_list_item, this);
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * The layout is inflated again here rather than through init(). Callers must pass data with a
	 * non-null asset, and the server library must hold a signed-in user.
	 */
	public void init(Contract data, CarTelemetrySummary carTelemetrySummary) {
		appLib = CobraAppLib_.getInstance_(null);

		infoList.clear();
        inflate(getContext(), R.layout.car_list_item, this);

        ((TextView) findViewById(R.id.car_name)).setText(data.asset.maker+" "+data.asset.model);
        ((TextView) findViewById(R.id.car_color)).setText(data.asset.color);
		((TextView) findViewById(R.id.plate_number)).setText(data.asset.plateNumber);

		((TextView) findViewById(R.id.car_name)).setTypeface(appLib.getAppFont());
		((TextView) findViewById(R.id.car_color)).setTypeface(appLib.getAppFont());
		((TextView) findViewById(R.id.plate_number)).setTypeface(appLib.getAppFont());
		((TextView) findViewById(R.id.arrow)).setTypeface(appLib.getAppIconsFont());

		TextView car_icon = (TextView) findViewById(R.id.car_icon);
		car_icon.setTypeface(this.appLib.getAppIconsFont());

        // The rounded icon background takes the configured primary colour, and the icon text takes
        // the matching text colour.
        GradientDrawable iconBackground = (GradientDrawable)getResources().getDrawable(R.drawable.shape);
        iconBackground.setColor(appLib.getAppConfig().getPrimaryColor());
        car_icon.setBackgroundDrawable(iconBackground);
        car_icon.setTextColor(appLib.getAppConfig().getPrimaryTextColor());

        // Fleet mode needs the user's runtime class to be exactly UserFleet, because Class.equals
        // does not match subclasses.
        if (appLib.getServerLib().getUser().getClass().equals(UserFleet.class)
        )
        { ///////////////// Fleet mode ////////////////////////


			if (appLib.getServerLib().getUser().getClass().equals(UserFleet.class)) {
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.RL);
				LinearLayout l2 = (LinearLayout) findViewById(R.id.l2);
				rl.removeView(l2);
			}

			LinearLayout contract_info_main_container = (LinearLayout) findViewById(R.id.contract_info_main_container);
			if (appLib.getServerLib().getUser().getClass().equals(UserFleet.class)) {
				contract_info_main_container.removeView((TextView) findViewById(R.id.label_contract_info));
			}

			// A fleet user's contract must be a ContractFleet, or this cast throws
			// ClassCastException.
			ContractFleet contractFleet = (ContractFleet)data;

			// Trims the label at its first colon, so a label such as "Plate:" becomes "Plate" to
			// match the other row labels.
			String plateNumberLabel = res.getString(R.string.plate_number);
			if (plateNumberLabel.indexOf(":") != -1)
				plateNumberLabel = plateNumberLabel.substring(0, plateNumberLabel.indexOf(":"));
			infoList.add(new InfoItem(getContext(), plateNumberLabel, contractFleet.asset.plateNumber));
			infoList.add(new InfoItem(getContext(), res.getString(R.string.label_vin), contractFleet.asset.vin));
			infoList.add(new InfoItem(getContext(), res.getString(R.string.label_box_serial), contractFleet.boxSerial));
			String statusStr = null;
			// The comparison ignores case. A null or any other status shows the not-active text,
			// because equalsIgnoreCase(null) returns false.
			if ("ACTIVE".equalsIgnoreCase(contractFleet.boxStatus) ) {
				statusStr = res.getString(R.string.label_account_status_active);
			}
			else {
				statusStr = res.getString(R.string.label_account_status_notactive);
			}
			infoList.add(new InfoItem(getContext(), res.getString(R.string.label_box_status), statusStr));


			// Telemetry rows are added only when a summary was passed. Each missing reading shows
			// the default empty-value text instead.
			if ( carTelemetrySummary != null ) {

				String EMPTY_TELEMETRIC_VALUE_DEFAULT = getContext().getString(R.string.label_accounut_default_empty_value);
				if (infoList == null) {
					infoList = new ArrayList<InfoItem>();
				}
				infoList.add(new InfoItem(getContext(), getResources().getString(
						R.string.label_accounut_battery_voltage),
						carTelemetrySummary.getBatteryVoltage() != null ? displayValue(carTelemetrySummary.getBatteryVoltage(), DATA_FORMAT.VOLTAGE) : EMPTY_TELEMETRIC_VALUE_DEFAULT));
				infoList.add(new InfoItem(getContext(), getResources().getString(
						R.string.label_accounut_total_fuel_comsumption),
						carTelemetrySummary.getFuelComsumption() != null ? displayValue(carTelemetrySummary.getFuelComsumption(), DATA_FORMAT.FUEL_CONSUMPTION) : EMPTY_TELEMETRIC_VALUE_DEFAULT));
				infoList.add(new InfoItem(getContext(), getResources().getString(
						R.string.label_accounut_fuel_level),
						carTelemetrySummary.getFuelLevel() != null ? displayValue(carTelemetrySummary.getFuelLevel(), DATA_FORMAT.FUEL_LEVEL) : EMPTY_TELEMETRIC_VALUE_DEFAULT));
				infoList.add(new InfoItem(getContext(), getResources().getString(
						R.string.label_accounut_total_odo_distance),
						carTelemetrySummary.getOdometerMileage() != null ? displayValue(carTelemetrySummary.getOdometerMileage(), DATA_FORMAT.MILIAGE) : EMPTY_TELEMETRIC_VALUE_DEFAULT));
			}

			showInfo(infoList);

		}
		else {
            // Contract rows go straight into the container. The last row hides its bottom border
            // so nothing is drawn below the final item.
            LinearLayout info_box = (LinearLayout) findViewById(R.id.contract_info_container);
			info_box.addView(new InfoItem(getContext(), res.getString(R.string.label_contract_number), data.contractNumber));
			info_box.addView(new InfoItem(getContext(), res.getString(R.string.label_contract_type), data.contractType));
			info_box.addView(new InfoItem(getContext(), res.getString(R.string.label_activation_date), Utils.formatDate(data.activationDate)));
			InfoItem ii = new InfoItem(getContext(), res.getString(R.string.label_expiration_date), Utils.formatDate(data.expirationDate));
			ii.findViewById(R.id.account_info_item_border_bottom).setVisibility(View.GONE);
			info_box.addView(ii);
		}

		// The tap collapses every sibling's container, this row's own included. collapse returns
		// at once for a container that is already GONE, and for a visible one it only starts an
		// animation. The check below therefore still sees this row's state from before the tap: an
		// open row closes, and a closed row opens while the others close.
		setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				LinearLayout box = (LinearLayout) v.findViewById(R.id.contract_info_main_container);
				// The row's parent must be a LinearLayout, and every child of it is expected to
				// hold a contract_info_main_container view.
				LinearLayout contract_container = (LinearLayout) v.getParent();

				for (int j = 0; j < contract_container.getChildCount(); j++) {
					collapse(contract_container.getChildAt(j).findViewById(R.id.contract_info_main_container));
				}


				if ( box.getVisibility() == View.GONE ) {
					expand(box);
				}
				else {
					collapse(box);
				}
			}

		});
	}

	/**
	 * Clears the container and adds the given items in list order. A null list leaves the
	 * container empty.
	 */
	private void showInfo(List<InfoItem> data) {
		LinearLayout info_box = (LinearLayout) findViewById(R.id.contract_info_container);
		info_box.removeAllViews();

		if (data != null) {
			for (InfoItem infoItem : data) {
				info_box.addView(infoItem);
			}
		}
	}

	/**
	 * Does nothing if the view is already visible. The view is measured at its parent's exact
	 * width with unlimited height to find its natural height. It then starts at height 0 and grows
	 * to that height.
	 */
	public static void expand(final View v) {

		if ( v.getVisibility() == View.VISIBLE )
			return;

		v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override protected void applyTransformation(float interpolatedTime, Transformation t) {
				// With DecelerateInterpolator(2.0) the interpolated time is 1-(1-t)^4. At half the
				// duration a 300 px target is already 0.9375*300 = 281 px tall. At the end the
				// height becomes WRAP_CONTENT, so later content changes can still resize the view.
				v.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override public boolean willChangeBounds() {
				return true;
			}
		};

		// time it needs to expand to its real height
		a.setDuration(700);
		a.setInterpolator(new DecelerateInterpolator(2.0f));
		v.startAnimation(a);

		// arrow animation
		TextView arrow = (TextView) ((View) v.getParent()).findViewById(R.id.arrow);
		RotateAnimation rotate =
				new RotateAnimation(0, 180, arrow.getWidth()/2, arrow.getHeight()/2);

		rotate.setDuration(400);
		rotate.setFillAfter(true);
		arrow.startAnimation(rotate);

	}

	/**
	 * Does nothing if the view is already GONE. It shrinks from the height measured at the last
	 * layout pass and becomes GONE only on the final frame.
	 */
	public static void collapse(final View v) {
		if ( v.getVisibility() == View.GONE )
			return;

		final int initialHeight = v.getMeasuredHeight();
		Animation a = new Animation() {
			@Override protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					// With a 300 px start, half the duration gives 300 - 281 = 19 px because of
					// the decelerating curve.
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(700);
		a.setInterpolator(new DecelerateInterpolator(2.0f));
		v.startAnimation(a);

		// arrow animation
		TextView arrow = (TextView) ((View) v.getParent()).findViewById(R.id.arrow);
		// Turns the arrow back from 180 to 0 degrees, undoing the rotation that expand applied.
		RotateAnimation rotate =
				new RotateAnimation(180, 0, arrow.getWidth()/2, arrow.getHeight()/2);

		rotate.setDuration(400);
		rotate.setFillAfter(true);
		arrow.startAnimation(rotate);
	}

	public void setCarName() {
		
	}

	/**
	 * Shows a short toast with "Click " before the given text.
	 */
	public void toast(String txt) {
		Toast.makeText(getContext(), "Click "+txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns null for a null value. With no format it returns value.toString(). When the
	 * distance-units preference is exactly "mi, mph", volumes and distances are converted and
	 * labelled imperially; otherwise metric labels are used. Any exception is logged and null is
	 * returned. String.format follows the default locale, so the decimal separator can differ by
	 * device.
	 */
	private String displayValue(Float value, DATA_FORMAT format) {
		String returnValue = null;
		String units = Prefs.getAppPrefs().getDistanceUnits();
		try {
			if (value != null) {

				if (format != null) {
					if (format == DATA_FORMAT.VOLTAGE) {  // Battery
						// For example, 12.36 volts gives "12.4" followed by a space and the
						// voltage unit string.
						returnValue = String.format("%.1f", value).concat(" ")
								.concat(getResources().getString(R.string.label_accounut_voltage_unit));
					}
					else if ( format == DATA_FORMAT.FUEL_CONSUMPTION ) {
						// Fuel consumption uses litres unless the imperial setting is active, in
						// which case it converts to gallons before formatting.
						String volStr = "L."; // Default

						if ("mi, mph".equals(units)) {
							volStr = "gal";
							value = Utils.convertLitresToGallons(value);
						}
						returnValue = String.format("%.1f %s", value, volStr);
					}
					else if (format == DATA_FORMAT.FUEL_LEVEL){ // fuel
						// Fuel level uses the same litre-to-gallon rule as consumption.
						String volStr = "L."; // Default
						if ("mi, mph".equals(units)) {
							volStr = "gal";
							value = Utils.convertLitresToGallons(value);
						}
						returnValue = String.format("%.1f %s", value, volStr);
					}
					else if (format == DATA_FORMAT.MILIAGE){ // distance
						// Odometer readings are taken as kilometres and converted to miles under
						// the imperial setting.
						String dstStr = "km"; // Default
						if ("mi, mph".equals(units)) {
							dstStr = "mi";
							value = Utils.convertKmToMiles(value);
						}
						returnValue = String.format("%.1f %s", value, dstStr);
					}
				} else {
					returnValue = value.toString();
				}
			}
		} catch ( Exception e ) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}

		return returnValue;
	}
}
