/*
 * Shows one special mode as a card with title, icon, description, a start/stop button and a
 * countdown with a progress bar, and turns button taps into EventBus events. Tapping while the
 * mode is inactive opens a date picker and then a time picker; the chosen moment becomes the
 * expiry and is posted as a ModeChangeEvent, while tapping while active posts a stop request.
 * State is pushed in through setState, setWaiting, setDuration, setExpire and setModeItem, and
 * update() redraws the button, countdown and fill from it and detects when the timer runs out. The
 * nested classes are the events exchanged over the bus.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(resName = "specialmode_item")
public class SpecialModeItem extends LinearLayout {
    /**
     * Bound by id in SpecialModeItem_.onViewChanged before init() runs; these fields are null
     * until then.
     */
    @ViewById(resName = "mode_title")
    TextView modeTitle;
    @ViewById(resName = "mode_icon")
    TextView modeIcon;
    @ViewById(resName = "mode_description")
    TextView modeDecription;

    @ViewById(resName = "button_text")
    Button buttonText;

    @ViewById
    RelativeLayout specialmodes_progressbar_container;

    @ViewById
    TextView remaining_time_text;

    @ViewById(resName = "mode_progress")
    HProgressBar modeProgress;

    /**
     * While false, modeTimerClick ignores taps; set through setButtonState.
     */
    boolean click_enabled = true;
    /**
     * True while the mode is active; update() sets it back to false when the countdown runs out.
     */
    boolean state = false;
    /**
     * State seen by the previous update() call. It starts true while state starts false, so the
     * first update() takes the transition branch, resetting the bar and posting
     * ModuleDataUpdatedEvent once.
     */
    boolean prevState = true;
    /**
     * Total length of the active period in milliseconds, used as the denominator of the progress
     * fill.
     */
    long duration = 0;
    Date expire = new Date();
    /**
     * One of the WAIT_ constants; any value other than WAIT_NONE makes update() show a pending
     * label instead of the countdown.
     */
    private int wait = WAIT_NONE;
    /**
     * Holds the day chosen in the date picker until the time picker adds hour and minute to it.
     */
    Date _selected_expire_date = new Date();
    /**
     * Mode identifier sent in each ModeChangeEvent; stays -1 until setModeItem is called.
     */
    private int current_mode_item = -1;

    static final int WAIT_NONE = 0;
    static final int WAIT_ACTIVATING = 1;
    static final int WAIT_DEACTIVATING = 2;

    static final int GARAGE_MODE=1;
    static final int TRANSPORT_MODE=2;
    static final int DISBLED_MODE=3;

    CobraAppLib appLib = CobraAppLib_.getInstance_(null);

    public SpecialModeItem(Context context) {
        super(context);
    }

    /**
     * Runs once the child views are bound, applying the app fonts and colours and starting with an
     * empty, hidden progress area.
     */
    @AfterViews
    void init() {
        modeIcon.setTypeface(appLib.getAppIconsFont());
        modeIcon.setTextColor(appLib.getAppConfig().getPrimaryColor());
        modeTitle.setTypeface(appLib.getAppFont());
        modeTitle.setTextColor(appLib.getAppConfig().getDefaultTextColor());
        modeDecription.setTypeface(appLib.getAppFont());
        modeDecription.setTextColor(appLib.getAppConfig().getDefaultTextColor());
        Utils.tintButton(buttonText, appLib.getAppConfig().getPrimaryColor(), appLib.getAppConfig().getPrimaryTextColor());
        modeProgress.setProgress(0);
        specialmodes_progressbar_container.setVisibility(GONE);
    }

    public void setTexts(String _title, String _description, String _icon_text) {
        modeTitle.setText(_title);
        modeIcon.setText(_icon_text);
        modeDecription.setText(_description);
    }

    /**
     * Does nothing while clicks are disabled. An active mode posts a stop request with the current
     * time as expiry, followed by a data-updated notice for the module; an inactive mode opens the
     * date picker for the end day.
     */
    @Click(resName = "button_text")
    public void modeTimerClick() {
        if(click_enabled)
        if (state) {
            EventBus.getDefault().post(new ModeChangeEvent(this, false, current_mode_item, new Date()));
            EventBus.getDefault().post(new ModuleDataUpdatedEvent("SpecialModesModule"));
        } else {
            try {
                // A context that is not a FragmentActivity throws ClassCastException here, which
                // is caught below, so no picker is shown.
                FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
                Calendar cal = Calendar.getInstance();

                Dialog.Builder builder = new com.rey.material.app.DatePickerDialog.Builder(R.style.Base_Vodafone_DatePicker, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), //startDate
                        cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR), //endDate
                        cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR)) { //selected date
                    // Overrides build only to colour the negative action with the primary colour.
                    @Override
                    public Dialog build(Context context) {
                        super.build(context);

                        mDialog.negativeActionTextColor(appLib.getAppConfig().getPrimaryColor());

                        return mDialog;
                    }

                    // Keeps the chosen day and chains straight into the time picker; the day alone
                    // is not yet an expiry.
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

                        dialog.getFormattedDate(SimpleDateFormat.getDateInstance());
                        try {
                            _selected_expire_date = dialog.getCalendar().getTime();
                            showTimerPicker();
                            super.onPositiveActionClicked(fragment);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {

                        super.onNegativeActionClicked(fragment);
                    }
                };

                ((com.rey.material.app.DatePickerDialog.Builder) builder).positiveAction(getResources().getString(R.string.picker_ok)).negativeAction(getResources().getString(R.string.picker_cancel));
                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(fragmentManager, null);

            } catch (ClassCastException e) {
            }

        }

    }

    public void setButtonState(boolean _enabled) {
        click_enabled = _enabled;
    }

    /**
     * Opens the time picker for the end time on the chosen day and accepts the result only if it
     * lies far enough in the future.
     */
    private void showTimerPicker() {
        Dialog.Builder builder2 = new TimePickerDialog.Builder() {
            @Override
            public Dialog build(Context context) {
                super.build(context);

                mDialog.negativeActionTextColor(appLib.getAppConfig().getPrimaryColor());

                return mDialog;
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {

                TimePickerDialog dialog = (TimePickerDialog) fragment.getDialog();

                // Joins the stored day with the picked hour and minute, zeroing seconds and
                // milliseconds so the expiry falls on a whole minute.
                Calendar cal = Calendar.getInstance();
                cal.setTime(_selected_expire_date);
                cal.set(Calendar.HOUR_OF_DAY, dialog.getHour());
                cal.set(Calendar.MINUTE, dialog.getMinute());
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                expire = cal.getTime();

                Calendar now = Calendar.getInstance();


                long diff = expire.getTime() - now.getTime().getTime();


                duration = diff;

                // Only an expiry more than one minute ahead is accepted: with the clock at
                // 10:00:30 and 10:01 picked, diff is 30000 ms, so the error dialog shows and the
                // picker's default positive handling is skipped.
                if(duration > 60000) {
                    // Inside the anonymous builder, this refers to the builder, so the builder
                    // rather than the item is the event's source.
                    EventBus.getDefault().post(new ModeChangeEvent(this,true,current_mode_item,expire));
                    super.onPositiveActionClicked(fragment);
                }else {

                    CobraDialogFragment errorDialog = CobraDialogFragment.buildAlertDialog(null, 0, getContext().getString(R.string.info), getContext().getString(R.string.invalid_date_selected), true, getContext().getString(R.string.bt_ok));
                    errorDialog.show(((CobraBaseActivity)getContext()).getSupportFragmentManager(), "invalid_date_dialog");

                }
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };

        ((TimePickerDialog.Builder) builder2).positiveAction(getResources().getString(R.string.picker_ok)).negativeAction(getResources().getString(R.string.picker_cancel)).title(getContext().getString(R.string.sm_please_select_end_time));

        DialogFragment fragment2 = DialogFragment.newInstance(builder2);
        FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        fragment2.show(fragmentManager, null);
    }


    void setState(boolean _state) {
        state = _state;
    }

    void setWaiting(int _wait) {
        wait = _wait;
    }


    void setDuration(long _duration) {
        duration = _duration;
    }

    void setExpire(Date _expire) {
        expire = _expire;
    }


    void setModeItem(int _modeitem) {
        current_mode_item = _modeitem;
    }

    /**
     * Redraws the item from its fields; the remaining time is computed from the clock on each
     * call, so the countdown text changes only when update() is called again.
     */
    void update() {

        // A pending command hides the countdown area and shows either the activating label or the
        // pending label.
        if (wait != WAIT_NONE) {
            specialmodes_progressbar_container.setVisibility(GONE);
            if(wait == WAIT_ACTIVATING) {
                buttonText.setText(getResources().getString(R.string.specialmodes_activating_command));
            }else{

                buttonText.setText(getResources().getString(R.string.specialmodes_pending_command));
            }
        } else {

            if (state) {
                wait = WAIT_NONE;
                Calendar cal = Calendar.getInstance();
                // Splits the time left into hours, minutes and seconds: 3725000 ms gives 1 h, 2
                // min, 5 s and the text 1:02:05, while 65000 ms gives 0:01:05.
                long diff = expire.getTime() - cal.getTime().getTime();
                long diffSeconds = diff / 1000 % 60;
                long diffMinutes = diff / (60 * 1000) % 60;
                long diffHours = diff / (60 * 60 * 1000);

                long remaining_seconds = diff / 1000;

                String countdown_txt="";
                if(diffHours>0){
                    countdown_txt = ""+ diffHours + getResources().getString(R.string.hours_letter) + diffMinutes + getResources().getString(R.string.minutes_letter);

                    countdown_txt = "" + diffHours + ":" +(diffMinutes>9?""+diffMinutes:"0"+diffMinutes)+":" + (diffSeconds >9?""+diffSeconds:"0"+diffSeconds);
                }else if (diffMinutes>0){
                    countdown_txt = "0:" + (diffMinutes >9?""+diffMinutes:"0"+diffMinutes)+":" + (diffSeconds >9?""+diffSeconds:"0"+diffSeconds);
                }else{
                    countdown_txt = "0:00:" + (diffSeconds >9?""+diffSeconds:"0"+diffSeconds);
                }


                remaining_time_text.setText(getResources().getString(R.string.special_modes_remaining_time) + " " + countdown_txt);


                // When the countdown reaches zero, the item switches itself to inactive, shows the
                // start label, posts a data-updated notice and hides the progress area.
                if (remaining_seconds <= 0) {
                    if (state || (prevState != state)) {
                        state = false;
                        buttonText.setText(getResources().getString(R.string.mode_start_text));
                        EventBus.getDefault().post(new ModuleDataUpdatedEvent("SpecialModesModule"));
                        specialmodes_progressbar_container.setVisibility(GONE);
                    }
                } else {
                    specialmodes_progressbar_container.setVisibility(VISIBLE);
                    buttonText.setText(getResources().getString(R.string.mode_stop_text));
                    // The fill is the elapsed share of the duration, with the remaining share
                    // capped at 100 percent: with a 600 s duration and 150 s left, 25 percent
                    // remains, so the bar fills to 75. A zero duration gives an infinite ratio,
                    // capped to 100, so the fill is 0.
                    int fill = (int)(100-((remaining_seconds / (duration/1000f))*100f>100f?100f:( remaining_seconds / (duration/1000f))*100f));
                    modeProgress.setProgress(fill);
                    modeProgress.invalidate();
                }


            } else {
                // On the change from active to inactive, resets the bar and posts a single
                // data-updated notice; later calls with state still false only set the start
                // label.
                if (prevState != state) {
                    wait = WAIT_NONE;
                    modeProgress.setProgress(0);
                    buttonText.setText(getResources().getString(R.string.mode_start_text));
                    EventBus.getDefault().post(new ModuleDataUpdatedEvent("SpecialModesModule"));
                    specialmodes_progressbar_container.setVisibility(GONE);
                } else {
                    if (!state) {
                        buttonText.setText(getResources().getString(R.string.mode_start_text));
                    }
                }
            }
        }
        // Recorded last, so the next call can detect a state change.
        prevState = state;
    }


    /**
     * Carries the requested on/off status of a pending change for one mode; the transport and
     * garage events below hold the same data.
     */
    public static class ModeDisabledPendingEvent extends AppEvent {

        private boolean new_status = false;

        public ModeDisabledPendingEvent(Object source, boolean _new_status) {
            super(source);
            new_status = _new_status;
        }

        public boolean getStatus() {
            return new_status;
        }

    }


    public static class ModeTransportPendingEvent extends AppEvent {

        private boolean new_status = false;

        public ModeTransportPendingEvent(Object source, boolean _new_status) {
            super(source);
            new_status = _new_status;
        }

        public boolean getStatus() {
            return new_status;
        }

    }


    public static class ModeGaragePendingEvent extends AppEvent {

        private boolean new_status = false;

        public ModeGaragePendingEvent(Object source, boolean _new_status) {
            super(source);
            new_status = _new_status;
        }

        public boolean getStatus() {
            return new_status;
        }

    }

    public static class ModeChangeEvent extends AppEvent {
        private int itemChanged = -1;
        private Date newExpire = null;
        private boolean status = false;
        private long duration = 0;

        /**
         * Duration is computed at construction as expiry minus the current time, so a stop request
         * built with new Date() carries roughly zero and an expiry in the past gives a negative
         * value.
         */
        public ModeChangeEvent(Object source, boolean _status,int what,Date new_expire_date) {
            super(source);
            status = _status;
            itemChanged = what;
            newExpire = new_expire_date;
            Date now = new Date();
            duration = newExpire.getTime()-now.getTime();


        }

        public int getItemChanged() {
            return itemChanged;
        }

        public Date getNewExpire() {
            return newExpire;
        }

        public long getDuration() {
            return duration;
        }

        public boolean getStatus() {
            return status;
        }

    }





    /**
     * Carries the status, expiry and duration passed in as old values, together with the mode
     * identifier; getExpire returns that old expiry.
     */
    public static class ModeChangeCompleteWithErrorEvent extends AppEvent {
        private int itemChanged = -1;
        private Date newExpire = null;
        private boolean status = false;
        private long duration = 0;

        public ModeChangeCompleteWithErrorEvent(Object source, int what,boolean _old_status, Date _old_expire, long _old_duration) {
            super(source);

            status = _old_status;
            newExpire = _old_expire;
            duration = _old_duration;

            itemChanged = what;

        }

        public int getItemChanged() {
            return itemChanged;
        }

        public Date getExpire() {
            return newExpire;
        }

        public long getDuration() {
            return duration;
        }

        public boolean getStatus() {
            return status;
        }

    }

    /**
     * Carries the final status and mode identifier of a completed change.
     */
    public static class ModeChangeCompleteEvent extends AppEvent {
        private int itemChanged = -1;
        private boolean status = false;
        private long duration = 0;

        public ModeChangeCompleteEvent(Object source, boolean _status, int what) {
            super(source);

            status = _status;
            itemChanged = what;




        }

        public int getItemChanged() {
            return itemChanged;

        }


        public long getDuration() {
            return duration;
        }

        public boolean getStatus() {
            return status;
        }

    }

}
