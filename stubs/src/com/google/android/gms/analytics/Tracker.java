// Stand-in for Google Analytics' Tracker (plain replacement: the real SDK can't be had here).
// Hits are logged under the tag "GoogleAnalytics" and not sent anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final Map<String, String> fields = new HashMap<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        if (params != null) hit.putAll(params);
        Log.i("GoogleAnalytics", "hit " + trackingId + " screen=" + fields.get("&cd") + " " + hit);
    }
}
