/*
 * Builds the list of a mission's points of interest from the JSON passed in the fragment
 * arguments. initializeViews parses the mission and fills in its name and POI count. For each POI
 * it looks up a street address from the coordinates, marks the POI completed from the target at
 * the same index, and adds a PoisItem that opens PoisMapActivity_ with that POI's alias and
 * coordinates. The fragment listens on the EventBus between onStart and onStop; reloadData posts
 * UpdateInfobar, whose handler refreshes the host PoisActivity_'s toolbar. Dialogs appear only
 * while the fragment is resumed, and PoisFragment_ moves the UiThread-annotated methods onto the
 * main thread.
 */
package com.tordefen.mobile.missionsmodule;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.ContractFleet;
import com.tordefen.mobile.cobraserverlibrary.models.User;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(resName = "fragment_pois_modes")
public class PoisFragment extends CobraBaseFragment {
    private static final String TAG = PoisFragment.class.getSimpleName();
    /**
     * Bound by resource name once the view exists, and set back to null when the view is
     * destroyed.
     */
    @ViewById(resName = "modes_list")          LinearLayout modesList;
    @ViewById(resName = "update_date")         TextView update_date;
    @ViewById(resName = "mode_icon")           TextView mode_icon;
    @ViewById(resName = "txtMission")          TextView txtMission;
    @ViewById(resName = "txtPoisNumber")       TextView txtPoisNumber;
    private JSONObject mission;

    /**
     * Holds at most one progress dialog, because showProgressDialog dismisses any earlier one
     * before building a new one.
     */
    private DialogFragment progressDialog;
    final Handler handler = new Handler();

    public PoisFragment() {
        // A retained instance survives configuration changes, so mission and progressDialog
        // persist while the view is rebuilt. setHasOptionsMenu lets onOptionsItemSelected receive
        // toolbar menu clicks.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r;
        // Consumes the reload item by showing the progress dialog; every other item goes to the
        // base class.
        if (item.getItemId() == R.id.specialmodes_reload_button) {
            showProgressDialog(getString(R.string.progress_reload_timers));
            r=true;
        } else {
            r=super.onOptionsItemSelected(item);
        }
        return r;
    }

