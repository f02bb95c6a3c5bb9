/*
 * Shows the driver recognition state as a dashboard tile and lets the user start an authentication
 * from it. The constructor subscribes the widget to the default EventBus and asks the framework
 * module named DriverRecognitionModule for an IDriverRecognition manager, which it starts
 * initializing. The initialized event then starts synchronization, and the synchronized and
 * authenticated events refresh the tile. showLabelsAndBehaviour picks the status text and whether
 * the icon is clickable from the manager's state and the current trip's authenticated flag in
 * Prefs. Tapping the icon checks Bluetooth and location status and then asks for confirmation,
 * posts a permission requirement event, or shows an error dialog.
 */
package com.tordefen.mobile.driverrecognitionmodule;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.ButtonCallback;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.custominterfaces.IDriverRecognition;
import com.tordefen.mobile.appframework.events.DriverRecognitionAuthenticatedEvent;
import com.tordefen.mobile.appframework.events.DriverRecognitionAuthenticatedEvent.BluetoothAvailability;
import com.tordefen.mobile.appframework.events.DriverRecognitionInitilizedEvent;
import com.tordefen.mobile.appframework.events.DriverRecognitionPermissionsRequirement;
import com.tordefen.mobile.appframework.events.DriverRecognitionSynchronizedEvent;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import testprotectedmode.android.mobile.it.rainbit.driverrecognition.R;

public class DriverRecognitionWidget implements UIWidget {

	private static final String TAG = DriverRecognitionWidget.class
			.getSimpleName();
	private static final int REQUEST_CODE_LOCATION = 1000;
	private static final int REQUEST_CODE_BLE_NOT_SUPPORTED = 331;
	private static final int REQUEST_CODE_MISSING_BLUETOOTH_PERMISSIONS = 332;
	private static final int REQUEST_CODE_BTLE_DEACTIVATED = 333;
	private static final int REQUEST_CODE_LOCATION_DEACTIVATED = 334;
	private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 335;

	public int CONFIRM_AUTHENTICATION_DIALOG = 99;

	/**
	 * Inflated once by getView; the label and dialog helpers read their context from it.
	 */
	private View view;
	private ImageView imgView;
	/**
	 * Set only by the first getView call, so it is still null while the constructor runs
	 * initDriverRecognition.
	 */
	private Context context;
	private TextView lastUpdate;
	private TextView txtInfo;
	private static final String ICON_TEXT = "U";

	/**
	 * Null until initRecognitionManager obtains it from the module; replaced only while it is null
	 * or not yet initialized.
	 */
	private transient IDriverRecognition driverRecognitionManager = null;

