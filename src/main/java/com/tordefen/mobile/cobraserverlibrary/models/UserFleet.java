/*
 * Adds the fleet fields to the logged-in user: authority strings, a session token, profile and
 * contact details and fleet ids.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.util.ArrayList;

/**
 * The Fleet user logged into the application.
 */
public class UserFleet extends User {

    /**
     * Starts empty; getAuthorities returns this same list, so changes by callers are seen here.
     */
    private ArrayList<String> authorities = new ArrayList<>();
    /**
     * Empty until setToken is called.
     */
    private String token ="";
    private String brandCode = null;
    private String passwordResetForced=new String();

    public String profile = "";
    public String email = "";
    public String phone = "";
    public String fleetId = "";
    public String subFleetId = "";
    public String temporaryToken=null;


    public ArrayList<String> getAuthorities() {
        return authorities;
    }

    public void setAuthorities(ArrayList<String> authorities) {
        // Keeps the passed reference without copying, so null is stored as is.
        this.authorities = authorities;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
