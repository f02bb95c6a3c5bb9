package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The user logged into the application, with the contracts loaded for it. It is serialized to the
 * user cache file.
 */
public class User implements Serializable {

    /**
     * Changing this makes existing user cache files fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String user;
    private String password;
    private String smiUser;
    private String sessionId;

    /**
     * Starts empty, never null, so callers can read it before any contract is loaded.
     */
    private ArrayList<Contract> contracts = new ArrayList<>();

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSmiUser(String smiUser) {
        this.smiUser = smiUser;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public ArrayList<Contract> getContracts() {
        return contracts;
    }

    public void setContracts(ArrayList<Contract> contracts) {
        // Keeps the given list itself, not a copy. Passing null ends the never-null guarantee
        // above.
        this.contracts = contracts;
    }

    /**
     * Throws IndexOutOfBoundsException unless 0 <= index < getNumOfContracts().
     */
    public Contract getContract(int index) {
        return contracts.get(index);
    }

    public int getNumOfContracts() {
        return contracts.size();
    }
}
