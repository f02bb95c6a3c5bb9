/*
 * Shows how far the current contract's vehicle has been driven against its forecast, and what
 * share of that distance was not counted as no-GPS, as an arc, landscape bars and kilometre texts.
 * Customer data arrives as a sticky event-bus event while the fragment is started, is cached in
 * infosData and is drawn by updateView. onResume redraws from that cache after a delay. initViews
 * styles the icon views once they are bound, and both info buttons open the same dialog.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EFragment(resName="fragment_usage")
public class UsageFragment extends CobraBaseFragment {

    public UsageFragment() {
        // The instance survives configuration changes, so the cached infosData outlives a rotation
        // while the views are rebuilt.
        setRetainInstance(true);
    }

    @ViewById
    UsageView usageView;
    @ViewById
    TextView lbPercSP;
    @ViewById
    TextView icDWSP;

    @ViewById
    TextView icKWS;
    @ViewById
    TextView txtKWS;

    @ViewById
    TextView icTK;
    @ViewById
    TextView txtTK;

    @ViewById
    TextView icFD;
    @ViewById
    TextView txtFD;
    @ViewById
    Button btdbInfo1;

    @ViewById
    View barDrivenWithSmartphoneBg;
    @ViewById
    View barDrivenWithSmartphone;
    @ViewById
    View barForecastedBg;
    @ViewById
    View barForecasted;

    @ViewById(resName = "bh_usage_info_button")
    FloatingActionButton infoButton;

    /**
     * Holds the latest data from the event bus. It stays null until the first event, and while it
     * is null onResume draws nothing.
     */
    private JSONObject infosData;


    @AfterViews
    public void initViews() {
        icDWSP.setTypeface(appLib.getAppIconsFont());
        icDWSP.setTextColor(appConfig().getPrimaryColor());

        // One drawable object becomes the background of all three round icons, so the primary
        // colour set here applies to each of them.
        GradientDrawable shapeDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.db_shape);
        shapeDrawable.setColor(appConfig().getPrimaryColor());
        icKWS.setBackgroundDrawable(shapeDrawable);
        icKWS.setTypeface(appLib.getAppIconsFont());
        icKWS.setTextColor(appConfig().getPrimaryTextColor());
        icKWS.setText("3");

        icTK.setBackgroundDrawable(shapeDrawable);
        icTK.setTypeface(appLib.getAppIconsFont());
        icTK.setTextColor(appConfig().getPrimaryTextColor());
        icTK.setText("f");

        icFD.setBackgroundDrawable(shapeDrawable);
        icFD.setTypeface(appLib.getAppIconsFont());
        icFD.setTextColor(appConfig().getPrimaryTextColor());
        icFD.setText("M");

        // View lookup yields null when the layout has no view with that id, so these two are
        // guarded; the other icon views are used unchecked.
        if (btdbInfo1!=null) {
            btdbInfo1.setTypeface(appLib.getAppIconsFont());
            btdbInfo1.setTextColor(appConfig().getAccentColor());
        }

        if (infoButton!=null) {
            infoButton.setBackgroundTintList(ColorStateList.valueOf(appConfig().getAccentColor()));

            TextDrawable drawable = new TextDrawable(CobraAppLib_.context);
            drawable.setTextColor(appConfig().getAccentTextColor());
            drawable.setText("C");
            drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            Typeface custom_font = Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName());
            drawable.setTypeface(custom_font);
            infoButton.setImageDrawable(drawable);
        }
    }

    // Register to the event bus using the method with yours thread mode
    @Override
    public void onStart() {
        super.onStart();
        // registerSticky also delivers the last posted sticky event at once, so data posted before
        // this fragment started is still shown.
        EventBus.getDefault().registerSticky(this);
    }

    // Unregister from the event bus
    @Override
    public void onStop() {
        // While unregistered, only the latest sticky event is received on the next start.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // The method must be public
    public void onEventMainThread(DrivingBehaviourActivity.CustomerInfosDataUpdated e) {
        // Delivered on the main thread. The data is cached before drawing so onResume can redraw
        // it.
        this.infosData = e.customerInfosData;
        updateView(e.customerInfosData);
    }


    @Override
    public void onResume() {
        super.onResume();

        if (infosData!=null) {
            // Redraws one second after resume. The landscape bars use the background bar's
            // measured width, which reads 0 before the view has been laid out.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateView(infosData);
                }
            }, 1000);
        }
    }

    @UiThread
    public void updateView(JSONObject customerInfos) {
        double forecastedKm, totDistanceKm, totDistanceKmNowgps;

        JSONObject vehicle;
        // Any exception or a null vehicle returns early and leaves the views as they were.
        try {
            vehicle = DrivingBehaviourActivity.getVehicleObjectForCurrentContract(customerInfos);
        } catch (Exception e) {
            return;
        }
        if (vehicle == null) return;
        // optDouble gives NaN for a missing key. A NaN forecast fails the forecastedKm==0 tests
        // and is treated as non-zero, and a NaN total keeps perc at 0.
        forecastedKm = vehicle.optDouble("forecastedKm");
        totDistanceKm = vehicle.optDouble("totDistanceKm");
        totDistanceKmNowgps = vehicle.optDouble("totDistanceKmNoGps");

        if (usageView!=null) {
            TextDrawable drawable1 = new TextDrawable(getActivity());
            drawable1.setTextColor(appConfig().getPrimaryTextColor());
            drawable1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            drawable1.setTypeface(appLib.getAppIconsFont());
            drawable1.setText("M");
            Bitmap icon1 = Utils.drawableToBitmap(drawable1);

            usageView.setIcon1(icon1);

            TextDrawable drawable2 = new TextDrawable(getActivity());
            drawable2.setTextColor(appConfig().getPrimaryTextColor());
            drawable2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            drawable2.setTypeface(appLib.getAppIconsFont());
            drawable2.setText("f");
            Bitmap icon2 = Utils.drawableToBitmap(drawable2);

            usageView.setIcon2(icon2);

            // Arc sweep is 270 scaled by driven over forecast: 1500 of 2000 km gives 202.5. With
            // forecastedKm 0 the arc is drawn at three quarters, as the forecast bar is.
            usageView.setValues(270f, forecastedKm==0 ? 270f * 0.75f : (float) (270 * totDistanceKm / forecastedKm), null);
        }

        // Gives the share of driven distance not counted as no-GPS, in percent: 1500 km with 300
        // km no-GPS gives 100 - 20 = 80. A total of 0 or less keeps perc at 0 and avoids dividing
        // by zero.
        double perc = 0;
        if (totDistanceKm>0)
            perc = (100 - (totDistanceKmNowgps / (totDistanceKm) * 100));
        // Bars are sized only in landscape; portrait sets just the percentage text.
        if (isLandscape()) {
            lbPercSP.setText(String.format("%.0f", perc) + " / 100");

            barDrivenWithSmartphoneBg.requestLayout();
            barDrivenWithSmartphoneBg.invalidate();
            // getWidth returns the width from the last layout pass; the layout request above does
            // not change it synchronously.
            float bgWidth = barDrivenWithSmartphoneBg.getWidth();
            float bgWidth2 = barDrivenWithSmartphoneBg.getLayoutParams().width;
            // The filled width is that percentage of the background: 80 on a 600 px background
            // gives 480 px, at a fixed 32 dp height.
            barDrivenWithSmartphone.setLayoutParams(new FrameLayout.LayoutParams(
                    (int) (bgWidth * perc / 100), Utils.dpToPx(32, getResources())));
            barDrivenWithSmartphone.setBackgroundColor(appConfig().getPrimaryColor());

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) barForecasted.getLayoutParams();
            // The forecast bar width is driven distance over forecast, times the background width:
            // 1500 of 2000 km on 600 px gives 450 px. A zero forecast also gives 450 px, three
            // quarters of the background. Past the forecast the bar grows wider than the
            // background.
            if (forecastedKm==0)
                layoutParams.width = (int) (0.75d * bgWidth);
            else
                layoutParams.width = (int) (bgWidth * totDistanceKm / forecastedKm);
            barForecasted.setLayoutParams(layoutParams);
            barForecasted.setBackgroundColor(appConfig().getPrimaryColor());

        } else {
            // Renders a value such as 80%; both formats round using the default locale.
            lbPercSP.setText(String.format("%.0f%%", perc));
        }

        // Casts truncate toward zero, so 1499.9 km shows as 1499 Km. The first text is the driven
        // distance minus the no-GPS part.
        txtKWS.setText((int) (totDistanceKm - totDistanceKmNowgps) + " Km");
        txtTK.setText((int) totDistanceKm + " Km");
        txtFD.setText((int) forecastedKm + " Km");
    }


    /**
     * Bound to both the inline button and the floating info button.
     */
    @Click(resName={"btdbInfo1","bh_usage_info_button"})
    public void showInfo() {
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info),
                getString(R.string.usage_info_text), true, getString(R.string.bt_ok)).
                show(getFragmentManager(),"info");
    }
}
