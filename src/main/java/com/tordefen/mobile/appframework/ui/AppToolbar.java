/*
 * Custom FrameLayout that inflates the app toolbar layout and styles it for a CobraBaseActivity.
 * Each constructor calls init, which inflates the layout into this view, looks up the child views
 * and applies fonts from CobraAppLib_.getInstance_. The hosting activity must then call configure,
 * which installs the inner Toolbar as the support action bar, applies the configured colours and
 * logo, and makes the back button finish the activity. The text setters only write into views
 * found by init.
 */
package com.tordefen.mobile.appframework.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.R;

public class AppToolbar extends FrameLayout {

    Toolbar toolbar;
    TextView tvPlate, tvLastUpdate,tvTitle, tvModuleIcon;
    Button bBack;
    CobraBaseActivity activity;
    ViewGroup infoBar;
    View statusbarbg;

    public AppToolbar(Context context) {
        super(context);
        init();
    }

    public AppToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init () {

        // Inflating with this view as root attaches the layout's children here, which is what lets
        // the findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.apptoolbar, this);
        this.toolbar=(Toolbar)findViewById(R.id.apptoolbar_toolbar);
        this.tvPlate=(TextView)findViewById(R.id.apptoolbar_plate);
        CobraAppLib_.getInstance_(getContext()).applyAppFontToTextView(this.tvPlate);
        // Plate text is shown in capitals whatever casing setPlate passes.
        this.tvPlate.setAllCaps(true);
        this.tvLastUpdate=(TextView)findViewById(R.id.apptoolbar_lastupdate);
        CobraAppLib_.getInstance_(getContext()).applyAppFontToTextView(this.tvLastUpdate);
        this.bBack=(Button)findViewById(R.id.apptoolbar_back);
        // The back button gets the icon typeface rather than the text font used for the labels.
        this.bBack.setTypeface(CobraAppLib_.getInstance_(getContext()).getAppIconsFont());
        this.tvTitle=(TextView)findViewById(R.id.apptoolbar_title);
        CobraAppLib_.getInstance_(getContext()).applyAppFontToTextView(this.tvTitle);
        this.infoBar=(ViewGroup)findViewById(R.id.apptoolbar_infobar);
        this.statusbarbg=findViewById(R.id.statusbarbg);
        // The car icon view is not kept in a field; its icon font is set only here.
        TextView tv = (TextView)findViewById(R.id.apptoolbar_caricon);
        CobraAppLib_.getInstance_(getContext()).applyAppIconFontToTextView(tv);
        this.tvModuleIcon=(TextView)findViewById(R.id.apptoolbar_moduleIcon);
        CobraAppLib_.getInstance_(getContext()).applyFleetAppIconFontToTextView(this.tvModuleIcon);

    }

    /**
     * Shorthand that keeps the info bar visible.
     */
    public void configure(CobraBaseActivity activity){
        configure(activity, true);
    }

    public void configure(final CobraBaseActivity activity, boolean infoBarVisible) {
        this.activity=activity;
        this.toolbar.setBackgroundColor(activity.appConfig().getDefaultBgColor());
        // This must come before the getSupportActionBar calls below, which rely on it to return
        // this toolbar's action bar rather than null.
        activity.setSupportActionBar(this.toolbar);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
        // The built-in action bar title is cleared; titles go through setTitle onto tvTitle
        // instead.
        activity.getSupportActionBar().setTitle(null);
        // GONE removes the bar from layout entirely; when visible it is tinted with the configured
        // primary colour.
        if (!infoBarVisible){
            this.infoBar.setVisibility(GONE);
        } else {
            this.infoBar.setBackgroundColor(activity.appConfig().getPrimaryColor());
        }
        this.tvPlate.setTextColor(activity.appConfig().getPrimaryTextColor());
        this.tvLastUpdate.setTextColor(activity.appConfig().getPrimaryTextColor());
        // Title colour is fixed to black, not taken from the configuration like the plate and
        // last-update colours.
        this.tvTitle.setTextColor(Color.BLACK);
        this.bBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the activity directly, bypassing onBackPressed and any
                // BackButtonHandler set on it.
                activity.finish();
            }
        });
        ImageView iv = (ImageView)findViewById(R.id.apptoolbar_logo);
        // findViewById returns null when the layout has no logo view, so the check skips the logo
        // in that case.
        if (iv!=null){
            iv.setImageBitmap(activity.appConfig().getAppLogoIcon());
        }
        // Shown only from Lollipop on, the same version from which CobraBaseActivity.onCreate
        // makes the status bar transparent.
        if (this.statusbarbg!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            this.statusbarbg.setVisibility(VISIBLE);
        }
    }

    public Toolbar getToolbar(){
        return toolbar;
    }

    public void setPlate(String value){
        tvPlate.setText(value);
    }

    public void setLastUpdate(String value){
        tvLastUpdate.setText(value);
    }
    public void setModuleIcon(String value) {
        tvModuleIcon.setText(value);
    }
    /**
     * A caller setting its own click listener on this button replaces the finish listener
     * installed by configure.
     */
    public Button getBackButton(){
        return bBack;
    }

    public void setTitle(String value){
        tvTitle.setText(value);
    }
}
