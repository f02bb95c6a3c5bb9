/*
 * Adds the wiring that PoisMapActivity needs. onCreate injects appLib and restores six state
 * fields before the base onCreate runs. Setting activity_poismap then binds 26 views, attaches
 * eleven click handlers and calls initViews. onSaveInstanceState writes the same six fields under
 * keys that restoreSavedInstanceState_ reads back. updateMapMarkers always runs the base method on
 * the main thread, while getCarLocation and updateAddress run theirs on a background thread and
 * return at once.
 */
package com.tordefen.mobile.missionsmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.carfindermodule.helpers.DirectionResult;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that binds views, click handlers, saved state and thread dispatch for
 * PoisMapActivity; intents must target this class, not the base one.
 */
@SuppressWarnings("deprecation")
 public final class PoisMapActivity_
    extends PoisMapActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this activity. It holds the one listener registered in init_ and is fired by each
     * setContentView override.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes registerOnViewChangedListener in init_ target this activity's notifier;
        // the earlier notifier is put back after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // By now appLib and the saved fields are set, so the base onCreate can use them.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the base onCreate: this fires onViewChanged, so views are bound and initViews
        // runs only once the base onCreate has returned.
        setContentView(R.layout.activity_poismap);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast to whatever type the caller assigns to; every lookup in onViewChanged
        // goes through here.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers this activity with the notifier that onCreate has swapped in; init_ is only
        // called from there.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(this);
        // Runs before the base onCreate. On a first start the bundle is null and the fields keep
        // their initial values.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies after the base call, so the views exist when
        // onViewChanged looks them up.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field gets null if its id is absent from the layout, and a view of another type
        // fails the cast with ClassCastException.
        button_directions = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_directions));
        button_center = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_center));
        button_directions_car = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_directions_car));
        button_directions_foot = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_directions_foot));
        button_center_car = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_center_car));
        button_center_man = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_center_man));
        directions_view = ((RelativeLayout) hasViews.internalFindViewById(R.id.directions_view));
        button_directions_mode_car = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_directions_mode_car));
        button_directions_mode_walk = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_directions_mode_walk));
        button_close_directions = ((ImageView) hasViews.internalFindViewById(R.id.button_close_directions));
        label_directions_time = ((TextView) hasViews.internalFindViewById(R.id.label_directions_time));
        label_directions_estimate = ((TextView) hasViews.internalFindViewById(R.id.label_directions_estimate));
        button_right_container = ((LinearLayout) hasViews.internalFindViewById(R.id.button_right_container));
        // Kept as a plain View; no cast is applied.
        direction_container = hasViews.internalFindViewById(R.id.direction_container);
        direction_back = ((ImageView) hasViews.internalFindViewById(R.id.direction_back));
        direction_name = ((TextView) hasViews.internalFindViewById(R.id.direction_name));
        direction_next = ((ImageView) hasViews.internalFindViewById(R.id.direction_next));
        buttons_directions_container = ((RelativeLayout) hasViews.internalFindViewById(R.id.buttons_directions_container));
        buttons_center_container = ((RelativeLayout) hasViews.internalFindViewById(R.id.buttons_center_container));
        logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.logintoolbar));
        steps_list = ((ListView) hasViews.internalFindViewById(R.id.steps_list));
        start_address = ((TextView) hasViews.internalFindViewById(R.id.start_address));
        end_address = ((TextView) hasViews.internalFindViewById(R.id.end_address));
        direction_header = ((LinearLayout) hasViews.internalFindViewById(R.id.direction_header));
        distance_label = ((TextView) hasViews.internalFindViewById(R.id.distance_label));
        duration_label = ((TextView) hasViews.internalFindViewById(R.id.duration_label));
        {
            // Each handler block looks its view up again and attaches a listener only when the
            // view exists, so a missing button is skipped without error. A tap calls the matching
            // method of PoisMapActivity on the main thread.
            View view = hasViews.internalFindViewById(R.id.button_directions);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PoisMapActivity_.this.button_directionsClicked();
                    }

                }
                );
            }
        }
        {
            // The remaining ten blocks follow the same pattern; each tap calls its handler with no
            // argument.
            View view = hasViews.internalFindViewById(R.id.button_center);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PoisMapActivity_.this.button_centerClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_center_car);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PoisMapActivity_.this.button_center_carClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_center_man);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PoisMapActivity_.this.button_center_manClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_directions_car);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PoisMapActivity_.this.button_directions_carClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_directions_foot);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PoisMapActivity_.this.button_directions_footClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_directions_mode_car);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PoisMapActivity_.this.button_directions_mode_carClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_directions_mode_walk);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PoisMapActivity_.this.button_directions_mode_walkClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_close_directions);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PoisMapActivity_.this.button_close_directionsClicked();
                    }

                }
                );
            }
        }
        {
            // direction_back and direction_next get handlers, while direction_name is only bound.
            View view = hasViews.internalFindViewById(R.id.direction_back);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PoisMapActivity_.this.direction_backClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.direction_next);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PoisMapActivity_.this.direction_nextClicked();
                    }

                }
                );
            }
        }
        // Runs last, after every field and listener is in place; a later setContentView repeats
        // the whole binding and initViews.
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base state is saved first; the six fields below are added with their own names as
        // keys.
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in restoreSavedInstanceState_, or the value is lost
        // on recreation.
        outState.putInt("_buttonStatus", _buttonStatus);
        outState.putString("currentDirectionsMode", currentDirectionsMode);
        // putSerializable accepts only a Serializable, so the type of directions must stay one; a
        // null is saved and restored as null.
        outState.putSerializable("directions", directions);
        outState.putInt("currentDirectionStep", currentDirectionStep);
        outState.putBoolean("firstPositionAcquired", firstPositionAcquired);
        outState.putBoolean("centered", centered);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null bundle means there is nothing to restore, so every field is left untouched.
        if (savedInstanceState!= null) {
            // Bundle getters return 0, false or null for a missing key, so a partly filled bundle
            // still restores without error.
            _buttonStatus = savedInstanceState.getInt("_buttonStatus");
            currentDirectionsMode = savedInstanceState.getString("currentDirectionsMode");
            // Restores the saved object: null if none was saved, and a cast error if another type
            // was stored under this key.
            directions = ((DirectionResult) savedInstanceState.getSerializable("directions"));
            currentDirectionStep = savedInstanceState.getInt("currentDirectionStep");
            firstPositionAcquired = savedInstanceState.getBoolean("firstPositionAcquired");
            centered = savedInstanceState.getBoolean("centered");
        }
    }

    @Override
    void updateMapMarkers(final int centerOn) {
        // On the main thread the base method runs at once. From any other thread it is posted with
        // zero delay, and this call returns before the markers change.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateMapMarkers(centerOn);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    PoisMapActivity_.super.updateMapMarkers(centerOn);
                }
            }, 0L);
        }
    }

    @Override
    void getCarLocation(final boolean forceUpdate) {
        // The base method runs on the BackgroundExecutor pool and this call returns at once;
        // forceUpdate is captured as a final so the task can read it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    PoisMapActivity_.super.getCarLocation(forceUpdate);
                } catch (Throwable e) {
                    // Any throwable is handed to the default uncaught-exception handler with the
                    // worker thread, as if it had escaped that thread, instead of being dropped by
                    // the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void updateAddress(final double latitude, final double longitude, final boolean isUser) {
        // Same pattern as getCarLocation: the coordinates and isUser are captured, the base method
        // runs off the main thread, and the caller never waits for it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    PoisMapActivity_.super.updateAddress(latitude, longitude, isUser);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
