/*
 * Shows a vehicle contract's special modes as three SpecialModeItem rows (garage, transport,
 * protection deactivation), and a privacy-mode switch when the user is a fleet user. A
 * ModeChangeEvent handler posts a sticky pending event and sends the command to the server
 * library. A pooled task then waits for the command to finish, updates the contract and posts
 * either a completion or an error event, and the handlers below apply that event to the matching
 * row. While the fragment is started, a timer refreshes the rows once per second, and EventBus is
 * registered only between onStart and onStop. The privacy switch is filled in by the
 * LoadPrivacyStatus and ReloadData tasks, both of which end in showPrivacyMode.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.ContractFleet;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.cobraserverlibrary.models.UserFleet;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(resName = "fragment_special_modes")
public class SpecialModesFragment extends CobraBaseFragment {
    private static final String TAG = SpecialModesFragment.class.getSimpleName();

	
	@ViewById(resName = "modes_list")
    LinearLayout modesList;
	
	@ViewById(resName = "privacymode_layout")
	RelativeLayout privacymode_layout;

	@ViewById(resName = "mode_icon")
	TextView mode_icon;
	
	@ViewById(resName = "privacymode_title")
	TextView privacymode_title;

	@ViewById(resName = "privacymode_switch")
	SwitchCompat privacymode_switch;
	
	@ViewById(resName = "privacymode_description")
	TextView privacymode_description;
	
	@ViewById(resName = "update_date")
	TextView update_date;
	
	 /**
	  * Holds at most one progress dialog; showProgressDialog replaces it and dismissProgressDialog
	  * clears it.
	  */
	 private DialogFragment progressDialog;
	
	
	/**
	 * Retaining the instance keeps the row objects and timer fields across configuration changes,
	 * and setHasOptionsMenu is required for onCreateOptionsMenu to be called at all.
	 */
	public SpecialModesFragment(){
		super();
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}
    
	/**
	 * A new Timer and TimerTask are created in every onStart, because onStop cancels them and a
	 * cancelled Timer cannot be scheduled again.
	 */
	Timer timer;
	TimerTask timerTask;
	/**
	 * The handler binds to the looper of the thread that builds the fragment, so the timer's row
	 * updates run there rather than on the Timer thread.
	 */
	final Handler handler = new Handler();
	
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
		// The item is looked up, not inflated here, so the menu must already contain
		// specialmodes_reload_button.
		menu.findItem(R.id.specialmodes_reload_button).setVisible(true);
		Typeface custom_font = appLib.getAppIconsFont();
		MenuItem item = menu.findItem(R.id.specialmodes_reload_button);
		
		TextDrawable td = new TextDrawable(getActivity());
		td.setText("F");
		td.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getDefaultTextColor());
		td.setTypeface(custom_font);
		// The icon is a single glyph drawn in the app icon font at 32 dip and tinted with the
		// configured default text color.
		td.setTextSize(TypedValue.COMPLEX_UNIT_DIP,32);
		item.setIcon(td);
		
		super.onCreateOptionsMenu(menu, inflater);
    }
    
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.specialmodes_reload_button) {
			
			// The true argument reaches reloadData as force, so the contracts are fetched from the
			// server before the switch is redrawn.
			new ReloadData().execute(true);
			
			
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	


    @UiThread(propagation= UiThread.Propagation.REUSE)
	void showProgressDialog(String msg) {
		// A dialog is shown only while the fragment is resumed, and any previous one is dismissed
		// first so that only one is tracked.
		if (isResumed()) {
		    if (progressDialog != null) {
                dismissProgressDialog();
            }
			try {
                progressDialog = buildProgressDialog(0,null, msg, null, 0,false, false);
                progressDialog.show(getFragmentManager(), "progressDialog");
            } catch (Exception x) {
                Log.d(TAG, x.getLocalizedMessage(), x);
            }
		}
	}

    @UiThread(propagation= UiThread.Propagation.REUSE)
	void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                // dismissAllowingStateLoss also works after the state has been saved; the field is
                // cleared only if the dismiss did not throw.
                progressDialog.dismissAllowingStateLoss();
                progressDialog = null;
            } catch (Exception x) {
                Log.d(TAG, x.getLocalizedMessage(), x);
            }
        }
	}
	
	@Override
	public void onStart() {
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						garage_mode.update();
						transport_mode.update();
						disabled_mode.update();
					}
				});
			}
		};
		// A delay of 0 with a period of 1 * 1000 ms refreshes the three rows at once and then
		// every second.
		timer.schedule(timerTask, 0, 1 * 1000);

		super.onStart();
		// Because the pending events are sticky, registering here redelivers any pending event
		// that has not been removed yet, so a row shows its waiting state again when the fragment
		// restarts during a command.
		EventBus.getDefault().registerSticky(this);
	}
    
	@Override
	public void onStop() {
		// Both the timer and its task are cancelled so no further row updates are posted after
		// stop.
		timer.cancel();
		timerTask.cancel();
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
	

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Runs on a background thread after a failed change and puts the matching row back to the
	 * state, duration and expiry carried by the event. Item numbers 1, 2 and 3 are the ones
	 * initializeViews gave garage_mode, transport_mode and disabled_mode. Other numbers are
	 * ignored.
	 */
	public void onEventBackgroundThread(SpecialModeItem.ModeChangeCompleteWithErrorEvent event) {
		switch (event.getItemChanged()) {
			case 1:
				garage_mode.setWaiting(0);
				garage_mode.setState(event.getStatus());
				garage_mode.setDuration(event.getDuration());
				garage_mode.setExpire(event.getExpire());
				garage_mode.setButtonState(true);
				break;
			case 2:
				transport_mode.setWaiting(0);
				transport_mode.setState(event.getStatus());
				transport_mode.setDuration(event.getDuration());
				transport_mode.setExpire(event.getExpire());
				transport_mode.setButtonState(true);
				break;
			case 3:
				disabled_mode.setWaiting(0);
				disabled_mode.setState(event.getStatus());
				disabled_mode.setDuration(event.getDuration());
				disabled_mode.setExpire(event.getExpire());
				disabled_mode.setButtonState(true);
				break;
		}
	}

	/**
	 * Runs on the main thread after a successful change; it clears the waiting state, sets the new
	 * status and enables the row's button again, and leaves duration and expiry to the row.
	 */
	public void onEventMainThread(SpecialModeItem.ModeChangeCompleteEvent event) {
		switch (event.getItemChanged()) {
			case 1:
				garage_mode.setWaiting(0);
				garage_mode.setState(event.getStatus());
				garage_mode.setButtonState(true);
				break;
			case 2:
				transport_mode.setWaiting(0);
				transport_mode.setState(event.getStatus());
				transport_mode.setButtonState(true);
				break;
			case 3:
				disabled_mode.setWaiting(0);
				disabled_mode.setState(event.getStatus());
				disabled_mode.setButtonState(true);
				break;
		}
	}

	/**
	 * Sticky pending events set the garage row's waiting value to 1 when the requested status is
	 * true and to 2 when it is false; the two handlers below do the same for the other rows.
	 */
	public void onEventBackgroundThread(SpecialModeItem.ModeGaragePendingEvent event) {
		if (event.getStatus()) {
			garage_mode.setWaiting(1);
		} else
		{
			garage_mode.setWaiting(2);
		}
	}
	public void onEventBackgroundThread(SpecialModeItem.ModeTransportPendingEvent event) {
		if (event.getStatus()) {
			transport_mode.setWaiting(1);
		} else
		{
			transport_mode.setWaiting(2);
		}
	}
	public void onEventBackgroundThread(SpecialModeItem.ModeDisabledPendingEvent event) {
		if (event.getStatus()) {
			disabled_mode.setWaiting(1);
		} else
		{
			disabled_mode.setWaiting(2);
		}
	}
	
	/**
	 * Runs on a background thread. It sends the change synchronously and then hands the wait for
	 * completion to a pooled task so this thread is not held. Nothing happens when there is no
	 * user.
	 */
	public void onEventBackgroundThread(SpecialModeItem.ModeChangeEvent event) {
		User user = appLib.getServerLib().getUser();
		if (user != null) {
			// The contract is chosen by the index stored in the app prefs, which is the same
			// lookup that reloadData and the privacy methods use.
			final Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
			// Each active flag is recomputed from its expiry, so a mode counts as active only
			// while its expiry is later than now; a null expiry means inactive.
			contract.garageModeActive = false;
			if (contract.garageModeExp!=null && contract.garageModeExp.getTime() > System.currentTimeMillis())
				contract.garageModeActive = true;
			contract.transportModeActive = false;
			if (contract.transportModeExp!=null && contract.transportModeExp.getTime() > System.currentTimeMillis())
				contract.transportModeActive = true;
			contract.protectionDeactivationActive = false;
			if (contract.forceUnsetModeExp!=null && contract.forceUnsetModeExp.getTime() > System.currentTimeMillis())
				contract.protectionDeactivationActive = true;

			// The snapshot is taken after that recompute, so any rollback or error event restores
			// the time-corrected flags, the expiries and the durations.
			final boolean old_garageModeActive = contract.garageModeActive;
			final Date old_garageModeExp = contract.garageModeExp;
			final long old_garageModeDuration = contract.garageModeDuration;
			final boolean old_transportModeActive = contract.transportModeActive;
			final Date old_transportModeExp = contract.transportModeExp;
			final long old_transportModeDuration = contract.transportModeDuration;
			final boolean old_protectionModeActive = contract.protectionDeactivationActive;
			final Date old_protectionModeExp = contract.forceUnsetModeExp;
			final long old_protectionModeDuration = contract.protectionDeactivationDuration;
			try {
				CommandStatus res = null;
				switch (event.getItemChanged()) {
					case 1:
						// The pending event is posted before the server call so the row can enter
						// its waiting state at once.
						EventBus.getDefault().postSticky(new SpecialModeItem.ModeGaragePendingEvent(this, event.getStatus()));
						res = appLib.getServerLib().setGarageMode(contract, event.getNewExpire());
						break;
					case 2:
						EventBus.getDefault().postSticky(new SpecialModeItem.ModeTransportPendingEvent(this, event.getStatus()));
						res = appLib.getServerLib().setTransportMode(contract, event.getNewExpire());
						break;
					case 3:
						EventBus.getDefault().postSticky(new SpecialModeItem.ModeDisabledPendingEvent(this, event.getStatus()));
						res = appLib.getServerLib().setProtectionMode(contract, event.getNewExpire());
						break;
				}

				// After the command was accepted, the row is set to the waiting value for the
				// requested status and its button is disabled until a completion or error event
				// arrives.
				switch (event.getItemChanged()) {
					case 1:
						if (!event.getStatus()) {
							garage_mode.setWaiting(2);
						} else {
							garage_mode.setWaiting(1);
						}
						garage_mode.setButtonState(false);
						break;
					case 2:
						if (!event.getStatus()) {
							transport_mode.setWaiting(2);
						} else {
							transport_mode.setWaiting(1);
						}
						transport_mode.setButtonState(false);
						break;
					case 3:
						if (!event.getStatus()) {
							disabled_mode.setWaiting(2);
						} else {
							disabled_mode.setWaiting(1);
						}
						disabled_mode.setButtonState(false);
						break;
				}

				final CommandStatus status = res;
				// AsyncTask.execute runs the runnable on the shared serial executor, so waits for
				// different modes run one after another, not in parallel.
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						try {
							// The wait is capped at 5 * 60 * 1000 = 300000 ms, that is five
							// minutes.
							CommandStatus reswait = appLib.getServerLib().waitForCommandCompleted(status, 5 * 60 * 1000);
                            switch (event.getItemChanged()) {
                                case 1:
                                    // The sticky pending event is removed whatever the result, so
                                    // a later registerSticky will not bring the row back into its
                                    // waiting state.
                                    EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeGaragePendingEvent.class);
                                    if (reswait.isSuccess()) {
                                        // Only on success is the local contract updated: a
                                        // non-null new expiry marks the mode active, and a null
                                        // expiry marks it inactive and clears the expiry.
                                        contract.garageModeActive = (event.getNewExpire()==null?false:true);
                                        contract.garageModeExp = event.getNewExpire();
                                    }
                                    break;
                                case 2:
                                    EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeTransportPendingEvent.class);
                                    if (reswait.isSuccess()) {
                                        contract.transportModeActive = (event.getNewExpire()==null?false:true);
                                        contract.transportModeExp = event.getNewExpire();
                                    }
                                    break;
                                case 3:
                                    EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeDisabledPendingEvent.class);
                                    if (reswait.isSuccess()) {
                                        contract.protectionDeactivationActive = (event.getNewExpire()==null?false:true);
                                        contract.forceUnsetModeExp = event.getNewExpire();
                                    }
                                    break;
                            }

							if (reswait.isSuccess()) {
								// The status date stamped here is the one initializeViews shows in
								// the toolbar.
								getCurrentContract().specialModeStatusDate = new Date();
								// Inside this runnable, this is the runnable itself, so the posted
								// events carry it as their source rather than the fragment.
								EventBus.getDefault().post(new SpecialModeItem.ModeChangeCompleteEvent(this, event.getStatus(), event.getItemChanged()));
                                EventBus.getDefault().post(new UpdateInfobar(this));
								/* schedule a contracts reload shortly after the new expiry */
								Date refreshDate = null;
								if (event.getNewExpire() != null) {
									// The reload is planned five seconds after the new expiry; an
									// expiry at time T reloads the contracts at T plus 5000 ms,
									// when the mode should have ended on the server.
									refreshDate = new Date(event.getNewExpire().getTime() + 5000);
								}
                                if (refreshDate != null) {
									Timer t = new Timer();
									TimerTask tt = new TimerTask() {
										@Override
										public void run() {
											try {
												appLib.getServerLib().loadUserContracts(true,true);
												EventBus.getDefault().post(new ModuleDataUpdatedEvent("SpecialModesModule"));
											} catch (Exception x) {
												Log.e(TAG,x.getLocalizedMessage(),x);
											}
										};
									};
									// Each success with an expiry gets its own one-shot Timer,
									// which stays scheduled even after the fragment stops.
									t.schedule(tt, refreshDate);
								}
							} else {
								// A completed but unsuccessful command leaves the contract
								// untouched and reports the snapshot values so the row reverts.
								switch (event.getItemChanged()) {
									case 1:
										EventBus.getDefault().post(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(),
												old_garageModeActive,old_garageModeExp,old_garageModeDuration));
										break;
									case 2:
										EventBus.getDefault().post(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(),
												old_transportModeActive,old_transportModeExp,old_transportModeDuration));
										break;
									case 3:
										EventBus.getDefault().post(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(),
												old_protectionModeActive,old_protectionModeExp,old_protectionModeDuration));
										break;
								}
                                // When no resumed activity can host a dialog, a short toast is
                                // posted to the main looper using the server library's context
                                // instead.
                                if (getActivity() == null || !isResumed()) {
									Handler h = new Handler(Looper.getMainLooper());
									h.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(appLib.getServerLib().ctx, R.string.special_mode_not_saved, Toast.LENGTH_SHORT).show();
										}
									});
								} else {
                                    showAlertError(getString(R.string.special_mode_not_saved));
                                }
							}
						} catch (CobraNetworkException x) {
                            // A network failure during the wait is handled like an unsuccessful
                            // result: the pending marker is cleared and the row is reverted.
                            switch (event.getItemChanged()) {
                                case 1:
                                    EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeGaragePendingEvent.class);
                                    EventBus.getDefault().post(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(),
                                            old_garageModeActive,old_garageModeExp,old_garageModeDuration));
                                    break;
                                case 2:
                                    EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeTransportPendingEvent.class);
                                    EventBus.getDefault().post(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(),
                                            old_transportModeActive,old_transportModeExp,old_transportModeDuration));
                                    break;
                                case 3:
                                    EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeDisabledPendingEvent.class);
                                    EventBus.getDefault().post(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(),
                                            old_protectionModeActive,old_protectionModeExp,old_protectionModeDuration));
                                    break;
                            }
							if (getActivity() == null || !isResumed()) {
								Handler h = new Handler(Looper.getMainLooper());
								h.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(appLib.getServerLib().ctx, R.string.special_mode_not_saved, Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								showAlertError(x);
							}
						}
					}
				});
			} catch (CobraNetworkException x) {
				// rollback
				contract.garageModeActive = old_garageModeActive;
				// Every field of all three modes is reset, not only the one in the event, so the
				// recompute done at the start of this method is kept but nothing else.
				contract.garageModeExp = old_garageModeExp;
				contract.garageModeDuration = old_garageModeDuration;
				contract.transportModeActive = old_transportModeActive;
				contract.transportModeExp = old_transportModeExp;
				contract.transportModeDuration = old_transportModeDuration;
				contract.protectionDeactivationActive = old_protectionModeActive;
				contract.forceUnsetModeExp = old_protectionModeExp;
				contract.protectionDeactivationDuration = old_protectionModeDuration;

				// Removing the sticky pending event and posting the error event undoes the waiting
				// state, in case the pending event was already delivered before the call failed.
				switch (event.getItemChanged()) {
					case 1:
						EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeGaragePendingEvent.class);
						EventBus.getDefault().post(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(),
								old_garageModeActive,old_garageModeExp,old_garageModeDuration));
						break;
					case 2:
						EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeTransportPendingEvent.class);
						EventBus.getDefault().post(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(),
								old_transportModeActive,old_transportModeExp,old_transportModeDuration));
						break;
					case 3:
						EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeDisabledPendingEvent.class);
						EventBus.getDefault().post(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(),
								old_protectionModeActive,old_protectionModeExp,old_protectionModeDuration));
						break;
				}

				// Unlike the failures in the pooled task, this path does not check for a resumed
				// activity; showAlertError itself shows nothing unless the fragment is resumed.
				showAlertError(x);
			}
		}
	}

	/**
	 * All three rows are always built in initializeViews, even when they are not added to the
	 * list, so the timer and the event handlers have rows to update.
	 */
	SpecialModeItem garage_mode;
	SpecialModeItem transport_mode;
	SpecialModeItem disabled_mode;

	
	@AfterViews
	public void initializeViews() {
		// Without a current contract the app is restarted and no rows are built.
		if (getCurrentContract() == null) {
			restartApp();
		} else {
			modesList.removeAllViews();

            garage_mode = SpecialModeItem_.build(getActivity());
            garage_mode.setTexts(getString(R.string.garage_mode_title), getString(R.string.garage_mode_description), "g");
            // The numbers 1, 2 and 3 given here are the item numbers that every event switch in
            // this class matches on.
            garage_mode.setModeItem(1);
            // Each row is added only when the current contract has the FAKE_PRIVACY privilege.
            if (getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.FAKE_PRIVACY)) {
                modesList.addView(garage_mode);
            }

                transport_mode = SpecialModeItem_.build(getActivity());
                transport_mode.setTexts(getString(R.string.transport_mode_title), getString(R.string.transport_mode_description), "L");
                transport_mode.setModeItem(2);
                if (getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.FAKE_PRIVACY)) {
                    modesList.addView(transport_mode);
                }

                disabled_mode = SpecialModeItem_.build(getActivity());
                disabled_mode.setTexts(getString(R.string.protection_mode_title), getString(R.string.protection_mode_description), "K");
                disabled_mode.setModeItem(3);
                if (getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.FAKE_PRIVACY)) {
                    modesList.addView(disabled_mode);
                }



			/* fleet users only get the privacy mode */
			if (appLib.getServerLib().getUser().getClass().equals(UserFleet.class)){
				// The check compares exact classes, so only a User whose class is UserFleet itself
				// gets the privacy layout; the three mode rows are removed from the list again.
				modesList.addView(privacymode_layout);
				modesList.addView(privacymode_description);
                modesList.removeView(garage_mode);
                modesList.removeView(transport_mode);
                modesList.removeView(disabled_mode);
				this.mode_icon.setTypeface(appLib.getFleetAppIconsFont());
				this.mode_icon.setText("b");
				this.mode_icon.setTextColor(appLib.getAppConfig().getPrimaryColor());
				this.privacymode_title.setTypeface(appLib.getAppFont());
				this.privacymode_title.setTextColor(appLib.getAppConfig().getDefaultTextColor());
				this.privacymode_description.setTypeface(appLib.getAppFont());
				this.privacymode_description.setTextColor(appLib.getAppConfig().getDefaultTextColor());
				
				// The switch is styled before its listener is set; it reacts to clicks only.
				this.setStyleSwitch(privacymode_switch);
                // When onClick fires the switch is already toggled, so changePrivacyStatus sends
                // the new state. The reload runs after the change, so it reads the saved status.
                privacymode_switch.setOnClickListener(new View .OnClickListener(){
                    public void onClick(View view){
                        changePrivacyStatus();
                    }
                });
			}			
			// The privacy status is loaded for every user, but the switch is in the list only in
			// the fleet branch.
			new LoadPrivacyStatus().execute(true);
			// The toolbar shows the time of the last special-mode change, or now if there has been
			// none, and is only updated when the activity has a toolbar.
			Date d = getCurrentContract().specialModeStatusDate;
			if (d == null) {d = new Date();}
			String s = Utils.getLastUpdateString(d);
			if(((SpecialModesActivity_) getActivity()).specialmodes_logintoolbar != null) {
				((SpecialModesActivity_) getActivity()).specialmodes_logintoolbar.setLastUpdate(s);
				((SpecialModesActivity_) getActivity()).specialmodes_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
			}

		}
		
	}

	/* tints the thumb and track of the switch */
	public void setStyleSwitch(SwitchCompat item_switch){
		
//THUMB COLOR
		ColorStateList thumbStates = new ColorStateList(
			    new int[][]{
			            new int[]{-android.R.attr.state_checked}, //unchecked
			            new int[]{android.R.attr.state_checked} //checked
			    },
			    new int[] {
			         0xfff1f1f1 // unchecked
			        ,0xfff1f1f1 // checked
			    }
			);
			// Wrapping the drawable lets the tint list apply on older platform versions; the thumb
			// gets one fixed color for both states.
			Drawable thumbDrawable = DrawableCompat.wrap(item_switch.getThumbDrawable());
			DrawableCompat.setTintList(thumbDrawable, thumbStates);
			item_switch.setThumbDrawable(thumbDrawable);
			
//TRACK COLOR			
			ColorStateList trackStates = new ColorStateList(
			    new int[][]{
			            new int[]{-android.R.attr.state_checked}, //unchecked
			            new int[]{android.R.attr.state_checked} //checked
			    },
			    new int[] {
			         0xffc6c5c5 // unchecked
			        ,appLib.getAppConfig().getPrimaryColor() // checked
			    }
			);
			// The track gets a fixed color when unchecked and the configured primary color when
			// checked.
			Drawable trackDrawable = DrawableCompat.wrap(item_switch.getTrackDrawable());
			DrawableCompat.setTintList(trackDrawable, trackStates);
			item_switch.setTrackDrawable(trackDrawable);
	
	}


	
	
	@UiThread
	public void onEventBackgroundThread(UpdateInfobar event) {
		if (!appLib.getServerLib().getUser().getContracts().isEmpty()) {
			Date d = getCurrentContract().lastUpdateDate;
			if (d == null) {d = new Date();}
			String s = Utils.getLastUpdateString(d);
			if(((SpecialModesActivity_) getActivity()).specialmodes_logintoolbar != null) {
				((SpecialModesActivity_) getActivity()).specialmodes_logintoolbar.setLastUpdate(s);
				((SpecialModesActivity_) getActivity()).specialmodes_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
			}
		}
	}
	
	@UiThread
	void showAlertError(Exception x) {
		if (isResumed()) {
			String msg = x.getMessage();
			if (msg == null) {
				msg = x.toString();
			}
			// A null exception message falls back to toString, so the dialog always has text;
			// nothing is shown unless the fragment is resumed.
			DialogFragment msgFragment = buildAlertDialog(1002, getString(R.string.alert), msg, getString(android.R.string.ok), true);
			msgFragment.show(getFragmentManager(), "login_failed_dialog");
		}
	}

	@UiThread
	void showAlertError(String x) {
		// This overload has no resumed check of its own; the callers in this class check isResumed
		// before using it.
		DialogFragment msgFragment = buildAlertDialog(1003,getString(R.string.alert), x, getString(android.R.string.ok), true);
		msgFragment.show(getFragmentManager(), "general_error_dialog");
	}
	
	/**
	 * Runs on a background thread from ReloadData. Its return value drives the switch: true only
	 * for a ContractFleet whose privacyMode is set.
	 */
	public boolean reloadData(boolean force) {
		User user = appLib.getServerLib().getUser();
		if (user == null) {
			restartApp();
			return false;
		} else {
			Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
			if (force) {
				try {
					appLib.getServerLib().loadUserContracts(true,true);
					// The contract is read again after the reload so the returned flag comes from
					// the reloaded contract list.
					contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
				} catch (CobraNetworkException x) {
					Log.e(TAG, x.getLocalizedMessage(),x);
					// A network failure is logged and shown, and the method carries on with the
					// contract read before the reload.
					showAlertError(x);
				}
			}
			EventBus.getDefault().post(new UpdateInfobar(this));
			// Any other contract type returns false, which leaves the switch unchecked.
			return contract instanceof ContractFleet && ((ContractFleet) contract).privacyMode;
		}
	}

    /**
     * Runs on a background thread from LoadPrivacyStatus; the user is used without a null check.
     */
    public boolean loadPrivacyStatus(boolean force){
        User user = appLib.getServerLib().getUser();
        Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
        try{
            appLib.getServerLib().getFLEETCustomerPrivacyStatus();
        }
        catch(CobraNetworkException x){
            Log.e(TAG, x.getLocalizedMessage(), x);
            Log.e("PrivacyStatus", x.getMessage());
        }
        // The result is read from the contract's privacyMode field after the status request; a
        // network error is logged and the field is still read.
        boolean result = contract instanceof ContractFleet && ((ContractFleet)contract).privacyMode;
        return result;
    }


	/**
	 * REUSE runs the body at once when it is already on the UI thread and posts it there
	 * otherwise.
	 */
	@UiThread(propagation= UiThread.Propagation.REUSE)
    public void showPrivacyMode(boolean result){
    // Tasks can finish after the view is gone, so nothing is touched without a view; the progress
    // dialog is dismissed only on this branch.
    if(getView() !=null){
        User user = appLib.getServerLib().getUser();
        Contract currentContract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
        ContractFleet fleetContract = currentContract instanceof ContractFleet ? (ContractFleet) currentContract : null;
        privacymode_switch.setChecked(result);

        // A privacyModestate containing FORCED locks the switch and shows the forced description;
        // a null or other state enables the switch again.
        if(fleetContract!=null && fleetContract.privacyModestate !=null && fleetContract.privacyModestate.contains("FORCED")){
            privacymode_switch.setEnabled(false);
            privacymode_description.setText(getString(R.string.privacymode_description_forced));
        }
        else {
            privacymode_switch.setEnabled(true);
            privacymode_description.setText(getString(R.string.privacymode_description));
        }
        // This closes the dialog opened by LoadPrivacyStatus or ReloadData.
        dismissProgressDialog();
    }
}

    
    /* PRIVACY MODE FLEET */
	@Background
    public void changePrivacyStatus(){
        try{
          appLib.getServerLib().getUser().getContract(Prefs.getAppPrefs().getCurrentContractIndex());
          // The value sent is the switch's checked state at the time this runs.
          appLib.getServerLib().setPrivacyMode(privacymode_switch.isChecked());
        }
      catch (CobraNetworkException x){
        Log.e(TAG,x.getLocalizedMessage(),x);
        showAlertError(x);
    }
      // The reload runs whether or not the change succeeded, so after a failure the switch goes
      // back to the server's stored state.
      new ReloadData().execute(true);
}

   /**
    * Shows the progress dialog before starting, reads the privacy status in the background and
    * passes the flag to showPrivacyMode, which also dismisses the dialog.
    */
   public class LoadPrivacyStatus extends AsyncTask<Boolean, Void, Boolean> {

       @Override
       protected void onPreExecute() {
           super.onPreExecute();
           // onPreExecute runs on the thread that called execute, and REUSE shows the dialog
           // directly when that thread is the UI thread.
           showProgressDialog(getString(R.string.progress_reload_timers));
       }

       @Override
       protected Boolean doInBackground(Boolean... params) {
           boolean result = loadPrivacyStatus(params[0]);
           return result;
       }

       @Override
       protected void onPostExecute(Boolean result) {
            showPrivacyMode(result);
       }
   }
    
    
    /* Reloads the contracts and shows the current privacy mode */
	public class ReloadData extends AsyncTask<Boolean, Void, Boolean> {
		

		@Override
		protected Boolean doInBackground(Boolean... params) {
            // This is called from the worker thread, so the UI-thread annotation posts the dialog
            // instead of showing it here.
            showProgressDialog(getString(R.string.progress_reload_timers));
			boolean result = reloadData(params[0]);
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the main thread; showPrivacyMode sets the switch from the
			// reloaded flag and dismisses the progress dialog.
			showPrivacyMode(result);
		}
	}

    /* Event to refresh the info bar */
    public static class UpdateInfobar extends AppEvent {
        public UpdateInfobar(Object source) {
            super(source);
        }
    }


}
