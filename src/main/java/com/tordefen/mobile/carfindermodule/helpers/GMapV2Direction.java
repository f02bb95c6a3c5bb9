package com.tordefen.mobile.carfindermodule.helpers;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.carfindermodule.R;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Asks the directions service for a route between two points as XML and reads the route from the
 * parsed document: its points, its steps (html instructions and start locations), and the leg's
 * distance (m) and duration (s and text). Holds no state, so it can be kept in a DirectionResult.
 */
public class GMapV2Direction implements Serializable {

    private static final long serialVersionUID = 2389417653021845371L;

    public GMapV2Direction() {
    }

    /** The raw XML of the route from start to end; mode is "driving" or "walking". */
    public byte[] getDocument(LatLng start, LatLng end, String mode) throws Exception {
        // A double joined to a String always prints with a '.' separator, whatever the locale.
        String url = CobraAppLib_.context.getString(R.string.directions_url)
                + "?origin=" + start.latitude + "," + start.longitude
                + "&destination=" + end.latitude + "," + end.longitude
                + "&mode=" + mode;
        // This is a blocking network call, so it has to run off the UI thread, where Android
        // rejects it.
        return HttpRequest.get(url).bytes();
    }

    public Document getDocFromBytes(byte[] bytes) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    /** The route points: each step's start, its decoded polyline, and its end. */
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<>();
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            points.add(location(child(step, "start_location")));
            // A missing polyline or points element makes child return null, and text then throws
            // NullPointerException.
            points.addAll(decodePoly(text(child(child(step, "polyline"), "points"))));
            points.add(location(child(step, "end_location")));
        }
        return points;
    }

    public int getStepCount(Document doc) {
        return doc.getElementsByTagName("step").getLength();
    }

    /** The html instructions of step i. */
    public String getDirectionStep(Document doc, int i) {
        // i must be in 0..getStepCount(doc)-1. Beyond that, item returns null and child throws
        // NullPointerException.
        return text(child((Element) doc.getElementsByTagName("step").item(i), "html_instructions"));
    }

    public LatLng getStepLocation(Document doc, int i) {
        return location(child((Element) doc.getElementsByTagName("step").item(i), "start_location"));
    }

    /** The leg's distance in metres. */
    public int getDistanceValue(Document doc) {
        // Throws NumberFormatException unless the value text is a whole number.
        return Integer.parseInt(text(child(child(leg(doc), "distance"), "value")));
    }

    public String getDurationText(Document doc) {
        return text(child(child(leg(doc), "duration"), "text"));
    }

    /** The leg's duration in seconds. */
    public int getDurationValue(Document doc) {
        return Integer.parseInt(text(child(child(leg(doc), "duration"), "value")));
    }

    private Element leg(Document doc) {
        // Only the first leg is read. With no leg this is null, which then fails in child.
        return (Element) doc.getElementsByTagName("leg").item(0);
    }

    /** The first direct child element of e with that tag. */
    private Element child(Element e, String tag) {
        // Only direct children are searched, so a same-named tag deeper in the tree is never
        // returned in place of the element's own.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) return (Element) n;
        }
        return null;
    }

    private String text(Element e) {
        return e.getTextContent().trim();
    }

    private LatLng location(Element e) {
        return new LatLng(Double.parseDouble(text(child(e, "lat"))), Double.parseDouble(text(child(e, "lng"))));
    }

    /** Decodes an encoded polyline (1e-5 degrees). */
    private ArrayList<LatLng> decodePoly(String encoded) {
        ArrayList<LatLng> poly = new ArrayList<>();
        // lat and lng start at 0 on every call, so each step's polyline is decoded on its own.
        int index = 0, lat = 0, lng = 0;
        // An empty string gives an empty list. A string that ends mid-value throws
        // StringIndexOutOfBoundsException.
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    // Each character holds 5 bits plus 63, and bit 0x20 set means another chunk
                    // follows. For example, "AB" gives deltas 1 and -2, so the point is (0.00001,
                    // -0.00002).
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // A set low bit marks a negative value: result 3 gives ~1 = -2, and result 2 gives
                // 1.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}
