// Stand-in for Google Maps (com.google.android.gms.maps.UiSettings), which no registry serves: keeps the gesture setting.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean allGesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
