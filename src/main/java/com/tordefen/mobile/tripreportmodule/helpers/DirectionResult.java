/*
 * Carries a parsed directions document, the GMapV2Direction that produced it, its decoded route
 * points and a position index into those points.
 */
package com.tordefen.mobile.tripreportmodule.helpers;

import com.google.android.gms.maps.model.LatLng;
import com.tordefen.mobile.carfindermodule.helpers.GMapV2Direction;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class DirectionResult {
    public Document doc = null;
    public GMapV2Direction md = null;
    public ArrayList<LatLng> directionPoints = null;
    /**
     * Stays -1, meaning no current point, until a caller sets it; neither constructor changes it.
     */
    public int currentDirectionsIndex = -1;


    public DirectionResult() {
    }

    public DirectionResult(Document doc, GMapV2Direction md, ArrayList<LatLng> directionPoints) {
        super();
        this.doc = doc;
        this.md = md;
        this.directionPoints = directionPoints;


    }
}
