/*
 * Drives the dashboard for the current contract: a vehicle header over a gesture-free map, a grid
 * of module widget tiles, call buttons and a driver-recognition indicator. fillViews runs once
 * views are injected; it draws the header, sets up driver recognition and builds a portrait or
 * landscape grid from the configured modules that pass contract-type, device-type and privilege
 * filters. Lifecycle callbacks, two event buses and a local broadcast receiver keep the indicator,
 * widgets and address current. Reverse geocoding runs in the background and is cached in files.
 * Bluetooth authentication first checks device requirements and location permission, and resumes
 * from the permission result.
 */
package com.tordefen.mobile.dashboardmodule;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.custominterfaces.IDriverRecognition;
import com.tordefen.mobile.appframework.events.DriverRecognitionAuthenticatedEvent;
import com.tordefen.mobile.appframework.events.DriverRecognitionInitilizedEvent;
import com.tordefen.mobile.appframework.events.DriverRecognitionPermissionsRequirement;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.DrawerLayoutManager;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GPSAddress;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.services.PushMessageUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import de.zendero.blueid.sdk.api.util.BtLeHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EFragment(resName = "fragment_dashboard")
public class DashboardFragment extends CobraBaseFragment implements View.OnClickListener, OnMapReadyCallback {

    private static final String TAG = DashboardFragment.class.getSimpleName();

    /**
     * Request codes given to buildAlertDialog for each Bluetooth-requirement alert, so each
     * dialog's result can be told apart. REQUEST_CODE_LOCATION is passed to requestPermissions
     * instead and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_BLE_NOT_SUPPORTED = 331;
    private static final int REQUEST_CODE_MISSING_BLUETOOTH_PERMISSIONS = 332;
    private static final int REQUEST_CODE_BTLE_DEACTIVATED = 333;
    private static final int REQUEST_CODE_LOCATION_DEACTIVATED = 334;
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 335;
    private static final int REQUEST_CODE_LOCATION = 1000;

    /**
     * Root of the fragment layout; fillViews applies the app font to every view under it.
     */
    @ViewById
    ViewGroup dashboard_root;

    /**
     * These header views draw glyphs from the app's icon fonts rather than images.
     * ivCarAuthenticated doubles as the driver-recognition LED, and its text color shows the
     * authentication state.
     */
    @ViewById
    TextView ivCarIcon;
    @ViewById
    TextView ivCarAuthenticated;
	@ViewById
	TextView txtCarTitle;
    @ViewById
    TextView txtCarSubTitle;
	@ViewById
	TextView txtCarAddress;
    /**
     * Optional in the layout. When this view is absent, the GPS date is appended to the address
     * text on a second line instead.
     */
    @ViewById
    TextView txtCarPosDate;
    /**
     * carnameShadow is shown only while the scroll view is at the top, and carnamebar's height is
     * the collapsed header height.
     */
    @ViewById
    View carnameShadow;
    @ViewById
    View carnamebar;

	@ViewById
	RelativeLayout mainViewContainer;

	/**
	 * Scrolling this view drives the collapsing header in updateViewLayouts; only the portrait
	 * build attaches that listener.
	 */
	@ViewById
    ScrollView scrollView;
	/**
	 * Tinted overlay behind the header text; it shrinks and its tint deepens as the scroll view
	 * moves.
	 */
	@ViewById
	View opacityLayer;

	/**
	 * Theft and emergency go through a confirmation dialog first, while breakdown and customer
	 * calls dial at once.
	 */
	@ViewById
    Button btDeclareTheft;
	@ViewById
    Button btDeclareBreakdown;
	@ViewById
    Button btCustomerCall;
	@ViewById
    Button btEmergencyCall;

	@ViewById
    LinearLayout sosPanel;
	@ViewById
    FrameLayout sosPanelMask;
	@ViewById
    FrameLayout sosPanelOpacityLayer;

	/**
	 * Receives one card per module widget. In landscape the header container occupies its first
	 * two columns of row 0.
	 */
	@ViewById
    GridLayout gridContainer;

	/**
	 * Set on the first scroll event so that prepareAnimations records the header's start geometry
	 * exactly once, before any translation has been applied.
	 */
	boolean prepared = false;
	private FrameLayout.LayoutParams opacityLayerParams;
    /**
     * Untranslated position of txtCarTitle at the first scroll. translationX/Y copy these values
     * and give the full distance the header text travels when collapsed.
     */
    private float txtCarStartY = 0;
    private float txtCarStartX = 0;
    private AccelerateInterpolator interpolatorX;
    private DecelerateInterpolator interpolatorY;

    /**
     * Expanded (opacityLayer) and collapsed (carnamebar) header heights; their difference is the
     * scroll distance over which the header collapses.
     */
    private float toolbarHeight = 0;
    private float headerHeight = 0;

    private float translationX = 0;
    private float translationY = 0;

    /**
     * Modules that passed the filters in the last grid build, keyed by module name. An empty map
     * tells prepareLayouts that the grid has not been built yet.
     */
    private HashMap<String, CobraUIModule> activeModules = new HashMap<String, CobraUIModule>();
    /**
     * Widgets of the active modules, keyed the same way, so that an event naming a module can
     * refresh its tile.
     */
    private HashMap<String, UIWidget> activeWidgets = new HashMap<String, UIWidget>();
    /**
     * Created lazily from the driver-recognition module; it stays null when that module is absent
     * or lacks permission.
     */
    private transient IDriverRecognition driverRecognitionManager = null;
    /**
     * Set only after initDriverRecognition finds the module and its permissions. Every LED update
     * and authentication step checks it.
     */
    private boolean isDriverRecognitionAvailable = false;

    /**
     * When set, onResume calls authenticate instead of synchronizing. It is cleared at the end of
     * each onResume, when authentication starts and when Bluetooth is unsupported or lacks
     * permissions.
     */
    private boolean DRAuthenticationUserRequest = false;

    /**
     * Kept across resumes so that drawHeader adds the map fragment only once.
     */
    private SupportMapFragment mapFragment = null;

