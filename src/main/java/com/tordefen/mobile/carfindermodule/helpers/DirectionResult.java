/*
 * Holds a route's raw XML bytes, a GMapV2Direction and its points in a form that survives Java
 * serialization. The constructor copies each LatLng into a SerializableLatLng. getDoc parses the
 * stored bytes into a DOM only when first asked, because the parsed DOM is not serialized.
 */
package com.tordefen.mobile.carfindermodule.helpers;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DirectionResult implements Serializable {

    private static final long serialVersionUID = -1061213237603419353L;
    private static final String TAG = DirectionResult.class.getSimpleName();
    public int currentDirectionsIndex = -1;
    public GMapV2Direction md;
    public ArrayList<SerializableLatLng> directionPoints;
    /**
     * Left null by both constructors and by deserialization; only getDoc fills it.
     */
    private transient Document doc;
    private byte[] docBytes;

    public DirectionResult() {
    }

    /**
     * Coordinates are copied one by one, so later changes to the caller's list do not reach this
     * object; the byte array is kept as given.
     */
    public DirectionResult(byte[] doc, GMapV2Direction md, ArrayList<LatLng> directPoints) {
        this.md = md;
        docBytes = doc;
        directionPoints = new ArrayList<SerializableLatLng>();
        for (LatLng latLng : directPoints) {
            directionPoints.add(new SerializableLatLng(latLng.latitude, latLng.longitude));
        }
    }

    // The parsed document is transient, so it is rebuilt lazily from the stored bytes
    public Document getDoc() {
        if (doc == null) {
            try {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputStream in = new ByteArrayInputStream(docBytes);
                doc = db.parse(in);
            } catch (Exception exc) {
                Log.e(TAG, exc.getLocalizedMessage(), exc);
            }
        }
        return doc;
    }

    /**
     * Carries the two coordinates of a LatLng as plain doubles so the point list can be
     * serialized.
     */
    static public class SerializableLatLng implements Serializable {

        private static final long serialVersionUID = 6842162083446853001L;

        public double latitude;
        public double longitude;

        public SerializableLatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
