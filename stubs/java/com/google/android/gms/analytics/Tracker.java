// Stand-in for Google Analytics' Tracker (not served by any registry): keeps every hit it is sent, with its set fields, in memory; no network.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final Map<String, String> fields = new HashMap<>();

    /**
     * Every hit sent, each merged with the fields set at the time it was sent.
     */
    final List<Map<String, String>> sent = new ArrayList<>();

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<>(fields);
        params.putAll(hit);
        sent.add(params);
    }
}
