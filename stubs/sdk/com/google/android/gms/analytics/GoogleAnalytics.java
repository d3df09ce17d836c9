// Stand-in for the Google Analytics SDK's GoogleAnalytics: hands out Trackers that record hits in
// memory instead of sending them.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.SparseArray;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    /** One tracker per configuration resource, so a test can reach the app's tracker. */
    private final SparseArray<Tracker> trackers = new SparseArray<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker newTracker(int configResId) {
        Tracker tracker = trackers.get(configResId);
        if (tracker == null) {
            tracker = new Tracker();
            trackers.put(configResId, tracker);
        }
        return tracker;
    }
}
