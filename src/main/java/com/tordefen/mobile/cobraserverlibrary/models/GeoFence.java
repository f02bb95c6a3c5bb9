/*
 * A map fence described both by a rectangle (north-west and south-east corners) and by a circle
 * (center and radius), plus a name, id, zoom level and alert type. The constructors each fill only
 * one shape; the fields they don't set keep their defaults. Equality is decided by name when both
 * fences are named, otherwise by the rectangle corners within a small tolerance.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;

public class GeoFence implements Serializable {

    private static final long serialVersionUID = 1L;

    // Alert types
    public static final String ALERT_TYPE_IN = "INPUT";
    /**
     * alertType takes one of these three values; a new fence starts as ALERT_TYPE_BOTH.
     */
    public static final String ALERT_TYPE_OUT = "OUTPUT";
    public static final String ALERT_TYPE_BOTH = "BOTH";

    // Outside rectangle params
    public double nwLatitude = 0;
    public double nwLongitude = 0;
    public double seLatitude = 0;
    public double seLongitude = 0;

    // Inside circle params
    public double centerLat;
    public double centerLng;
    /**
     * Circle radius, 5000 unless a constructor or caller sets it.
     */
    public double radius = 5000;

    // Common params
    public long duration;
    public Date updateDate = new Date();
    public int id;
    public String name;
    public float mapZoomLevel = 11.722f;
    public boolean selected = false;
    public String alertType = ALERT_TYPE_BOTH;

    public GeoFence() {
    }

    public GeoFence(double centerLat, double centerLng) {
        this.centerLat = centerLat;
        this.centerLng = centerLng;
    }

    /**
     * The circle center stays 0,0 and the radius stays at its default here.
     */
    public GeoFence(double nwLatitude, double nwLongitude, double seLatitude, double seLongitude) {
        super();
        this.nwLatitude = nwLatitude;
        this.nwLongitude = nwLongitude;
        this.seLatitude = seLatitude;
        this.seLongitude = seLongitude;
    }

    public GeoFence(String name, double centerLat, double centerLng, double radius, float mapZoomLevel) {
        super();
        this.name = name;
        this.centerLat = centerLat;
        this.centerLng = centerLng;
        this.radius = radius;
        this.mapZoomLevel = mapZoomLevel;
    }

    public void setCenter(LatLng position) {
        this.centerLat = position.latitude;
        this.centerLng = position.longitude;
    }

    /**
     * A new LatLng is built on each call, so changing it does not move the fence; use setCenter.
     */
    public LatLng getCenterPosition() {
        return new LatLng(centerLat, centerLng);
    }

    /**
     * Two fences are equal by name when both are named, otherwise by their rectangle corners.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (this == obj) {

            result = true;

        } else if (obj == null) {

            result = false;

        } else if (getClass() != obj.getClass()) {

            result = false;

        } else {

            GeoFence other = (GeoFence) obj;
            // Name comparison is case-sensitive; if either name is null the code falls back to
            // corners.
            if ((name != null) && (other.name != null)) {

                result = name.equals(other.name);

            } else {

                // Each corner coordinate may differ by up to 0.001; for example nwLatitude 45.0
                // and 45.0008 differ by 0.0008 and still match. Center, radius, id and zoom are
                // not compared.
                if (Math.abs(nwLatitude - other.nwLatitude) <= 0.001
                        && Math.abs(nwLongitude - other.nwLongitude) <= 0.001
                        && Math.abs(seLatitude - other.seLatitude) <= 0.001
                        && Math.abs(seLongitude - other.seLongitude) <= 0.001) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return (name == null) ? "UNNAMED" : name;
    }

    @Override
    public int hashCode() {
        // Mixes center, id, zoom, name, corners and radius with the usual multiply-by-31 pattern;
        // each double is folded to an int by XOR of the high and low halves of its bit pattern.
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(centerLat);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(centerLng);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + id;
        result = prime * result + Float.floatToIntBits(mapZoomLevel);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        temp = Double.doubleToLongBits(nwLatitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(nwLongitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(radius);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(seLatitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(seLongitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));

        return result;

    }

}
