/*
 * Shows the user's car on a small static map inside a framework widget. getView inflates the
 * layout once, shows a font-glyph placeholder and starts a load through updateWidgetView.
 * CarPositonLoader finds the current contract's last GPS position in the background. Then, on the
 * UI thread, it either loads a map image centered on that position or shows a not-found message
 * and restores the placeholder. The carPosition field carries the result from the background phase
 * to the UI phase.
 */
package com.tordefen.mobile.carfindermodule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class CarFinderWidget implements UIWidget{

    private ImageView imgView;
    private View view;
    private TextView txtInfo;
    /**
     * Written by doInBackground and read by onPostExecute of the same loader. Null means there is
     * no usable position.
     */
    private LatLng carPosition;
    /**
     * The placeholder glyph is kept so the not-found branch can put it back after a map image was
     * shown.
     */
    Drawable defaultView;

    public CarFinderWidget(){

    }

    @Override
    public void updateWidgetView(Context ctx) {
        // Does nothing until getView has created the layout, because txtInfo and imgView are only
        // set there.
        if (view == null || ctx == null) return;
        txtInfo.setText(CobraAppLib_.context.getString(R.string.carfinder_widget_loading));
        new CarPositonLoader().execute();
    }

    @Override
    public String getTitle() {
        return CobraAppLib_.context.getString(R.string.carf_widget_title);
    }

    @Override
    public View getView(Context ctx, int pref_with, int pref_height) {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder() .cacheInMemory(true) .cacheOnDisk(true) .build();

        // Create global configuration and initialize ImageLoader with this config
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(CobraAppLib_.context)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // Configures the shared ImageLoader with memory and disk caching before the first map
        // image is requested.
        ImageLoader.getInstance().init(config);

        // The inflated view is cached, so later calls return the same instance without reloading
        // the position. Later refreshes go through updateWidgetView.
        if (view == null){
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.carfinder_widget_layout, null);

            view.setBackgroundColor(Color.WHITE);

            imgView = (ImageView) view.findViewById(R.id.carf_imgView);
            TextDrawable textDrawable = new TextDrawable(ctx);
            textDrawable.setText("d");
            textDrawable.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
            Typeface custom_font = CobraAppLib_.getInstance_(null).getAppIconsFont();
            // Without the icon font, the glyph is drawn in the TextDrawable's default typeface.
            if (custom_font != null)
                textDrawable.setTypeface(custom_font);
            defaultView =textDrawable;
            imgView.setImageDrawable(textDrawable);

            txtInfo = (TextView) view.findViewById(R.id.txtInfo);
            txtInfo.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());

            updateWidgetView(ctx);
        }

        return view;
    }

    @Override
    public Point getPreferredSize() {
        return null;
    }

    protected class CarPositonLoader extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            CobraAppLib appLib = CobraAppLib_.getInstance_(CobraAppLib_.context);
            // Reset first so a failed lookup never leaves the previous car position in place.
            carPosition = null;
            User user = appLib.getServerLib().getUser();
            if (user != null) {
                // The contract index comes from the app preferences, so the widget follows
                // whichever contract is currently selected.
                Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
                if (contract != null) {
                    GPSPositionInfo carGPSPos = contract.gpsPositionInfo;
                    // The position already stored on the contract is preferred. The server is
                    // asked only when it is missing.
                    if (carGPSPos == null) {
                        try{
                            carGPSPos = appLib.getServerLib().getLastDeviceGPSPosition(contract, false, 0);
                        } catch (CobraNetworkException ex){
                            // Ignored: the widget then shows the "not found" text
                        }
                    }
                    // A latitude or longitude of exactly zero counts as no fix. For example,
                    // 48.85, 0.0 is rejected and the not-found text is shown.
                    if (carGPSPos != null && carGPSPos.latitude != 0 && carGPSPos.longitude != 0) {
                        carPosition = new LatLng(carGPSPos.latitude, carGPSPos.longitude);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void anVoid) {
            if (carPosition != null){
                txtInfo.setText(" ");
                // Builds a Google Static Maps request centered on the car, with a marker at the
                // same point, zoom 14 and a 160x160 image. ImageLoader then fetches it and
                // displays it in imgView.
                String request = "https://maps.googleapis.com/maps/api/staticmap?";
                request += "center="+String.valueOf(carPosition.latitude)+","+String.valueOf(carPosition.longitude);
                request += "&zoom=14";
                request += "&markers=color:D0021B|label:S|"+String.valueOf(carPosition.latitude)+","+String.valueOf(carPosition.longitude);
                request += "&size=160x160";
                request += "&key="+CobraAppLib_.context.getString(R.string.staticMapApiKey);
                ImageLoader.getInstance().displayImage(request, imgView);
                // The text is hidden once the image request is issued and comes back only in the
                // not-found branch.
                txtInfo.setVisibility(View.GONE);
            }
            else{
                txtInfo.setText(CobraAppLib_.context.getString(R.string.carfinder_widget_notfound));
                txtInfo.setVisibility(View.VISIBLE);
                imgView.setImageDrawable(defaultView);
            }
        }
    }
}
