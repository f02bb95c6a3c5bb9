/*
 * Shows the date of the latest driving-behaviour score as a dashboard widget. getView inflates the
 * layout once, sets up the icon glyphs and then calls updateWidgetView. updateWidgetView resets
 * placeholder texts and, when a user is logged in, loads customer infos on a background thread and
 * posts a WidgetEvent on the default EventBus. onEventMainThread receives that event on the UI
 * thread and fills in the date and text. customerInfos is kept after the first load, so later
 * updates reuse it.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.models.User;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * The constructor registers with the default EventBus so that onEventMainThread receives the
 * WidgetEvent posted by the worker thread; a registration failure is only logged.
 */
public class DrivingBehaviourWidget implements UIWidget {
    private static final String TAG = DrivingBehaviourWidget.class.getSimpleName();

    private View view;
    public JSONObject customerInfos;

    private TextView lastUpdate;
    private TextView txtInfo;
    private ImageView imgView;

    public DrivingBehaviourWidget() {

        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }


    @Override
    public String getTitle() {
        return CobraAppLib_.context.getString(R.string.db_title);
    }

    @Override
    public void updateWidgetView(final Context ctx) {
        // Does nothing until getView has inflated view, because txtInfo is only looked up there.
        if (view == null || ctx == null)
            return;
        lastUpdate = (TextView)view.findViewById(R.id.drivingW_last_update);
        User user = CobraAppLib_.getInstance_(ctx).getServerLib().getUser();
        // A user whose contract list is empty leaves the view exactly as it is, without even the
        // placeholder texts.
        if (user != null && user.getContracts().isEmpty())
            return;
        lastUpdate.setText("--/--/----");
        txtInfo.setVisibility(View.VISIBLE);
        txtInfo.setText(R.string.no_score);

        if (user != null) {
            // The server call runs off the UI thread; its result returns through the EventBus
            // rather than by touching views from this thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String tmp_score = "";
                        String tmp_date = "";
                        // Loaded only on the first successful pass, using the app language from
                        // Prefs; later runs reuse the cached object.
                        if (customerInfos == null) {
                            customerInfos = CobraAppLib_.getInstance_(ctx).getServerLib().getFLEETCustomerInfos(Prefs.getAppPrefs().getAppLanguage());
                        }

                        // "behaviourDate" is parsed with the pattern yyyy-MM-dd and then
                        // reformatted by Utils.formatDate for display.
                        tmp_date  = Utils.formatDate(Utils.parseDateString(customerInfos.optString("behaviourDate"), "yyyy-MM-dd"), "");
                        if (customerInfos == null) {
                            tmp_score = ctx.getResources().getString(R.string.no_score);
                        }else {
                            tmp_score = ctx.getResources().getString(R.string.db_W_my_score);
                        }
                        // Posted from the worker thread; EventBus calls onEventMainThread on the
                        // main thread, where the views can be changed.
                        EventBus.getDefault().post(new WidgetEvent(tmp_date, tmp_score));
                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }


                }
            }
            ).start();

        } else {

            lastUpdate.setText("--/--/----");
            txtInfo.setText(R.string.no_score);

        }


    }

    /**
     * Shows the date carried by the event and hides the score container; the info text changes
     * only when the event has a score string.
     */
    public void onEventMainThread(WidgetEvent event) {
        lastUpdate.setText(event.update_date);
        ((LinearLayout)view.findViewById(R.id.drivingW_score_container)).setVisibility(View.GONE);
        if (event.score != ""){
            txtInfo.setText(event.score);
        }

    }
    /**
     * Immutable pair of display strings passed from the loading thread to onEventMainThread.
     */
    public class WidgetEvent {
        public final String update_date;
        public final String score;

        public WidgetEvent(String _update_date, String _score) {
            this.update_date = _update_date;
            this.score = _score;
        }
    }
    @Override
    public View getView(Context ctx, int pref_width, int pref_height) {

        // Built only once; later calls return the same view whatever context or preferred size
        // they pass.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.behaviour_widget_layout, null);
            view.setBackgroundColor(Color.WHITE);

            imgView = (ImageView) view.findViewById(R.id.imgView);
            TextDrawable textDrawable = new TextDrawable(ctx);
            // A single character drawn in the fleet icon font and tinted with the app's primary
            // color serves as the widget icon.
            textDrawable.setText("c");
            textDrawable.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
            Typeface custom_font = CobraAppLib_.getInstance_(ctx).getFleetAppIconsFont();
            textDrawable.setTypeface(custom_font);

            imgView.setImageDrawable(textDrawable);

            txtInfo = (TextView)view.findViewById(R.id.txtInfo);
            TextView smw_icon = (TextView)view.findViewById(R.id.drivingW_calendar_icon);
            smw_icon.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
            smw_icon.setTypeface(custom_font);

            updateWidgetView(ctx);
        }

        return view;
    }

    /**
     * Returns null, so no preferred size is given.
     */
    @Override
    public Point getPreferredSize() {
        return null;
    }
}
