package com.tordefen.mobile.missionsmodule;

import android.content.Context;
import android.content.Intent;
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
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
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
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.carfindermodule.helpers.DirectionResult;
import com.tordefen.mobile.carfindermodule.helpers.GMapV2Direction;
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
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

@EActivity(resName = "activity_poismap")
public class PoisMapActivity extends CobraBaseActivity implements LocationListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Log tag used by every Log.e call in this class.
     */
    private static final String TAG = PoisMapActivity.class.getSimpleName();

    /**
     * Camera targets for updateMapMarkers. CENTER_NONE leaves the camera where it is, CENTER_CAR
     * animates to the car marker and CENTER_USER to the user marker, each at DEFAULT_MAP_ZOOM.
     */
    public static final int CENTER_NONE = 0;
    public static final int CENTER_CAR = 1;
    public static final int CENTER_USER = 2;

    /**
     * Values of _buttonStatus naming which floating-button submenu is expanded. initViews
     * re-applies the saved value, and _hideAll resets it to NOBUTTONS_DISPLAYED.
     */
    public static final int DIRECTIONS_DISPLAYED = 1;
    public static final int CENTERS_DISPLAYED = 2;
    public static final int NOBUTTONS_DISPLAYED = -1;

    /**
     * Zoom levels: 16 when centering on a marker, 18 when showStepLocation moves the camera to a
     * single direction step.
     */
    public static final int DEFAULT_MAP_ZOOM = 16;
    public static final int GREATER_MAP_ZOOM = 18;

    /**
     * Injected by field name, so each name must match a view id in the layout. These fields can be
     * used only from initViews onward.
     */
    @ViewById
    AppToolbar logintoolbar;
    @ViewById
    FloatingActionButton button_directions;
    @ViewById
    FloatingActionButton button_directions_car;
    @ViewById
    FloatingActionButton button_directions_foot;
    @ViewById
    FloatingActionButton button_center;
    @ViewById
    FloatingActionButton button_center_car;
    @ViewById
    FloatingActionButton button_center_man;
    @ViewById
    FloatingActionButton button_directions_mode_car;
    @ViewById
    FloatingActionButton button_directions_mode_walk;
    @ViewById
    RelativeLayout buttons_center_container;
    @ViewById
    RelativeLayout buttons_directions_container;
    @ViewById
    LinearLayout button_right_container;
    @ViewById
    View direction_container;
    @ViewById
    ImageView direction_next;
    @ViewById
    ImageView direction_back;
    @ViewById
    RelativeLayout directions_view;
    @ViewById
    TextView label_directions_time;
    @ViewById
    TextView label_directions_estimate;
    @ViewById
    TextView direction_name;
    @ViewById
    LinearLayout direction_header;
    @ViewById
    ImageView button_close_directions;
    @ViewById
    TextView end_address;
    @ViewById
    TextView start_address;
    @ViewById
    TextView distance_label;
    @ViewById
    TextView duration_label;
    @ViewById
    ListView steps_list;
    /**
     * Map type toggle. initViews looks it up by hand instead of having it injected, so it is null
     * until that lookup runs.
     */
    protected ImageButton button_change_type;

    /**
     * Expanded submenu state, saved across recreation so initViews can expand the same submenu
     * again.
     */
    @InstanceState
    protected int _buttonStatus = NOBUTTONS_DISPLAYED;
    /**
     * Index of the direction step shown in the phone layout, saved so showDirections can return to
     * it after recreation.
     */
    @InstanceState
    protected int currentDirectionStep = 0;
    /**
     * Best location fix so far, chosen in onLocationChanged or taken from a provider's last known
     * location. It is null until either source yields one.
     */
    protected Location userPosition;
    /**
     * Coordinates of the point of interest, set by getCarLocation from the intent's JSON and
     * shifted at random in demo mode.
     */
    protected LatLng carPosition;
    /**
     * Markers currently on the map. map.clear() leaves these references stale, so code that clears
     * the map rebuilds the markers it needs and assigns them here again.
     */
    protected Marker userMarker;
    protected Marker carMarker;
    protected Date carPositionUpdateDate;
    /**
     * Assigned in onMapReady. updateMapMarkers and showDirections leave the map untouched while it
     * is null.
     */
    protected GoogleMap map;
    protected MapFragment map_fragment;
    /**
     * True while the directions panel is on screen. Unlike directions, it is not saved as instance
     * state.
     */
    protected boolean directionsDisplayed = false;
    /**
     * Last route produced by GetDirectionsTask, saved across recreation. When it is non-null at
     * startup, initViews sets showDirectionsWhenMapReady so the route is drawn again once the
     * point's position arrives.
     */
    @InstanceState
    protected DirectionResult directions;
    /**
     * Makes sure the first-fix toast shows once, and lets updateMapMarkers warn when no position
     * is known after one had been accepted.
     */
    @InstanceState
    protected boolean firstPositionAcquired = false;
    @InstanceState
    protected boolean centered = false;
    /**
     * Marker snippets and route panel texts, replaced by updateAddress once reverse geocoding
     * succeeds.
     */
    protected String carAddress = "Unknown Address";
    protected String userAddress = "Unknown Address";

    protected CobraDialogFragment directionDialog;
    /**
     * Travel mode, "driving" or "walking". It is passed to GetDirectionsTask, compared when
     * building the Maps URL and when filling the panel, and saved across recreation.
     */
    @InstanceState
    protected String currentDirectionsMode;

    /**
     * Created on the first updateAddress call, using the default locale.
     */
    Geocoder geocoder;

    /**
     * Parsed intent payload. Its "alias", "lat" and "lon" keys are read with opt methods, so a
     * missing key yields an empty string or NaN instead of an exception.
     */
    protected JSONObject poiPosition;

    @Override
    public void onLocationChanged(Location location)
    {
        if(location != null)
        {
            // Take a fix that is more accurate or more recent than the current one. A smaller
            // getAccuracy() radius wins, and a newer but coarser fix (say 50 m after a 10 m one)
            // also replaces it so the position follows the user.
            if(userPosition == null || location.getAccuracy() < userPosition.getAccuracy() || location.getTime() > userPosition.getTime())
            {
                userPosition = location;

                // Only the first accepted fix shows the toast. Because the flag is saved, a
                // recreated activity does not show it again.
                if(!firstPositionAcquired)
                {
                    firstPositionAcquired = true;
                    Toast.makeText(this, R.string.user_position_acquired, Toast.LENGTH_SHORT).show();
                }

                // Redraws the markers without moving the camera, so the map keeps wherever the
                // user has panned it.
                updateMapMarkers(CENTER_NONE);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    @Override
    public void onProviderEnabled(String provider)
    {
        // Registers this listener again on both providers, at most one update per 1000 ms and per
        // 1 m of movement. If no fix is held yet, userPosition is seeded from the last known GPS
        // fix, falling back to the network one.
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, this);

        if(userPosition == null)
        {
            Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(loc == null)
                loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if(loc != null)
            {
                userPosition = loc;
                updateMapMarkers(CENTER_NONE);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    /**
     * Runs after view injection. It parses the intent payload, hands over to restartApp when no
     * server user is logged in, then themes the toolbar and buttons, restores the saved submenu
     * and route state, and requests the map. onMapReady and everything that follows it rely on
     * this setup having run.
     */
    @AfterViews
    public void initViews()
    {
        // The map has normally not been delivered yet, in which case this call only dismisses the
        // progress dialog.
        updateMapMarkers(CENTER_NONE);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {

            // The payload is a JSON string stored as a Serializable under EXTRA_TEXT. If parsing
            // fails, the error is logged and poiPosition stays null.
            String poiPosition_string = (String) extras.getSerializable(Intent.EXTRA_TEXT);
            try
            {
                poiPosition = new JSONObject(poiPosition_string);
            }
            catch (JSONException e)
            {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        // With no logged-in user, none of the setup below runs and restartApp takes over.
        User user = appLib.getServerLib().getUser();

        if (user == null)
        {
            restartApp();
        }
        else
        {
            Contract contract = getCurrentContract();
            String plateNumber = contract.asset.plateNumber;

            logintoolbar.configure(this);
            logintoolbar.setPlate(contract.asset.plateNumber);
            logintoolbar.setLastUpdate(Utils.getLastUpdateString(new Date()));
            logintoolbar.setTitle(poiPosition.optString("alias"));
            // In tablet landscape with a route shown, back closes the route instead of leaving,
            // the same as onBackPressed.
            logintoolbar.getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (directionsDisplayed && isLandscape() && isTablet())
                        button_close_directionsClicked();
                    else
                        finish();
                }
            });

            // Icon glyphs are drawn from an app icon font. Each TextDrawable gets that font only
            // when it loaded; otherwise the default typeface is used.
            Typeface custom_font = CobraAppLib_.getInstance_(null).getAppIconsFont();

            TextDrawable hornDrawable = new TextDrawable(this);
            hornDrawable.setText("p");
            hornDrawable.setTextColor(appConfig().getPrimaryTextColor());

            if (custom_font != null)
            {
                hornDrawable.setTypeface(custom_font);
            }

            TextDrawable directionsDrawable = new TextDrawable(this);
            directionsDrawable.setText("m");
            directionsDrawable.setTextSize(40);
            directionsDrawable.setTextColor(appConfig().getPrimaryTextColor());

            if (custom_font != null)
            {
                directionsDrawable.setTypeface(custom_font);
            }

            button_directions.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));

            TextDrawable directionCarDrawable = new TextDrawable(this);
            directionCarDrawable.setText("d");
            directionCarDrawable.setTextColor(appConfig().getPrimaryColor());

            if (custom_font != null)
            {
                directionCarDrawable.setTypeface(custom_font);
            }

            button_directions_car.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
            button_directions_car.setImageDrawable(directionCarDrawable);

            TextDrawable directionFootDrawable = new TextDrawable(this);
            directionFootDrawable.setText("k");
            directionFootDrawable.setTextColor(appConfig().getPrimaryColor());

            if (custom_font != null)
            {
                directionFootDrawable.setTypeface(custom_font);
            }

            button_directions_foot.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
            button_directions_foot.setImageDrawable(directionFootDrawable);

            TextDrawable centerDrawable = new TextDrawable(this);
            centerDrawable.setText("j");
            centerDrawable.setTextSize(40);
            centerDrawable.setTextColor(appConfig().getPrimaryTextColor());

            if (custom_font != null)
            {
                centerDrawable.setTypeface(custom_font);
            }

            button_center.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));

            TextDrawable centerCarDrawable = new TextDrawable(this);
            centerCarDrawable.setText("d");
            centerCarDrawable.setTextColor(appConfig().getPrimaryColor());

            if (custom_font != null)
            {
                centerCarDrawable.setTypeface(custom_font);
            }

            Typeface fleetTypeface = CobraAppLib_.getInstance_(null).getFleetAppIconsFont();

            // The second icon font replaces the glyph and typeface just set, so both center
            // buttons end up drawn with this font.
            centerCarDrawable.setText("O");
            centerCarDrawable.setTypeface(fleetTypeface);

            button_center_car.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
            button_center_car.setImageDrawable(centerCarDrawable);

            TextDrawable centerManDrawable = new TextDrawable(this);
            centerManDrawable.setText("k");
            centerManDrawable.setTextColor(appConfig().getPrimaryColor());

            if (custom_font != null)
            {
                centerManDrawable.setTypeface(custom_font);
            }

            centerManDrawable.setText("m");
            centerManDrawable.setTypeface(fleetTypeface);

            button_center_man.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
            button_center_man.setImageDrawable(centerManDrawable);

            TextDrawable directionsModeCar = new TextDrawable(this);
            directionsModeCar.setText("d");
            directionsModeCar.setTextColor(appConfig().getPrimaryTextColor());

            if (custom_font != null)
            {
                directionsModeCar.setTypeface(custom_font);
            }

            button_directions_mode_car.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));
            button_directions_mode_car.setImageDrawable(directionsModeCar);

            TextDrawable directionsModeWalk = new TextDrawable(this);
            directionsModeWalk.setText("k");
            directionsModeWalk.setTextColor(appConfig().getPrimaryTextColor());

            if (custom_font != null)
            {
                directionsModeWalk.setTypeface(custom_font);
            }

            button_directions_mode_walk.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));
            button_directions_mode_walk.setImageDrawable(directionsModeWalk);

            // Found after the other views are themed. Its click handler below toggles the map
            // between normal and satellite.
            button_change_type = (ImageButton) findViewById(R.id.button_change_type);
            TextDrawable changeTypeDrawable = new TextDrawable(this);
            changeTypeDrawable.setText("A");
            changeTypeDrawable.setTextColor(appConfig().getAccentColor());
            changeTypeDrawable.setTextSize(COMPLEX_UNIT_SP, 24);

            if (custom_font != null)
            {
                changeTypeDrawable.setTypeface(custom_font);
            }

            button_change_type.setBackgroundColor(appConfig().getPrimaryTextColor());
            button_change_type.setImageDrawable(changeTypeDrawable);

            TextDrawable reloadDrawable = new TextDrawable(this);
            reloadDrawable.setText("F");
            reloadDrawable.setTextColor(appConfig().getAccentColor());
            reloadDrawable.setTextSize(COMPLEX_UNIT_SP, 24);

            if (custom_font != null)
            {
                reloadDrawable.setTypeface(custom_font);
            }

            button_change_type.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    handleButtonSatelliteClick();
                }
            });

            // Tablet landscape uses a side panel with a header, clock and map icons and a step
            // list. Other layouts get a single-step bar in the primary colour.
            if ((isTablet() && isLandscape()))
            {
                label_directions_time.setTextColor(appConfig().getPrimaryTextColor());
                label_directions_estimate.setTextColor(appConfig().getPrimaryTextColor());

                direction_header.setBackgroundColor(appConfig().getPrimaryColor());
                direction_container.setBackgroundColor(appConfig().getPrimaryTextColor());

                TextDrawable clockDrawable = new TextDrawable(this);
                clockDrawable.setText("Q");
                clockDrawable.setTextColor(appConfig().getPrimaryTextColor());
                clockDrawable.setTextSize(COMPLEX_UNIT_SP, 24);

                if (custom_font != null)
                {
                    clockDrawable.setTypeface(custom_font);
                }

                ImageView clock_icon = (ImageView) findViewById(R.id.clock_icon);
                clock_icon.setImageDrawable(clockDrawable);

                TextDrawable mapDrawable = new TextDrawable(this);
                mapDrawable.setText("M");
                mapDrawable.setTextColor(appConfig().getPrimaryTextColor());
                mapDrawable.setTextSize(COMPLEX_UNIT_SP, 24);

                if (custom_font != null)
                {
                    mapDrawable.setTypeface(custom_font);
                }

                ImageView map_icon = (ImageView) findViewById(R.id.map_icon);
                map_icon.setImageDrawable(mapDrawable);

                distance_label.setTextColor(appConfig().getPrimaryTextColor());
                duration_label.setTextColor(appConfig().getPrimaryTextColor());

            }
            else
            {
                direction_name.setTextColor(appConfig().getPrimaryTextColor());
                direction_container.setBackgroundColor(appConfig().getPrimaryColor());
                label_directions_time.setTextColor(appConfig().getPrimaryColorDark());
                label_directions_estimate.setTextColor(appConfig().getPrimaryColorDark());
            }

            // Expands whichever submenu was open before recreation. _hideAll runs first to reset
            // both submenus, so only one is ever shown.
            switch (_buttonStatus)
            {
                case NOBUTTONS_DISPLAYED:
                    _hideAll();
                    break;

                case DIRECTIONS_DISPLAYED:
                {
                    _hideAll();

                    buttons_directions_container.setVisibility(View.VISIBLE);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)button_directions.getLayoutParams();
                    // Pulls the main button up by 28 dp, rounded. At density 2.0, -56 + 0.5 =
                    // -55.5, which the int cast truncates to -55 px.
                    params.topMargin = (int) (-28 * getResources().getDisplayMetrics().density + 0.5f);
                    button_directions.setLayoutParams(params);
                    break;
                }

                case CENTERS_DISPLAYED:
                {
                    _hideAll();

                    buttons_center_container.setVisibility(View.VISIBLE);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)button_center.getLayoutParams();
                    params.topMargin = (int) (-28 * getResources().getDisplayMetrics().density + 0.5f);
                    button_center.setLayoutParams(params);
                    break;
                }
            }

            try
            {
                logintoolbar.setVisibility(View.VISIBLE);

                logintoolbar.setLastUpdate(Utils.getLastUpdateString(new Date()));
                logintoolbar.setModuleIcon("n");
            }
            catch (Exception xxx)
            {
                Log.e(TAG, xxx.getLocalizedMessage(), xxx);
            }

            if (directionsDisplayed)
            {
                showDirectionsPanel();
            }
            // A saved route is drawn later, when the position event arrives, because the map and
            // markers do not exist yet.
            if(directions != null)
                showDirectionsWhenMapReady = true;

            // getMapAsync calls onMapReady once the map is usable, and that starts loading the
            // point's position.
            map_fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            map_fragment.getMapAsync(this);

            // This only shows a warning; the rest of the setup has already run.
            if (!appLib.getServerLib().networkAvailable())
            {
                CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.alert), getString(R.string.no_connection_available), true, getString(R.string.bt_ok)).show(getSupportFragmentManager(), "info");
            }
        }
    }



    /**
     * Builds and connects the Play services location client as soon as the activity is created.
     * Its connection callbacks further down take no action.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        buildGoogleApiClient();

        mGoogleApiClient.connect();

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Subscribes to bus events and to both location providers while the activity is visible;
        // onStop undoes both. A last known fix seeds userPosition so markers can be drawn before
        // any new fix arrives.
        EventBus.getDefault().register(this);

        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, this);

        if(userPosition == null)
            userPosition = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if(userPosition == null)
            userPosition = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    protected void onStop()
    {
        // Unregisters before super.onStop so that neither bus events nor location fixes reach a
        // stopped activity.
        EventBus.getDefault().unregister(this);

        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);

        super.onStop();
    }

    /**
     * Resume flag, set in onResume and cleared in onPause.
     */
    boolean active = false;

    @Override
    protected void onResume()
    {
        super.onResume();

        active = true;
    }

    @Override
    protected void onPause()
    {
        active = false;

        super.onPause();
    }

    /**
     * Bus event carrying the point's position. getCarLocation posts it from a background thread,
     * and onEventMainThread handles it.
     */
    public static class CarPositionUpdatedEvent extends AppEvent
    {
        private GPSPositionInfo carPos;
        public CarPositionUpdatedEvent(Object source, GPSPositionInfo carPos)
        {
            super(source);

            this.carPos = carPos;
        }

        public GPSPositionInfo getCarPos()
        {
            return carPos;
        }

        public void setCarPos(GPSPositionInfo carPos)
        {
            this.carPos = carPos;
        }
    }

    /**
     * Marker event with no payload. Receiving it redraws the markers and centers the camera on the
     * user.
     */
    public static class UserPositionUpdatedEvent extends AppEvent
    {
    }

    /**
     * EventBus calls this on the main thread, whatever thread posted the event. It closes the
     * loading dialog, stamps the toolbar with the position time, announces a module update, draws
     * both markers centered on the point and, for a restored route, draws the route again.
     */
    public void onEventMainThread(CarPositionUpdatedEvent event)
    {
        dismissDefaultProgressDialog();

        if (event.carPos.gpsDate != null)
        {
            logintoolbar.setLastUpdate(Utils.getLastUpdateString(event.carPos.gpsDate));
        }

        EventBus.getDefault().post(new ModuleDataUpdatedEvent("MissionsModule"));

        updateMapMarkers(CENTER_CAR);

        if(showDirectionsWhenMapReady)
        {
            showDirections();
        }
    }

    /**
     * Delivered on the posting thread. updateMapMarkers moves itself to the UI thread when it
     * needs to.
     */
    public void onEvent(UserPositionUpdatedEvent event)
    {
        updateMapMarkers(CENTER_USER);
    }

    /**
     * Builds the Play services client with the location API; onCreate connects it right
     * afterwards.
     */
    protected synchronized void buildGoogleApiClient()
    {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Any map type other than normal, such as hybrid, switches back to normal.
     */
    protected void handleButtonSatelliteClick()
    {
        if (map != null)
        {
            if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL)
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            else
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * Shows the loading dialog and starts a background position load. It then animates to the
     * current car marker straight away, before the new position has arrived.
     */
    protected void handleButtonReloadClick()
    {
        if(map != null)
        {
            showDefaultProgressDialog(0, getString(R.string.loading));
            getCarLocation(true);
            button_center_carClicked();
        }
    }

    /**
     * The main directions button skips the submenu and goes straight to driving directions.
     */
    @Click
    void button_directionsClicked()
    {
        button_directions_carClicked();
    }

    /**
     * Toggles the centering submenu, so a second tap collapses it.
     */
    @Click
    void button_centerClicked()
    {
        if(_buttonStatus == CENTERS_DISPLAYED)
        {
            _hideAll();
        }
        else
        {
            _hideAll();

            buttons_center_container.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)button_center.getLayoutParams();
            params.topMargin = (int) (-28 * getResources().getDisplayMetrics().density + 0.5f);
            button_center.setLayoutParams(params);

            _buttonStatus = CENTERS_DISPLAYED;
        }
    }

    /**
     * Collapses both submenus and undoes their -28 dp margin shift. Code that expands a submenu
     * calls this first.
     */
    private void _hideAll()
    {
        buttons_directions_container.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)button_directions.getLayoutParams();
        params.topMargin = 0;
        button_directions.setLayoutParams(params);

        buttons_center_container.setVisibility(View.GONE);
        params = (ViewGroup.MarginLayoutParams)button_center.getLayoutParams();
        params.topMargin = 0;
        button_center.setLayoutParams(params);

        _buttonStatus = NOBUTTONS_DISPLAYED;
    }

    /**
     * Animates at the current zoom level. Without a car marker, an alert says the position is
     * unknown.
     */
    @Click
    void button_center_carClicked()
    {
        if(carMarker != null)
            map.animateCamera(CameraUpdateFactory.newLatLng(carMarker.getPosition()));
        else
            CobraDialogFragment.build(null, 0, Utils.getString(this, "alert"), getString(R.string.carf_car_position_unknown), true, false, false, 0, Utils.getString(this, "bt_ok"), null, null).show(getSupportFragmentManager(), "dialog");
    }

    @Click
    void button_center_manClicked()
    {
        if(userMarker != null)
            map.animateCamera(CameraUpdateFactory.newLatLng(userMarker.getPosition()));
        else
            CobraDialogFragment.build(null, 0, Utils.getString(this, "alert"), getString(R.string.user_position_unknown_enable_gps), true, false, false, 0, Utils.getString(this, "bt_ok"), null, null).show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Both positions must be known. Otherwise an alert names what is missing, checking the user
     * position first. With both set, the mode is stored and the choice dialog opens.
     */
    @Click
    void button_directions_carClicked()
    {
        if(userPosition == null)
            CobraDialogFragment.build(null, 0, Utils.getString(this, "alert"), getString(R.string.user_position_unknown_operation_not_available), true, false, false, 0, Utils.getString(this, "bt_ok"), null, null).show(getSupportFragmentManager(), "dialog");
        else if(carPosition == null)
            CobraDialogFragment.build(null, 0, Utils.getString(this, "alert"), getString(R.string.car_position_unknown_operation_not_available), true, false, false, 0, Utils.getString(this, "bt_ok"), null, null).show(getSupportFragmentManager(), "dialog");
        else
        {
            currentDirectionsMode = "driving";
            _showDirectionSystemDialog();
        }
    }

    /**
     * Same checks as the driving handler, but with walking mode.
     */
    @Click
    void button_directions_footClicked()
    {
        if(userPosition == null)
            CobraDialogFragment.build(null, 0, Utils.getString(this, "alert"), getString(R.string.user_position_unknown_operation_not_available), true, false, false, 0, Utils.getString(this, "bt_ok"), null, null).show(getSupportFragmentManager(), "dialog");
        else if(carPosition == null)
            CobraDialogFragment.build(null, 0, Utils.getString(this, "alert"), getString(R.string.car_position_unknown_operation_not_available), true, false, false, 0, Utils.getString(this, "bt_ok"), null, null).show(getSupportFragmentManager(), "dialog");
        else
        {
            currentDirectionsMode = "walking";
            _showDirectionSystemDialog();
        }
    }

    @Click
    void button_directions_mode_carClicked()
    {
    }

    @Click
    void button_directions_mode_walkClicked()
    {
    }

    /**
     * Reverses showDirectionsPanel and removes the route. map.clear() removes every marker as
     * well, so only the car marker is rebuilt here, at zoom 16. The user marker reappears on the
     * next updateMapMarkers call, for example after the next accepted fix.
     */
    @Click
    void button_close_directionsClicked()
    {
        Animation slidedown_bottom = AnimationUtils.loadAnimation(this, R.anim.slidedown_bottom);
        Animation slideup_top = AnimationUtils.loadAnimation(this, R.anim.slideup_top);

        directions_view.startAnimation(slidedown_bottom);
        directions_view.setVisibility(View.GONE);
        direction_container.startAnimation(slideup_top);
        direction_container.setVisibility(View.GONE);

        logintoolbar.setVisibility(View.VISIBLE);

        button_right_container.setVisibility(View.VISIBLE);

        map.clear();

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(carMarker.getPosition(), DEFAULT_MAP_ZOOM));

        TextDrawable carDrawable = new TextDrawable(this);
        carDrawable.setText("O");
        carDrawable.setTextColor(appConfig().getPrimaryColor());
        carDrawable.setTextSize(COMPLEX_UNIT_SP, 64);
        carDrawable.setTypeface(appLib.getFleetAppIconsFont());

        // The bitmap takes the glyph's intrinsic size with 20 px added to the height, and at least
        // 1 px each way because createBitmap rejects zero. For example, an 80x90 glyph gives an
        // 80x110 bitmap with the glyph drawn from y = 20.
        int width = carDrawable.getIntrinsicWidth();
        width = width > 0 ? width : 1;
        int height = carDrawable.getIntrinsicHeight();
        height = height > 0 ? height : 1;
        height += 20;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        carDrawable.setBounds(0, 20, canvas.getWidth(), canvas.getHeight() + 20);
        carDrawable.draw(canvas);

        carMarker = map.addMarker(new MarkerOptions().position(carMarker.getPosition()).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).title("Your Car").snippet(carAddress));

        // Clearing directions also removes it from saved state, so a recreated activity will not
        // draw the route again.
        directionsDisplayed = false;
        directions = null;

        button_change_type.setVisibility(View.VISIBLE);
    }

    /**
     * Steps back and stops at 0. At the first step the back arrow is hidden, and the next arrow is
     * shown again.
     */
    @Click
    void direction_backClicked()
    {
        currentDirectionStep--;
        if(currentDirectionStep < 0)
            currentDirectionStep = 0;

        if(currentDirectionStep == 0)
            direction_back.setVisibility(View.INVISIBLE);

        direction_next.setVisibility(View.VISIBLE);
        direction_name.setText(_cleanupHtml(directions.md.getDirectionStep(directions.getDoc(), currentDirectionStep)));
        showStepLocation();
    }

    /**
     * Steps forward, clamped to the last index. For example, with 5 steps, moving from 3 to 4
     * reaches the last step and hides the next arrow.
     */
    @Click
    void direction_nextClicked()
    {
        currentDirectionStep++;
        int step_count = directions.md.getStepCount(directions.getDoc());
        if(currentDirectionStep >= step_count)
            currentDirectionStep = step_count - 1;

        if(currentDirectionStep >= step_count - 1)
            direction_next.setVisibility(View.INVISIBLE);

        direction_back.setVisibility(View.VISIBLE);

        direction_name.setText(_cleanupHtml(directions.md.getDirectionStep(directions.getDoc(), currentDirectionStep)));
        showStepLocation();
    }

    /**
     * Called from the tablet step list. It clamps only the upper end and moves the camera, without
     * touching the arrows or the step text.
     */
    public void goToDirectionStep(int step)
    {
        currentDirectionStep = step;
        int step_count = directions.md.getStepCount(directions.getDoc());
        if(currentDirectionStep >= step_count)
            currentDirectionStep = step_count - 1;

        showStepLocation();
    }

    /**
     * Reads the step count from the document on each loop pass and strips the tags from every step
     * before it goes to the list adapter.
     */
    public ArrayList<String> getDirectionsList()
    {
        ArrayList<String> dirs = new ArrayList<String>();
        for(int i = 0; i < directions.md.getStepCount(directions.getDoc()); i++)
            dirs.add(_cleanupHtml(directions.md.getDirectionStep(directions.getDoc(), i)));
        return dirs;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        // 800 is the directions dialog: positive opens Google Maps, otherwise directions are computed in-app
        if(requestCode == 800)
        {
            if(resultCode == RESULT_OK)
            {
                // The URL needs both markers; if either is missing, the dialog's answer is
                // ignored.
                if(userMarker == null || carMarker == null)
                    return;

                // The user marker is the start and the car marker the destination, for example
                // ?saddr=45.1,7.6&daddr=45.2,7.7&dirflg=w for walking. Any other mode gets the
                // driving flag.
                String url = "http://maps.google.com/maps";

                url += "?saddr=" + String.valueOf(userMarker.getPosition().latitude) + "," + String.valueOf(userMarker.getPosition().longitude);
                url += "&daddr=" + String.valueOf(carMarker.getPosition().latitude) + "," + String.valueOf(carMarker.getPosition().longitude);

                if(currentDirectionsMode.compareTo("walking") == 0)
                    url += "&dirflg=w";
                else
                    url += "&dirflg=d";

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(intent);
            }
            else
            {
                // Any other result code starts the in-app route after 800 ms, through a handler on
                // this thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        new GetDirectionsTask().execute(currentDirectionsMode);
                    }
                }, 800);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code 800 links the dialog's answer to onActivityResult. The two button labels offer
     * the Maps app and the in-app route.
     */
    private void _showDirectionSystemDialog()
    {
        directionDialog = CobraDialogFragment.build(null, 800, getString(R.string.dialog_direction_title), getString(R.string.dialog_direction_message), true, false, false, 0, getString(R.string.dialog_direction_gmap), getString(R.string.dialog_direction_inapp), null);
        directionDialog.show(getSupportFragmentManager(), "ask_directions_dialog");
    }

    /**
     * Runs on a background thread. It builds a position from the payload's "lat" and "lon", stores
     * it in carPosition and posts a CarPositionUpdatedEvent for the main thread to draw. On
     * failure it shows a toast and closes the loading dialog instead.
     */
    @Background
    void getCarLocation(boolean forceUpdate)
    {
        Date systemDate = new Date();

        if (CobraServerLibrary.getInstance().isDemoMode())
        {
            try
            {
                // Demo mode waits 2 s, then shifts the position by up to 0.2 degrees on each axis.
                // For example, lat 45.0 with a random draw of 0.5 becomes 45.1. The event still
                // carries the unshifted position.
                Thread.sleep(2000);
                Random random = new Random();
                double randomValue = 0.2 * random.nextDouble();
                double randomValue1 = 0.2 * random.nextDouble();

                GPSPositionInfo carGPSPos = new GPSPositionInfo(poiPosition.optDouble("lat"), poiPosition.optDouble("lon"), systemDate);

                carPosition = new LatLng(carGPSPos.latitude + randomValue, carGPSPos.longitude + randomValue1);
                carPositionUpdateDate = carGPSPos.gpsDate;

                EventBus.getDefault().post(new CarPositionUpdatedEvent(this, carGPSPos));
                return;
            }
            catch (final Exception e)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(PoisMapActivity.this, getString(R.string.unable_update_car_pos), Toast.LENGTH_SHORT).show();
                    }
                });

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dismissDefaultProgressDialog();
                    }
                });
            }
        }
        else
        {
            User user = appLib.getServerLib().getUser();
            // With no user, the method returns without posting an event, so only some other call
            // can close the loading dialog.
            if (user == null)
            {
                return;
            }

            try
            {
                GPSPositionInfo carGPSPos = new GPSPositionInfo(poiPosition.optDouble("lat"), poiPosition.optDouble("lon"), systemDate);

                if (carGPSPos != null)
                {
                    carPosition = new LatLng(carGPSPos.latitude, carGPSPos.longitude);
                    carPositionUpdateDate = carGPSPos.gpsDate;
                }

                EventBus.getDefault().post(new CarPositionUpdatedEvent(this, carGPSPos));
            }
            catch (final Exception e)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(PoisMapActivity.this, getString(R.string.unable_update_car_pos, e.getMessage()), Toast.LENGTH_SHORT).show();
                        dismissDefaultProgressDialog();
                    }
                });
            }
        }

        // Reached after the non-demo path or a demo failure. The redraw is posted to the UI thread.
        if(showDirectionsWhenMapReady)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showDirections();
                }
            });
        }
    }

    /**
     * Runs on the UI thread: directly when already there, posted otherwise. Each call rebuilds the
     * user and car markers from userPosition and carPosition, starts reverse geocoding for each,
     * and can animate to one of them.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void updateMapMarkers(int centerOn)
    {
        dismissDefaultProgressDialog();

        if(map != null)
        {
            // fallback to last know location
            if(userPosition == null)
            {
                LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                userPosition = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if(userPosition == null)
                    userPosition = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if(userPosition != null)
            {
                LatLng pos = new LatLng(userPosition.getLatitude(), userPosition.getLongitude());
                if(userMarker != null)
                {
                    // The old marker is removed before the new one is added, so only one user
                    // marker is on the map.
                    userMarker.remove();
                }

                TextDrawable userDrawable = new TextDrawable(this);
                userDrawable.setText("n");
                // The user glyph uses a fixed colour literal, while the car glyph uses the theme's
                // primary colour.
                userDrawable.setTextColor(0xFFB041B3);
                userDrawable.setTextSize(COMPLEX_UNIT_SP, 64);
                userDrawable.setTypeface(appLib.getFleetAppIconsFont());

                int width = userDrawable.getIntrinsicWidth();
                width = width > 0 ? width : 1;
                int height = userDrawable.getIntrinsicHeight();
                height = height > 0 ? height : 1;
                height += 20;

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Same sizing as the car icon: the glyph is drawn 20 px down in a bitmap 20 px
                // taller than the glyph.
                userDrawable.setBounds(0, 20, canvas.getWidth(), canvas.getHeight() + 20);
                userDrawable.draw(canvas);

                userMarker = map.addMarker(new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).title("You are here").snippet(userAddress));
                // Geocoding runs in the background and later updates this marker's snippet.
                updateAddress(userMarker.getPosition().latitude, userMarker.getPosition().longitude, true);
            }
            else if(firstPositionAcquired)
            {
                // Warns only when a fix had been accepted earlier, so a start without any fix
                // stays silent.
                Toast.makeText(this, getString(R.string.error_user_location), Toast.LENGTH_SHORT).show();
            }

            if(carPosition != null)
            {
                if(carMarker != null)
                    carMarker.remove();

                TextDrawable carDrawable = new TextDrawable(this);
                carDrawable.setText("O");
                carDrawable.setTextColor(appConfig().getPrimaryColor());
                carDrawable.setTextSize(COMPLEX_UNIT_SP, 64);
                carDrawable.setTypeface(appLib.getFleetAppIconsFont());

                int width = carDrawable.getIntrinsicWidth();
                width = width > 0 ? width : 1;
                int height = carDrawable.getIntrinsicHeight();
                height = height > 0 ? height : 1;
                height += 20;

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Here the car glyph starts 30 px down instead of the 20 px used elsewhere, so it
                // sits 10 px lower in its bitmap.
                carDrawable.setBounds(0, 30, canvas.getWidth(), canvas.getHeight() + 20);
                carDrawable.draw(canvas);

                carMarker = map.addMarker(new MarkerOptions().position(carPosition).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).title("Your Car").snippet(carAddress));
                updateAddress(carMarker.getPosition().latitude, carMarker.getPosition().longitude, false);
            }

            // CENTER_NONE matches neither branch and leaves the camera alone. So does a requested
            // marker that is absent.
            if(centerOn == CENTER_CAR)
            {
                if(carMarker != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(carMarker.getPosition(), DEFAULT_MAP_ZOOM));
                    centered = true;
                }
            }
            else if(centerOn == CENTER_USER)
            {
                if(userMarker != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(userMarker.getPosition(), DEFAULT_MAP_ZOOM));
                    centered = true;
                }
            }
        }
    }

    /**
     * Runs on a background thread because a Geocoder lookup blocks. It joins the lines of the
     * first result with ", ", stores the text as the user or car address, and posts the snippet
     * change to the UI thread. Any exception is logged and closes the loading dialog.
     */
    @Background
    public void updateAddress(final double latitude, final double longitude, final boolean isUser)
    {
        try
        {
            if(geocoder == null)
                geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> posAddresses = geocoder.getFromLocation(latitude, longitude, 1);

            if (posAddresses != null && !posAddresses.isEmpty())
            {
                String addrName = "";
                Address addr = posAddresses.get(0);

                // rowLen counts each line plus its 2-character separator. Once it passes 30, a
                // newline is added after that line and counting restarts. For example, lines of 13
                // and 23 characters give totals of 15 and then 40, so a newline follows the second
                // line.
                int rowLen = 0;
                for(int i = 0; i <= addr.getMaxAddressLineIndex(); i++)
                {
                    String subAddr = addr.getAddressLine(i);

                    if (subAddr != null && subAddr.length() > 0)
                        addrName += ", " + subAddr;

                    rowLen += subAddr.length() + 2;
                    if(rowLen > 30)
                    {
                        rowLen = 0;
                        addrName += "\n";
                    }
                }

                if (addrName.length() > 0)
                {
                    // substring(2) drops the ", " added before the first line.
                    if(isUser)
                        userAddress = addrName.substring(2);
                    else
                        carAddress = addrName.substring(2);

                    // Tablet route panel: driving shows the car address as the start and the user
                    // address as the end, and walking shows the reverse.
                    if((isTablet() && isLandscape()) && directionsDisplayed)
                    {
                        if (currentDirectionsMode.compareTo("driving") == 0)
                        {
                            start_address.setText(carAddress);
                            end_address.setText(userAddress);
                        }
                        else
                        {
                            start_address.setText(userAddress);
                            end_address.setText(carAddress);
                        }
                    }

                    // Marker changes must run on the main thread, so the snippet update is posted
                    // through the window's handler.
                    getWindow().getDecorView().getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(isUser)
                                userMarker.setSnippet(userAddress);
                            else
                                carMarker.setSnippet(carAddress);
                        }
                    });
                }
            }
        }
        catch (Exception xxx)
        {
            Log.e(TAG, xxx.getLocalizedMessage(), xxx);
            dismissDefaultProgressDialog();
        }
    }

    /**
     * Moves the camera to the current step's location at zoom 18. Both directions and map must be
     * set.
     */
    protected void showStepLocation()
    {
        CameraUpdate camUpdate = CameraUpdateFactory.newLatLngZoom(directions.md.getStepLocation(directions.getDoc(), currentDirectionStep), GREATER_MAP_ZOOM);
        map.animateCamera(camUpdate);
    }

    /**
     * Draws the route. It clears the map, builds a polyline from the user marker through every
     * route point to the car marker, re-adds both markers, fits the camera to all the points and
     * fills the time, distance and step views. If the map or either marker is missing, it does
     * nothing.
     */
    protected void showDirections()
    {
        if (map == null || userMarker == null || carMarker == null) return;
        map.clear();

        // Route line, 10 px wide in the primary colour, starting at the user marker.
        PolylineOptions rectLine = new PolylineOptions().width(10).color(appConfig().getPrimaryColor());

        rectLine.add(userMarker.getPosition());
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boundsBuilder.include(userMarker.getPosition());

        if(directions != null)
        {
            for (int i = 0; i < directions.directionPoints.size(); i++)
            {
                DirectionResult.SerializableLatLng point = directions.directionPoints.get(i);

                LatLng latLng = new LatLng(point.latitude, point.longitude);
                rectLine.add(latLng);
                boundsBuilder.include(latLng);
            }
            // map.clear() removed the old markers, so both are rebuilt at their previous positions
            // before the polyline is added.
            rectLine.add(carMarker.getPosition());
            boundsBuilder.include(carMarker.getPosition());

            TextDrawable userDrawable = new TextDrawable(this);
            userDrawable.setText("n");
            userDrawable.setTextColor(0xFFB041B3);
            userDrawable.setTextSize(COMPLEX_UNIT_SP, 64);
            userDrawable.setTypeface(appLib.getFleetAppIconsFont());

            int width = userDrawable.getIntrinsicWidth();
            width = width > 0 ? width : 1;
            int height = userDrawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;
            height += 20;

            Bitmap userBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas userCanvas = new Canvas(userBitmap);
            userDrawable.setBounds(0, 20, userCanvas.getWidth(), userCanvas.getHeight() + 20);
            userDrawable.draw(userCanvas);

            userMarker = map.addMarker(new MarkerOptions().position(userMarker.getPosition()).icon(BitmapDescriptorFactory.fromBitmap(userBitmap)).title("You are here").snippet(userAddress));

            TextDrawable carDrawable = new TextDrawable(this);
            carDrawable.setText("O");
            carDrawable.setTextColor(appConfig().getPrimaryColor());
            carDrawable.setTextSize(COMPLEX_UNIT_SP, 64);
            carDrawable.setTypeface(appLib.getFleetAppIconsFont());

            width = carDrawable.getIntrinsicWidth();
            width = width > 0 ? width : 1;
            height = carDrawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;
            height += 20;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            carDrawable.setBounds(0, 20, canvas.getWidth(), canvas.getHeight() + 20);
            carDrawable.draw(canvas);

            carMarker = map.addMarker(new MarkerOptions().position(carMarker.getPosition()).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).title("Your Car").snippet(carAddress));

            map.addPolyline(rectLine);
            // 100 dp of padding keeps the route's ends away from the screen edges.
            CameraUpdate camUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), Utils.dpToPx(100, getResources()));
            map.animateCamera(camUpdate);

            String suffix = " Km";
            double multiplier = 1000;

            // The distance is truncated to whole kilometres before any mile conversion. For
            // example, 12,800 m gives 12 km, and in miles 12 x 0.621371 = 7.46, shown as 7.
            int distance = (int) (directions.md.getDistanceValue(directions.getDoc()) / multiplier);
            if ("mi, mph".equals(Prefs.getAppPrefs().getDistanceUnits()))
            {
                suffix = " mi";
                distance = (int) (distance * 0.621371);
            }

            String directionsTimeText = directions.md.getDurationText(directions.getDoc());
            int durationTime = directions.md.getDurationValue(directions.getDoc());

            Date extimateArrivalTime;
            extimateArrivalTime = new Date();
            // The duration is in seconds. For example, 1,500 s adds 1,500,000 ms (25 minutes) to
            // the current time to give the arrival time.
            extimateArrivalTime.setTime(extimateArrivalTime.getTime() + (durationTime * 1000));

            SimpleDateFormat sdf;
            // The pattern "H:m" prints hours and minutes without padding, so 14:07 prints as 14:7.
            sdf = new SimpleDateFormat("H:m");
            label_directions_time.setText(directionsTimeText + " - " + sdf.format(extimateArrivalTime));
            label_directions_estimate.setText(String.valueOf(distance) + " " + suffix);

            // Only the button for the active travel mode is shown.
            if(currentDirectionsMode.compareTo("driving") == 0)
            {
                button_directions_mode_car.setVisibility(View.VISIBLE);
                button_directions_mode_walk.setVisibility(View.GONE);
            }
            else
            {
                button_directions_mode_car.setVisibility(View.GONE);
                button_directions_mode_walk.setVisibility(View.VISIBLE);
            }

            if((isTablet() && isLandscape()))
            {
                // Tablet landscape lists every step, and tapping one moves the camera to it.
                steps_list.setAdapter(new ArrayAdapter<String>(this, R.layout.poismap_list_dir, getDirectionsList()));
                steps_list.setTextFilterEnabled(true);
                steps_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        goToDirectionStep(position);
                    }
                });

                if (currentDirectionsMode.compareTo("driving") == 0)
                {
                    start_address.setText(carAddress);
                    end_address.setText(userAddress);
                }
                else
                {
                    start_address.setText(userAddress);
                    end_address.setText(carAddress);
                }
            }
            else
            {
                // The phone layout shows one step. To restore a saved step such as 3, the index
                // drops to 2 and direction_nextClicked raises it back to 3, which also sets both
                // arrows and moves the camera.
                direction_name.setText(_cleanupHtml(directions.md.getDirectionStep(directions.getDoc(), currentDirectionStep)));
                direction_back.setVisibility(View.INVISIBLE);

                if(currentDirectionStep > 0)
                {
                    currentDirectionStep -= 1;
                    direction_nextClicked();
                }
            }

            // The panel slides in 800 ms later, and only on the first draw; later redraws leave it
            // as it is.
            if(!directionsDisplayed)
            {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        showDirectionsPanel();
                    }
                }, 800);

                directionsDisplayed = true;
            }

            direction_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * Slides the step panel up from the bottom and the header down from the top, hiding the
     * right-hand buttons and the map type toggle. button_close_directionsClicked reverses this.
     */
    public void showDirectionsPanel()
    {
        Animation slideup_bottom = AnimationUtils.loadAnimation(this, R.anim.slideup_bottom);
        Animation slidedown_top = AnimationUtils.loadAnimation(this, R.anim.slidedown_top);

        directions_view.startAnimation(slideup_bottom);
        directions_view.setVisibility(View.VISIBLE);
        direction_container.startAnimation(slidedown_top);
        direction_container.setVisibility(View.VISIBLE);

        button_right_container.setVisibility(View.GONE);
        button_change_type.setVisibility(View.GONE);
    }

    /**
     * Stores the map, shows the loading dialog and loads the point's position. The resulting event
     * closes the dialog and draws the markers.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;

        showDefaultProgressDialog(0, getString(R.string.loading));
        getCarLocation(false);
    }

    /**
     * The non-greedy pattern removes each tag separately, so "Turn <b>left</b>" becomes "Turn
     * left". A null input yields an empty string.
     */
    private String _cleanupHtml(String html)
    {
        return html != null ? html.replaceAll("\\<.*?\\>", "") : "";
    }

    /**
     * Set in initViews when a saved route exists, and checked after each position load to draw the
     * route again.
     */
    private boolean showDirectionsWhenMapReady = false;

    /**
     * Fetches a route from the user marker to the car marker, for the mode passed to execute.
     * onPreExecute reads the marker positions on the main thread, doInBackground fetches and
     * parses the route, and onPostExecute either draws the result or restores the markers.
     */
    private class GetDirectionsTask extends AsyncTask<String, Void, DirectionResult>
    {
        LatLng user_position;
        LatLng car_position;

        @Override
        protected void onPreExecute()
        {
            if(userMarker != null)
                user_position = userMarker.getPosition();
            if(carMarker != null)
                car_position = carMarker.getPosition();

            // The map is cleared before the fetch, so both outcomes in onPostExecute draw it
            // again.
            map.clear();
            showDefaultProgressDialog(0, getString(R.string.loading));
        }

        @Override
        protected DirectionResult doInBackground(String... params)
        {
            DirectionResult result = null;
            // If either position is missing, no request is made and null is returned, which
            // onPostExecute reports as a failure.
            if(user_position != null && car_position != null)
            {
                GMapV2Direction md = new GMapV2Direction();
                try
                {
                    // Any failure while fetching or parsing is logged and leaves result null.
                    byte[] docBytes = md.getDocument(user_position, car_position, params[0]);
                    Document doc = md.getDocFromBytes(docBytes);
                    ArrayList<LatLng> directionPoints = md.getDirection(doc);

                    // The result holds the raw document bytes, the parser and the points.
                    // showDirections later reads the distance, duration and steps back from its
                    // document.
                    result = new DirectionResult(docBytes, md, directionPoints);
                }
                catch(Exception x)
                {
                    Log.e(TAG, x.getLocalizedMessage(), x);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(DirectionResult result)
        {
            dismissDefaultProgressDialog();
            // The toolbar is hidden whether the fetch succeeded or failed.
            logintoolbar.setVisibility(View.GONE);

            if(result == null)
            {
                Toast.makeText(PoisMapActivity.this, getString(R.string.carfinder_directions_erorr), Toast.LENGTH_LONG).show();
                updateMapMarkers(CENTER_NONE);
            }
            // The route is applied only while the map fragment is attached and resumed, and the
            // step index restarts at 0.
            if(map_fragment != null && map_fragment.getActivity() != null && result != null && map_fragment.isResumed())
            {
                directions = result;
                currentDirectionStep = 0;
                showDirections();
            }
        }
    }


    @Override
    public void onConnected(Bundle connectionHint)
    {

    }

    @Override
    public void onConnectionSuspended(int cause)
    {

    }


    GoogleApiClient mGoogleApiClient;

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
    }

    /**
     * Same as the toolbar back button: in tablet landscape with a route shown, back closes the
     * route.
     */
    @Override
    public void onBackPressed()
    {
        if (directionsDisplayed && isLandscape() && isTablet())
            button_close_directionsClicked();
        else
            super.onBackPressed();
    }
}
