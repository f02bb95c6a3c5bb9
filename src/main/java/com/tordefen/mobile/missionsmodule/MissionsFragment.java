/*
 * Shows a paged list of missions for the current contract, with optional status and date filters.
 * initializeViews clears the filters and calls getMissions, which rebuilds modesList and starts a
 * LoadMissions task. That task fetches a page through loadMissions on a background thread, then
 * onPostExecute appends one MissionsItem per entry plus a trailing "load more" or "no data" row.
 * Each filter row opens a FilterFragment_ panel through setSettingFragment, and fillList applies a
 * chosen value and reloads from the first page. currentMissionsNumber counts the rows shown since
 * the last full reload and is compared with the server's totalCount, while UpdateInfobar events
 * refresh the host activity's toolbar.
 */
package com.tordefen.mobile.missionsmodule;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({ "deprecation", "ConstantConditions" })
@EFragment(resName = "fragment_missions_modes")
public class MissionsFragment extends CobraBaseFragment {
    // Log tag used by the error logging throughout this class.
    private static final String TAG = MissionsFragment.class.getSimpleName();
    // Rebuilt on every full reload: filter header rows first, then mission rows, then at most one
    // trailing load-more or no-data row.
    @ViewById(resName = "modes_list")
    LinearLayout modesList;
    @ViewById(resName = "txtLoadMore")
    TextView txtLoadMore;
    @ViewById(resName = "status_item")
    LinearLayout status_item;
    @ViewById(resName = "dateFrom_item")
    LinearLayout dateFrom_item;
    @ViewById(resName = "dateTo_item")
    LinearLayout dateTo_item;
    @ViewById(resName = "mode_icon")
    TextView mode_icon;
    @ViewById(resName = "update_date")
    TextView update_date;
    @ViewById(resName = "btFilterReset")
    Button btFilterReset;
    @ViewById(resName = "cv_filter_separator")
    View cv_filter_separator;
    // Shown or hidden by the filter menu item, and re-added by getMissions as the first child of
    // modesList.
    @ViewById(resName = "filter_layout")
    LinearLayout filter_layout;
    @ViewById(resName = "filter_reset_layout")
    LinearLayout filter_reset_layout;
    @ViewById(resName = "loadmore_layout")
    LinearLayout loadmore_layout;
    @ViewById(resName = "noDatFound_layout")
    LinearLayout noDatFound_layout;
    // Filter values passed to the server, where null means the filter is not set; fillList sets
    // them and initializeViews clears them.
    protected String currentStatus;
    protected Date currentDateFrom;
    protected Date currentDateTo;
    // Page size, set to 5 by initializeViews.
    protected int currentSize;
    // Page index: getMissions sets it to 0 and loadmoreClick increments it.
    protected int currentPage;
    // Filter panel shown in main_layout under the tag "filter_fragment", or null; when null it is
    // looked up again by tag before use.
    CobraBaseFragment currentFragment;
    private DialogFragment progressDialog;
    // Running count of mission rows appended since the last full reload, compared with totalCount
    // to decide whether another page exists.
    protected int currentMissionsNumber;
    final Handler handler = new Handler();

    // The retained instance keeps the filter and paging fields across activity recreation, and the
    // options-menu flag makes onCreateOptionsMenu run.
    public MissionsFragment() {
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both items get icons drawn as text in the app icon font, at 20sp in the configured
        // default text color.
        Typeface custom_font = appLib.getFleetAppIconsFont();
        MenuItem item = menu.findItem(R.id.specialmodes_reload_button);
        item.setVisible(true);
        TextDrawable textDrawable = new TextDrawable(getActivity());
        textDrawable.setText("G");
        textDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getDefaultTextColor());
        textDrawable.setTypeface(custom_font);
        textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        item.setIcon(textDrawable);

