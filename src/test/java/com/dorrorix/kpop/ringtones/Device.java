package com.dorrorix.kpop.ringtones;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's clock in tests: lets the app's background threads and its main looper run.
 */
public final class Device {
    private Device() {
    }

    public static void run(int millis) {
        waitFor(() -> false, millis);
    }

    /**
     * Runs the app until the condition holds or the time is up; returns the condition. The main
     * looper's clock moves on with the time waited, so the app's timers fire.
     */
    public static boolean waitFor(BooleanSupplier condition, int millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /**
     * Waits for MainApplication's config task to have saved the default online ringtones; the
     * update time is the last value it saves.
     */
    public static boolean waitForConfig() {
        return waitFor(() -> RingtonePreferences.getInstance()
                .getLong(RingtonePreferences.ReferenceKey.UPDATE_TIME, 0) != 0, 10000);
    }

    /**
     * The app's start as a user's, once the config task is done: the launcher intent.
     */
    public static MainActivity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        return startApp(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Starts the splash with the intent, then the MainActivity it opens.
     */
    public static MainActivity startApp(Intent start) {
        Application app = RuntimeEnvironment.getApplication();
        waitForConfig();
        Robolectric.buildActivity(StartActivity.class, start).setup();
        // The splash's timer runs on the device's clock, which a busy machine moves slowly.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().windowFocusChanged(true).get();
        run(300);
        shadowOf(app).clearNextStartedActivities();
        return main;
    }
}
