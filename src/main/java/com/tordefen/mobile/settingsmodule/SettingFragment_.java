/*
 * Extends SettingFragment to bind its views and click handlers and to run dialog calls on the main
 * thread. In onCreate it briefly installs its own notifier, so init_ registers this fragment as a
 * listener and fetches appLib. onCreateView keeps the root view, and onViewCreated fires the
 * notifier. That calls onViewChanged, which looks up the views, attaches click listeners and then
 * calls initView. onDestroyView drops every view reference, and builder() returns a builder that
 * creates this subclass with its arguments attached.
 */
package com.tordefen.mobile.settingsmodule;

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

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingFragment_
    extends SettingFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view from onCreateView. It is null before creation and after onDestroyView, and while
     * it is null internalFindViewById returns null for every id.
     */
    private View contentView_;
    /**
     * Per-instance notifier that onViewCreated fires. The listener registered in init_ is bound to
     * it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped so that init_ registers this fragment with
        // onViewChangedNotifier_. The previous notifier is restored after super.onCreate, so other
        // components keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returning null rather than throwing lets the null checks in onViewChanged skip listeners
        // when there is no view.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass takes precedence. Only when it returns null is
        // fragment_setting inflated, unattached, because the fragment manager adds it to the
        // container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_setting, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing references after super lets the old hierarchy be released. The fields are bound
        // again on the next onViewChanged.
        contentView_ = null;
        titleView = null;
        buttonSave = null;
        buttonCancel = null;
        settingLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Needs an attached activity, which holds during onCreate, where this runs.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come after super.onViewCreated, because onViewChanged reads the view that is stored
        // by then.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup may be null if the id is not in the inflated layout, so listeners below are
        // set only on views that were found.
        titleView = ((TextView) hasViews.internalFindViewById(R.id.title));
        buttonSave = ((AppCompatButton) hasViews.internalFindViewById(R.id.button_save));
        buttonCancel = ((AppCompatButton) hasViews.internalFindViewById(R.id.button_cancel));
        settingLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.setting_layout));
        if (buttonCancel!= null) {
            buttonCancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingFragment_.this.cancelClick();
                }

            }
            );
        }
        if (buttonSave!= null) {
            buttonSave.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingFragment_.this.saveClick();
                }

            }
            );
        }
        if (settingLayout!= null) {
            settingLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingFragment_.this.layoutClicked();
                }

            }
            );
        }
        // initView runs last, so the views and click listeners are already bound when it uses
        // them.
        initView();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the call runs at once. From any other thread it is posted to the UI
        // thread with delay 0, so it returns before the dialog changes. The same pattern guards
        // the three dismiss methods below.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    SettingFragment_.super.showProgressDialog(reqCode, message);
                }
            }
            , 0);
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
                    SettingFragment_.super.dismissDefaultProgressDialog();
                }
            }
            , 0);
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
                    SettingFragment_.super.dismissDialog(dialogFragment, tag);
                }
            }
            , 0);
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
                    SettingFragment_.super.dismissDialog(tag);
                }
            }
            , 0);
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SettingFragment>
    {


        @Override
        public SettingFragment build() {
            // Builds this subclass rather than SettingFragment, so the bindings above apply, and
            // attaches the builder's argument bundle.
            SettingFragment_ fragment_ = new SettingFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
