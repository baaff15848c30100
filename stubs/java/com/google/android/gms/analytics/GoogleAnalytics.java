// Stand-in for Google Analytics' GoogleAnalytics (not served by any registry): hands out trackers that keep their hits on the device.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The configuration resource (R.xml.global_tracker) is not read: nothing is sent anywhere.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