    /**
     * Receives push messages relayed through LocalBroadcastManager with action PUSH_INTENT; it is
     * registered in onStart and unregistered in onStop. The message type arrives in the
     * serializable "type" extra.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "event received");
            PushMessageUtils.AVAILABLE_MESSAGE_TYPE type = (PushMessageUtils.AVAILABLE_MESSAGE_TYPE) intent.getSerializableExtra("type");
            switch (type) {
                // A driver-recognition rejection or logout changes the trip's authentication
                // state, so the LED and the recognition widget are refreshed. Every other message
                // type is ignored.
                case dr_no_auth:
                case dr_logout:
                    switchAuthenticationLed();
                    updateDriverRecognitionWidget();
                    break;
            }
        }
    };

    /**
     * Makes the LED visible and colors it with the enabled color when lightOn, otherwise with the
     * primary color. It does nothing unless the manager exists, is initialized and recognition is
     * available. It touches views, so it must run on the UI thread.
     */
    private void switchAuthenticationLed(boolean lightOn) {
        if (driverRecognitionManager != null && driverRecognitionManager.isInitialized()) {
            if (isDriverRecognitionAvailable) {
                ivCarAuthenticated.setVisibility(View.VISIBLE);
                if (lightOn) {
                    ivCarAuthenticated.setTextColor(appConfig().getEnbledLedColor());
                } else {
                    ivCarAuthenticated.setTextColor(appConfig().getPrimaryColor());
                }
            }
        }
    }

