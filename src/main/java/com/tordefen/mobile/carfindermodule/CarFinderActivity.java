/*
 * Shows the car's last reported GPS position and the device's own position as map markers, and
 * routes between them, either in-app or in the external maps app. Control runs from getMapAsync to
 * onMapReady, then to getCarLocation on a background thread, which posts a
 * CarPositionUpdatedEvent; onEventMainThread then redraws the markers through updateMapMarkers.
 * Device fixes come from LocationManager, once the runtime location permission is held, through
 * onLocationChanged, which also redraws the markers. A directions request checks both positions
 * and asks, through a dialog, how to route. For in-app routing, GetDirectionsTask fetches a route
 * into directions, and showDirections draws it, steps moved by the back/next buttons or the tablet
 * list. Positions, markers, the route and several flags are shared fields, and the fields marked
 * @InstanceState survive activity recreation.
 */
package com.tordefen.mobile.carfindermodule;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.carfindermodule.helpers.DirectionResult;
import com.tordefen.mobile.carfindermodule.helpers.GMapV2Direction;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.cobraserverlibrary.models.UserFleet;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.w3c.dom.Document;

@EActivity(resName = "activity_carfinder")
public class CarFinderActivity extends CobraBaseActivity implements
        LocationListener,
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    /**
     * Values of _buttonStatus: which floating sub-menu, if any, is open. Only one can be open at a
     * time, because every open first calls _hideAll.
     */
    public static final int NOBUTTONS_DISPLAYED = -1;
    public static final int DIRECTIONS_DISPLAYED = 1;
    public static final int CENTERS_DISPLAYED = 2;
    /**
     * Zoom levels for the camera: DEFAULT_MAP_ZOOM when centring on a marker, GREATER_MAP_ZOOM
     * when showing a single route step.
     */
    public static final int DEFAULT_MAP_ZOOM = 16;
    public static final int GREATER_MAP_ZOOM = 18;

    /**
     * Arguments to updateMapMarkers; CENTER_NONE redraws markers without moving the camera.
     */
    public static final int CENTER_NONE = 0;
    public static final int CENTER_CAR = 1;
    public static final int CENTER_USER = 2;
    private static final String TAG =  CarFinderActivity.class.getSimpleName();

    /**
     * Saved across recreation, so initViews can reopen the same sub-menu and margin layout after,
     * for example, a rotation.
     */
    @InstanceState
    protected int _buttonStatus = NOBUTTONS_DISPLAYED;

    /**
     * Index of the route step shown in the phone layout; saved so showDirections can return to the
     * same step after recreation.
     */
    @InstanceState
    protected int currentDirectionStep = 0;

    /**
     * Holds the last dialog built by _showDirectionSystemDialog, which asks whether to route in
     * the maps app or in-app.
     */
    protected CobraDialogFragment directionDialog;
    /**
     * Written by getCarLocation on the background thread and read when markers are drawn; it stays
     * null until a car position has been fetched.
     */
    protected LatLng carPosition;
    protected Date carPositionUpdateDate;
    /**
     * Best device fix so far, kept by onLocationChanged or seeded from the last known GPS or
     * network location.
     */
    protected Location userPosition;
    /**
     * Each redraw removes the old marker before adding a new one, so at most one car and one user
     * marker are tracked at a time.
     */
    protected Marker carMarker;
    protected Marker userMarker;
    protected GoogleMap map;
    protected MapFragment map_fragment;
    protected ImageButton button_reload;
    protected ImageButton button_change_type;

    GoogleApiClient mGoogleApiClient;
    /**
     * Route result kept across recreation; when restored, initViews sets
     * showDirectionsWhenMapReady so the route is redrawn once the car position arrives.
     */
    @InstanceState protected DirectionResult directions;
    /**
     * Set once showDirections has scheduled the panel; reset by button_close_directionsClicked.
     * The back handlers read it to decide whether to close the directions or leave the activity.
     */
    protected boolean directionsDisplayed = false;

    @ViewById
    FloatingActionButton button_center;
    @ViewById
    FloatingActionButton button_center_car;
    @ViewById
    FloatingActionButton button_center_man;
    @ViewById
    FloatingActionButton button_directions;
    @ViewById
    FloatingActionButton button_directions_car;
    @ViewById
    FloatingActionButton button_directions_foot;
    @ViewById
    FloatingActionButton button_directions_mode_car;
    @ViewById
    FloatingActionButton button_directions_mode_walk;
    @ViewById
    RelativeLayout directions_view;
    @ViewById
    RelativeLayout buttons_center_container;
    @ViewById
    RelativeLayout buttons_directions_container;
    @ViewById
    ImageView button_close_directions;
    @ViewById
    ImageView direction_back;
    @ViewById
    ImageView direction_next;
    @ViewById
    TextView direction_name;
    @ViewById
    TextView start_address;
    @ViewById
    TextView end_address;
    @ViewById
    View direction_container;
    @ViewById
    LinearLayout direction_header;
    @ViewById
    TextView label_directions_time;
    @ViewById
    TextView label_directions_estimate;
    @ViewById
    ListView steps_list;
    @ViewById
    AppToolbar logintoolbar;
    @ViewById
    TextView duration_label;
    @ViewById
    TextView distance_label;

    /**
     * Saved so the "position acquired" toast appears once per screen and not after each rotation;
     * it also gates the error toast in updateMapMarkers.
     */
    @InstanceState protected boolean firstPositionAcquired=false;
    @InstanceState protected boolean centered=false;
    /**
     * Shown as marker snippets until updateAddress replaces them with geocoded text.
     */
    protected String carAddress = "Unknown Address";
    protected String userAddress = "Unknown Address";
    /**
     * Tells the car-position handlers to draw the route after the next car position update;
     * cleared when directions are closed.
     */
    private boolean showDirectionsWhenMapReady = false;
    /**
     * Set when location permission is known to be granted. button_center_carClicked only shows its
     * "car position unknown" dialog when this is true.
     */
    private boolean privilegesOk = false;

    @ViewById
    LinearLayout button_right_container;


    /**
     * Keeps a fix that is more accurate or more recent than the current one, or the first fix; the
     * first one also triggers a one-time toast.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null){
            if (userPosition==null || location.getAccuracy()<userPosition.getAccuracy() || location.getTime()>userPosition.getTime()){
                userPosition = location;
                if (!firstPositionAcquired){
                    firstPositionAcquired=true;
                    Toast.makeText(this,R.string.user_position_acquired,Toast.LENGTH_SHORT).show();
                }
                // Redraws markers with CENTER_NONE, so a new fix never pulls the camera away from
                // where the user has moved it.
                updateMapMarkers(CENTER_NONE);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Request code that ties requestPermissions to the matching case in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION_CODE = 118;

    private void requestLocationPermission(){
        requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the location request code is handled. A denial, or an empty result from a cancelled
        // request, leaves updates off and privilegesOk false.
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    enableLocationUpdating();
                    // Reloads the car now that a device position can be acquired; this needs map
                    // to be ready, otherwise it does nothing. privilegesOk is still false during
                    // this call, so button_center_carClicked shows no dialog yet.
                    handleButtonReloadClick();
                    privilegesOk = true;
                }
            }
        }

    }

    @Override
    public void onProviderEnabled(String provider) {
        // Registers for both GPS and network updates (every 1 s or 1 m), whichever provider was
        // just enabled, and seeds userPosition from a last known fix if none is held yet, GPS
        // first.
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0f, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 1.0f, this);
        if (userPosition==null){
            Location loc=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null){
                loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (loc!=null){
                userPosition = loc;
                updateMapMarkers(CENTER_NONE);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Runs after view injection during creation: it themes the toolbar and buttons with the app's
     * colors and icon font, restores the sub-menu state, and starts asynchronous map loading.
     */
    @AfterViews
    public void initViews(){
        // map is still null here, since it is assigned only in onMapReady after getMapAsync
        // further down, so this call only dismisses any progress dialog.
        updateMapMarkers(CENTER_NONE);
        // With no logged-in user the app is restarted and the rest of the setup, including map
        // loading, is skipped.
        User cli = appLib.getServerLib().getUser();
        if (cli==null){
            restartApp();
            return;
        }

        // When the current contract is null, the toolbar is left unconfigured and its back-button
        // listener is not installed.
        Contract curCont = getCurrentContract();
        if (curCont!=null){
            String plate = curCont.asset.plateNumber;

            logintoolbar.configure(this);
            logintoolbar.setPlate(curCont.asset.plateNumber);
            logintoolbar.setLastUpdate(Utils.getLastUpdateString(curCont.lastUpdateDate));
            logintoolbar.setTitle(getString(R.string.title_activity_carfinder));

            logintoolbar.getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On a landscape tablet with the route panel open, the toolbar back button
                    // closes the route instead of finishing, matching onBackPressed.
                    if (directionsDisplayed && isLandscape() && isTablet()){
                        button_close_directionsClicked();
                    } else{
                        finish();
                    }
                }
            });
        }

        // The icon font may be null; each TextDrawable below then keeps its default typeface, so
        // the glyph letters show as plain text.
        Typeface custom_font = CobraAppLib_.getInstance_(null).getAppIconsFont();


        TextDrawable hornDrawable = new TextDrawable(this);
        hornDrawable.setText("p");
        hornDrawable.setTextColor(appConfig().getPrimaryTextColor());
        if( custom_font != null ) {
            hornDrawable.setTypeface(custom_font);
        }

        TextDrawable directionsDrawable = new TextDrawable(this);
        directionsDrawable.setText("m");
        directionsDrawable.setTextSize(40f);
        directionsDrawable.setTextColor(appConfig().getPrimaryTextColor());
        if( custom_font != null ) {
            directionsDrawable.setTypeface(custom_font);
        }

        // Main floating buttons get the primary color with primary-text glyphs; their sub-buttons
        // use the reverse pair, so the open sub-menus stand out.
        button_directions.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));

        TextDrawable directionCarDrawable = new TextDrawable(this);
        directionCarDrawable.setText("d");
        directionCarDrawable.setTextColor(appConfig().getPrimaryColor());
        if( custom_font != null ) {
            directionCarDrawable.setTypeface(custom_font);
        }
        button_directions_car.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        button_directions_car.setImageDrawable(directionCarDrawable);

        TextDrawable directionFootDrawable = new TextDrawable(this);
        directionFootDrawable.setText("k");
        directionFootDrawable.setTextColor(appConfig().getPrimaryColor());
        if( custom_font != null ) {
            directionFootDrawable.setTypeface(custom_font);
        }
        button_directions_foot.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        button_directions_foot.setImageDrawable(directionFootDrawable);


        TextDrawable centerDrawable = new TextDrawable(this);
        centerDrawable.setText("j");
        centerDrawable.setTextSize(40f);
        centerDrawable.setTextColor(appConfig().getPrimaryTextColor());
        if( custom_font != null ) {
            centerDrawable.setTypeface(custom_font);
        }

        button_center.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));

        TextDrawable centerCarDrawable = new TextDrawable(this);
        centerCarDrawable.setText("d");
        centerCarDrawable.setTextColor(appConfig().getPrimaryColor());
        if( custom_font != null ) {
            centerCarDrawable.setTypeface(custom_font);
        }
        button_center_car.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        button_center_car.setImageDrawable(centerCarDrawable);

        TextDrawable centerManDrawable = new TextDrawable(this);
        centerManDrawable.setText("k");
        centerManDrawable.setTextColor(appConfig().getPrimaryColor());
        if( custom_font != null ) {
            centerManDrawable.setTypeface(custom_font);
        }
        button_center_man.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        button_center_man.setImageDrawable(centerManDrawable);


        TextDrawable directionsModeCar = new TextDrawable(this);
        directionsModeCar.setText("d");
        directionsModeCar.setTextColor(appConfig().getPrimaryTextColor());
        if( custom_font != null ) {
            directionsModeCar.setTypeface(custom_font);
        }
        button_directions_mode_car.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        button_directions_mode_car.setImageDrawable(directionsModeCar);

        TextDrawable directionsModeWalk = new TextDrawable(this);
        directionsModeWalk.setText("k");
        directionsModeWalk.setTextColor(appConfig().getPrimaryTextColor());
        if( custom_font != null ) {
            directionsModeWalk.setTypeface(custom_font);
        }
        button_directions_mode_walk.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        button_directions_mode_walk.setImageDrawable(directionsModeWalk);

        // These two buttons are looked up by id rather than injected, because they are not
        // @ViewById fields.
        button_change_type = (ImageButton) findViewById(R.id.button_change_type);
        button_reload = (ImageButton) findViewById(R.id.button_reload);

        TextDrawable changeTypeDrawable = new TextDrawable(this);
        changeTypeDrawable.setText("A");
        changeTypeDrawable.setTextColor(appConfig().getAccentColor());
        changeTypeDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
        if( custom_font != null ) {
            changeTypeDrawable.setTypeface(custom_font);
        }
        button_change_type.setBackgroundColor(appConfig().getPrimaryTextColor());
        button_change_type.setImageDrawable(changeTypeDrawable);

        TextDrawable reloadDrawable = new TextDrawable(this);
        reloadDrawable.setText("F");
        reloadDrawable.setTextColor(appConfig().getAccentColor());
        reloadDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
        if( custom_font != null ) {
            reloadDrawable.setTypeface(custom_font);
        }
        button_reload.setBackgroundColor(appConfig().getPrimaryTextColor());
        button_reload.setImageDrawable(reloadDrawable);

        // Map-type and reload buttons are wired here rather than through @Click, since they are
        // plain fields.
        button_change_type.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleButtonSatelliteClick();
            }
        });
        button_reload.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                handleButtonReloadClick();
            }
        });

        // The tablet landscape layout has a header, a step list and clock/map icons. The other
        // layout only has the single step-name label, so each branch only touches views that
        // layout uses.
        if (isTablet() && isLandscape()){
            label_directions_time.setTextColor(appConfig().getPrimaryTextColor());
            label_directions_estimate.setTextColor(appConfig().getPrimaryTextColor());
            direction_header.setBackgroundColor(appConfig().getPrimaryColor());
            direction_container.setBackgroundColor(appConfig().getPrimaryTextColor());
            TextDrawable clockDrawable = new TextDrawable(this);
            clockDrawable.setText("Q");
            clockDrawable.setTextColor(appConfig().getPrimaryTextColor());
            clockDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
            if( custom_font != null ) {
                clockDrawable.setTypeface(custom_font);
            }

            ImageView clock_icon = (ImageView) findViewById(R.id.clock_icon);
            clock_icon.setImageDrawable(clockDrawable);

            TextDrawable mapDrawable = new TextDrawable(this);
            mapDrawable.setText("M");
            mapDrawable.setTextColor(appConfig().getPrimaryTextColor());
            mapDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
            if( custom_font != null ) {
                mapDrawable.setTypeface(custom_font);
            }

            ImageView map_icon = (ImageView) findViewById(R.id.map_icon);
            map_icon.setImageDrawable(mapDrawable);

            distance_label.setTextColor(appConfig().getPrimaryTextColor());
            duration_label.setTextColor(appConfig().getPrimaryTextColor());


        } else {
            direction_name.setTextColor(appConfig().getPrimaryTextColor());
            direction_container.setBackgroundColor(appConfig().getPrimaryColor());
            label_directions_time.setTextColor(appConfig().getPrimaryColorDark());
            label_directions_estimate.setTextColor(appConfig().getPrimaryColorDark());
        }

        // Restores the sub-menu saved in _buttonStatus with the same steps as the click handlers,
        // but without toggling.
        switch (_buttonStatus) {
            case NOBUTTONS_DISPLAYED:
                _hideAll();
                break;
            case DIRECTIONS_DISPLAYED:
                _hideAll();
                buttons_directions_container.setVisibility(View.VISIBLE);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button_directions.getLayoutParams();
                // Converts -28 dp to pixels, rounding with +0.5 before the cast truncates toward
                // zero: with density 2.0, -56 + 0.5 = -55.5, which becomes -55 px. The negative
                // top margin shifts the main button up while its sub-menu is shown.
                params.topMargin = (int) (-28 * getResources().getDisplayMetrics().density + 0.5f);
                button_directions.setLayoutParams(params);
                break;
            case CENTERS_DISPLAYED:
                _hideAll();
                buttons_center_container.setVisibility(View.VISIBLE);
                params = (ViewGroup.MarginLayoutParams) button_center.getLayoutParams();
                params.topMargin = (int) (-28 * getResources().getDisplayMetrics().density + 0.5f);
                button_center.setLayoutParams(params);

                break;
        }

        // The try also covers a null current contract: the exception is logged and the remaining
        // toolbar updates are skipped.
        try{
            logintoolbar.setVisibility(View.VISIBLE);
            logintoolbar.setLastUpdate(Utils.getLastUpdateString(curCont.lastUpdateDate));
            logintoolbar.setModuleIcon("n");
        }catch(Exception xxx){
            Log.e(TAG,xxx.getLocalizedMessage(),xxx);
        }
       if (directionsDisplayed){
           showDirectionsPanel();
       }

        // A restored route cannot be drawn yet, because neither the map nor the car marker exists;
        // the flag defers it until the car-position handlers run.
        if (directions!=null){
            showDirectionsWhenMapReady = true;
        }

        // getMapAsync delivers the map to onMapReady, which starts the first car-position fetch.
        map_fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        map_fragment.getMapAsync(this);

        // Warns when offline but continues, so cached positions can still be shown.
        if (appLib.getServerLib().networkAvailable() == false) {
            CobraDialogFragment fragment = CobraDialogFragment.buildAlertDialog(null,0,getString(R.string.alert),getString(R.string.no_connection_available),true,getString(R.string.bt_ok));
            fragment.show(getSupportFragmentManager(), "info");

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is built and connected at creation; the connection callbacks further down
        // take no action.
        buildGoogleApiClient();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration between onStart and onStop means car-position events posted while the
        // activity is stopped are not delivered here.
        EventBus.getDefault().register(this);
        // Location updates are removed in onStop and restarted here on each start, so the
        // permission check also repeats on each start.
        initLocations();
    }

    private void initLocations() {
        // Runtime permission is needed only from Android M on; older versions hold it from
        // install.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            privilegesOk = true;
            enableLocationUpdating();
        }
    }

    /**
     * Registers only for providers the device has, each at 1 s / 1 m, then seeds userPosition from
     * a last known fix so a marker can be drawn before the first update arrives.
     */
    private void enableLocationUpdating() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0f, this);
        }
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 1.0f, this);
        }

        // GPS is preferred, and the network fix is only used when GPS has none.
        if (userPosition==null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)){
            userPosition=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        if (userPosition==null && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)){
            userPosition=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

    }

    @Override
    protected void onStop() {
        // Unregisters from the event bus and stops location updates, the counterpart of onStart.
        EventBus.getDefault().unregister(this);
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        super.onStop();
    }



    /**
     * True between onResume and onPause.
     */
    boolean active = false;

    @Override
    protected void onResume() {
        super.onResume();
        active = true;

    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    /**
     * Carries the fetched car position from getCarLocation to onEventMainThread. The position may
     * be null when a forced fetch returns nothing.
     */
    public static class CarPositionUpdatedEvent extends AppEvent {
        private GPSPositionInfo carPos;

        public CarPositionUpdatedEvent(Object source,GPSPositionInfo carPos) {
            super(source);
            this.carPos= carPos;
        }


        public GPSPositionInfo getCarPos() {
            return carPos;
        }

        public void setCarPos(GPSPositionInfo carPos) {
            this.carPos = carPos;
        }
    }
    /**
     * Carries no data; receiving it redraws markers centred on the user.
     */
    public static class UserPositionUpdatedEvent extends AppEvent {

    }

    /**
     * EventBus runs onEventMainThread on the UI thread, so views and the map can be touched
     * directly.
     */
    public void onEventMainThread(CarPositionUpdatedEvent event){
        dismissDefaultProgressDialog();
        // The toolbar date is read from the current contract, which getCarLocation updates before
        // posting on the non-demo paths.
        if (event.carPos!=null && event.carPos.gpsDate!=null){
            logintoolbar.setLastUpdate(Utils.getLastUpdateString(getCurrentContract().gpsPositionInfo.gpsDate));
        }
        // Lets other parts of the app know that this module's data changed.
        EventBus.getDefault().post(new ModuleDataUpdatedEvent("CarFinderModule"));
        updateMapMarkers(CENTER_CAR);
        // A restored or pending route is drawn only after the car marker exists, because
        // showDirections returns early without both markers.
        if (showDirectionsWhenMapReady) showDirections();

    }

    public void onEvent(UserPositionUpdatedEvent event){
        updateMapMarkers(CENTER_USER);
    }

    /**
     * Requests only the LocationServices API. Device positions themselves come from
     * LocationManager in this class.
     */
    protected synchronized void buildGoogleApiClient(){
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /** Called when the user clicks the Satellite button */
    protected void handleButtonSatelliteClick() {
        // Toggles between normal and satellite; any other map type also goes back to normal.
        if(map!=null){
            if(map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
    }

    /** Called when the user clicks the Refresh button */
    protected void handleButtonReloadClick() {
        // Does nothing until the map is ready. Otherwise it starts a forced background fetch and
        // animates to the current car marker at once, before the new position arrives.
        if(map!=null){
            showDefaultProgressDialog(0, getString(R.string.loading));
            getCarLocation(true);
            // This centres on the previous car marker; the camera moves again to the new position
            // when the fetch's event arrives.
            button_center_carClicked();
        }
    }

    @Click
    void button_directionsClicked(){
        // Tapping the same main button again closes its sub-menu; tapping while the other is open
        // switches menus.
        if (_buttonStatus == DIRECTIONS_DISPLAYED) {
            _hideAll();
        } else {
            _hideAll();
            buttons_directions_container.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button_directions.getLayoutParams();
            params.topMargin = (int) (-28 * getResources().getDisplayMetrics().density + 0.5f);
            button_directions.setLayoutParams(params);
            _buttonStatus = DIRECTIONS_DISPLAYED;
        }
    }

    @Click
    void button_centerClicked(){
        // Same toggle as the directions button, for the centring sub-menu.
        if (_buttonStatus == CENTERS_DISPLAYED) {
            _hideAll();
        } else {
            _hideAll();
            buttons_center_container.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button_center.getLayoutParams();
            params.topMargin = (int) (-28 * getResources().getDisplayMetrics().density + 0.5f);
            button_center.setLayoutParams(params);
            _buttonStatus = CENTERS_DISPLAYED;
        }
    }

    /**
     * Closes both sub-menus, restores both main buttons' margins to 0 and records that no menu is
     * open.
     */
    private void _hideAll() {
        buttons_directions_container.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button_directions.getLayoutParams();
        params.topMargin = 0;
        button_directions.setLayoutParams(params);

        buttons_center_container.setVisibility(View.GONE);
        params = (ViewGroup.MarginLayoutParams) button_center.getLayoutParams();
        params.topMargin = 0;
        button_center.setLayoutParams(params);

        _buttonStatus = NOBUTTONS_DISPLAYED;
    }

    @Click
    void button_center_carClicked(){
        // A non-null marker implies the map exists, since markers are only created through
        // map.addMarker.
        if (carMarker!=null){
            map.animateCamera(CameraUpdateFactory.newLatLng(carMarker.getPosition()));
        } else if (privilegesOk){
            // Without location permission this dialog is not shown, so a user who denied
            // permission gets no message.
            CobraDialogFragment.build(null,0,
                    Utils.getString(this,"alert"),
                    getString(R.string.carf_car_position_unknown),
                    true,
                    false,
                    false,
                    0,
                    Utils.getString(this,"bt_ok"),
                    null,null).show(getSupportFragmentManager(),"dialog");
        }
    }

    @Click
    void button_center_manClicked(){
        if (userMarker!=null){
            map.animateCamera(CameraUpdateFactory.newLatLng(userMarker.getPosition()));
        }else{
            CobraDialogFragment.build(null,0,
                    Utils.getString(this,"alert"),
                    getString(R.string.user_position_unknown_enable_gps),
                    true,
                    false,
                    false,
                    0,
                    Utils.getString(this,"bt_ok"),
                    null,null).show(getSupportFragmentManager(),"dialog");
        }
    }

    @Click
    void button_directions_carClicked(){
        // Routing needs both ends, so each missing position is reported and the request stops
        // before any mode is recorded.
        if (userPosition==null){
            CobraDialogFragment.build(null,0,
                    Utils.getString(this,"alert"),
                    getString(R.string.user_position_unknown_operation_not_available),
                    true,
                    false,
                    false,
                    0,
                    Utils.getString(this,"bt_ok"),
                    null,null).show(getSupportFragmentManager(),"dialog");
            return;
        }
        if (carPosition==null){
            CobraDialogFragment.build(null,0,
                    Utils.getString(this,"alert"),
                    getString(R.string.car_position_unknown_operation_not_available),
                    true,
                    false,
                    false,
                    0,
                    Utils.getString(this,"bt_ok"),
                    null,null).show(getSupportFragmentManager(),"dialog");
            return;
        }
        // The mode string is later passed to the route request and decides the start/end labels
        // and which mode button shows.
        currentDirectionsMode = "driving";
        _showDirectionSystemDialog();

    }

    @Click
    void button_directions_footClicked(){
        if (userPosition==null){
            CobraDialogFragment.build(null,0,
                    Utils.getString(this,"alert"),
                    getString(R.string.user_position_unknown_operation_not_available),
                    true,
                    false,
                    false,
                    0,
                    Utils.getString(this,"bt_ok"),
                    null,null).show(getSupportFragmentManager(),"dialog");
            return;
        }
        if (carPosition==null){
            CobraDialogFragment.build(null,0,
                    Utils.getString(this,"alert"),
                    getString(R.string.car_position_unknown_operation_not_available),
                    true,
                    false,
                    false,
                    0,
                    Utils.getString(this,"bt_ok"),
                    null,null).show(getSupportFragmentManager(),"dialog");
            return;
        }
        currentDirectionsMode = "walking";
        _showDirectionSystemDialog();

    }

    /**
     * Either "driving" or "walking"; saved so a route redraw after recreation shows the right mode
     * button and labels.
     */
    @InstanceState
    protected String currentDirectionsMode;

    @Click
    void button_directions_mode_carClicked(){
        // The mode button shown matches the current mode (see showDirections), so tapping the
        // car-mode button switches to walking and recomputes the route.
        currentDirectionsMode = "walking";
        new GetDirectionsTask().execute(currentDirectionsMode);
    }

    @Click
    void button_directions_mode_walkClicked(){
        // The counterpart: the walk-mode button switches back to driving.
        currentDirectionsMode = "driving";
        new GetDirectionsTask().execute(currentDirectionsMode);
    }

    @Click
    void button_close_directionsClicked(){
        // Reverses showDirectionsPanel: slides the panels out, restores the toolbar and right-side
        // buttons, removes the route and centres on the car.
        Animation slidedown_bottom = AnimationUtils.loadAnimation(this, R.anim.slidedown_bottom);

        Animation slideup_top = AnimationUtils.loadAnimation(this, R.anim.slideup_top);

        directions_view.startAnimation(slidedown_bottom);
        directions_view.setVisibility(View.GONE);
        direction_container.startAnimation(slideup_top);
        direction_container.setVisibility(View.GONE);
        logintoolbar.setVisibility(View.VISIBLE);
        button_right_container.setVisibility(View.VISIBLE);
        // Clearing the map removes the route and every marker; only the car marker is re-added
        // below.
        map.clear();
        // Moves without animation at DEFAULT_MAP_ZOOM, to the position of the car marker that was
        // just removed from the map.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(carMarker.getPosition(), DEFAULT_MAP_ZOOM));

        TextDrawable carDrawable = new TextDrawable(this);
        carDrawable.setText("n");
        carDrawable.setTextColor(appConfig().getPrimaryColor());
        carDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64f);
        carDrawable.setTypeface(appLib.getAppIconsFont());
        int width = carDrawable.getIntrinsicWidth();
        // Bitmap.createBitmap rejects a zero or negative size, so an empty measured glyph is
        // clamped to 1 px.
        width=width<=0?1:width;
        int height = carDrawable.getIntrinsicHeight();
        height=height<=0?1:height;
        // Adds 20 px of height so the glyph, drawn from y = 20, has room below.
        height += 20;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds start 20 px down and reach past the bitmap's bottom edge; the canvas clips
        // whatever falls outside.
        carDrawable.setBounds(0, 20, canvas.getWidth(), canvas.getHeight()+20);
        carDrawable.draw(canvas);

        carMarker = map.addMarker(new MarkerOptions()
                .position(carMarker.getPosition())
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .title(getString(R.string.your_car)).snippet(carAddress));

        // Clears the route state so later car-position updates do not redraw it.
        directionsDisplayed = false;
        directions = null;
        showDirectionsWhenMapReady = false;
        button_reload.setVisibility(View.VISIBLE);
        button_change_type.setVisibility(View.VISIBLE);
    }

    @Click
    void direction_backClicked(){
        // Clamped at 0. Example: from step 1 it goes to 0, which hides the back arrow, while the
        // next arrow is always shown.
        currentDirectionStep--;
        if (currentDirectionStep<0) currentDirectionStep = 0;
        if (currentDirectionStep == 0) direction_back.setVisibility(View.INVISIBLE);
        direction_next.setVisibility(View.VISIBLE);
        direction_name.setText(_cleanupHtml(directions.md.getDirectionStep(directions.getDoc(), currentDirectionStep)));
        showStepLocation();
    }

    @Click
    void direction_nextClicked(){
        currentDirectionStep++;
        int step_count = directions.md.getStepCount(directions.getDoc());
        // Clamped at the last step. Example: with 5 steps, moving from 3 to 4 meets 4 >= 4, so the
        // next arrow is hidden.
        if (currentDirectionStep>=step_count) currentDirectionStep = step_count-1;
        if (currentDirectionStep >= step_count-1) direction_next.setVisibility(View.INVISIBLE);
        direction_back.setVisibility(View.VISIBLE);
        direction_name.setText(_cleanupHtml(directions.md.getDirectionStep(directions.getDoc(), currentDirectionStep)));
        showStepLocation();
    }

    public void goToDirectionStep(int step){
        currentDirectionStep = step;

        // Only the upper end is clamped, and the step-name label and arrows are not updated; only
        // the camera moves.
        int step_count = directions.md.getStepCount(directions.getDoc());
        if (currentDirectionStep>=step_count) currentDirectionStep = step_count-1;

        showStepLocation();
    }

    public ArrayList<String> getDirectionsList(){
        ArrayList<String> dirs = new ArrayList<>();

        // Builds one plain-text entry per route step for the tablet step list.
        for (int i=0;i<directions.md.getStepCount(directions.getDoc()); i++){
            dirs.add(_cleanupHtml(directions.md.getDirectionStep(directions.getDoc(), i)));
        }
        return dirs;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        switch(requestCode){
            // Request code 800 is the code _showDirectionSystemDialog gives the routing dialog.
            case 800:
                if (resultCode == Activity.RESULT_OK) {

                    // The URL needs both marker positions, and without them the result is ignored.
                    if (userMarker == null || carMarker == null) return;

                    String quest = "http://maps.google.com/maps";
                    quest+="?saddr="+String.valueOf(userMarker.getPosition().latitude)+","+String.valueOf(userMarker.getPosition().longitude);
                    quest+="&daddr="+String.valueOf(carMarker.getPosition().latitude)+","+String.valueOf(carMarker.getPosition().longitude);
                    if (currentDirectionsMode.compareTo("walking")==0)
                        quest+="&dirflg=w";
                    else
                        quest+="&dirflg=d";

                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(quest));
                    // The explicit class name makes the intent resolve only to the maps app's
                    // activity, not to a browser.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(intent);
                } else {
                    // Any other result computes the route in-app, started on the UI thread's
                    // looper after 800 ms.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
	                            new GetDirectionsTask().execute(currentDirectionsMode);
                        }
                    }, 800);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void _showDirectionSystemDialog(){
        // The request code of 800 links the dialog's outcome to onActivityResult.
        directionDialog = CobraDialogFragment.build(null,800,
                getString(R.string.dialog_direction_title),
                getString(R.string.dialog_direction_message),
                true,
                false,
                false,
                0,
                getString(R.string.dialog_direction_gmap),
                getString(R.string.dialog_direction_inapp),
                null);

        directionDialog.show(getSupportFragmentManager(),"ask_directions_dialog");
    }

    @Background
    void getCarLocation(boolean forceUpdate){
        GPSPositionInfo carGPSPos;
        // Demo mode makes up a position near a real one after a 2 s pause, and skips the server
        // refresh.
        if (CobraServerLibrary.getInstance().isDemoMode()) {
            try{
                Thread.sleep(2000);
                Random rnd = new Random();
                // nextDouble is in [0, 1), so each offset is below 0.2 degrees; for example 0.5
                // gives 0.1.
                double delta_latitude = .2 * rnd.nextDouble();
                double delta_longitude = .2 * rnd.nextDouble();
                // Fleet users are offset from the device's last server position; other users are
                // offset from the phone's own position.
                if (appLib.getServerLib().getUser().getClass().equals(UserFleet.class)){
                    carGPSPos = appLib.getServerLib().getLastDeviceGPSPosition(null, false,0);
                    carPosition = new LatLng(carGPSPos.latitude+delta_latitude,carGPSPos.longitude+delta_longitude);
                    carPositionUpdateDate = carGPSPos.gpsDate;
                } else{
                    // Any exception in this block, including a missing user position, ends in the
                    // catch, which toasts and dismisses the progress dialog.
                    carGPSPos = new GPSPositionInfo(userPosition.getLatitude()+delta_latitude, userPosition.getLongitude()+delta_longitude, new Date());

                    carPosition = new LatLng(carGPSPos.latitude, carGPSPos.longitude);
                    carPositionUpdateDate = carGPSPos.gpsDate;
                }

                EventBus.getDefault().post(new CarPositionUpdatedEvent(CarFinderActivity.this, carGPSPos));
                return;
            }
            catch(Exception e1){
                // Toasts and dialogs need the UI thread, because this method runs on a background
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CarFinderActivity.this, getString(R.string.unable_update_car_pos), Toast.LENGTH_SHORT).show();
                    }
                });

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDefaultProgressDialog();
                    }
                });
            }
        } else {

            User user = appLib.getServerLib().getUser();
            if(user == null)
                return;

            // The contract is picked by the index stored in app preferences. A missing user or
            // contract returns without posting an event.
            Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
            if(contract == null)
                return;

            // Without a forced update, prefer the cached position
            if (!forceUpdate) {
                // Without a forced update, the position cached on the contract is tried first and
                // the server is asked only when there is none.
                carGPSPos = contract.gpsPositionInfo;
                if (carGPSPos == null) {
                    try {
                        // A network failure here is ignored and leaves carGPSPos null, so control
                        // falls through to the forced fetch below.
                        carGPSPos = appLib.getServerLib().getLastDeviceGPSPosition(contract, false, 0);
                    } catch (CobraNetworkException e1) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDefaultProgressDialog();
                        }
                    });
                }

                if (carGPSPos != null) {
                    // A coordinate of exactly 0.0 is treated as no position. Example: a cached
                    // (0.0, 7.6) fails this test and falls through to the forced fetch.
                    if(carGPSPos.latitude != 0.0 && carGPSPos.longitude != 0.0) {
                        carPosition = new LatLng(carGPSPos.latitude,carGPSPos.longitude);
                        carPositionUpdateDate = carGPSPos.gpsDate;
                        contract.gpsPositionInfo = carGPSPos;

                        EventBus.getDefault().post(new CarPositionUpdatedEvent(CarFinderActivity.this, carGPSPos));
                        return;
                    }
                }
            }

            try {
                // Forced fetch, reached when forceUpdate is set or the cached path found no usable
                // position.
                carGPSPos = appLib.getServerLib().getLastDeviceGPSPosition(contract, true, 120000);
                if( carGPSPos != null ) {
                    carPosition = new LatLng(carGPSPos.latitude,carGPSPos.longitude);
                    carPositionUpdateDate = carGPSPos.gpsDate;
                }

                // Even a null result is stored on the contract and posted; onEventMainThread
                // checks for null, and carPosition keeps its previous value.
                contract.gpsPositionInfo = carGPSPos;
                EventBus.getDefault().post(new CarPositionUpdatedEvent(CarFinderActivity.this, carGPSPos));
            }catch (CobraNetworkException e1){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CarFinderActivity.this, getString(R.string.unable_update_car_pos,e1.getMessage()), Toast.LENGTH_SHORT).show();
                        dismissDefaultProgressDialog();
                    }
                });
            }
        }

        // This is reached only on the demo-error and forced paths; showDirections touches the
        // map and views, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showDirectionsWhenMapReady) showDirections();
            }
        });

    }

    /**
     * When called on the UI thread it runs at once; from other threads it is posted there, which
     * lets onLocationChanged, event handlers and task callbacks all call it.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void updateMapMarkers(int centerOn){
        // The progress dialog is dismissed even when the map is not ready, which is how early
        // calls end the loading state.
        dismissDefaultProgressDialog();
        if (map!=null){
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // A missing user position is filled from the last known GPS fix, with the network fix
            // as fallback, so a fix kept by onLocationChanged is not overwritten here.
            if (userPosition==null) userPosition = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (userPosition==null){
                userPosition = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (userPosition!=null){
                LatLng pos = new LatLng(userPosition.getLatitude(),userPosition.getLongitude());
                // Each redraw removes the previous user marker first, so markers do not pile up as
                // fixes arrive.
                if (userMarker!=null) userMarker.remove();

                TextDrawable userDrawable = new TextDrawable(this);
                userDrawable.setText("o");
                userDrawable.setTextColor(0xFFB041B3);
                userDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64f);
                userDrawable.setTypeface(appLib.getAppIconsFont());

                // The glyph is drawn into a bitmap because markers take a bitmap icon, not a
                // drawable; sizes below 1 px are clamped, as createBitmap rejects them.
                int width = userDrawable.getIntrinsicWidth();
                width=width<=0?1:width;
                int height = userDrawable.getIntrinsicHeight();
                height=height<=0?1:height;
                height += 20;

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                // The glyph is drawn 20 px down inside a bitmap 20 px taller than the glyph.
                userDrawable.setBounds(0, 20, canvas.getWidth(), canvas.getHeight() + 20);

                userDrawable.draw(canvas);

                userMarker = map.addMarker(new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).title("You are here").snippet(userAddress));
                // Starts background reverse geocoding, which later replaces the marker snippet
                // with the address.
                updateAddress(userMarker.getPosition().latitude,userMarker.getPosition().longitude,true);


            } else {
                // Reports a missing position only after one has been acquired before, so no error
                // shows while waiting for the first fix.
                if (firstPositionAcquired){
                    Toast.makeText(this,getString(R.string.error_user_location),Toast.LENGTH_SHORT).show();
                }
            }

            if (carPosition!=null){
                // The car marker is rebuilt from carPosition in the same way, with the glyph drawn
                // from y = 30.
                if (carMarker!=null) carMarker.remove();
                TextDrawable carDrawable = new TextDrawable(this);
                carDrawable.setText("n");
                carDrawable.setTextColor(appConfig().getPrimaryColor());
                carDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64f);
                carDrawable.setTypeface(appLib.getAppIconsFont());

                int width = carDrawable.getIntrinsicWidth();
                width=width<=0?1:width;
                int height = carDrawable.getIntrinsicHeight();
                height=height<=0?1:height;
                height += 20;

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                carDrawable.setBounds(0, 30, canvas.getWidth(), canvas.getHeight()+20);

                carDrawable.draw(canvas);

                carMarker = map.addMarker(new MarkerOptions()
                        .position(carPosition)
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .title(getString(R.string.your_car)).snippet(carAddress));

                updateAddress(carMarker.getPosition().latitude,carMarker.getPosition().longitude,false);
            }

            // The camera moves only when the requested marker exists; CENTER_NONE and a missing
            // marker leave it where it is.
            if (centerOn==CENTER_CAR){
                if (carMarker!=null){
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(carMarker.getPosition(), DEFAULT_MAP_ZOOM));
                    centered = true;
                }
            } else if (centerOn == CENTER_USER){
                if (userMarker!=null){
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(userMarker.getPosition(), DEFAULT_MAP_ZOOM));
                    centered = true;
                }
            }

        }
    }

    /**
     * Created on first use in updateAddress and reused after that.
     */
    Geocoder geocoder;

    @Background
    public void updateAddress(double latitude,double longitude,final boolean isUser){
        try{
            if (geocoder==null) geocoder = new Geocoder(this, Locale.getDefault());
            // Asks for at most one address. A null or empty result leaves the address text
            // unchanged.
            List<Address> posAddresses = geocoder.getFromLocation(latitude,longitude, 1);
            if (posAddresses==null || posAddresses.isEmpty()) return;
            final Address addr = posAddresses.get(0);
            String addrName = "";
            
            int rowLen = 0;
            // Joins the address lines with ", " and inserts a newline once a row passes 30
            // characters. Example: lines of 11, 10 and 5 characters give a row length of 13, then
            // 25, then 32; only after the third does a newline follow.
            for (int i=0; i<=addr.getMaxAddressLineIndex(); i++) {
            	String subAddr = addr.getAddressLine(i);
            	if (subAddr!=null && subAddr.length()>0) addrName += ", " + subAddr;
            	rowLen += subAddr.length() + 2;
            	if (rowLen>30) { // Break the line once the row exceeds 30 characters
            		rowLen = 0;
            		addrName += "\n";
            	}
            }
            
            if (addrName.length()>0) {
                // substring(2) drops the ", " in front of the first line.
                if (isUser) userAddress = addrName.substring(2);
                else carAddress = addrName.substring(2);

                // Keeps the tablet route header in step with new addresses: driving shows the car
                // address as the start, walking shows the user address first.
                if (isTablet() && isLandscape() && directionsDisplayed){
                    if (currentDirectionsMode.compareTo("driving")==0){
                        start_address.setText(carAddress);
                        end_address.setText(userAddress);
                    }else{
                        start_address.setText(userAddress);
                        end_address.setText(carAddress);
                    }
                }

                // Marker changes must run on the UI thread, so the snippet update is posted to the
                // window's handler.
                getWindow().getDecorView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isUser) userMarker.setSnippet(userAddress);
                            else carMarker.setSnippet(carAddress);
                    }
                });
            }
        }catch(Exception xxx){
            // Any geocoding or formatting failure is logged and only dismisses the progress
            // dialog; the old address text stays.
            Log.e(TAG,xxx.getLocalizedMessage(),xxx);
            dismissDefaultProgressDialog();
        }
    }

    protected void showStepLocation(){
        // Centres the current step's location at GREATER_MAP_ZOOM.
        CameraUpdate camUpdate =
                CameraUpdateFactory.newLatLngZoom(directions.md.getStepLocation(directions.getDoc(), currentDirectionStep), GREATER_MAP_ZOOM);
        map.animateCamera(camUpdate);
    }

    protected void showDirections(){
        // Needs the map and both markers, because the line runs from the user marker to the car
        // marker.
        if (map == null || userMarker == null || carMarker == null) return;
        // Clearing removes the old markers as well; they are re-added below at their previous
        // positions. With no directions the map is left cleared.
        map.clear();
        PolylineOptions rectLine = new PolylineOptions().width(10).color(appConfig().getPrimaryColor());
        rectLine.add(userMarker.getPosition());
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boundsBuilder.include(userMarker.getPosition());
        // The polyline and camera bounds both start at the user, pass through every route point
        // and end at the car, so the camera frames the whole route.
        if (directions!=null) {
            for (int i = 0; i < directions.directionPoints.size(); i++) {
                DirectionResult.SerializableLatLng ll = directions.directionPoints.get(i);
                LatLng l =new LatLng(ll.latitude,ll.longitude);
                rectLine.add(l);
                boundsBuilder.include(l);
            }
            rectLine.add(carMarker.getPosition());
            boundsBuilder.include(carMarker.getPosition());


            TextDrawable userDrawable = new TextDrawable(this);
            userDrawable.setText("o");
            userDrawable.setTextColor(0xFFB041B3);
            userDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64f);
            userDrawable.setTypeface(appLib.getAppIconsFont());

            int width = userDrawable.getIntrinsicWidth();
            width=width<=0?1:width;
            int height = userDrawable.getIntrinsicHeight();
            height=height<=0?1:height;
            height += 20;

            Bitmap userBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas userCanvas = new Canvas(userBitmap);

            userDrawable.setBounds(0, 20, userCanvas.getWidth(), userCanvas.getHeight() + 20);

            userDrawable.draw(userCanvas);

            // Rebuilds the user marker at the old marker's position, since map.clear removed it
            // from the map.
            userMarker = map.addMarker(new MarkerOptions().position(userMarker.getPosition()).icon(BitmapDescriptorFactory.fromBitmap(userBitmap)).title("You are here").snippet(userAddress));


            TextDrawable carDrawable = new TextDrawable(this);
            carDrawable.setText("n");
            carDrawable.setTextColor(appConfig().getPrimaryColor());
            carDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64f);
            carDrawable.setTypeface(appLib.getAppIconsFont());

            width = carDrawable.getIntrinsicWidth();
            width=width<=0?1:width;
            height = carDrawable.getIntrinsicHeight();
            height=height<=0?1:height;
            height += 20;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            carDrawable.setBounds(0, 20, canvas.getWidth(), canvas.getHeight()+20);

            carDrawable.draw(canvas);

            // The car marker is rebuilt the same way, with its glyph 20 px down.
            carMarker = map.addMarker(new MarkerOptions()
                    .position(carMarker.getPosition())
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .title(getString(R.string.your_car)).snippet(carAddress));


            map.addPolyline(rectLine);

            // Fits the camera to all route points with 100 dp of padding.
            CameraUpdate camUpdate =
                    CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), Utils.dpToPx(100f, this.getResources()));
            map.animateCamera(camUpdate);

            String suffix=" Km";
            double multiplier = 1000.0;
            int distance;
            // The distance value is divided by 1000 and truncated, then optionally converted:
            // 12,500 gives 12; with "mi, mph" units, 12 × 0.621371 = 7.46, which becomes 7.
            distance = (int)(directions.md.getDistanceValue(directions.getDoc())/multiplier);
            if ("mi, mph".equals(Prefs.getAppPrefs().getDistanceUnits())) {
                suffix = " mi";
                distance = (int) (distance * 0.621371);
            }
            String directionsTimeText = directions.md.getDurationText(directions.getDoc());
            int durationTime = directions.md.getDurationValue(directions.getDoc());
            Date extimateArrivalTime = new Date();
            // The arrival time is the current time plus the route duration in seconds, converted
            // to milliseconds.
            extimateArrivalTime.setTime(extimateArrivalTime.getTime()+durationTime*1000);
            // Hour and minute are printed without zero padding, so five past two in the afternoon
            // shows as 14:5.
            SimpleDateFormat sdf = new SimpleDateFormat("H:m");

            label_directions_time.setText(
                    directionsTimeText
                    +
                    " - "
                    +
                    sdf.format(extimateArrivalTime)
            );
            label_directions_estimate.setText(
                    String.valueOf(
                            distance
                    )
                    +
                    " "
                    +
                    suffix
            );

            // The button matching the current mode is shown; its click handler switches to the
            // other mode.
            if (currentDirectionsMode.compareTo("driving")==0){
                button_directions_mode_car.setVisibility(View.VISIBLE);
                button_directions_mode_walk.setVisibility(View.GONE);
            }else{
                button_directions_mode_car.setVisibility(View.GONE);
                button_directions_mode_walk.setVisibility(View.VISIBLE);
            }

            if (isTablet() && isLandscape()){
                // The tablet layout lists every step, and tapping one moves the camera to that
                // step.
                steps_list.setAdapter(new ArrayAdapter<>(this,R.layout.carfinder_list_dir,getDirectionsList()));
                steps_list.setTextFilterEnabled(true);

                steps_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        goToDirectionStep(position);
                    }
                });

                // Driving shows the car address as the start; walking shows the user address as
                // the start.
                if (currentDirectionsMode.compareTo("driving")==0){
                    start_address.setText(carAddress);
                    end_address.setText(userAddress);
                }else{
                    start_address.setText(userAddress);
                    end_address.setText(carAddress);
                }

            } else {
                // The phone layout shows one step at a time. Example: with step 3 restored, the
                // step drops to 2 and direction_nextClicked takes it back to 3, which also sets
                // the arrows and moves the camera.
                direction_name.setText(_cleanupHtml(directions.md.getDirectionStep(directions.getDoc(), currentDirectionStep)));
                direction_back.setVisibility(View.INVISIBLE);
                if( currentDirectionStep > 0 ) {
                    currentDirectionStep--;
                    direction_nextClicked();
                }
            }

            // The panel is scheduled only the first time, 800 ms later. Later redraws, such as a
            // mode switch, leave the open panel alone.
            if (!directionsDisplayed){
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDirectionsPanel();
                    }
                }, 800);

                directionsDisplayed = true;
            }

            // An empty listener that consumes taps on the panel so they do not reach the map.
            direction_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //consume clicks so they don't pass through to the map
                }
            });
        }
    }

    /**
     * Slides in the route panels and hides the controls that would overlap them;
     * button_close_directionsClicked reverses each step.
     */
    public void showDirectionsPanel(){
        Animation slideup_bottom = AnimationUtils.loadAnimation(this, R.anim.slideup_bottom);

        Animation slidedown_top = AnimationUtils.loadAnimation(this, R.anim.slidedown_top);

        directions_view.startAnimation(slideup_bottom);
        directions_view.setVisibility(View.VISIBLE);
        direction_container.startAnimation(slidedown_top);
        direction_container.setVisibility(View.VISIBLE);
        button_right_container.setVisibility(View.GONE);
        button_change_type.setVisibility(View.GONE);
        button_reload.setVisibility(View.GONE);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Once the map exists, a non-forced fetch runs, so a cached contract position shows
        // without waiting for the server.
        map = googleMap;
        showDefaultProgressDialog(0, getString(R.string.loading));
        getCarLocation(false);
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private String _cleanupHtml(String html){
        // Strips tags with a non-greedy pattern: "Turn <b>left</b>" becomes "Turn left". Character
        // entities are left as they are, and null gives "".
        return html != null ? html.replaceAll("\\<.*?\\>", "") : "";
    }

    @Override
    public void onBackPressed(){
        // Same condition as the toolbar back button: on a landscape tablet with a route shown,
        // back closes the route.
        if (directionsDisplayed &&
                isLandscape() &&
                isTablet()){
            button_close_directionsClicked();
        } else{
            super.onBackPressed();
        }
    }

    /**
     * Fetches and parses a route off the UI thread. The mode string is the single parameter, and
     * the result is null on missing positions or any failure.
     */
    private class GetDirectionsTask extends AsyncTask<String, Void, DirectionResult> {
        LatLng car_position;
        LatLng user_position;
        protected void onPreExecute(){
            // Marker positions are read here on the UI thread, so the background step never
            // touches map objects.
            if (userMarker!=null) user_position=userMarker.getPosition();
            if (carMarker!=null) car_position=carMarker.getPosition();
            // The map is cleared before the fetch; on failure onPostExecute redraws the markers.
            map.clear();
            showDefaultProgressDialog(0, getString(R.string.loading));
        }

        @Override
        protected DirectionResult doInBackground(String... params) {
            DirectionResult result=null;
            // Returns null without a request when either end is unknown.
            if (user_position==null || car_position==null) return result;
            GMapV2Direction md = new GMapV2Direction();
            try{
                // The route always runs from the user position to the car position; only the mode
                // changes.
                byte [] docBytes = md.getDocument(user_position, car_position,params[0]);
                Document doc = md.getDocFromBytes(docBytes);
                ArrayList<LatLng> directionPoints = md.getDirection(doc);
                result = new DirectionResult(docBytes, md, directionPoints);
            } catch(Exception x){
                // Parsing and network errors are logged and yield null, which onPostExecute
                // reports with a toast.
                Log.e(TAG, x.getLocalizedMessage(), x);
            }

            return result;
        }

        protected void onPostExecute(final DirectionResult result){
            dismissDefaultProgressDialog();
            // The toolbar is hidden in every case, including failure.
            logintoolbar.setVisibility(View.GONE);
            // On failure the markers removed by onPreExecute are redrawn without moving the
            // camera.
            if (result==null) {
                Toast.makeText(CarFinderActivity.this,getString(R.string.carfinder_directions_erorr),Toast.LENGTH_LONG).show();
                updateMapMarkers(CENTER_NONE);
            }
            // The result is only applied while the map fragment is attached and resumed, so a
            // result arriving after the screen went away is dropped.
            if (map_fragment != null &&
                    map_fragment.getActivity() != null &&
                    result!=null &&
                    map_fragment.isResumed()) {
                directions = result;
                // A new route starts at its first step.
                currentDirectionStep = 0;
                showDirections();
            }
        }
    }
}
