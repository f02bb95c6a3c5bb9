// Stand-in for com.drivemode.android.typeface.TypefaceHelper (not served by any registry): loads a
// font from the app's assets once, caches it by file name and sets it on a TextView.
package com.drivemode.android.typeface;

import android.app.Application;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;

public final class TypefaceHelper {

    private static TypefaceHelper sHelper;

    private final Application mApplication;
    private final HashMap<String, Typeface> mCache = new HashMap<String, Typeface>();

    private TypefaceHelper(Application application) {
        mApplication = application;
    }

    public static synchronized void initialize(Application application) {
        if (sHelper == null) {
            sHelper = new TypefaceHelper(application);
        }
    }

    public static synchronized TypefaceHelper getInstance() {
        if (sHelper == null) {
            throw new IllegalStateException("TypefaceHelper.initialize was not called");
        }
        return sHelper;
    }

    public <V extends TextView> V setTypeface(V view, String typefaceName, int style) {
        Typeface typeface;
        synchronized (mCache) {
            typeface = mCache.get(typefaceName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(mApplication.getAssets(), typefaceName);
                mCache.put(typefaceName, typeface);
            }
        }
        view.setTypeface(typeface, style);
        return view;
    }
}
