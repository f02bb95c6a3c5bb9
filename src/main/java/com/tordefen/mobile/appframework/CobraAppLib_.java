/*
 * Creates the single CobraAppLib instance from the application context and copies that context
 * into the base class's static field that the font, asset and cache methods read.
 */
package com.tordefen.mobile.appframework;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CobraAppLib_
    extends CobraAppLib
{

    private static CobraAppLib_ instance_;
    private Context context_;

    private CobraAppLib_(Context context) {
        context_ = context;
    }

    /**
     * The first call builds the instance, and later calls ignore their argument. Using the
     * application context means no Activity is held. The view notifier is cleared during
     * construction and then restored.
     */
    public static CobraAppLib_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CobraAppLib_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
    }

}
