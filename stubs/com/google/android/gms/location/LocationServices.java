// Stand-in for Google Play services location (com.google.android.gms.location.LocationServices), which no registry serves: the API token a client is built with.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api();

    private LocationServices() {
    }
}