        MenuItem itemFilter = menu.findItem(R.id.missions_filter_button);
        itemFilter.setVisible(true);
        TextDrawable textDrawable2 = new TextDrawable(getActivity());
        textDrawable2.setText("N");
        textDrawable2.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getDefaultTextColor());
        textDrawable2.setTypeface(custom_font);
        textDrawable2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        itemFilter.setIcon(textDrawable2);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // A manual reload clears the row count first so the load-more check starts from zero.
        if (item.getItemId() == R.id.specialmodes_reload_button) {
            showProgressDialog(getString(R.string.progress_reload_timers));
            currentMissionsNumber = 0;

            getMissions();

            ret = true;
        } else {
            // The filter item only toggles the filter panel, then falls through to super for the
            // return value.
            if (item.getItemId() == R.id.missions_filter_button) {
                if (filter_layout.getVisibility() == View.VISIBLE) filter_layout.setVisibility(View.GONE);
                else  filter_layout.setVisibility(View.VISIBLE);
            }
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }


    // With REUSE propagation the body runs at once on the UI thread and is posted otherwise, which
    // matters because LoadMissions calls this from its background thread. Any open dialog is
    // dismissed first so only one is tracked, and nothing is shown unless the fragment is resumed.
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showProgressDialog(String msg) {
        if (isResumed()) {
            if (progressDialog != null) dismissProgressDialog();
            progressDialog = buildProgressDialog(0, null, msg, null, 0, false, false);
            progressDialog.show(getFragmentManager(), "progressDialog");
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void dismissProgressDialog() {
        if (progressDialog != null) {
            // Dismissing with state loss allowed works even after the activity saved its state,
            // and clearing the field lets the next show start fresh.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration also delivers the latest sticky event of a matching type at once;
        // onStop unregisters to pair with it.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Full reload from page 0: all rows are removed, then the filter panel, the reset row (only
    // when at least one filter is set) and the separator are re-added before new results are
    // appended.
    private void getMissions() {
        modesList.removeAllViews();
        modesList.addView(filter_layout);
        if (currentStatus != null || currentDateFrom != null || currentDateTo != null) modesList.addView(filter_reset_layout);
        modesList.addView(cv_filter_separator);

            // Values are positional and must stay in the order that doInBackground reads them by
            // index 0 to 4. The ints are boxed into Integer.
            ArrayList<Object> passing = new ArrayList<>();
            currentPage = 0;
            passing.add(currentStatus);
            passing.add(currentDateFrom);
            passing.add(currentDateTo);
            passing.add(currentSize);
            passing.add(currentPage);
            new LoadMissions().execute(passing);
    }

    // Runs after view injection and again from resetClick. Without a current contract the app is
    // restarted instead. Otherwise all filters are cleared, the page size becomes 5, the count is
    // reset, the first page is loaded and every filter row shows the "not set" label.
    @AfterViews
    public void initializeViews() {
        if (getCurrentContract() == null) restartApp();
        else {

            currentStatus = null;
            currentDateFrom = null;
            currentDateTo = null;
            currentSize = 5;
            currentMissionsNumber = 0;

            getMissions();

            // The toolbar date comes from specialModeStatusDate, falling back to now when missing.
            // The cast means the host must be a MissionsActivity_.
            Date d = getCurrentContract().specialModeStatusDate;
            if (d == null) d = new Date();
            String s = Utils.getLastUpdateString(d);

            if (((MissionsActivity_) getActivity()).specialmodes_logintoolbar != null) {
                ((MissionsActivity_) getActivity()).specialmodes_logintoolbar.setLastUpdate(s);
                ((MissionsActivity_) getActivity()).specialmodes_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
            }

            setItemProperties(status_item, getString(R.string.item_status_title), getString(R.string.not_set));
            setItemProperties(dateFrom_item, getString(R.string.item_datefrom_title), getString(R.string.not_set));
            setItemProperties(dateTo_item, getString(R.string.item_dateto_title), getString(R.string.not_set));

            txtLoadMore.setText(getString(R.string.missions_missions_loadmore));

            Utils.tintButton(btFilterReset, appConfig().getAccentColor(), appConfig().getAccentTextColor());
        }
    }

    // Reset goes through initializeViews, so all three filters are cleared and the first page is
    // reloaded.
    @Click(resName = "btFilterReset")
    public void resetClick(View v)
    {
        initializeViews();
    }

    // Appends the next page under the rows already shown without resetting currentMissionsNumber.
    // With size 5 and totalCount 12, page 0 brings the count to 5 and adds the load-more row, page
    // 1 brings it to 10 and adds it again, and page 2 brings it to 12 and adds nothing.
    @Click(resName = "txtLoadMore")
    public void loadmoreClick(View v)
    {
        currentPage++;

        // The load-more row is removed so onPostExecute can re-add it at the end only if more rows
        // remain.
        modesList.removeView(loadmore_layout);

        ArrayList<Object> passing = new ArrayList<>();
        passing.add(currentStatus);
        passing.add(currentDateFrom);
        passing.add(currentDateTo);
        passing.add(currentSize);
        passing.add(currentPage);
        new LoadMissions().execute(passing);
    }

    @Click(resName = "status_item")
    public void statusClick(View v)
    {
        FilterFragment_ statusFragment = new FilterFragment_();
        Bundle bundle = new Bundle();
        // The "current_list" code tells the panel which filter to edit: 1 for status, 2 for date
        // from and 3 for date to, the same codes fillList takes.
        bundle.putInt("current_list", 1);
        statusFragment.setArguments(bundle);

        setSettingFragment(statusFragment);
    }

    @Click(resName = "dateFrom_item")
    public void dateFromClick(View v)
    {
        FilterFragment_ dateFromFragment = new FilterFragment_();
        Bundle bundle = new Bundle();
        bundle.putInt("current_list", 2);
        dateFromFragment.setArguments(bundle);

        setSettingFragment(dateFromFragment);
    }

    @Click(resName = "dateTo_item")
    public void dateToClick(View v)
    {
        FilterFragment_ dateToFragment = new FilterFragment_();
        Bundle bundle = new Bundle();
        bundle.putInt("current_list", 3);
        dateToFragment.setArguments(bundle);

        setSettingFragment(dateToFragment);
    }

    // The first open adds the panel to main_layout and fades the darkener view in over 400ms. When
    // a panel is already present it is replaced, and the darkener stays as it is.
    public void setSettingFragment(CobraBaseFragment fragment) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.setting_in, R.anim.setting_out);

        if (currentFragment == null) currentFragment = (CobraBaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("filter_fragment");
        if (currentFragment == null) {
            currentFragment = fragment;
            ft.add(R.id.main_layout, fragment, "filter_fragment").commit();

            Animation darkener_anim = new AlphaAnimation(0.0f, 1.0f);
            darkener_anim.setDuration(400);
            final View darkener_view = getActivity().findViewById(R.id.darkener);
            darkener_view.startAnimation(darkener_anim);
            darkener_view.setVisibility(View.VISIBLE);
        }
        else ft.replace(R.id.main_layout, fragment, "filter_fragment").commit();
    }

    // filterItem: 1 = status, 2 = date from, 3 = date to
    public void fillList(int filterItem, String label, String value)
    {
        // A null or empty value clears that filter: the stored value becomes null and the row
        // shows the "not set" label.
        String current_value = value;
        String current_label = label;
        if (current_value == null || current_value.isEmpty()) {
            current_value = null;
            current_label = getString(R.string.not_set);
        }

        // Filter dates arrive as yyyy-MM-dd and are parsed to midnight in the default time zone.
        SimpleDateFormat df_value = new SimpleDateFormat("yyyy-MM-dd");

        if (filterItem == 1) {
            setItemProperties(status_item, getString(R.string.item_status_title), current_label);
            currentStatus = current_value;
        }
        else if (filterItem == 2)
        {
            setItemProperties(dateFrom_item, getString(R.string.item_datefrom_title), current_label);

            // A parse failure is only logged and leaves currentDateFrom as it was, even though the
            // row label has already changed.
            try {
                if (current_value == null) currentDateFrom = null;
                else currentDateFrom = df_value.parse(current_value);
            } catch (ParseException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
        else if (filterItem == 3)
        {
            setItemProperties(dateTo_item, getString(R.string.item_dateto_title), current_label);

            try {
                if (current_value == null) currentDateTo = null;
                else {
                    Date dateto = df_value.parse(current_value);


                    // The end date is moved to 23:59:00.000 of the chosen day, so a value parsed
                    // as midnight still covers missions later that same day.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dateto);
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    currentDateTo = cal.getTime();
                }
            } catch (ParseException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        // Every filter change restarts from the first page with the count reset.
        currentMissionsNumber = 0;

        getMissions();
    }

    // Writes the title and the current value into the row's title and current_value TextViews.
    public void setItemProperties(LinearLayout layout, String title, String value)
    {
        setViewProperties(R.id.title, layout, appLib.getAppConfig().getDefaultTextColor(), title);
        setViewProperties(R.id.current_value, layout, appLib.getAppConfig().getDefaultTextColor(), value);
    }

    public void setViewProperties(int resID, View baseView, int color)
    {
        TextView view = (TextView) baseView.findViewById(resID);
    }

    public void setViewProperties(int resID, View baseView, int color, String text)
    {
        setViewProperties(resID, baseView, color);
        ((TextView) baseView.findViewById(resID)).setText(text);
    }

    // Removes the panel and fades the darkener out over 400ms. The darkener is hidden only when
    // the animation ends, so the fade stays visible. Nothing happens when no panel is found.
    public void closeSettingFragment()
    {
        if (currentFragment == null) currentFragment = (CobraBaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("filter_fragment");
        if (currentFragment != null) {

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.setting_in, R.anim.setting_out);
            ft.remove(currentFragment).commit();
            currentFragment = null;

            Animation darkener_anim = new AlphaAnimation(1.0f, 0.0f);
            darkener_anim.setDuration(400);
            final View darkener_view = getActivity().findViewById(R.id.darkener);
            darkener_anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    darkener_view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            darkener_view.startAnimation(darkener_anim);
        }
    }

    public void setStyleSwitch(SwitchCompat item_switch)
    {
        // The thumb uses one fixed color in both states, and the track uses a fixed color when
        // unchecked and the app's primary color when checked.
        ColorStateList thumbStateList = new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_checked},
                new int[] { android.R.attr.state_checked}
        }, new int[] {
                0xFFF1F1F1,
                0xFFF1F1F1,
        });

        // Wrapping through DrawableCompat lets a tint list be applied to the existing thumb and
        // track drawables.
        Drawable thumbDrawable = DrawableCompat.wrap(item_switch.getThumbDrawable());
        DrawableCompat.setTintList(thumbDrawable, thumbStateList);
        item_switch.setThumbDrawable(thumbDrawable);

        ColorStateList trackStateList = new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_checked},
                new int[] { android.R.attr.state_checked}
        }, new int[] {
                0xFFC6C5C5,
                appLib.getAppConfig().getPrimaryColor(),
        });

        Drawable trackDrawable = DrawableCompat.wrap(item_switch.getTrackDrawable());
        DrawableCompat.setTintList(trackDrawable, trackStateList);
        item_switch.setTrackDrawable(trackDrawable);
    }

    // Takes one positional parameter list (status, dateFrom, dateTo, size, page) and yields the
    // server's JSON page.
    public class LoadMissions extends AsyncTask<ArrayList<Object>, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(ArrayList<Object>... params) {
            JSONObject result = null;

            try {
                // Posted to the UI thread by the UiThread wrapper, replacing any dialog already
                // open.
                showProgressDialog(getString(R.string.progress_reload_timers));

                ArrayList<Object> passed = params[0];
                String status_ = (String) passed.get(0);
                Date dateFrom_ = (Date) passed.get(1);
                Date dateTo_ = (Date) passed.get(2);
                int size_ = (Integer) passed.get(3);
                int page_ = (Integer) passed.get(4);

                result = loadMissions(size_, page_, status_, dateFrom_, dateTo_);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                JSONArray pageItems = result.optJSONArray("pageItems");
                // A missing or empty pageItems adds the no-data row after any rows already shown
                // and stops without changing the count.
                if (pageItems == null || (pageItems != null && pageItems.length() == 0)) {
                    modesList.addView(noDatFound_layout);

                    dismissProgressDialog();
                    return;
                }

                // The count is updated before the rows are built, so the totalCount check below
                // sees this page included.
                currentMissionsNumber += pageItems.length();

                for (int i = 0; i < pageItems.length(); i++) {
                    MissionsItem item = MissionsItem_.build(getActivity());

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                    Date d = null;
                    try {
                        // When "day" does not parse, d stays null and is passed to
                        // Utils.formatDate as is.
                        d = formatter.parse(pageItems.optJSONObject(i).optString("day"));
                    } catch (ParseException e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }

                    String s = Utils.formatDate(d);

                    // Known status codes map to localized labels, and any other value leaves the
                    // label empty.
                    String statusLabel = "";
                    switch (pageItems.optJSONObject(i).optString("status")) {
                        case "NON_INIZIATA":
                            statusLabel = getString(R.string.missions_missions_state_noniniziata);
                            break;
                        case "INIZIATA":
                            statusLabel = getString(R.string.missions_missions_state_iniziata);
                            break;
                        case "IN_COMPLETAMENTO":
                            statusLabel = getString(R.string.missions_missions_state_incompletamento);
                            break;
                        case "COMPLETA":
                            statusLabel = getString(R.string.missions_missions_state_completa);
                            break;
                    }

                    // The percentage is shown as the raw string plus "%". An entry without a
                    // "mission" object throws here, and the outer catch then skips the remaining
                    // entries.
                    item.setTexts(pageItems.optJSONObject(i).optJSONObject("mission").optString("name"),
                            pageItems.optJSONObject(i).optJSONObject("mission").optString("description"),
                            "M",
                            s,
                            pageItems.optJSONObject(i).optString("complPercentage") + "%",
                            statusLabel,
                            pageItems.optJSONObject(i).optJSONObject("mission").optString("poiNumber"));

                    // The click reads back the entry's JSON string stored as the view tag below
                    // and passes it to PoisActivity_ as EXTRA_TEXT.
                    item.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String mission = (String) v.getTag();

                            Intent intent = new Intent(getActivity(), PoisActivity_.class);
                            intent.putExtra(Intent.EXTRA_TEXT, mission);
                            startActivity(intent);
                        }
                    });

                    item.setTag(pageItems.optJSONObject(i).toString());
                    modesList.addView(item);
                }

                // After the rows, a totalCount of zero or less adds the no-data row, and fewer
                // shown rows than totalCount adds the load-more row.
                if (result.optInt("totalCount") <= 0) modesList.addView(noDatFound_layout);
                else if (currentMissionsNumber < result.optInt("totalCount")) modesList.addView(loadmore_layout);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            dismissProgressDialog();
        }
    }

    // Called on the LoadMissions background thread. On CobraNetworkException it returns the empty
    // JSONObject, which onPostExecute shows as the no-data row. UpdateInfobar is posted whether or
    // not the request succeeded.
    public JSONObject loadMissions(int size, int page, String status, Date dateFrom, Date dateTo)
    {
        appLib.getServerLib().getUser();

        JSONObject obj = new JSONObject();
        try {
            obj = appLib.getServerLib().getFLEETCustomerMissions(size, page, status, dateFrom, dateTo);
        } catch (CobraNetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Log.e("PrivacyStatus", e.getMessage());
        }
        EventBus.getDefault().post(new UpdateInfobar(this));

        return obj;
    }

    // Receives the UpdateInfobar event posted by loadMissions, and the UiThread wrapper runs the
    // body on the UI thread. It is skipped when the user has no contracts, and it uses
    // lastUpdateDate rather than the specialModeStatusDate used in initializeViews.
    @UiThread
    public void onEventBackgroundThread(UpdateInfobar event)
    {
        if (!appLib.getServerLib().getUser().getContracts().isEmpty())
        {
            Date d = getCurrentContract().lastUpdateDate;
            if (d == null) d = new Date();
            String s = Utils.getLastUpdateString(d);

            if (((MissionsActivity_) getActivity()).specialmodes_logintoolbar != null) {
                ((MissionsActivity_) getActivity()).specialmodes_logintoolbar.setLastUpdate(s);
                ((MissionsActivity_) getActivity()).specialmodes_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
            }
        }
    }

    // Uses toString when the exception has no message, and shows the dialog only while the
    // fragment is resumed.
    @UiThread
    void showAlertError(Exception x) {
        if (isResumed()) {
            String msg = x.getMessage();
            if (msg == null) msg = x.toString();
            DialogFragment msgFragment = this.buildAlertDialog(1002, getString(R.string.alert), msg, getString(android.R.string.ok), true);
            msgFragment.show(getFragmentManager(), "login_failed_dialog");
        }
    }

    // Shows the given text in an alert dialog, without checking whether the fragment is resumed.
    @UiThread
    void showAlertError(String x) {
        DialogFragment msgFragment = this.buildAlertDialog(1003, getString(R.string.alert), x, getString(android.R.string.ok), true);
        msgFragment.show(getFragmentManager(), "general_error_dialog");
    }

    // Event posted after each mission request, carrying its sender as the source.
    public static class UpdateInfobar extends AppEvent {
        public UpdateInfobar(Object source) { super(source); }
    }
}
