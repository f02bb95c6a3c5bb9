/*
 * Defines a LinearLayout row that shows one mode with an icon glyph, a title and a description,
 * styled with the shared CobraAppLib fonts and colours. It also defines the event types that
 * describe mode changes. AndroidAnnotations binds the view fields from the alert_item layout, and
 * init runs after that binding, so setTexts is only usable once the views exist. The nested
 * AppEvent subclasses carry status, expiry and duration for a requested mode change, its
 * completion, a failed change, and a pending garage, transport or disabled mode.
 */
package com.tordefen.mobile.alertmodule;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.events.AppEvent;

import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(resName = "alert_item")
public class AlertItem extends LinearLayout {

    /**
     * Three distinct codes, 1 to 3, one for each mode the row can represent.
     */
    static final int GARAGE_MODE = 1;
    static final int TRANSPORT_MODE = 2;
    static final int DISBLED_MODE = 3;

    /**
     * These three fields stay null until AndroidAnnotations binds them from the layout ids named
     * in the annotations.
     */
    @ViewById(resName = "mode_description")
    TextView modeDecription;
    @ViewById(resName = "mode_title")
    TextView modeTitle;
    @ViewById(resName = "mode_icon")
    TextView modeIcon;

    long duration=0L;

    boolean state = false;
    CobraAppLib appLib;


    public AlertItem(Context context) {
        super(context);

        // appLib is resolved in the constructor, so it is already set when the @AfterViews init
        // runs.
        appLib = CobraAppLib_.getInstance_(null);
    }

    @AfterViews
    void init() {
        // The icon uses the icon font in the primary colour, while the title and description use
        // the app font in the default text colour.
        this.modeIcon.setTypeface(appLib.getFleetAppIconsFont());
        this.modeIcon.setTextColor(appLib.getAppConfig().getPrimaryColor());
        this.modeTitle.setTypeface(appLib.getAppFont());
        this.modeTitle.setTextColor(appLib.getAppConfig().getDefaultTextColor());
        this.modeDecription.setTypeface(appLib.getAppFont());
        this.modeDecription.setTextColor(appLib.getAppConfig().getDefaultTextColor());
    }

    public void setTexts(String title, String description, String icon_text){
        this.modeTitle.setText(title);
        this.modeIcon.setText(icon_text);
        this.modeDecription.setText(description);
    }

    void setState(boolean _state){
        this.state = _state;
    }

    void setDuration(long _duration){
        this.duration = _duration;
    }

    public static class ModeChangeEvent extends AppEvent {
        private int itemChanged = -1;
        private boolean status = false;
        private long duration = 0;
        private Date newExpire;

        public ModeChangeEvent(Object source, boolean _status, int what, Date new_expire_date) {
            super(source);
            this.status = _status;
            this.itemChanged = what;

            this.newExpire = new_expire_date;
            // The duration is the number of milliseconds from now until the new expiry. An expiry
            // five minutes ahead gives about 300000, and a past expiry gives a negative value.
            // new_expire_date must be non-null or this line throws.
            this.duration= this.newExpire.getTime()-new Date().getTime();
        }

        public int getItemChanged() { return this.itemChanged; }
        public Date getNewExpire() { return this.newExpire; }
        public long getDuration() { return this.duration; }
        public boolean getStatus() { return this.status; }

    }

    public static class ModeChangeCompleteEvent extends AppEvent {
        private int itemChanged = -1;
        private boolean status = false;
        private long duration = 0;

        /**
         * Only the status and the item code are set here, so getDuration returns its initial 0.
         */
        public ModeChangeCompleteEvent(Object source, boolean _status, int what) {
            super(source);

            this.status = _status;
            this.itemChanged = what;
        }

        public long getDuration() { return this.duration; }
        public boolean getStatus() { return this.status; }
    }

    public static class ModeChangeCompleteWithErrorEvent extends AppEvent {
        private int itemChanged = -1;
        private boolean status = false;
        private long duration = 0;
        private Date newExpire;

        /**
         * The status, expiry and duration are stored exactly as passed in as the old values, with
         * no recomputation against the current time.
         */
        public ModeChangeCompleteWithErrorEvent(Object source, int what, boolean _old_status, Date _old_expire, long _old_duration) {
            super(source);
            this.status = _old_status;
            this.newExpire = _old_expire;
            this.duration = _old_duration;

            this.itemChanged = what;
        }

        public int getItemChanged() { return this.itemChanged; }
        public Date getNewExpire() { return this.newExpire; }

        public long getDuration() { return this.duration; }
        public boolean getStatus() { return this.status; }
    }

    /**
     * Each of the three pending events carries only the requested new status as a boolean.
     */
    public static class ModeGaragePendingEvent extends AppEvent {
        private boolean new_status = false;

        public ModeGaragePendingEvent(Object source, boolean _new_status) {
            super(source);

            this.new_status = _new_status;
        }

        public boolean getStatus() { return this.new_status; }
    }

    public static class ModeTransportPendingEvent extends AppEvent {
        private boolean new_status = false;

        public ModeTransportPendingEvent(Object source, boolean _new_status) {
            super(source);

            this.new_status = _new_status;
        }

        public boolean getStatus() { return this.new_status; }
    }

    public static class ModeDisabledPendingEvent extends AppEvent {
        private boolean new_status = false;

        public ModeDisabledPendingEvent(Object source, boolean _new_status) {
            super(source);

            this.new_status = _new_status;
        }

        public boolean getStatus() { return this.new_status; }
    }
}
