/*
 * Mutable data for one row of a notification list: event type, message, time, place, map position,
 * read and expanded flags, priority and alert details. The constructors take growing sets of
 * fields; any field not passed keeps its default.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.util.Date;

public class NotificationListItem {

    /**
     * eventType and priority default to 0 and eventDateTime to construction time.
     */
    public int eventType = 0;
    public String msg;
    public Date eventDateTime = new Date();
    public String place;
    public LatLng position;
    public String theftReason;
    public String status;
    public String contractId;
    public boolean isExpanded;
    public boolean isRead;
    public int priority = 0;

    public boolean showMap = false;

    /**
     * reason and code are not set by any constructor and stay null until assigned.
     */
    public String reason;
    public String code;

    public double speedAlert;


    public NotificationListItem() {
    }

    /**
     * eventDateTime keeps its construction-time default and position, place and status stay null.
     */
    public NotificationListItem(int eventType, String msg, int priority,
                                boolean isRead) {
        this.eventType = eventType;
        this.msg = msg;
        this.priority = priority;
        this.isRead = isRead;
    }

    public NotificationListItem(int eventType, String msg, int priority,
                                boolean isRead, String place, String status) {
        this.eventType = eventType;
        this.msg = msg;
        this.priority = priority;
        this.isRead = isRead;
        this.place = place;
        this.status = status;
    }

    public NotificationListItem(int eventType, String msg, int priority,
                                boolean isRead, String place, String status, LatLng position) {
        this.eventType = eventType;
        this.msg = msg;
        this.priority = priority;
        this.isRead = isRead;
        this.place = place;
        this.status = status;
        this.position = position;
    }

    /**
     * Only this constructor takes eventDateTime, theftReason, speedAlert and showMap; passing a
     * null date replaces the construction-time default.
     */
    public NotificationListItem(int eventType, String msg, int priority,
                                boolean isRead, Date eventDateTime, String place, String status, LatLng position, String theftReason, double speedAlert, boolean showMap) {
        this.eventType = eventType;
        this.msg = msg;
        this.priority = priority;
        this.isRead = isRead;
        this.eventDateTime = eventDateTime;
        this.place = place;
        this.status = status;
        this.position = position;
        this.theftReason = theftReason;
        this.speedAlert = speedAlert;
        this.showMap = showMap;
    }
}
