/*
 * Subclass of FilterFragment that binds its views, wires its click handlers and moves dialog calls
 * onto the main thread. onCreate registers it with a notifier; onCreateView inflates the layout
 * when the parent returns no view, and onViewCreated fires the notifier, which runs onViewChanged.
 * That method looks up the five views by id, attaches the cancel, save and layout click listeners,
 * and then calls initView, so initView always sees bound views. onDestroyView clears the view
 * references so they do not outlive the view hierarchy.
 */
package com.tordefen.mobile.missionsmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FilterFragment_
    extends FilterFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes the registration in init_ land on it; the
        // previous notifier is put back after onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView, when no content view is held.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated here only when the parent class returned no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_filter_missions, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        titleView = null;
        buttonSave = null;
        buttonCancel = null;
        settingLayout = null;
        calendar = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // appLib is set before super.onCreate, so it is ready when initView later reads the app
        // config.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FilterFragment_.FragmentBuilder_ builder() {
        return new FilterFragment_.FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        titleView = ((TextView) hasViews.internalFindViewById(R.id.title));
        buttonSave = ((AppCompatButton) hasViews.internalFindViewById(R.id.button_save));
        buttonCancel = ((AppCompatButton) hasViews.internalFindViewById(R.id.button_cancel));
        settingLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.setting_layout));
        calendar = ((MaterialCalendarView) hasViews.internalFindViewById(R.id.calendar));
        // Each listener is attached only if its view exists in the layout, so a missing id skips
        // that handler instead of throwing.
        if (buttonCancel!= null) {
            buttonCancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    cancelClick();
                }

            }
            );
        }
        if (buttonSave!= null) {
            buttonSave.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    saveClick();
                }

            }
            );
        }
        if (settingLayout!= null) {
            settingLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    layoutClicked();
                }

            }
            );
        }
        // initView runs last, after every field above is assigned.
        initView();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // Runs directly on the main thread; from any other thread the call is posted to the UI
        // thread with no delay. The three dismiss methods below follow the same rule.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    FilterFragment_.super.showProgressDialog(reqCode, message);
                }

            }
            , 0L);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    FilterFragment_.super.dismissDefaultProgressDialog();
                }

            }
            , 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    FilterFragment_.super.dismissDialog(dialogFragment, tag);
                }

            }
            , 0L);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    FilterFragment_.super.dismissDialog(tag);
                }

            }
            , 0L);
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FilterFragment_.FragmentBuilder_, FilterFragment>
    {


        @Override
        public FilterFragment build() {
            // The builder's collected arguments become the fragment's arguments, so "current_list"
            // must be put in through the builder.
            FilterFragment_ fragment_ = new FilterFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
