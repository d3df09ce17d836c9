// Stand-in for the Crashlytics SDK's Crashlytics: a non-fatal report is written to the log and
// kept in memory (the most recent ones) so tests can read it back.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final int MAX_REPORTS = 50;
    private static final List<Throwable> reports = new ArrayList<>();

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        Log.e(TAG, "Non-fatal report", throwable);
        synchronized (reports) {
            reports.add(throwable);
            if (reports.size() > MAX_REPORTS) {
                reports.remove(0);
            }
        }
    }

    /** The most recent reports, oldest first. */
    public static List<Throwable> getLoggedExceptions() {
        synchronized (reports) {
            return Collections.unmodifiableList(new ArrayList<>(reports));
        }
    }
}
