/*
 * Logs any uncaught exception to Crashlytics and then ends the process with status 2. Before
 * exiting, it sets an alarm that starts StartActivity in a fresh task, but only if the application
 * instance exists. An error while reporting or scheduling is printed, and the exit in finally
 * still runs.
 */
package com.dorrorix.kpop.ringtones;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

public class RingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler{

    private final Thread.UncaughtExceptionHandler defaultUncaught;

    public RingUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtException) {

        this.defaultUncaught = uncaughtException;
    }

    // Reports the crash, schedules a restart of the app and terminates the process.
    public void uncaughtException(Thread t, Throwable e) {

        try {
            //Report exception to Crashlytics
            Crashlytics.logException(e);

            MainApplication mainApp = MainApplication.getInstance();
            if (mainApp != null) {
                Context ctx = mainApp.getApplicationContext();
                Intent restartIntent = new Intent(ctx, StartActivity.class);

                int pendingIntentId = 0;
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                restartIntent.putExtra("restart", "true");
                PendingIntent pendingIntent = PendingIntent.getActivity(ctx, pendingIntentId, restartIntent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                // The alarm fires 800 ms from now on the wall clock, which is after the exit below
                // has ended this process.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 800, pendingIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // This runs even when reporting or scheduling throws, so the process always exits.
            System.exit(2);
        }
    }
}
