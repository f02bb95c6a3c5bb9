/*
 * Row view for one contract, with a switch that turns its push notifications on or off. When built
 * with a Contract, the row is labelled with the asset maker and model, and the switch is tinted
 * and checked from notificationsActive. Toggling shows a progress dialog on the host activity. A
 * worker thread then asks the server to enable or disable notifications for that contract and
 * posts the outcome back to the main thread. On success the new state is stored in status, the app
 * prefs and the contract; on failure the switch is reset to status without firing its listener
 * again.
 */
package com.tordefen.mobile.settingsmodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;

import java.util.ArrayList;

public class NotificationsListItem
    extends LinearLayout
{
    /**
     * Contract shown by this row; only the Contract constructor sets it.
     */
    Contract data;
    private final static String TAG = NotificationsListItem.class.getSimpleName();
    /**
     * Last state the server accepted; a failed update reverts the switch to this value.
     */
    public boolean status;

    /**
     * Set only by init(Contract); the other constructors leave it null.
     */
    CobraAppLib appLib;


    public NotificationsListItem(Context ctx) {
        super(ctx);
        init();
    }

    public NotificationsListItem(Context ctx, Contract data) {
        super(ctx);
        this.data = data;
        init(this.data);
    }

    public NotificationsListItem(Context ctx, AttributeSet attrSet) {
        super(ctx, attrSet);
        init();
    }

    public NotificationsListItem(Context ctx, AttributeSet attrSet, int defStyle) {
        super(ctx, attrSet, defStyle);
        init();
    }

    /**
     * Only inflates the layout, with no label, switch styling or listener, so rows built this way
     * show no contract.
     */
    public void init()
    {
        inflate(getContext(), R.layout.push_notify_item, this);
    }

    public void init(final Contract data)
    {
        appLib = CobraAppLib_.getInstance_(getContext());
        inflate(getContext(), R.layout.push_notify_item, this);

        TextView contract_name = (TextView)findViewById(R.id.option_label);
        contract_name.setText(data.asset.maker + " " + data.asset.model);

        final SwitchCompat item_switch = (SwitchCompat)findViewById(R.id.item_switch);

        // State sets for the tint lists: the first matches an unchecked switch and the second a
        // checked one. ColorStateList uses the first set that matches.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked},
                new int[] { android.R.attr.state_checked}
        };
        // The thumb uses the same color in both states.
        int[] colors = new int[] {
                0xFFF1F1F1,
                0xFFF1F1F1
        };
        // Specify a ColorStateList
        ColorStateList thumbCsl = new ColorStateList(states, colors);
        Drawable tswitchThumbDrawable = item_switch.getThumbDrawable();
        tswitchThumbDrawable = DrawableCompat.wrap(tswitchThumbDrawable);
        // Set the Switch thumb tint list
        DrawableCompat.setTintList(tswitchThumbDrawable, thumbCsl);
        item_switch.setThumbDrawable(tswitchThumbDrawable);


        // The track changes color with state: a fixed color when unchecked, the app's primary
        // color when checked.
        colors = new int[] {
                0xFFC6C5C5,
                appLib.getAppConfig().getPrimaryColor()
        };
        // Specify a ColorStateList
        ColorStateList trackCsl = new ColorStateList(states, colors);
        Drawable tswitchTrackDrawable = item_switch.getTrackDrawable();
        tswitchTrackDrawable = DrawableCompat.wrap(tswitchTrackDrawable);
        // Set the Switch track tint list
        DrawableCompat.setTintList(tswitchTrackDrawable, trackCsl);
        item_switch.setTrackDrawable(tswitchTrackDrawable);



        status = data.notificationsActive;
        // The switch is checked before the listener is added, so setting the initial state sends
        // no server request.
        item_switch.setChecked(status);
        item_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // The host context must be a SettingsActivity, or this cast throws.
                final SettingsActivity activity = (SettingsActivity)getContext();
                // Kept so the failure path can detach this same listener and then restore it.
                final CompoundButton.OnCheckedChangeListener listener = this;
                activity.showDefaultProgressDialog(0,"Updating preference...");


                Thread thread = new Thread()
                {
                    @Override
                    public void run() {
                        ArrayList<String> contractIds = new ArrayList<String>();
                        // The server calls take a list, which here holds only this contract's id.
                        contractIds.add(data.contractId);

                        final SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(CobraServerLibrary.getInstance().ctx);

                        // Registration id from the default shared preferences of the server
                        // library's context, with a default when none is stored.
                        final String regId = prefs.getString("appRegId", "");

                        try {
                            // Holds the request back one second, so the progress dialog stays up
                            // at least that long.
                            Thread.sleep(1000);
                            if(!isChecked)
                            {
                                CobraServerLibrary.getInstance().disableNotifications(contractIds,regId);
                            }
                            else
                            {
                                CobraServerLibrary.getInstance().enableNotifications(contractIds,regId);
                            }
                            //ui thread stuff here.
                            activity.getWindow().getDecorView().getHandler().post(new Runnable(){
                                @Override
                                public void run() {
                                    // Back on the main thread, the dialog is closed and the
                                    // accepted state is recorded in status, in prefs under push_
                                    // plus the contract id, and in the contract.
                                    activity.dismissDefaultProgressDialog();
                                    status = isChecked;
                                    Prefs.getAppPrefs().setBoolean("push_" + data.contractId,status).save();
                                    data.notificationsActive = status;
                                }
                            });
                        } catch (Exception e) {
                            // Any exception from the wait or the server call lands here, and the
                            // switch is then put back to the last accepted state.
                            Log.e(TAG,e.getLocalizedMessage(), e);
                            activity.getWindow().getDecorView().getHandler().post(new Runnable(){
                                @Override
                                public void run() {
                                    activity.dismissDefaultProgressDialog();
                                    // Detaching the listener stops setChecked from starting
                                    // another update; the listener is reattached right after.
                                    item_switch.setOnCheckedChangeListener(null);
                                    item_switch.setChecked(status);
                                    item_switch.setOnCheckedChangeListener(listener);
                                }
                            });
                        }
                    }
                };

                thread.start();

            }
        });

    }


}
