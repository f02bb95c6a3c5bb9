// Stand-in for the BlueID SDK's entry point on Android (de.zendero.blueid.sdk.api.SdkForAndroid), which no registry serves.
package de.zendero.blueid.sdk.api;

import android.content.Context;

public final class SdkForAndroid {

    private SdkForAndroid() {
    }

    /** The app's mobile device; its state lives in the app's private storage, so every instance sees the same device. */
    public static BlueIDMobileDevice getInstance(Context context) {
        return new BlueIDMobileDevice(context.getApplicationContext());
    }
}
