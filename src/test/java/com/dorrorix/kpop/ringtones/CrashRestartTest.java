/*
 * Checks that an uncaught exception on a background thread is logged to Crashlytics, schedules an
 * alarm that reopens the splash with a restart flag, and calls System.exit(2). The NoExit security
 * manager records the exit status and throws, so the JVM keeps running while the assertions read
 * what the crash handler left behind. The test then starts the splash from the alarm's intent and
 * checks that it shows the error toast and moves on to MainActivity.
 */
package com.dorrorix.kpop.ringtones;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import stubserver.StubServerRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A crash on any thread is reported, restarts the app and ends the process.
 */
@RunWith(StubServerRunner.class)
public class CrashRestartTest {

    @After
    public void tearDown() {
        // The default handler is JVM-wide, so clearing it keeps a handler installed during this
        // test from catching crashes in later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Turns System.exit into an exception, so the crash handler's exit does not end the run. */
    private static class NoExit extends SecurityManager {
        /**
         * -1 stays only if exit is never attempted, so the later check for 2 fails when the
         * handler does not exit; volatile because the crashing thread writes it and the test
         * thread reads it.
         */
        volatile int status = -1;

        /**
         * Allowing every other check keeps this manager from blocking the rest of the run,
         * including putting the saved manager back.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        /**
         * The status is stored before throwing, so it survives the exception that stops
         * System.exit on the crashing thread.
         */
        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void crashOnABackgroundThreadIsReportedAndRestartsTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Device.waitForConfig());
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.run(300);
        // Clearing the queue leaves only what the crash handler starts for the later checks.
        shadowOf(app).clearNextStartedActivities();

        IllegalStateException crash = new IllegalStateException("crash");
        NoExit noExit = new NoExit();
        // The saved manager is put back in the finally block, so later tests run without NoExit
        // even if the thread misbehaves.
        SecurityManager saved = System.getSecurityManager();
        System.setSecurityManager(noExit);
        try {
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            // The wait is bounded: if the handler never finishes within 5000 ms, the status check
            // fails instead of hanging.
            thread.join(5000);
        } finally {
            System.setSecurityManager(saved);
        }

        assertEquals(2, noExit.status);
        assertTrue(Crashlytics.getLoggedExceptions().contains(crash));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm's PendingIntent holds the restart intent, which names the splash and carries
        // restart "true".
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("true", restart.getStringExtra("restart"));

        // The restarted splash tells the user and goes on to the home screen.
        Robolectric.buildActivity(StartActivity.class, restart).setup();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, the application has unknown error."));
        Device.run(1200);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
