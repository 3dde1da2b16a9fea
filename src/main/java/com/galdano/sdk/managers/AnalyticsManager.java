package com.galdano.sdk.managers;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends page views and events to Google Analytics, with the tracking id from the server's
 * settings.
 */
public class AnalyticsManager {
    private static Tracker tracker;
    private static String trackerId;

    private static synchronized Tracker getTracker(Context context) {
        String id = GaldanoManager.getGoogleAnalyticsId(context);
        if (tracker == null || !id.equals(trackerId)) {
            tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(id);
            trackerId = id;
        }
        return tracker;
    }

    public static void setGaTrackerUserId(Context context, String userId) {
        getTracker(context).set("&uid", userId);
    }

    public static void trackPageView(Context context, String screenName) {
        Tracker t = getTracker(context);
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * A null label or value is left out.
     */
    public static void trackEvent(Context context, String category, String action, String label, Long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        if (label != null) builder.setLabel(label);
        if (value != null) builder.setValue(value);
        getTracker(context).send(builder.build());
    }

    /**
     * A game's own event: the tag is the action of the game's category (its name).
     */
    public static void trackCustomEvent(Context context, String customTag, String labelExtra, long valueExtra) {
        trackEvent(context, GaldanoManager.getGameName(context), customTag, labelExtra, valueExtra);
    }

    /**
     * predefinedEvent is "Category|Action|Label"; labelExtra is added to the label.
     */
    public static void trackPredefinedEvent(Context context, String predefinedEvent, String labelExtra, long valueExtra) {
        String[] parts = predefinedEvent.split("\\|");
        String label = labelExtra != null ? parts[2] + " - " + labelExtra : parts[2];
        trackEvent(context, parts[0], parts[1], label, valueExtra);
    }
}
