package com.tordefen.mobile.cobraserverlibrary.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The events of a device, as returned by the server.
 */
public class EventsList {

    /**
     * Gson fills this from the JSON key "event". It stays null when that key is absent.
     */
    @SerializedName("event")
    public ArrayList<Event> events;
}
