// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId), which no registry serves.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The push token of this installation; here a fixed local value. */
    public String getToken() {
        return "local-instance-token";
    }
}
