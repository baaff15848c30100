// Stand-in for Google Cloud Messaging's GoogleCloudMessaging (not served by any registry): answers a registration id made on the device.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Answers an id of the sender ids joined with a random UUID, e.g. "SENDER:3f2a...".
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id");
        }
        return String.join(",", senderIds) + ":" + UUID.randomUUID().toString().replace("-", "");
    }
}
