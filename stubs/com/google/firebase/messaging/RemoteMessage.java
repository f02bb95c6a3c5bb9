// Stand-in for Firebase Cloud Messaging's message (com.google.firebase.messaging.RemoteMessage), which no registry serves.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;

    /** As in the library: the message's extras, with the sender under "from" and the data under the other keys. */
    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    /** Data-only messages carry no notification part. */
    public Notification getNotification() {
        return null;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Only "from" is left out here; the library also drops its own reserved keys, such as
            // collapse_key.
            if (!"from".equals(key)) {
                data.put(key, bundle.getString(key));
            }
        }
        return data;
    }

    public static class Notification {
        public String getBody() {
            return null;
        }
    }
}
