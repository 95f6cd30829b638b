// Stand-in for the analytics service's tracker (com.google.android.gms.analytics.Tracker).
// It sends nothing: each hit is only written to the log, with the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private String screenName;

    public Tracker() {
    }

    // Sets the screen name that later hits belong to.
    public void a(String screenName) {
        this.screenName = screenName;
    }

    // Sends a hit: here it is only logged.
    public void a(Map<String, String> hit) {
        Log.i(TAG, "screen " + screenName + ": " + hit);
    }

    // Switches exception reporting on or off; nothing is reported here.
    public void c(boolean enabled) {
    }
}
