// Stand-in for Google Maps (com.google.android.gms.maps.model.PolylineOptions), which no registry serves: keeps a line's points, width and colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();
    /**
     * Width and colour start at 0 here, so a line with no colour set is transparent; Maps defaults
     * to width 10 and opaque black.
     */
    float width;
    int color;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }
}