    //region PROGRESS DIALOG
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showProgressDialog(String msg) {
        // Skipped when not resumed, because showing a DialogFragment after the state is saved
        // would throw IllegalStateException.
        if(isResumed()) {
            if (progressDialog != null) dismissProgressDialog();
            progressDialog = buildProgressDialog(0, null, msg, null, 0, false, false);
            progressDialog.show(getFragmentManager(), "progressDialog");
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void dismissProgressDialog(){
        // When not resumed the reference is kept, so the next showProgressDialog dismisses this
        // dialog before replacing it.
        if(isResumed()) {
            if(progressDialog!=null){
                progressDialog.dismiss();
                progressDialog=null;
            }
        }
    }
    //endregion

    //region Event Bus Registration
    @Override
    public void onStart() {
        super.onStart();
        // registerSticky also delivers the latest sticky event of each handled type at once. The
        // unregister in onStop limits delivery to the started period.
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
    //endregion

    @AfterViews
    public void initializeViews(){
        // Needs arguments carrying a String under EXTRA_TEXT, which PoisActivity supplies from its
        // intent extras.
        String mission_string = (String)getArguments().getSerializable(Intent.EXTRA_TEXT);

        try {
            mission=new JSONObject(mission_string);
        }catch (JSONException e){
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        // The lines below need a nested "mission" object; optJSONObject returns null when it is
        // absent. name, poiNumber and pois live inside it, while targets sits at the top level.
        txtMission.setText(mission.optJSONObject("mission").optString("name"));
        txtPoisNumber.setText(mission.optJSONObject("mission").optString("poiNumber"));

        // Without a current contract the app restarts, and no list is built.
        if (getCurrentContract() == null) {
            restartApp();
        }else{

            modesList.removeAllViews();
            // This runs on the main thread, so the dialog shows and dismisses within this one pass
            // while the geocoder lookups below block the same thread.
            showProgressDialog(getString(R.string.progress_reload_timers));
            // pois must be present, since the loop calls pois.length() on it directly.
            JSONArray pois=mission.optJSONObject("mission").optJSONArray("pois");
            JSONArray targets=mission.optJSONArray("targets");
            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
            for(int i=0; i<pois.length(); i++) {
                JSONObject poi=pois.optJSONObject(i);
                try{
                    // Only one result is requested, because only the first address line is shown.
                    // A failed lookup leaves the address empty, as no result does.
                    List<Address> Addresses = null;
                    try {
                        // A missing lat or lon reaches the geocoder as NaN, because optDouble
                        // returns NaN for absent keys.
                        Addresses = geocoder.getFromLocation(poi.optDouble("lat"), poi.optDouble("lon"), 1);
                    } catch (IOException e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }


                    //Prevent crash if there is no targets yet
                    boolean reached=false;
                    // Targets line up with pois by index, so target i must exist whenever targets
                    // is non-empty; an empty or absent array counts every POI as not reached.
                    if (targets!=null && targets.length()>0){
                        reached=targets.optJSONObject(i).optBoolean("reached");
                    }
                    // The geocoder may find no address for the coordinates
                    String location = (Addresses != null && !Addresses.isEmpty()) ? Addresses.get(0).getAddressLine(0) : "";
                    // build() creates the view and binds its children, so init has styled them
                    // before setTexts fills them.
                    PoisItem item = PoisItem_.build(getActivity());
                    // The fixed "q" is the icon text, drawn in the icons font that PoisItem.init
                    // sets.
                    item.setTexts(poi.optString("alias"),poi.optString("description"),"q",location, reached);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag is read at click time, so setting it after the listener is
                            // attached still works. It holds the JSON string built below.
                            String position = (String)v.getTag();
                            Intent intent = new Intent(getActivity(), PoisMapActivity_.class);
                            intent.putExtra(Intent.EXTRA_TEXT,position);
                            startActivity(intent);
                        }
                    });

                    // For example, alias "Depot", lat 40.1 and lon -3.7 give
                    // {"alias":"Depot","lat":40.1,"lon":-3.7}. put(String, double) throws
                    // JSONException for NaN, so a POI without coordinates is skipped at the catch
                    // below.
                    JSONObject positions = new JSONObject();
                    positions.put("alias", poi.optString("alias"));
                    positions.put("lat", poi.optDouble("lat"));
                    positions.put("lon", poi.optDouble("lon"));
                    item.setTag(positions.toString());

                    modesList.addView(item);
                } catch (JSONException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }

            }

            dismissProgressDialog();

            Date d = getCurrentContract().specialModeStatusDate;
            // A missing status date falls back to the current time, so the "last update" text
            // always has a value.
            if(d==null)d=new Date();
            String lastUpdateText = Utils.getLastUpdateString(d);
            // The cast requires the host to be PoisActivity_, and the toolbar may not be bound
            // yet, hence the null check.
            if(((PoisActivity_)getActivity()).specialmodes_logintoolbar !=null){
                ((PoisActivity_)getActivity()).specialmodes_logintoolbar.setLastUpdate(lastUpdateText);
                ((PoisActivity_)getActivity()).specialmodes_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
            }

        }
    }

    /**
     * Tints the switch's thumb the same light grey in both states. The track is grey when
     * unchecked and the app primary color when checked. The two state sets exclude each other, so
     * exactly one color applies at a time. DrawableCompat.wrap lets setTintList work on older
     * platform versions as well.
     */
    public void setStyleSwitch(SwitchCompat item_switch){
        //Set Thumb color
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] {  android.R.attr.state_checked }  // checked
        };
        int[] colors = new int[] {
                0xFFF1F1F1,
                0xFFF1F1F1
        };

        ColorStateList thumbStateList = new ColorStateList(states, colors);
        Drawable thumb = item_switch.getThumbDrawable();
        thumb = DrawableCompat.wrap(thumb);
        DrawableCompat.setTintList(thumb, thumbStateList);
        item_switch.setThumbDrawable(thumb);