	public DriverRecognitionWidget() {
		try {
			EventBus.getDefault().register(this);
			initDriverRecognition();
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void updateWidgetView(Context ctx) {
		Log.d(TAG, "updateWidgetView called");
		// Synchronization is requested only once the manager reports itself initialized; before
		// that, a successful initialized event starts it instead.
		if (driverRecognitionManager != null && driverRecognitionManager.isInitialized()) {
			driverRecognitionManager.startSynchronizing();
		} else {
			Log.d(TAG, "driverRecognitionManager is still syncrhonizing.... operation skipped");
		}

		showLabelsAndBehaviour();

		return;
	}

	/**
	 * Three outcomes. If tokens are present and the trip is not yet authenticated, the icon is
	 * clickable unless an authentication is already running, and the tokens label is shown. If
	 * tokens are present and the trip is authenticated, the icon is disabled and the authenticated
	 * label is shown. With no tokens, or no initialized manager, the icon is disabled and the
	 * no-tokens label is shown.
	 */
	private void showLabelsAndBehaviour() {
		try {

			if (driverRecognitionManager != null
					&& driverRecognitionManager.isInitialized()) {

				if (driverRecognitionManager.hasDispositiveTokens()
						&& !Prefs.getAppPrefs().isCurrentTripAuthenticated()) {
					setButtonClickable(!driverRecognitionManager
							.isAuthenticating());
					showAuthenticationAvailableLabel();
				} else if (driverRecognitionManager.hasDispositiveTokens()
						&& Prefs.getAppPrefs().isCurrentTripAuthenticated()) {
					setButtonClickable(false);
					showAuthenticatedLabel();
				} else {
					setButtonClickable(false);
					showNoTokensLabel();
				}

			} else {
				setButtonClickable(false);
				showNoTokensLabel();
			}

			// The last update time is refreshed after every branch, unless one of them threw.
			showLastUpdate();

		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	@Override
	public String getTitle() {
		return CobraAppLib_.context.getString(R.string.driverrecognition_title_widget);
	}

	private void setIconEnabled(boolean enabled) {

		// Before getView has found imgView there is nothing to draw into, so the call does
		// nothing.
		if (imgView != null) {
			// The icon is a fresh TextDrawable that draws ICON_TEXT in the app icon font,
			// replacing any previous drawable.
			TextDrawable textDrawable = new TextDrawable(context);
			textDrawable.setText(ICON_TEXT);
			if (enabled)
				textDrawable.setTextColor(CobraAppLib_.getInstance_(context)
						.getAppConfig().getPrimaryColor());
			else
				textDrawable.setTextColor(CobraAppLib_.getInstance_(context)
						.getAppConfig().getPrimaryColor());
			Typeface custom_font = CobraAppLib_.getInstance_(context).getFleetAppIconsFont();
			textDrawable.setTypeface(custom_font);
			imgView.setImageDrawable(textDrawable);
		}

	}

	private void showLastUpdate() {
		try {
			// Nothing is written until the view exists and the manager is initialized; a null last
			// token update leaves the previous text in place.
			if (driverRecognitionManager != null && lastUpdate != null && driverRecognitionManager.isInitialized()) {
				Date actualDate = new Date();
				Date firstDateToShow = driverRecognitionManager.getLastTokenUpdate();
				if (firstDateToShow != null) {
					GregorianCalendar calUpdate = new GregorianCalendar();
					calUpdate.setTime(firstDateToShow);
					GregorianCalendar calActual = new GregorianCalendar();
					calActual.setTime(actualDate);

					String s;
					// Compares both year and day of year. An update at 09:15 today shows only the
					// time. An update on the same calendar day one year earlier differs in YEAR
					// and shows the date.
					if (calActual.get(Calendar.YEAR) == calUpdate
							.get(Calendar.YEAR)
							&& calActual.get(Calendar.DAY_OF_YEAR) == calUpdate
									.get(Calendar.DAY_OF_YEAR))
						s = Utils.formatTime(firstDateToShow);
					else
						s = Utils.formatDate(firstDateToShow);

					lastUpdate.setText(s);
				}
			}
		} catch (Exception e) {
			// Failures here are logged only at debug level and leave the label unchanged.
			Log.d(TAG, e.getLocalizedMessage(), e);
		}

	}

	@Override
	public View getView(Context ctx, int pref_width, int pref_height) {
		// The view is built on the first call only; later calls return the cached view whatever
		// ctx or preferred size they pass.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// context must be set before setIconEnabled and the font lookups below, because they
			// use it.
			this.context = ctx;
			view = inflater.inflate(R.layout.driverrecognition_widget_layout,
					null);

			view.setBackgroundColor(0xffffffff);
			imgView = (ImageView) view.findViewById(R.id.imgView);
			// The icon starts out disabled; updateWidgetView then applies the real state from the
			// manager.
			setIconEnabled(false);
			txtInfo = (TextView) view.findViewById(R.id.txtInfo);

			Typeface custom_font = CobraAppLib_.getInstance_(context)
					.getFleetAppIconsFont();

			TextView smw_icon = (TextView) view.findViewById(R.id.driverrecognition_calendar_icon);
			smw_icon.setTextColor(CobraAppLib_.getInstance_(context).getAppConfig().getPrimaryColor());
			smw_icon.setTypeface(custom_font);

			lastUpdate = (TextView) view.findViewById(R.id.driverrecognition_last_update);
			showLastUpdate();

			// Runs once the labels exist, so it can request a sync and fill in the status text.
			updateWidgetView(ctx);
		}
		return view;
	}

	@Override
	public Point getPreferredSize() {
		return null;
	}

	private void initDriverRecognition() {
		Log.d(TAG, "initDriverRecognition called");
		try {
			// getModuleWithName can throw the three reflection exceptions caught below; they are
			// logged, and a null module leaves the manager unset.
			CobraUIModule module = CobraAppLib_.getInstance_(context).getModuleWithName("DriverRecognitionModule");
			initRecognitionManager(module);
			showLabelsAndBehaviour();

		} catch (ClassNotFoundException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		} catch (InstantiationException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		} catch (IllegalAccessException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	private void showNoTokensLabel() {
		// txtInfo is assigned only after view is inflated, so this check also guarantees view is
		// non-null.
		if (txtInfo != null) {
			String noTokenText = view.getContext().getString(R.string.driverrecognition_widget_no_tokens);
			txtInfo.setText(noTokenText);
		}
	}

	private void showAuthenticatedLabel() {
		if (txtInfo != null) {
			String authinfo = view.getContext().getString(R.string.driverrecognition_widget_authenticated);
			txtInfo.setText(authinfo);
		}
	}

	private void showAuthenticationAvailableLabel() {
		if (txtInfo != null) {
			String authinfo = view.getContext().getString(R.string.driverrecognition_widget_tokens);
			txtInfo.setText(authinfo);
		}
	}

	private void sendPermissionRequirements() {
		// The widget shows no dialog for a missing location permission; it only posts this event
		// for a subscriber elsewhere to act on.
		EventBus.getDefault().post(new DriverRecognitionPermissionsRequirement());
	}

	/**
	 * Builds a one-button dialog that the user cannot dismiss by back press or outside tap.
	 */
	private MaterialDialog buildBtErrorDialog(BluetoothAvailability bluetoothAvailability) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(view.getContext());
		MaterialDialog dialog;

		String actualString = CobraAppLib_.context.getString(R.string.driverrecognition_widget_dialog_authentication_title);
		String titleString = actualString;

		String contentString = "";

		// Maps BLE_NOT_SUPPORTED, BT_NOT_PRESENT, BT_NOT_ENABLED and LOCATION_DEACTIVATED to their
		// warning texts; any other value leaves the content empty.
		if (bluetoothAvailability == BluetoothAvailability.BLE_NOT_SUPPORTED)
			contentString = CobraAppLib_.context.getString(R.string.driverrecognition_widget_dialog_blietooth_warning_ble_not_supported);
		else if (bluetoothAvailability == BluetoothAvailability.BT_NOT_PRESENT)
			contentString = CobraAppLib_.context.getString(R.string.driverrecognition_widget_dialog_blietooth_warning_no_bt_available);
		else if (bluetoothAvailability == BluetoothAvailability.BT_NOT_ENABLED)
			contentString = CobraAppLib_.context.getString(R.string.driverrecognition_widget_dialog_blietooth_warning_bt_not_enabled);
		else if (bluetoothAvailability == BluetoothAvailability.LOCATION_DEACTIVATED)
			contentString = CobraAppLib_.context.getString(R.string.driverrecognition_widget_dialog_blietooth_warning_location);

		String positiveButtonString = CobraAppLib_.context.getString(R.string.driverrecognition_widget_dialog_authentication_button_ok);

		builder.title(titleString);
		builder.titleColor(CobraAppLib_.getInstance_(null).getAppConfig()
				.getPrimaryColor());
		builder.content(contentString);
		builder.cancelable(false);

		builder.positiveText(positiveButtonString);
		builder.positiveColor(CobraAppLib_.getInstance_(null).getAppConfig()
				.getPrimaryColor());

		dialog = builder.build();
		return dialog;
	}

	private MaterialDialog buildAuthenticationQuestion() {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(view.getContext());
		MaterialDialog dialog;

		String actualString = CobraAppLib_.context.getString(R.string.driverrecognition_widget_dialog_authentication_title);
		String titleString = actualString;

		String contentString = CobraAppLib_.context.getString(R.string.driverrecognition_widget_dialog_authentication_content);

		String positiveButtonString = CobraAppLib_.context.getString(R.string.driverrecognition_widget_dialog_authentication_button_ok);
		String negativeButtonString = CobraAppLib_.context.getString(R.string.driverrecognition_widget_dialog_authentication_button_cancel);

		builder.title(titleString);
		builder.titleColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
		builder.content(contentString);
		builder.cancelable(false);

		builder.positiveText(positiveButtonString);
		builder.positiveColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());

		builder.negativeText(negativeButtonString);

		// Only the positive button has a handler. It starts authentication and disables the icon;
		// the negative button just closes the dialog.
		ButtonCallback buttonCallback = new ButtonCallback() {

			@Override
			public void onPositive(MaterialDialog dialog) {
				// The outcome arrives later as a DriverRecognitionAuthenticatedEvent, whose
				// handler re-enables the tile.
				driverRecognitionManager.startAuthenticating();
				showDefaultProgressDialog();
			}

		};
		builder.callback(buttonCallback);
		dialog = builder.build();
		return dialog;
	}

	/**
	 * The content is either the success text or the failure text; with showrealerror set, a
	 * failure also gets one diagnostic line per field.
	 */
	private MaterialDialog buildAuthenticationResult(DriverRecognitionAuthenticatedEvent event, boolean showrealerror) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(view.getContext());
		MaterialDialog dialog;

		String actualString = CobraAppLib_.context.getString(R.string.driverrecognition_widget_dialog_confirm_authentication_title);
		String titleString = actualString;

		String contentString = null;

		if (event.isSuccess())
			contentString = CobraAppLib_.context.getString(R.string.driverrecognition_widget_dialog_confirm_authentication_content);
		else {
			contentString = CobraAppLib_.context.getString(R.string.driverrecognition_widget_dialog_confirm_authentication_fail_content);

			// Each line reads "LABEL: value", with "<null>" for a missing value. For example, a
			// failure with no device id and tokens a and b adds "DEVICE ID: <null>" and "TOKENS
			// AVAL.: a,b".
			if (showrealerror) {
				contentString = contentString.concat("\n");

				contentString = contentString.concat("DEVICE ID: "); 
				contentString = contentString.concat((event.getDeviceIdD() != null ? event.getDeviceIdD() : "<null>")).concat("\n");
				contentString = contentString.concat("SECURED OBJECT: ");
				contentString = contentString.concat((event.getSecuredObject() != null ? event.getSecuredObject().getId() : "<null>")).concat("\n");
				contentString = contentString.concat("CHANNEL: ");
				contentString = contentString.concat((event.getChannel() != null ? event.getChannel() : "<null>")).concat("\n");
				contentString = contentString.concat("COMMAND: ");
				contentString = contentString.concat(event.getCommand() != null ? event.getCommand() : "<null>").concat("\n");
				contentString = contentString.concat("RESPONSE CODE: ");
				contentString = contentString.concat(event.getResponseCode() != null ? String.valueOf(event.getResponseCode()) : "<null>").concat("\n");
				contentString = contentString.concat("TOKENS AVAL.: ");
				// TextUtils.join puts a comma between the token strings, with no spaces.
				contentString = contentString.concat(event.getTokens() != null ? TextUtils.join(",", event.getTokens()) : "<null>").concat("\n");

				contentString = contentString.concat("EXCEPTION MSG: ");
				// A failed event may carry no exception, in which case "<null>" is shown.
				contentString = contentString.concat((event.getException() != null && event.getException().getLocalizedMessage() != null ? event.getException().getLocalizedMessage() : "<null>")).concat("\n");
				contentString = contentString.concat("EXCEPTION CLASS: ");
				contentString = contentString.concat((event.getException() != null && event.getException().getClass().getSimpleName() != null ? event.getException().getClass().getSimpleName() : "<null>")).concat("\n");

			}
		}

		String positiveButtonString = CobraAppLib_.context
				.getString(R.string.driverrecognition_widget_dialog_confirm_authentication_button_ok);

		builder.title(titleString);
		builder.titleColor(CobraAppLib_.getInstance_(null).getAppConfig()
				.getPrimaryColor());
		builder.content(contentString);
		builder.cancelable(false);

		builder.positiveText(positiveButtonString);
		builder.positiveColor(CobraAppLib_.getInstance_(null).getAppConfig()
				.getPrimaryColor());

		dialog = builder.build();

		return dialog;
	}

	/**
	 * Attaches or removes the tap handler and redraws the icon; imgView must already have been set
	 * by getView.
	 */
	private void setButtonClickable(boolean clickable) {
		try {
			if (clickable) {
				imgView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// getBTStatus is queried again for each branch. ALL_OK with an initialized
						// manager opens the confirmation, MISSING_ACCESS_COARSE_LOCATION posts the
						// permission event, and any other result goes to the error dialog.
						try {
							// check the Bluetooth / location status before authenticating

							if (driverRecognitionManager != null
									&& driverRecognitionManager.isInitialized()
									&& driverRecognitionManager
											.getBTStatus(context) == BluetoothAvailability.ALL_OK)
								buildAuthenticationQuestion().show();
							else if (driverRecognitionManager
									.getBTStatus(context) == BluetoothAvailability.MISSING_ACCESS_COARSE_LOCATION)
								sendPermissionRequirements();
							else
								buildBtErrorDialog(
										driverRecognitionManager
												.getBTStatus(context)).show();

						} catch (Exception e) {
							// Any failure while checking status or showing a dialog is logged, and
							// the tap then has no visible effect.
							Log.e(TAG, e.getLocalizedMessage(), e);
						}

					}
				});
			} else {
				imgView.setOnClickListener(null);
			}

			setIconEnabled(clickable);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	private void dismissDefaultProgressDialog() {
		// Re-evaluates the labels and clickability from the manager's current state; this waits
		// until getView has built the view.
		if (view != null) {
			showLabelsAndBehaviour();
		}
	}

	private void showDefaultProgressDialog() {
		// Disables the icon while an authentication runs. The authenticated event's handler
		// restores it through dismissDefaultProgressDialog.
		if (view != null) {
			setButtonClickable(false);
			setIconEnabled(false);
		}
	}

	private void initRecognitionManager(CobraUIModule module) {
		Log.d(TAG, "initRecognitionManager called");

		if (module != null) {
			// A manager that already reports initialized is kept, so repeated calls do not restart
			// initialization.
			if (driverRecognitionManager == null
					|| !driverRecognitionManager.isInitialized()) {
				driverRecognitionManager = module
						.getDriverRecognitionManager(
								CobraAppLib_.context,
								CobraAppLib_.getInstance_(context));
				// The labels shown next are provisional; they are refreshed again when the
				// initialized and synchronized events arrive.
				driverRecognitionManager.startInitializing();
			}
			showLabelsAndBehaviour();
		}
	}

	/**
	 * Called when driver recognition is initialised.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDriverRecognitionManagerInitialized(
			DriverRecognitionInitilizedEvent event) {
		// EventBus delivers this on the main thread, so the view updates below are allowed. A
		// successful initialization starts synchronization, and the synchronized event then
		// refreshes the last update time.
		Log.d(TAG, "DriverRecognitionInitilizedEvent received.");
		try {
			dismissDefaultProgressDialog();

			if (event != null) {
				Log.d(TAG, "DriverRecognitionInitilizedEvent is success: "
						+ event.isSuccess());
				if (event.isSuccess()) {
					// start synchronizing
					driverRecognitionManager.startSynchronizing();
				}
				// The device id is logged whether or not initialization succeeded.
				Log.d(TAG,"DeviceID: " + driverRecognitionManager.getDeviceId());
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Called when driver recognition has synchronized.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDriverRecognitionManagerSynchronized(
			DriverRecognitionSynchronizedEvent event) {
		Log.d(TAG, "DriverRecognitionSynchronizedEvent received.");
		// The tile is refreshed even for a failed synchronization, because only a null event skips
		// the label update.
		dismissDefaultProgressDialog();
		if (event != null) {
			Log.d(TAG, "DriverRecognitionSynchronizedEvent is success: "
					+ event.isSuccess());
			showLastUpdate();
			showLabelsAndBehaviour();
		}
	}

	/**
	 * Called when driver recognition is authenticated or aborted.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDriverRecognitionManagerAuthenticated(
			DriverRecognitionAuthenticatedEvent event) {
		// Labels are refreshed before the result dialog so the icon already reflects the new
		// authenticated flag. The dialog is built from view, so getView must have run.
		Log.d(TAG, "DriverRecognitionAuthenticatedEvent received.");
		dismissDefaultProgressDialog();
		showLabelsAndBehaviour();
		if (event != null) {
			Log.d(TAG,
					"DriverRecognitionAuthenticatedEvent is success: "
							+ event.isSuccess());
			// Passing true puts the full diagnostic lines into the dialog whenever authentication
			// fails.
			buildAuthenticationResult(event, true).show();
		}
		return;
	}

}
