/*
 * Subclass of FilterFragment that binds its annotated views and click handlers through the
 * AndroidAnnotations runtime. onCreate registers it with its own notifier and fetches the app
 * library. After the view is created, onViewCreated fires onViewChanged, which assigns the five
 * view fields, attaches the cancel, save and layout click listeners, and only then calls initView.
 * The four dialog methods are moved onto the main thread when called from another thread.
 * Instances come from builder(), which sets the argument bundle that FilterFragment reads
 * "current_list" and "name" from.
 */
package com.tordefen.mobile.alertmodule;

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

    /**
     * Root view used for every lookup in internalFindViewById; it is null outside the period
     * between onCreateView and onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped only for the duration of init_ and super.onCreate, so the
        // registration targets this fragment's own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // fragment_filter is inflated only when the superclass returns no view, and it is not
            // attached to the container here.
            contentView_ = inflater.inflate(R.layout.fragment_filter, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The bound views are dropped after the view is destroyed; the list adapter and the
        // retained selection fields are kept.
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
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens after the superclass's onViewCreated, so fields and listeners exist only
        // from this point on.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleView = ((TextView) hasViews.internalFindViewById(R.id.title));
        buttonSave = ((AppCompatButton) hasViews.internalFindViewById(R.id.button_save));
        buttonCancel = ((AppCompatButton) hasViews.internalFindViewById(R.id.button_cancel));
        settingLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.setting_layout));
        calendar = ((MaterialCalendarView) hasViews.internalFindViewById(R.id.calendar));
        {
            // Each listener is attached only if its view is present in the layout; a missing
            // button simply gets no handler.
            View view = hasViews.internalFindViewById(R.id.button_cancel);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        FilterFragment_.this.cancelClick();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_save);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        FilterFragment_.this.saveClick();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.setting_layout);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        FilterFragment_.this.layoutClicked();
                    }
                });
            }
        }
        // initView runs last because it uses the bound fields; it runs again each time the view is
        // recreated.
        initView();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the parent runs at once; from any other thread the call is posted
        // with zero delay and returns before the dialog changes.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    FilterFragment_.super.showProgressDialog(reqCode, message);
                }
            }, 0);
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
            }, 0);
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
            }, 0);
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
            }, 0);
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FilterFragment_.FragmentBuilder_, FilterFragment>
    {


        @Override
        public FilterFragment build() {
            // Building this subclass ensures the view binding above is active; args is the bundle
            // collected by the builder.
            FilterFragment_ fragment_ = new FilterFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
