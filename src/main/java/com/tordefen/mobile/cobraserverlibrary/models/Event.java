package com.tordefen.mobile.cobraserverlibrary.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * An Event is a line in the Notification feed. This includes all notifications and other events.
 */
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Identifies the event for the server.
     */
    public String id;

    /**
     * Event type.
     */
    public String type;

    /**
     * Code of the event.
     */
    public String reason;

    /**
     * If the event was already read by the user.
     */
    public boolean alreadyRead;

    public Date gpsDate;

    /**
     * Creation date of the event.
     */
    public Date creationDate;

    /**
     * The server names these fields in upper case, so the annotations map them to the camel-case
     * fields.
     */
    @SerializedName("GPSSpeed")
    public String gpsSpeed;
    @SerializedName("GPSDirection")
    public String gpsDirection;
    @SerializedName("GPSLatitude")
    public double gpsLatitude;
    @SerializedName("GPSLongitude")
    public double gpsLongitude;

    public boolean showMap;

    /**
     * Stays 0 unless the payload carries a value.
     */
    public double alertSpeed = 0;
    public String theftReason;
    public String theftId;
    public PropertyGroupList propertyList;

}