        //Set Tracker color
        int[][] statesBackground = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] {  android.R.attr.state_checked }  // checked
        };
        int[] colorsBackground = new int[] {
                0xFFC6C5C5, //background_unchecked
                appLib.getAppConfig().getPrimaryColor() //background_checked
        };
        ColorStateList tracksStateList = new ColorStateList(statesBackground, colorsBackground);
        Drawable tracks = item_switch.getTrackDrawable();
        tracks = DrawableCompat.wrap(tracks);
        DrawableCompat.setTintList(tracks, tracksStateList);
        item_switch.setTrackDrawable(tracks);
    }

    //DATA FUNCTIONS
    public class LoadMissions extends AsyncTask<Boolean, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Boolean... params) {
            showProgressDialog(getString(R.string.progress_reload_timers));
            boolean result=loadPrivacyStatus(params[0]);
            return result;

        }


        @Override
        protected void onPostExecute(Boolean privateMode) {
            for(int i=0; i<10; i++) {

                MissionsItem item = MissionsItem_.build(getActivity());
                modesList.addView(item);
            }
            dismissProgressDialog();
        }

    }

    /**
     * Returns whether the current contract is a ContractFleet in privacy mode. A null user
     * restarts the app and returns false. With forceReload, contracts are fetched again and the
     * contract is re-read at the saved index; a network failure shows an alert and keeps the
     * earlier contract.
     */
    public boolean reloadData(boolean forceReload) {
        boolean mode_state=false;
        User user = appLib.getServerLib().getUser();
        Contract contract;
        if (user==null) restartApp();
        else{
            contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());

            if (forceReload) {
                try {
                    appLib.getServerLib().loadUserContracts(true, true);
                    contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
                } catch (CobraNetworkException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    showAlertError(e);
                }
            }
            dismissProgressDialog();
            // Delivered to onEventBackgroundThread here while this fragment is registered, between
            // onStart and onStop.
            EventBus.getDefault().post(new UpdateInfobar(this));
            // A contract that is not a ContractFleet has no privacy mode.
            mode_state=contract instanceof ContractFleet && ((ContractFleet) contract).privacyMode;

        }
        return mode_state;
    }

    /**
     * Returns true when the server's privacyModeState contains "MANUAL". On a network error the
     * response stays an empty object, so optString gives "" and the result is false. A
     * ContractFleet also has its fields updated from the response.
     */
    public boolean loadPrivacyStatus(boolean forceReload) {
        boolean mode_state=false;
        User user = appLib.getServerLib().getUser();
        // This throws if getUser() returns null; a contract that is not a ContractFleet gives null.
        Contract currentContract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
        ContractFleet contractFleet = currentContract instanceof ContractFleet ? (ContractFleet) currentContract : null;
        JSONObject response=new JSONObject();

        try {
            response=appLib.getServerLib().getFLEETCustomerPrivacyStatus();
            if (contractFleet != null) contractFleet.setByPrivacyStatus(response);
        } catch (CobraNetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Log.e("PrivacyStatus", e.getMessage());
        }
        mode_state=response.optString("privacyModeState").contains("MANUAL");
        return mode_state;
    }

    //------------------------------------------------------------------------------------------------------------------
    //EVENTS
    //------------------------------------------------------------------------------------------------------------------
    @UiThread
    public void onEventBackgroundThread(UpdateInfobar event){
        if(!appLib.getServerLib().getUser().getContracts().isEmpty()) {
            // Uses lastUpdateDate, whereas initializeViews shows specialModeStatusDate.
            Date d = getCurrentContract().lastUpdateDate;
            if(d==null)d=new Date();
            String lastUpdateText = Utils.getLastUpdateString(d);
            if(((PoisActivity_)getActivity()).specialmodes_logintoolbar !=null){
                ((PoisActivity_)getActivity()).specialmodes_logintoolbar.setLastUpdate(lastUpdateText);
                ((PoisActivity_)getActivity()).specialmodes_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
            }
        }
    }

    @UiThread
    void showAlertError(Exception x) {
        // Shown only while resumed, for the same state-loss reason as showProgressDialog.
        if(isResumed()) {
            String msg = x.getMessage();
            if(msg ==null)msg=x.toString();
            DialogFragment msgFragment = buildAlertDialog(1002, getString(R.string.alert), msg, getString(android.R.string.ok), true);
            msgFragment.show(getFragmentManager(), "login_failed_dialog");
        }
    }

    @UiThread
    void showAlertError(String x){
        DialogFragment msgFragment = buildAlertDialog(1003, getString(R.string.alert), x, getString(android.R.string.ok), true);
        msgFragment.show(getFragmentManager(), "general_error_dialog");
    }

    //------------------------------------------------------------------------------------------------------------------
    //Classes
    //------------------------------------------------------------------------------------------------------------------
    public static class UpdateInfobar extends AppEvent {
        public UpdateInfobar(Object source) {
            super(source);
        }
    }
}
