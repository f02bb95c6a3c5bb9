/*
 * Shows driving-behaviour scores in a tabbed pager, reloading customer data from the server
 * library on every resume and publishing each result as a sticky EventBus event. onResume shows a
 * progress dialog and starts loadDrivingBehaviourData on the serial "workerThread" queue. That
 * method fetches customer infos through the fleet path or the SMI path, chosen by the user's
 * class, and posts CustomerInfosDataUpdated; then it dismisses the dialog and rebuilds the pager
 * on the UI thread. While started, the activity receives that event to fill the toolbar's plate
 * and last-update text. The other load methods fetch month-bounded data for ccn and post their own
 * event types; on failure each posts the same type with null data and the error set.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.cobraserverlibrary.models.UserFleet;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(resName = "activity_driving_behaviour")
public class DrivingBehaviourActivity extends CobraBaseActivity {

    /**
     * Log tag for every load failure logged below.
     */
    private static final String TAG = DrivingBehaviourActivity.class.getSimpleName();

    /**
     * Toolbar that shows the module title and icon, plus the plate and last-update text set after
     * loading.
     */
    @ViewById
    AppToolbar db_logintoolbar;

    @ViewById
    ProgressBar progressBar;

    /**
     * Made visible when the customer-info event reports an error and hidden when it succeeds.
     */
    @ViewById(resName = "lb_no_data_available")
    TextView lblNoDataAvailable;


    @ViewById
    SlidingTabLayout slidingTabLayout;

    @ViewById
    ViewPager pager;

    /**
     * Written by loadCustomerInfos on the worker thread and read on the UI thread by
     * showBehaviours and the event handler; a failed load leaves the previous value in place.
     */
    public JSONObject customerInfos;
    /**
     * Assigned only on the fleet path, so for other users it keeps its previous value, null if
     * never set.
     */
    public JSONObject customerCommunityInfos;


    private DialogFragment progressDialog;

    public boolean isTowerWatsonProfile = false;

    /**
     * Contract number sent to the server by all month-based loaders below.
     */
    public String ccn;


    /**
     * Formats the two day bounds from getMonthDates as day-month-year strings for the server
     * calls.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");


    /**
     * Reads the current user's contract at the saved contract index and returns the first vehicle
     * node whose "ccn" matches that contract number, ignoring case. It returns null when there is
     * no user, no match, or when the JSON lacks the expected nodes, because that case throws
     * inside the try block.
     */
    public static JSONObject getVehicleObjectForCurrentContract(JSONObject vehicles) {

        //Raw JSON result, parsing to find vehicle node for current contract
        User u = CobraAppLib_.getInstance_(null).getServerLib().getUser();
        if (u == null) return null;

        Contract c = u.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
        String ccn = c.contractNumber;

        // In demo mode the match key is the fixed text "ccn", so only a vehicle entry with that
        // value is found.
        if (CobraServerLibrary.getInstance().isDemoMode())
            ccn = "ccn";

        try {
            Log.d("DBA", "vehicle for current contract:" + vehicles);

            // A missing customer, vehicles or vehicle node, or a null argument, makes this chain
            // throw; the catch below then turns it into a null result.
            JSONArray vehiclesObj = vehicles.optJSONObject("customer").optJSONObject("vehicles").optJSONArray("vehicle");

            JSONObject vObj = null;

            int numVehicles = vehiclesObj.length();
            for (int i = 0; i < numVehicles; i++) {
                vObj = vehiclesObj.optJSONObject(i);
                String vCcn = vObj.optString("ccn");
                // The first match wins; later vehicles with the same ccn are never reached.
                if (ccn.equalsIgnoreCase(vCcn))
                    return vObj;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Runs once the injected views exist, so the toolbar and tab layout are non-null here. The
     * indicator uses the app's primary colour, and the divider uses the tab bar background colour
     * so the dividers blend in.
     */
    @AfterViews
    public void initViews() {

        setTitle(R.string.db_title);
        db_logintoolbar.configure(this);
        db_logintoolbar.setTitle(getResources().getString(R.string.db_title));
        db_logintoolbar.setModuleIcon("c");


        slidingTabLayout.setBackgroundColor(getResources().getColor(R.color.db_tabbar_background));
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return appConfig().getPrimaryColor();
            }

            @Override
            public int getDividerColor(int position) {
                return getResources().getColor(R.color.db_tabbar_background);
            }

        });


        // Every callback is empty, so page changes trigger no extra work.
        slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }


    /**
     * Always shows both the info and reload buttons. Each icon is a single-character TextDrawable
     * drawn in the app icons font at size 30 and in the default text colour.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_driving_behaviour_fleet, menu);

        //show buttons on fleet
        menu.findItem(R.id.info_button).setVisible(true);
        MenuItem infoButton = menu.findItem(R.id.info_button);
        TextDrawable drawableInfo = new TextDrawable(this);
        drawableInfo.setTextColor(CobraAppLib_.getInstance_(this).getAppConfig().getDefaultTextColor());
        drawableInfo.setText("C");
        drawableInfo.setTypeface(appLib.getAppIconsFont());
        drawableInfo.setTextSize(30);
        infoButton.setIcon(drawableInfo);

        // The reload icon is built in the same way and attached further down.
        TextDrawable drawableRel = new TextDrawable(this);
        drawableRel.setTextColor(CobraAppLib_.getInstance_(this).getAppConfig().getDefaultTextColor());
        drawableRel.setText("F");
        drawableRel.setTypeface(appLib.getAppIconsFont());
        drawableRel.setTextSize(30);

        menu.findItem(R.id.reload_button).setVisible(true);
        MenuItem reloadButton = menu.findItem(R.id.reload_button);
        reloadButton.setIcon(drawableRel);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {

        // The home/up item closes the activity; every other item falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);

    }


    @OptionsItem(resName = "info_button")
    public void showInfo() {
        // Plain alert with the overall info text and a single OK button.
        DialogFragment f = CobraDialogFragment.buildAlertDialog(null, 0,
                null, getString(R.string.overall_info_text),
                true, getString(R.string.bt_ok));
        f.show(getSupportFragmentManager(), "info");
    }


    /**
     * In demo mode no progress dialog is shown. In both cases the actual load runs on the worker
     * queue.
     */
    @OptionsItem(resName = "reload_button")
    public void reloadData() {
        try {
            //only if not demo mode
            if (!appConfig().isDemoMode())
                showDefaultProgressDialog(0, "");

            loadDrivingBehaviourData();
        } catch (Exception ex) {
            // Covers only exceptions thrown on the calling thread, such as while showing the
            // dialog; failures during the background load are reported by loadCustomerInfos
            // itself.
            dismissDefaultProgressDialog();
            showLoginError(ex);
        }
    }

    /**
     * Must run on the UI thread to show a dialog, because it is called from the worker queue. A
     * message-less exception shows its toString instead, for example just the class name. It also
     * dismisses any open progress dialog.
     */
    @UiThread
    void showLoginError(Exception x) {
        String msg = x.getMessage();
        if (msg == null) msg = x.toString();

        DialogFragment f = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.alert),
                msg, true, getString(R.string.bt_ok));
        f.show(getSupportFragmentManager(), "info");
        dismissDefaultProgressDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The sticky registration immediately delivers the last posted CustomerInfosDataUpdated,
        // so a result posted while the activity was stopped still reaches the handler on the next
        // start.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop stops events from being delivered to a stopped
        // activity.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Override
    protected void onResume() {
        // Every resume, including the return from another screen, starts a fresh load behind the
        // progress dialog; the inline progress bar is hidden because the dialog takes its place.
        super.onResume();

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        showDefaultProgressDialog(0, "");

        loadDrivingBehaviourData();
    }


    //Update profile events
    public void onEventMainThread(CustomerInfosDataUpdated event) {
        // EventBus calls this on the main thread because of the onEventMainThread name. On error
        // only the contract plate is shown, together with the no-data label. On success, fleet
        // users get the plate from their contract; other users get the plate and last-update date
        // from their matching vehicle node in customerInfos, and nothing changes if no vehicle
        // matches.
        if (event.error != null) {

            db_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);

            if (lblNoDataAvailable != null)
                lblNoDataAvailable.setVisibility(View.VISIBLE);

        } else {
            if (lblNoDataAvailable != null)
                lblNoDataAvailable.setVisibility(View.GONE);

            // getClass().equals is an exact-class test, so a subclass of UserFleet takes the
            // non-fleet branch.
            if (appLib.getServerLib().getUser().getClass().equals(UserFleet.class)) {
                db_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);

            } else {
                JSONObject vObj = getVehicleObjectForCurrentContract(customerInfos);
                if (vObj != null) {
                    db_logintoolbar.setPlate(vObj.optString("plate"));
                    // The vehicle's lastUpdate is parsed as year-month-day before it is formatted
                    // into the message.
                    db_logintoolbar.setLastUpdate(getString(R.string.last_updated_msg, Utils.formatDate(Utils.parseDateString(vObj.optString("lastUpdate"), "yyyy-MM-dd"), "")));
                }
            }
        }
    }


    /**
     * Both calls below go through the generated background wrappers, so they are queued on the
     * same serial queue. As a result, loadDataComplete starts only after loadCustomerInfos has
     * finished.
     */
    @Background(serial = "workerThread")
    public void loadDrivingBehaviourData() {
        Date instance = new Date();

        loadCustomerInfos();

        loadDataComplete();
    }

    /**
     * Runs after a failed load too, so the pager is rebuilt from whatever customerInfos holds at
     * that point.
     */
    @Background(serial = "workerThread")
    public void loadDataComplete() {
        dismissDefaultProgressDialog();
        showBehaviours();
    }


    /**
     * Builds a fresh adapter from customerInfos on each load and re-binds the tab strip to it. The
     * last-update text comes from the "behaviourDate" field, parsed as year-month-day.
     */
    @UiThread
    public void showBehaviours() {
        pager.setAdapter(new BehaviourPagerAdapter(getSupportFragmentManager(), customerInfos));
        slidingTabLayout.setViewPager(pager);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (customerInfos != null)
            db_logintoolbar.setLastUpdate(getString(R.string.last_updated_msg, Utils.formatDate(Utils.parseDateString(customerInfos.optString("behaviourDate"), "yyyy-MM-dd"), "")));
    }


    /**
     * Fleet users, matched by exact class, fetch both customer infos and community infos in the
     * app language; every other user fetches SMI customer infos only. A null user makes getClass
     * throw inside the try block, so it also takes the error path.
     */
    @Background(serial = "workerThread")
    public void loadCustomerInfos() {

        try {
            if (appLib.getServerLib().getUser().getClass().equals(UserFleet.class)) {
                customerInfos = appLib.getServerLib().getFLEETCustomerInfos(Prefs.getAppPrefs().getAppLanguage());
                customerCommunityInfos = appLib.getServerLib().getFLEETCustomerCommunityInfos(Prefs.getAppPrefs().getAppLanguage());
            } else {
                customerInfos = appLib.getServerLib().getSMICustomerInfos(Prefs.getAppPrefs().getAppLanguage());
            }

            CustomerInfosDataUpdated event = new CustomerInfosDataUpdated(customerInfos, customerCommunityInfos);
            // Posted sticky so the activity's handler gets it even if it registers later.
            EventBus.getDefault().postSticky(event);

        } catch (Exception e) {

            // On failure the method dismisses the dialog, logs, posts an event with null data and
            // the error attached, and then shows an alert.
            dismissDefaultProgressDialog();

            Log.e(TAG, e.getLocalizedMessage(), e);

            CustomerInfosDataUpdated event = new CustomerInfosDataUpdated(null, null);
            event.error = e;
            EventBus.getDefault().postSticky(event);

            showLoginError(e);
        }

    }


    /**
     * Only CobraNetworkException becomes an error event; any other exception leaves the background
     * task without posting anything.
     */
    @Background(serial = "workerThread")
    public void loadMonthlyPolicyScoresData() {
        try {
            JSONObject ob = appLib.getServerLib().getMonthlyPolicyScores(ccn, Prefs.getAppPrefs().getAppLanguage());

            MonthlyPolicyScoresDataUpdated event = new MonthlyPolicyScoresDataUpdated(ob);
            EventBus.getDefault().postSticky(event);

        } catch (CobraNetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            MonthlyPolicyScoresDataUpdated event = new MonthlyPolicyScoresDataUpdated(null);
            event.error = e;
            EventBus.getDefault().postSticky(event);
        }
    }

    @Background(serial = "workerThread")
    public void loadMonthlyMileageData() {
        try {
            JSONObject ob = appLib.getServerLib().getMonthlyMileage(ccn, Prefs.getAppPrefs().getAppLanguage());

            MonthlyMileageDataUpdated event = new MonthlyMileageDataUpdated(ob);
            EventBus.getDefault().postSticky(event);

        } catch (CobraNetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            MonthlyMileageDataUpdated event = new MonthlyMileageDataUpdated(null);
            event.error = e;
            EventBus.getDefault().postSticky(event);
        }
    }


    /**
     * Requests the calendar month that contains refDate. The event carries refDate whether the
     * request succeeds or fails.
     */
    @Background(serial = "workerThread")
    public void loadDailyMileageData(Date refDate) {
        try {
            String[] dates = getMonthDates(refDate);
            JSONObject ob = appLib.getServerLib().getDailyMileage(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1]);

            DailyMileageDataUpdated event = new DailyMileageDataUpdated(ob, refDate);
            EventBus.getDefault().postSticky(event);

        } catch (CobraNetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            DailyMileageDataUpdated event = new DailyMileageDataUpdated(null, refDate);
            event.error = e;
            EventBus.getDefault().postSticky(event);
        }
    }

    @Background(serial = "workerThread")
    public void loadRoadTypeDayPartData(Date refDate) {
        try {
            String[] dates = getMonthDates(refDate);
            JSONObject ob = appLib.getServerLib().getRoadTypeDayPart(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1]);

            RoadTypeDayPartDataUpdated event = new RoadTypeDayPartDataUpdated(ob, refDate);
            EventBus.getDefault().postSticky(event);

        } catch (CobraNetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            RoadTypeDayPartDataUpdated event = new RoadTypeDayPartDataUpdated(null, refDate);
            event.error = e;
            EventBus.getDefault().postSticky(event);
        }
    }

    /**
     * Makes three requests: road type and day-part data for refDate's month, and road type for the
     * previous month. If any one throws, all three results are posted as null. The previous-month
     * road-type result is stored in the event field named roadTypeDayPartDataPreviousMonth.
     */
    @Background(serial = "workerThread")
    public void loadRoadTypeData(Date refDate) {
        try {
            String[] dates = getMonthDates(refDate);

            GregorianCalendar prevMonthDate = (GregorianCalendar) GregorianCalendar.getInstance();
            prevMonthDate.setTime(refDate);
            // Stepping back from the 31st of a month clamps to the last day of the previous month,
            // so the result still falls inside that month and getMonthDates gives its correct
            // bounds.
            prevMonthDate.add(Calendar.MONTH, -1);
            String[] prevMonthDates = getMonthDates(prevMonthDate.getTime());

            JSONObject ob = appLib.getServerLib().getRoadType(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1]);
            JSONObject obDayPart = appLib.getServerLib().getRoadTypeDayPart(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1]);
            JSONObject obPrevMonth = appLib.getServerLib().getRoadType(ccn, Prefs.getAppPrefs().getAppLanguage(), prevMonthDates[0], prevMonthDates[1]);

            RoadTypeDataUpdated event = new RoadTypeDataUpdated(ob, obDayPart, refDate, obPrevMonth);
            EventBus.getDefault().postSticky(event);

        } catch (CobraNetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            RoadTypeDataUpdated event = new RoadTypeDataUpdated(null, null, refDate, null);
            event.error = e;
            EventBus.getDefault().postSticky(event);
        }
    }

    /**
     * Same month-bounded pattern as the other loaders, here for journey distribution.
     */
    @Background(serial = "workerThread")
    public void loadJourneyDistributionData(Date refDate) {
        try {
            String[] dates = getMonthDates(refDate);
            JSONObject ob = appLib.getServerLib().getJourneyDistribution(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1]);

            JourneyDistributionDataUpdated event = new JourneyDistributionDataUpdated(ob, refDate);
            EventBus.getDefault().postSticky(event);

        } catch (CobraNetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            JourneyDistributionDataUpdated event = new JourneyDistributionDataUpdated(null, refDate);
            event.error = e;
            EventBus.getDefault().postSticky(event);
        }
    }


    /**
     * Pager adapter
     */

    class BehaviourPagerAdapter extends FragmentPagerAdapter {

        /**
         * Stays null for non-fleet users; getCount then reports zero pages, so getItem and
         * getPageTitle are never called.
         */
        private CobraBaseFragment[] fragments;
        private JSONObject customerInfos = null;
        private String[] titles;


        public BehaviourPagerAdapter(FragmentManager fm, JSONObject customerInfos) {
            super(fm);
            this.customerInfos = customerInfos;
            initFragments();
        }

        /**
         * Only fleet users get pages, namely the overall score and community tabs. For any other
         * user, fragments and titles stay null, and the pager shows no pages.
         */
        private void initFragments() {
            if (appLib.getServerLib().getUser().getClass().equals(UserFleet.class)) {
                fragments = new CobraBaseFragment[2];
                fragments[0] = new OverallScoreFragment_();
                fragments[1] = new CommunityFragment_();


                String singleKPI = getString(R.string.driving_overall_score_title).toUpperCase();
                String communityKPI = getString(R.string.driving_community_title).toUpperCase();

                titles = new String[]{singleKPI, communityKPI};
            }


        }

        /**
         * Returns one of the instances created in initFragments; the index matches titles.
         */
        @Override
        public Fragment getItem(int i) {
            return fragments[i];
        }

        @Override
        public int getCount() {
            // Guards the non-fleet case, where initFragments leaves the array unset.
            return fragments == null ? 0 : fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }


    }


    /*  EVENTS   */

    public static final class MonthlyMileageDataUpdated extends AppEvent {
        /**
         * Null when the request failed; in that case the inherited error field holds the
         * exception.
         */
        public JSONObject monthlyMileageData;

        public MonthlyMileageDataUpdated(JSONObject ob) {
            this.monthlyMileageData = ob;
        }
    }

    /**
     * Carries the monthly policy scores, or null together with an error.
     */
    public static final class MonthlyPolicyScoresDataUpdated extends AppEvent {
        public JSONObject monthlyPolicyScoresData;

        public MonthlyPolicyScoresDataUpdated(JSONObject ob) {
            this.monthlyPolicyScoresData = ob;
        }
    }

    /**
     * The community data is null for non-fleet users and both fields are null on failure.
     */
    public static final class CustomerInfosDataUpdated extends AppEvent {
        public JSONObject customerInfosData;
        public JSONObject customerCommunityInfosData;

        public CustomerInfosDataUpdated(JSONObject ob, JSONObject ccid) {
            this.customerInfosData = ob;
            this.customerCommunityInfosData = ccid;
        }
    }


    /**
     * refDate identifies which month this daily mileage belongs to, even when the data is null.
     */
    public static final class DailyMileageDataUpdated extends AppEvent {
        public JSONObject dailyMileageData;
        public Date refDate;


        public DailyMileageDataUpdated(JSONObject ob, Date d) {
            this.dailyMileageData = ob;
            this.refDate = d;
        }
    }

    /**
     * Day-part data for the month of refDate, or null with the error set.
     */
    public static final class RoadTypeDayPartDataUpdated extends AppEvent {
        public JSONObject roadTypeDayPartData;
        public Date refDate;

        public RoadTypeDayPartDataUpdated(JSONObject ob, Date d) {
            this.roadTypeDayPartData = ob;
            this.refDate = d;
        }
    }

    /**
     * The third constructor argument, which the activity fills with the previous month's road-type
     * result, is kept in roadTypeDayPartDataPreviousMonth.
     */
    public static final class RoadTypeDataUpdated extends AppEvent {
        public JSONObject roadTypeData;
        public JSONObject roadTypeDayPartData;
        public JSONObject roadTypeDayPartDataPreviousMonth;
        public Date refDate;

        public RoadTypeDataUpdated(JSONObject ob, JSONObject obDayPart, Date d, JSONObject obPrev) {
            this.roadTypeData = ob;
            this.roadTypeDayPartData = obDayPart;
            this.roadTypeDayPartDataPreviousMonth = obPrev;
            this.refDate = d;
        }
    }

    /**
     * Journey distribution for refDate's month, or null with the error set.
     */
    public static final class JourneyDistributionDataUpdated extends AppEvent {
        public JSONObject journeyDistributionData;
        public Date refDate;

        public JourneyDistributionDataUpdated(JSONObject ob, Date d) {
            this.journeyDistributionData = ob;
            this.refDate = d;
        }
    }


    /**
     * Returns the first and last day of refDate's month as two dd-MM-yyyy strings. For example,
     * any day in April gives the 1st and the 30th of April, and a day in February gives the 1st
     * and the 28th or 29th depending on the year.
     */
    public String[] getMonthDates(Date refDate) {

        GregorianCalendar firstDayOfMonth = (GregorianCalendar) GregorianCalendar.getInstance();
        firstDayOfMonth.setTime(refDate);
        firstDayOfMonth.set(Calendar.DAY_OF_MONTH, 1);     //start from first day of month

        GregorianCalendar now = (GregorianCalendar) GregorianCalendar.getInstance();
        now.setTime(refDate);
        now.set(Calendar.DAY_OF_MONTH, 1);
        // Moving to the 1st before adding a month avoids day clamping. Stepping back one day from
        // the next month's 1st then always lands on this month's last day.
        now.add(Calendar.MONTH, 1);  //next month
        now.add(Calendar.DAY_OF_MONTH, -1); //last day of month

        String[] result = new String[2];
        result[0] = sdf.format(firstDayOfMonth.getTime());
        result[1] = sdf.format(now.getTime());


        return result;
    }
}
