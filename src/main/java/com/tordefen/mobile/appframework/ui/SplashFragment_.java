/*
 * Wraps SplashFragment to connect its lifecycle to view lookup and thread dispatch. onCreate makes
 * this instance's view-change notifier current while init_ sets appLib and calls launchLogin, then
 * puts the previous notifier back. The root view is kept from onCreateView until onDestroyView so
 * internalFindViewById can search it. The four dialog methods always run their superclass versions
 * on the main thread, and FragmentBuilder_ creates instances that carry the builder's arguments.
 */
package com.tordefen.mobile.appframework.ui;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SplashFragment_
    extends SplashFragment
    implements HasViews
{

    /**
     * Root returned by the superclass onCreateView. It is null before the view is created and
     * after onDestroyView, so internalFindViewById returns null in those phases.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is current only for init_ and super.onCreate, and the previous one is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so appLib is already set and launchLogin has already been
        // called when the superclass onCreate body runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        appLib = CobraAppLib_.getInstance_(getActivity());
        launchLogin();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the superclass has finished its own view setup, so listeners see the
        // complete view tree.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SplashFragment_.FragmentBuilder_ builder() {
        return new SplashFragment_.FragmentBuilder_();
    }

    @Override
    public void showProgressDialog(final int reqCode,final java.lang.String message) {
        // On the main thread the dialog is shown at once. From any other thread the call is posted
        // to the UI thread with no delay, and this method returns before the dialog appears.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    SplashFragment_.super.showProgressDialog(reqCode, message);
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        // Same main-thread dispatch as showProgressDialog.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    SplashFragment_.super.dismissDefaultProgressDialog();
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment,final java.lang.String tag) {
        // Same main-thread dispatch as showProgressDialog.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    SplashFragment_.super.dismissDialog(dialogFragment, tag);
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final java.lang.String tag) {
        // Same main-thread dispatch as showProgressDialog.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    SplashFragment_.super.dismissDialog(tag);
                }
            }, 0L);
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SplashFragment_.FragmentBuilder_, SplashFragment>
    {


        @Override
        public SplashFragment build() {
            SplashFragment_ fragment_ = new SplashFragment_();
            // args is the bundle built up through the FragmentBuilder base class before build is
            // called.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