    /**
     * Reads from preferences whether the current trip is authenticated and applies that through
     * the boolean overload on the UI thread, so event and broadcast handlers can call it. It is
     * skipped while the fragment has no activity.
     */
    private void switchAuthenticationLed() {
        if (driverRecognitionManager != null && driverRecognitionManager.isInitialized()) {
            if (isDriverRecognitionAvailable && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switchAuthenticationLed(Prefs.getAppPrefs().isCurrentTripAuthenticated());
                    }
                });
            }
        }
    }

    /**
     * Registers with the annotation-based event bus as soon as the fragment is created. It also
     * clears recognition availability until initDriverRecognition decides it. A registration
     * failure is only logged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        try {
            Log.d(TAG, "Registering BUS");
            EventBus.getDefault().register(this);
            isDriverRecognitionAvailable = false;
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Fills the header text from the contract at the current contract index and starts loading the
     * map asynchronously. With no user or no such contract it returns early and leaves the header
     * untouched.
     */
    private void drawHeader() {
        if (appLib.getServerLib().getUser() == null) {
            return;
        }
        Contract contract = appLib.getServerLib().getUser().getContract(Prefs.getAppPrefs().getCurrentContractIndex());
        if (contract == null) {
            return;
        }
        txtCarTitle.setText(contract.asset.maker + " " + contract.asset.model);
        txtCarSubTitle.setText(contract.asset.plateNumber);
        txtCarAddress.setTextColor(appLib.getAppConfig().getPrimaryTextColor());
        if (txtCarPosDate != null) {
            txtCarPosDate.setTextColor(appLib.getAppConfig().getPrimaryTextColor());
        }

        // Looks up the map fragment by container id first, so a fragment that was already added or
        // restored is reused rather than added a second time.
        if (mapFragment == null) {
            mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.mapContainer);
        }
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getFragmentManager().beginTransaction().add(R.id.mapContainer, mapFragment).commit();
        }
        // Every call requests the map again, so onMapReady re-centers the camera and refreshes the
        // address on each header redraw.
        mapFragment.getMapAsync(this);
    }

    /**
     * Runs once the views are injected. With no user, no contract, or a contract marked under
     * theft, it returns before anything is drawn and the dashboard stays empty.
     */
    @AfterViews
    void fillViews() {
        if (appLib.getServerLib().getUser() != null) {
            Contract contract = appLib.getServerLib().getUser().getContract(Prefs.getAppPrefs().getCurrentContractIndex());
            if (contract == null || contract.isUnderTheft) {
                return;
            }
            applyAppFontToViewGroup(dashboard_root);

            drawHeader();
            // Puts the messages module's fragment into the activity's right drawer. The cast
            // requires the host activity to be a DrawerLayoutManager. Any failure here, that cast
            // included, is logged and the rest of setup continues.
            try {
                CobraUIModule messagesModule = appLib.getModuleWithName("MessagesModule");
                if (messagesModule != null) {
                    Fragment messagesFragment = messagesModule.getFragment();

                    DrawerLayoutManager dlm = (DrawerLayoutManager) getActivity();
                    dlm.setRightDrawerContent(messagesFragment);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            // Both header icons start in the primary color; initDriverRecognitionButtons sets the
            // LED glyph again.
            applyAppIconFontToTextView(ivCarIcon);
            ivCarIcon.setText("d");
            ivCarIcon.setTextColor(appConfig().getPrimaryColor());

            applyAppFleetIconFontToTextView(ivCarAuthenticated);
            ivCarAuthenticated.setText("U");
            ivCarAuthenticated.setTextColor(appConfig().getPrimaryColor());
            // initDriverRecognition already calls prepareLayouts, so this second call builds the
            // grid only if the first left activeModules empty.
            initDriverRecognition();
            prepareLayouts();
        }
    }

    /**
     * Builds the tile grid only while no modules are active. Once a build succeeds, later calls
     * from fillViews and initDriverRecognition do nothing. The landscape layout is used only for
     * tablets held in landscape.
     */
    private void prepareLayouts() {
        if (activeModules == null || activeModules.isEmpty()) {
            if (isLandscape() && isTablet()) {
                prepareLandscapeLayout();
            } else {
                preparePortraitLayout();
            }
        }
    }

    /**
     * First clears the needs-initialization preference, so onResume reruns this only if something
     * sets it again. It then hides the LED; if the recognition module exists and has permission
     * for the current contract, it marks recognition available and starts or reuses the manager.
     * The checked exceptions come from calls in the try block and are only logged. The layout and
     * LED steps after the block run either way.
     */
    private void initDriverRecognition() {
        try {
            Prefs.getAppPrefs().setDRNeedInitialization(false);
            initDriverRecognitionButtons();
            CobraUIModule module = appLib.getModuleWithName("DriverRecognitionModule");
            if (module != null) {
                // if has permissions...
                if (appLib.driveRecognitionHasPermissions(module, this.getCurrentContract())) {
                    isDriverRecognitionAvailable = true;
                    ivCarAuthenticated.setVisibility(View.VISIBLE);
                    initRecognitionManager(module);
                } else {
                    Log.d(TAG, "No permission for DriverRecognitionModule");
                }
            } else {
                Log.d(TAG, "DriverRecognitionModule not enabled!");
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        } catch (java.lang.InstantiationException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        prepareLayouts();
        showDriverRecognitionButtons();
    }

    /**
     * Java binds && tighter than ||. A new manager is therefore built and starts initializing when
     * none exists, or when the current one is uninitialized and recognition is available; the LED
     * stays hidden until the initialized event arrives. An initialized manager instead republishes
     * the device id if needed and shows the LED.
     */
    private void initRecognitionManager(CobraUIModule module) {
        if (module != null) {
            if (driverRecognitionManager == null || !driverRecognitionManager.isInitialized() && isDriverRecognitionAvailable) {
                driverRecognitionManager = module.getDriverRecognitionManager(getActivity().getApplicationContext(), appLib);
                ivCarAuthenticated.setVisibility(View.INVISIBLE);
                driverRecognitionManager.startInitializing();
            } else {
                if (driverRecognitionManager != null && driverRecognitionManager.isInitialized() && isDriverRecognitionAvailable) {
                    driverRecognitionManager.publishDeviceIdOnlyIfNeeded();
                    ivCarAuthenticated.setVisibility(View.VISIBLE);
                } else {
                    if (isDriverRecognitionAvailable) {
                        ivCarAuthenticated.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Resets the LED glyph and color and hides it, since availability is not yet known.
     */
    private void initDriverRecognitionButtons() {
        applyAppFleetIconFontToTextView(ivCarAuthenticated);
        ivCarAuthenticated.setText("U");
        ivCarAuthenticated.setTextColor(appConfig().getPrimaryColor());
        ivCarAuthenticated.setVisibility(View.INVISIBLE);
    }

    /**
     * Authentication starts only when the manager is initialized, recognition is available and the
     * manager has secured objects. The progress dialog opens before the Bluetooth check. When a
     * requirement is missing, authentication waits for the dialog or the permission result; for
     * example, onRequestPermissionsResult restarts it once location is granted.
     */
    private void authenticate() {
        Log.d(TAG, "authenticate called");
        if (driverRecognitionManager != null && driverRecognitionManager.isInitialized() && isDriverRecognitionAvailable) {
            if (driverRecognitionManager.hasSecuredObjects()) {
                Log.d(TAG, "DeviceID: " + driverRecognitionManager.getDeviceId());
                showProgressDialog(1, "Authenticating...");
                if (checkRequirementsForBluetooth()) {
                    DRAuthenticationUserRequest = false;
                    driverRecognitionManager.startAuthenticating();
                }
            }
        }
    }

    /**
     * Applies the stored trip-authentication state to the LED directly, so it must run on the UI
     * thread.
     */
    private void showDriverRecognitionButtons() {
        if (isDriverRecognitionAvailable) {
            switchAuthenticationLed(Prefs.getAppPrefs().isCurrentTripAuthenticated());
        }
    }

    //****************BUS Events****************************************************
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDriverRecognitionManagerAuthenticated(DriverRecognitionAuthenticatedEvent event) {
        // Posted once authentication completes. It closes the "Authenticating..." dialog opened by
        // authenticate and recolors the LED from the stored trip state.
        Log.d(TAG, "DriverRecognitionAuthenticatedEvent received.");
        dismissDefaultProgressDialog();
        switchAuthenticationLed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDriverRecognitionInitialized(DriverRecognitionInitilizedEvent event) {
        Log.d(TAG, "onDriverRecognitionInitialized received.");
        // The condition reduces to "success, or a failure that is not fatal". In both cases the
        // LED is set to the primary (off) color; after a fatal failure the LED stays as it was.
        if (event != null && (event.isSuccess() || (!event.isSuccess() && !event.isFatal()))) {
            switchAuthenticationLed(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDriverRecognitionPermisisonRequirements(DriverRecognitionPermissionsRequirement event) {
        // Runtime permissions are requested only from Android M on; earlier versions do nothing
        // here. When a rationale should be shown, an explanatory alert replaces the direct
        // request.
        Log.d(TAG, "DriverRecognitionPermissionsRequirement received.");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                DialogFragment msgFragment = buildAlertDialog(REQUEST_CODE_ACCESS_COARSE_LOCATION, "Missing permission",
                        "In order to connect to Bluetooth devices, this app needs the permission to access your location.", "OK", true);
                msgFragment.show(getFragmentManager(), "dr_permission_alert_dialog");
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);

                // REQUEST_CODE_LOCATION is an int constant, e.g. set to 1000. The callback method gets the
                // result of the request.
            }
        }
    }


    /**
     * Refreshes the driver-recognition tile after a push message. It needs the module, an
     * initialized manager and a widget registered in activeWidgets under the module's name. Errors
     * are logged.
     */
    private void updateDriverRecognitionWidget() {
        try {
            CobraUIModule module = appLib.getModuleWithName("DriverRecognitionModule");
            if (module != null && driverRecognitionManager != null && driverRecognitionManager.isInitialized() && module.hasWidget()) {
                UIWidget widget = activeWidgets.get(module.getName());
                if (widget != null) {
                    widget.updateWidgetView(getActivity());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Closes any progress dialog left over; the widgets are then refreshed after the header.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called");
        dismissDefaultProgressDialog();
        // The header is redrawn on every resume; the map fragment is added only once and reused.
        drawHeader();

        updateWidgets();
        // If recognition was flagged as needing initialization, it is rerun in full. Otherwise a
        // pending user authentication request takes priority over synchronizing, and the device id
        // is republished whenever a manager exists.
        if (Prefs.getAppPrefs().isDRNeedInitialization()) {
            initDriverRecognition();
        } else {
            if (DRAuthenticationUserRequest) {
                authenticate();
            } else {
                if (driverRecognitionManager != null && driverRecognitionManager.isInitialized() && isDriverRecognitionAvailable) {
                    driverRecognitionManager.startSynchronizing();
                }
            }
            if (driverRecognitionManager != null) {
                driverRecognitionManager.publishDeviceIdOnlyIfNeeded();
            }
        }
        // The request flag is consumed on every resume, so a request that is not handled now is
        // dropped.
        DRAuthenticationUserRequest = false;
        switchAuthenticationLed();
    }

    /**
     * Asks each active module's widget to redraw its view. Modules without a widget, or whose
     * widget was never registered, are skipped.
     */
    void updateWidgets() {
        for (CobraUIModule m : activeModules.values()) {
            if (m.hasWidget()) {
                UIWidget widget = activeWidgets.get(m.getName());
                if (widget != null) {
                    widget.updateWidgetView(getActivity());
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("PUSH_INTENT"));
            Log.d(TAG, "Registering BUS");
            de.greenrobot.event.EventBus.getDefault().register(this);
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Dismisses the progress dialog and unregisters the receiver and both buses before calling
     * super, so no event reaches the fragment after it stops.
     */
    @Override
    public void onStop() {
        dismissDefaultProgressDialog();
        Log.d(TAG, "Unregistering BUS");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        try {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The older event bus delivers this on the main thread. If the contract is now marked under
     * theft, the app restarts. A car-finder update reverse-geocodes the new position in the
     * background, and any other module's update redraws that module's tile, if it has one.
     */
    public void onEventMainThread(ModuleDataUpdatedEvent event) {
        Contract c = getCurrentContract();
        if (c != null) {
            if (c.isUnderTheft) {
                restartApp();
            } else {
                if (event.moduleName.equals("CarFinderModule")) {
                    updateGpsAddress(getCurrentContract().gpsPositionInfo);
                } else {
                    UIWidget w = activeWidgets.get(event.moduleName);
                    if (w != null) {
                        w.updateWidgetView(getActivity());
                    }

                }
            }
        }
    }
    //******************************************************************************

    @SuppressWarnings("deprecation")
    void prepareLandscapeLayout() {
        // Landscape grid with four columns: the header container fills columns 0-1 of row 0, and
        // widget tiles flow from column 2 through the remaining cells. Example: a width of 2560 px
        // with 36 px spacing and margin gives tileSizeW = (2560 - 3*36 - 2*36) / 4 = 595.
        int numModules = appConfig().getAvailableModules().size();
        int modulesAdded = 0; //to count how many modules showed to correctly place button in grid
        Point size = new Point();

        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int screenWidth = size.x;
        int screenWidthDp = (int) (screenWidth / getResources().getDisplayMetrics().density);

        int spacingVertical = Utils.dpToPx(24, getResources());
        int spacingHorizontal = Utils.dpToPx(18, getResources());

        int marginTopBottom = spacingVertical;
        int marginLeftRight = spacingHorizontal;

        int cols = 4;

        int tileSizeW = (screenWidth - (spacingHorizontal * 3) - (marginLeftRight * 2)) / cols;

        Rect rect = new Rect();
        Window win = getActivity().getWindow();

        //compute height available for layout
        win.getDecorView().getWindowVisibleDisplayFrame(rect);
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int screenHeight = size.y;

        // Two tile rows share the height that remains after the outer margins, one spacing and a
        // further 96 dp. Example: height 1600 px, 48 px spacing and margin, and 96 dp converting
        // to 192 px give (1600 - 96 - 48 - 192) / 2 = 632.
        int tileSizeH = (screenHeight - (marginTopBottom * 2) - spacingVertical - Utils.dpToPx(96, getResources())) / 2;

        //set main dash container
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(new ViewGroup.LayoutParams(tileSizeW * 2 + spacingHorizontal, tileSizeH));
        // The header container spans two tile widths plus the spacing between them, so its edges
        // line up with the tiles beside and below it.
        lp.columnSpec = GridLayout.spec(0, 2);
        lp.rowSpec = GridLayout.spec(0, 1);
        lp.setMargins(marginLeftRight, marginTopBottom, spacingHorizontal / 2, spacingVertical / 2);

        mainViewContainer.setLayoutParams(lp);
        // Tile placement starts to the right of the header container, at column 2 of row 0.
        int currentColIndex = 2;
        int currentRowIndex = 0;

        // Both maps are rebuilt from scratch so they hold only the modules this pass places.
        activeModules.clear();
        activeWidgets.clear();

        // Modules are read from index 1 of the configured list, so the first configured entry
        // never gets a tile here.
        for (int moduleIndex = 1; moduleIndex < numModules; moduleIndex++) {
            try {
                String moduleName = appConfig().getAvailableModules().get(moduleIndex);
                CobraUIModule module = appLib.getModuleWithName(moduleName);

                // Each of the three filters passes when its list is null or empty, or when any one
                // listed value matches. The values checked are the contract type in preferences,
                // the current contract's device type and a privilege the contract holds. A module
                // that fails any filter is skipped without a tile. A module that throws is logged
                // and the loop moves on.
                if (module.allowedContractsType() != null && module.allowedContractsType().length > 0) {
                    boolean validContractType = false;
                    for (CobraServerLibrary.CONTRACT_TYPE contractType : module.allowedContractsType()) {
                        if (contractType.equals(Prefs.getAppPrefs().getContractType())) {
                            validContractType = true;
                            break;
                        }
                    }
                    if (!validContractType) {
                        continue;
                    }
                }

                if (module.allowedDevicesType() != null && module.allowedDevicesType().length > 0) {
                    boolean validDeviceType = false;
                    for (CobraServerLibrary.DEVICETYPE dt : module.allowedDevicesType()) {
                        if (dt.equals(getCurrentContract().getDeviceType())) {
                            validDeviceType = true;
                            break;
                        }
                    }
                    if (!validDeviceType) {
                        continue;
                    }
                }

                if (module.requestedPrivileges() != null && module.requestedPrivileges().length > 0) {
                    boolean privilegeValid = false;
                    for (CobraServerLibrary.APP_PRIVILEGE p : module.requestedPrivileges()) {
                        if (getCurrentContract().hasPrivilege(p)) {
                            privilegeValid = true;
                            break;
                        }
                    }

                    if (!privilegeValid) {
                        Log.i(TAG, "module '" + module.getName() + "' has no permissions.");
                        continue;
                    }
                }

                // A module is recorded as active even when it has no widget or its widget returns
                // no view; only modules with a view get a card. If the widget has no title, the
                // configured module name is shown instead.
                activeModules.put(module.getName(), module);
                if (module.hasWidget()) {
                    UIWidget widget = module.getWidget();
                    activeWidgets.put(module.getName(), widget);
                    String title = widget.getTitle();
                    if (title == null) {
                        title = moduleName;
                    }

                    View view = widget.getView(getActivity(), tileSizeW, tileSizeH);
                    if (view != null) {

                        // Each card wraps the widget view in the inflated widget layout. The
                        // module is stored as the frame's tag so that onClick can open its
                        // activity.
                        View cardView = getActivity().getLayoutInflater().inflate(R.layout.widget_layout, null);

                        TextView txtTitle = (TextView) cardView.findViewById(R.id.db_widget_title);
                        txtTitle.setText(title);

                        FrameLayout frameLayout = (FrameLayout) cardView.findViewById(R.id.db_widget_viewStub);
                        frameLayout.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        frameLayout.setTag(module);
                        frameLayout.setClickable(true);
                        frameLayout.setOnClickListener(this);

                        GridLayout.LayoutParams params = new GridLayout.LayoutParams(new ViewGroup.LayoutParams(tileSizeW, tileSizeH));

                        params.setGravity(Gravity.FILL_HORIZONTAL);
                        params.columnSpec = GridLayout.spec(currentColIndex);
                        params.rowSpec = GridLayout.spec(currentRowIndex);

                        //justify margins by column position
                        int marginLeft;
                        int marginRight;
                        // Adding 2 accounts for the two columns the header occupies. The first
                        // tile (modulesAdded 0) lands at position 2, a middle column, and gets
                        // half spacing on both sides. The second (position 3, the last column)
                        // gets the outer margin on its right, and the third (position 4) wraps to
                        // column 0 with the outer margin on its left. Adjacent half spacings add
                        // up to one full spacing.
                        if ((modulesAdded + 2) % cols == 0) {
                            marginLeft = marginLeftRight;
                            marginRight = spacingHorizontal / 2;
                        } else if ((modulesAdded + 2) % cols == cols - 1) {
                            marginLeft = spacingHorizontal / 2;
                            marginRight = marginLeftRight;
                        } else {
                            marginLeft = spacingHorizontal / 2;
                            marginRight = spacingHorizontal / 2;
                        }

                        //tops and bottoms are one and the same
                        int marginTop;
                        int marginBottom;
                        // Position / cols gives the row. Row 0 takes the outer top margin; later
                        // rows take half spacing above and below.
                        if ((modulesAdded + 2) / cols == 0) {
                            marginTop = marginTopBottom;
                            marginBottom = spacingVertical / 2;
                        } else if ((modulesAdded + 2) / cols == 1) {
                            marginTop = spacingVertical / 2;
                            marginBottom = spacingVertical / 2;
                        } else {
                            marginTop = spacingVertical / 2;
                            marginBottom = spacingVertical / 2;
                        }

                        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);

                        gridContainer.addView(cardView, params);
                        modulesAdded++;

                        // Column and row advance in step with modulesAdded + 2 and wrap to column
                        // 0 of the next row after column 3.
                        if (++currentColIndex >= cols) {
                            currentColIndex = 0;
                            currentRowIndex++;
                        }

                    }
                }
            } catch (Exception xx) {
                Log.e(TAG, xx.getLocalizedMessage(), xx);
            }
        }

        // Tints the overlay with the primary color at alpha 0x66 (102 of 255, about 40 %),
        // replacing that color's own alpha byte. No scroll listener is attached here, so the
        // landscape tint stays at this value.
        opacityLayer.setBackgroundColor(0x66000000 + (appConfig().getPrimaryColor() & 0x00FFFFFF));
    }

    @SuppressWarnings("deprecation")
    void preparePortraitLayout() {
        // Portrait grid with two columns, or three on tablets, filled row by row with tiles 1.25
        // times as tall as they are wide. Example: width 1080 px, 54 px spacing, 36 px outer
        // margin and two columns give tileSizeW = (1080 - 54 - 72) / 2 = 477 and tileSizeH = 596.
        int numModules = appConfig().getAvailableModules().size();
        int modulesAdded = 0; //to count how many modules showed to correctly place button in grid
        Point size = new Point();

        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int screenWidth = size.x;
        int screenWidthDp = (int) (screenWidth / getResources().getDisplayMetrics().density);

        int spacingVertical = Utils.dpToPx(18, getResources());
        int spacingHorizontal = Utils.dpToPx(18, getResources());

        int marginTopBottom = spacingVertical;
        int marginLeftRight = Utils.dpToPx(12, getResources());

        // small screens
        if (screenWidthDp < 360) {
            // Screens narrower than 360 dp shrink spacing and margins to 70 %; the compound
            // assignment truncates the result to int. Each value is then lowered to an even number
            // so halving it for margins loses nothing. Example: 36 px becomes 25, then 24.
            spacingVertical *= 0.7f;
            if (spacingVertical % 2 == 1) spacingVertical--; //need even spacing for margins
            spacingHorizontal *= 0.7f;
            if (spacingHorizontal % 2 == 1) spacingHorizontal--;                 //need even spacing for margins
            marginTopBottom = spacingVertical;
            marginLeftRight *= 0.7f;
            if (marginLeftRight % 2 == 1) marginLeftRight--;
        }

        int cols = 2;
        if (isTablet()) {
            cols = 3;
        }
        int tileSizeW = (screenWidth - ((cols - 1) * spacingHorizontal) - (marginLeftRight * 2)) / cols;
        int tileSizeH = (int) (tileSizeW * 1.25f);

        activeModules.clear();
        activeWidgets.clear();

        for (int moduleIndex = 1; moduleIndex < numModules; moduleIndex++) {
            try {
                String moduleName = appConfig().getAvailableModules().get(moduleIndex);
                CobraUIModule module = appLib.getModuleWithName(moduleName);

                if (module.allowedContractsType() != null && module.allowedContractsType().length > 0) {
                    boolean validContractType = false;
                    for (CobraServerLibrary.CONTRACT_TYPE contractType : module.allowedContractsType()) {
                        if (contractType.equals(Prefs.getAppPrefs().getContractType())) {
                            validContractType = true;
                            break;
                        }
                    }
                    if (!validContractType) {
                        continue;
                    }
                }

                if (module.allowedDevicesType() != null && module.allowedDevicesType().length > 0) {
                    boolean validDeviceType = false;
                    for (CobraServerLibrary.DEVICETYPE dt : module.allowedDevicesType()) {
                        if (dt.equals(getCurrentContract().getDeviceType())) {
                            validDeviceType = true;
                            break;
                        }
                    }
                    if (!validDeviceType) {
                        continue;
                    }
                }

                if (module.requestedPrivileges() != null && module.requestedPrivileges().length > 0) {
                    boolean privilegeValid = false;
                    for (CobraServerLibrary.APP_PRIVILEGE p : module.requestedPrivileges()) {
                        if (getCurrentContract().hasPrivilege(p)) {
                            privilegeValid = true;
                            break;
                        }
                    }

                    if (!privilegeValid) {
                        Log.i(TAG, "module '" + module.getName() + "' has no permissions.");
                        continue;
                    }
                }

                activeModules.put(module.getName(), module);
                if (module.hasWidget()) {
                    UIWidget widget = module.getWidget();
                    activeWidgets.put(module.getName(), widget);
                    String title = widget.getTitle();
                    if (title == null) {
                        title = moduleName;
                    }

                    View view = widget.getView(getActivity(), tileSizeW, tileSizeH);
                    if (view != null) {

                        View cardView = getActivity().getLayoutInflater().inflate(R.layout.widget_layout, null);

                        TextView txtTitle = (TextView) cardView.findViewById(R.id.db_widget_title);
                        txtTitle.setText(title);

                        android.widget.FrameLayout frameLayout = (android.widget.FrameLayout) cardView.findViewById(R.id.db_widget_viewStub);
                        frameLayout.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        frameLayout.setTag(module);
                        frameLayout.setClickable(true);
                        frameLayout.setOnClickListener(this);

                        GridLayout.LayoutParams params = new GridLayout.LayoutParams(new ViewGroup.LayoutParams(tileSizeW, tileSizeH));

                        params.setGravity(Gravity.FILL_HORIZONTAL);
                        // Placement depends on modulesAdded alone: column modulesAdded % cols, row
                        // modulesAdded / cols, so skipped modules leave no gaps. Example with
                        // three columns: the fifth tile (modulesAdded 4) goes to column 1 of row
                        // 1.
                        params.columnSpec = GridLayout.spec(modulesAdded % cols);
                        params.rowSpec = GridLayout.spec(modulesAdded / cols);

                        //justify margins by column position
                        int marginLeft;
                        int marginRight;
                        // As in landscape, the first column takes the outer margin on its left and
                        // the last column on its right, with half spacing on inner edges. With two
                        // columns, no tile uses the middle branch.
                        if (modulesAdded % cols == 0) {
                            marginLeft = marginLeftRight;
                            marginRight = spacingHorizontal / 2;
                        } else if (modulesAdded % cols == cols - 1) {
                            marginLeft = spacingHorizontal / 2;
                            marginRight = marginLeftRight;
                        } else {
                            marginLeft = spacingHorizontal / 2;
                            marginRight = spacingHorizontal / 2;
                        }

                        //tops and bottoms are one and the same
                        int marginTop;
                        int marginBottom;
                        if (modulesAdded / cols == 0) {
                            marginTop = marginTopBottom;
                            marginBottom = spacingVertical / 2;
                        } else if (modulesAdded / cols == 1) {
                            marginTop = spacingVertical / 2;
                            marginBottom = spacingVertical / 2;
                        } else {
                            marginTop = spacingVertical / 2;
                            marginBottom = spacingVertical / 2;
                        }

                        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);

                        gridContainer.addView(cardView, params);
                        modulesAdded++;
                    }
                }
            } catch (Exception xx) {
                Log.e(TAG, xx.getLocalizedMessage(), xx);
            }
        }

        // The first scroll event records the header's start geometry, and every scroll after that
        // recomputes the collapsing header.
        opacityLayer.setBackgroundColor(0x66000000 + (appConfig().getPrimaryColor() & 0x00FFFFFF));
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (!prepared) {
                    prepared = true;
                    prepareAnimations();
                }
                updateViewLayouts();
            }
        });
    }

    /**
     * Positions and heights are only real after layout, which is why this runs on the first
     * scroll. AccelerateInterpolator (t squared) drives the fades, and DecelerateInterpolator (1
     * minus (1 - t) squared) drives the upward movement.
     */
    void prepareAnimations() {
        txtCarStartX = txtCarTitle.getX();
        txtCarStartY = txtCarTitle.getY();
        toolbarHeight = carnamebar.getHeight();
        headerHeight = opacityLayer.getHeight();
        opacityLayerParams = (FrameLayout.LayoutParams) opacityLayer.getLayoutParams();

        translationX = txtCarStartX;
        translationY = txtCarStartY;

        interpolatorX = new AccelerateInterpolator();
        interpolatorY = new DecelerateInterpolator();
    }

    void updateViewLayouts() {
        int sy = scrollView.getScrollY();
        // fraction is how far the header has collapsed, clamped to 0..1 over the scroll range
        // headerHeight - toolbarHeight. Example: header 600, toolbar 150 and scrollY 225 give 225
        // / 450 = 0.5.
        float fraction = Math.max(0.0f, Math.min(1.0f, sy / (headerHeight - toolbarHeight)));
        // Adding up to 153 to the base alpha 0x66 (102) reaches 255, so the overlay goes from
        // about 40 % opacity to fully opaque. At fraction 0.5, an alpha of 76 is shifted into the
        // top byte, for a total alpha of 178.
        int alpha = (int) (fraction * 153);

        alpha <<= 24;
        int bgColor;
        bgColor = 0x66000000 + alpha + (appConfig().getPrimaryColor() & 0x00FFFFFF);

        // The overlay shrinks with the scroll but never below the toolbar height. With the numbers
        // above, max(150, 600 - 225) = 375.
        int headerH = (int) Math.max(toolbarHeight, headerHeight - sy);

        opacityLayer.setBackgroundColor(bgColor);

        opacityLayerParams.height = headerH;
        opacityLayer.setLayoutParams(opacityLayerParams);

        float tx, ty;
        // The text lines move up by their starting y times the decelerated fraction, so at
        // fraction 1 they reach y 0. At fraction 0.5 the decelerated value is 0.75.
        tx = -translationX * interpolatorX.getInterpolation(fraction);
        ty = -translationY * interpolatorY.getInterpolation(fraction);

        txtCarTitle.setTranslationY(ty);
        txtCarSubTitle.setTranslationY(ty);

        // Each element fades by the accelerated fraction times its own rate, so higher rates
        // vanish sooner. At fraction 0.5 (accelerated 0.25), the subtitle alpha is 0.75, the
        // address and icons 0.125 and the position date 0. The icons also shrink linearly to half
        // size at full collapse.
        txtCarSubTitle.setAlpha(Math.max(0, 1f - interpolatorX.getInterpolation(fraction) * 1.0f));

        txtCarAddress.setTranslationY(ty);
        txtCarAddress.setAlpha(Math.max(0, 1f - interpolatorX.getInterpolation(fraction) * 3.5f));

        if (txtCarPosDate != null) {
            txtCarPosDate.setTranslationY(ty);
            txtCarPosDate.setAlpha(Math.max(0, 1f - interpolatorX.getInterpolation(fraction) * 15.0f));
        }

        ivCarIcon.setAlpha(Math.max(0, 1f - interpolatorX.getInterpolation(fraction) * 3.5f));
        ivCarIcon.setScaleX(1f - (fraction) * 0.5f);
        ivCarIcon.setScaleY(1f - (fraction) * 0.5f);

        if (isDriverRecognitionAvailable) {
            ivCarAuthenticated.setAlpha(Math.max(0, 1f - interpolatorX.getInterpolation(fraction) * 3.5f));
            ivCarAuthenticated.setScaleX(1f - (fraction) * 0.5f);
            ivCarAuthenticated.setScaleY(1f - (fraction) * 0.5f);
        } else {
            // Without driver recognition, the LED is removed from the layout on each scroll.
            ivCarAuthenticated.setVisibility(View.GONE);
        }

        // The shadow under the car name bar shows only when fraction is exactly 0, that is, at the
        // very top.
        if (carnameShadow != null) {
            if (fraction != 0.0f) {
                carnameShadow.setVisibility(View.GONE);
            } else {
                carnameShadow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles taps on tile frames, whose tag is the owning module. A module without an activity
     * class ignores the tap.
     */
    @Override
    public void onClick(View v) {
        CobraUIModule module = (CobraUIModule) v.getTag();
        Class activityClass = module.getActivityClass();
        if (activityClass != null) {
            Intent intent = new Intent(getActivity(), activityClass);
            startActivity(intent);
        }
    }

    /**
     * All map gestures are disabled, so the map only displays. The camera is centered slightly
     * north of the car, and also west in landscape, at zoom level 13. That places the car below
     * the map center, or below and to the right of it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        GPSPositionInfo gpsPositionInfo = null;
        Contract c = getCurrentContract();
        if (c != null) {
            gpsPositionInfo = c.gpsPositionInfo;
        }

        googleMap.getUiSettings().setAllGesturesEnabled(false);
        if (gpsPositionInfo != null) {
            LatLng latLng;
            if (isLandscape()) {
                latLng = new LatLng(gpsPositionInfo.latitude + 0.001, gpsPositionInfo.longitude - 0.001);
            } else {
                latLng = new LatLng(gpsPositionInfo.latitude + 0.002, gpsPositionInfo.longitude);
            }

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 13);
            googleMap.animateCamera(cameraUpdate);

            // The address starts as the "not available" string and becomes "street number, city"
            // when the position carries a street. A position with no address object is then
            // reverse-geocoded in the background.
            String carAddress = getString(R.string.db_address_not_available);
            GPSAddress gpsAddress = gpsPositionInfo.address;
            if (gpsAddress != null && gpsAddress.street != null) {
                carAddress = gpsAddress.street + " " + gpsAddress.number + ", " + gpsAddress.city;
            }
            if (txtCarPosDate == null) {
                if (gpsPositionInfo.gpsDate != null) {
                    carAddress += "\n" + Utils.formatDateTime(gpsPositionInfo.gpsDate, false);
                }
                txtCarAddress.setText(carAddress);
            } else {
                if (txtCarAddress != null && carAddress != null) {
                    txtCarAddress.setText(carAddress);
                }
                if (gpsPositionInfo.gpsDate != null) {
                    txtCarPosDate.setText(Utils.formatDateTime(gpsPositionInfo.gpsDate, false));
                }
            }

            if (gpsAddress == null) {
                updateGpsAddress(gpsPositionInfo);
            }
        }
    }

    /**
     * Runs on a background thread because of the annotation. The cache file name is "addr" plus
     * the hash code of the latitude and longitude concatenated as text. A position seen before
     * therefore reads its saved address from the cache directory instead of calling the Geocoder.
     */
    @Background
    public void updateGpsAddress(final GPSPositionInfo gpsPositionInfo) {
        if (gpsPositionInfo != null) {
            String latlnghash = "" + gpsPositionInfo.latitude + gpsPositionInfo.longitude;
            latlnghash = "" + latlnghash.hashCode();

            File posFile = new File(getActivity().getCacheDir(), "addr" + latlnghash);

            String address = null;
            if (posFile.exists()) {
                try {
                    address = new String(Utils.readFile(posFile), "UTF8");
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
            if (address == null) {
                Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                try {
                    // Only the best match is requested. Its address lines are joined with ", " and
                    // the leading separator is dropped: the lines "Main St 1" and "Old Town" give
                    // ", Main St 1, Old Town", then "Main St 1, Old Town". Only a non-empty result
                    // is written to the cache. Geocoder failures are logged and leave the address
                    // null.
                    List<Address> posAddresses = geocoder.getFromLocation(gpsPositionInfo.latitude, gpsPositionInfo.longitude, 1);
                    if (posAddresses != null && !posAddresses.isEmpty()) {
                        String addrName = "";
                        Address addr = posAddresses.get(0);
                        for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                            String subAddr = addr.getAddressLine(i);
                            if (subAddr != null && subAddr.length() > 0) {
                                addrName += ", " + subAddr;
                            }
                        }
                        if (addrName.length() > 0) {
                            address = addrName.substring(2);
                            Utils.writeFile(posFile, address.getBytes("UTF8"));
                        }
                    }
                } catch (Exception xxx) {
                    Log.e(TAG, xxx.getLocalizedMessage(), xxx);
                }
            }
            // The UI is updated only when the fragment is resumed, has an activity and found an
            // address. Resumption is checked again inside the posted Runnable because the fragment
            // may pause before it runs.
            if (isResumed() && getActivity() != null && address != null && address.length() > 0) {
                final String carAddress = address;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) {
                            String fcarAddress = carAddress;
                            if (txtCarPosDate == null) {
                                if (gpsPositionInfo.gpsDate != null) {
                                    fcarAddress += "\n" + Utils.formatDateTime(gpsPositionInfo.gpsDate, false);
                                }

                                txtCarAddress.setText(fcarAddress);
                            } else {
                                txtCarAddress.setText(fcarAddress);
                                if (gpsPositionInfo.gpsDate != null) {
                                    txtCarPosDate.setText(Utils.formatDateTime(gpsPositionInfo.gpsDate, false));
                                }
                            }
                        }
                    }
                });

            }
        }
    }

    /**
     * Request code 888 comes from callDeclareTheft and dials the contract's SOCPhone; 999 comes
     * from callEmergencyNumber and dials emergencyPhone. Each call is placed only on RESULT_OK,
     * and ACTION_CALL calls directly instead of opening the dialer. Code 99 with RESULT_OK
     * restarts authentication on an initialized manager. Anything else goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 888 && resultCode == Activity.RESULT_OK) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + getCurrentContract().SOCPhone));
            startActivity(callIntent);
        } else if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + getCurrentContract().emergencyPhone));
            startActivity(callIntent);
        } else if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            if (driverRecognitionManager != null && driverRecognitionManager.isInitialized()) {
                driverRecognitionManager.startAuthenticating();
            }
        } else {
            // Handle other values for requestCode as needed.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Empty handler. Registering it makes the SOS mask clickable, so it consumes taps before they
     * reach the views beneath it.
     */
    @Click(resName = "sosPanelMask")
    public void clickedSosPanelMask() {
    }

    /**
     * Shows a yes/no confirmation with request code 888; onActivityResult places the actual call.
     */
    @Click(resName = "btDeclareTheft")
    public void callDeclareTheft() {
        CobraDialogFragment confirmDialog = CobraDialogFragment.build(this, 888,
                getString(R.string.info),
                getString(R.string.confirm_declare_theft), false, false, false, 0, getString(R.string.bt_yes),
                getString(R.string.no), null);
        confirmDialog.show(getFragmentManager(), "confirm_call");
    }

    /**
     * The breakdown and customer-service buttons dial the contract's numbers immediately, with no
     * confirmation.
     */
    @Click(resName = "btDeclareBreakdown")
    public void callDeclareBreakdown() {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + getCurrentContract().breakdownPhone));
        startActivity(callIntent);
    }

    @Click(resName = "btCustomerCall")
    public void callCustomerNumber() {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + getCurrentContract().customerServicePhone));
        startActivity(callIntent);
    }

    /**
     * Same confirmation flow as for theft, with request code 999.
     */
    @Click(resName = "btEmergencyCall")
    public void callEmergencyNumber() {
        CobraDialogFragment confirmDialog = CobraDialogFragment.build(this, 999,
                getString(R.string.info),
                getString(R.string.confirm_declare_emergency), false, false, false, 0, getString(R.string.bt_yes),
                getString(R.string.no), null);
        confirmDialog.show(getFragmentManager(), "confirm_call");
    }

    /**
     * A tap anywhere on the header opens the car-finder module's activity, but only if the module
     * lists privileges and the contract holds at least one of them. privilegeValid keeps the loop
     * from starting the activity more than once. A module that lists no privileges opens nothing,
     * and a missing module is logged.
     */
    @Click(resName = {"opacityLayer", "txtCarTitle", "txtCarSubTitle", "txtCarAddress", "ivCarIcon"})
    public void clickedCarfinder() {
        try {
            CobraUIModule module = appLib.getModuleWithName("CarFinderModule");

            if (module.requestedPrivileges() != null && module.requestedPrivileges().length > 0) {
                boolean privilegeValid = false;
                for (CobraServerLibrary.APP_PRIVILEGE p : module.requestedPrivileges()) {
                    if (!privilegeValid && getCurrentContract().hasPrivilege(p)) {
                        privilegeValid = true;
                        Class activityClass = module.getActivityClass();
                        if (activityClass != null) {
                            Intent intent = new Intent(getActivity(), activityClass);
                            startActivity(intent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Checks the BLE requirements reported by BtLeHelper in a fixed order and reacts only to the
     * first one missing. The order is: unsupported hardware, missing Bluetooth permissions,
     * Bluetooth off, location off, then missing location permission. Each case shows an alert with
     * its own request code, or requests the permission, and returns false. A true result means
     * nothing blocks authentication.
     */
    private boolean checkRequirementsForBluetooth() {
        boolean result = true;
        DialogFragment msgFragment;

        List<BtLeHelper.BtLeRequirements> requirements = BtLeHelper.getMissingRequirements(getActivity());
        if (requirements.contains(BtLeHelper.BtLeRequirements.BTLE_NOT_SUPPORTED)) {
            msgFragment = buildAlertDialog(REQUEST_CODE_BLE_NOT_SUPPORTED, "BLE problem",
                    "Your device does not support Bluetooth Low Energy!", "OK", true);
            msgFragment.show(getFragmentManager(), "dr_permission_alert_dialog");
            DRAuthenticationUserRequest = false;
            result = false;
        } else if (requirements.contains(BtLeHelper.BtLeRequirements.MISSING_BLUETOOTH_PERMISSIONS)) {
            msgFragment = buildAlertDialog(REQUEST_CODE_MISSING_BLUETOOTH_PERMISSIONS, "Missing permission",
                    "This app does not request permissions for android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN!", "OK", true);
            msgFragment.show(getFragmentManager(), "dr_permission_alert_dialog");
            DRAuthenticationUserRequest = false;
            result = false;
            dismissDefaultProgressDialog();
        } else if (requirements.contains(BtLeHelper.BtLeRequirements.BTLE_DEACTIVATED)) {
            msgFragment = buildAlertDialog(REQUEST_CODE_BTLE_DEACTIVATED, "BLE inactive",
                    "Bluetooth is deactivated! When you click 'OK', you will be prompted to activate it.", "OK", true);
            msgFragment.show(getFragmentManager(), "dr_permission_alert_dialog");
            result = false;
            dismissDefaultProgressDialog();
        } else if (requirements.contains(BtLeHelper.BtLeRequirements.LOCATION_DEACTIVATED)) {
            msgFragment = buildAlertDialog(REQUEST_CODE_LOCATION_DEACTIVATED, "Localization deactivated",
                    "Location is deactivated, but it's required to connect to Bluetooth devices! When you \" +\n                    \"click 'OK', the Settings screen will be opened where you have to activate it.", "OK", true);
            msgFragment.show(getFragmentManager(), "dr_permission_alert_dialog");
            result = false;
            dismissDefaultProgressDialog();
        } else if (requirements.contains(BtLeHelper.BtLeRequirements.MISSING_LOCATION_PERMISSIONS) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Reached only on Android M and later; on older versions a missing location permission
            // is not acted on and the method returns true.
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Show an explanation to the user
                msgFragment = buildAlertDialog(REQUEST_CODE_ACCESS_COARSE_LOCATION, "Missing permission",
                        "In order to connect to Bluetooth devices, this app needs the permission to access \" +\n\"your location.\n\nYou will now be prompted to grant this permission.", "OK", true);
                msgFragment.show(getFragmentManager(), "dr_permission_alert_dialog");
                result = false;
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);

                // REQUEST_CODE_LOCATION is an int constant, e.g. set to 1000. The callback method gets the
                // result of the request.
                result = false;
            }
        }

        return result;
    }

    /**
     * Handles only REQUEST_CODE_LOCATION. When the first permission is granted, authentication
     * restarts on an existing manager; a denial or any other request code does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (driverRecognitionManager != null) {
                        driverRecognitionManager.startAuthenticating();
                    }
                }
        }
    }
}
