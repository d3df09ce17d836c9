/*
 * Tests what happens when the user leaves the home page, in the first session and in later ones.
 * In the first session back shows an AlertDialog with "Stay" and "Exit"; later it starts
 * DialogExitActivity, whose buttons open the store, remember a choice or send feedback to the stub
 * server. Each test starts the app through Device.startApp and steps through the dialogs with
 * choose, exitDialog and leave. The last test stores several supportOpenWeb values and checks
 * which page finish opens, and that finish ends the first session.
 */
package com.dorrorix.kpop.ringtones;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import stubserver.StubServer;
import stubserver.StubServerRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Back on the home page asks before leaving: the rater popup in the first session, the
 * exit dialog (rate, feedback, later) after it.
 */
@RunWith(StubServerRunner.class)
public class ExitTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clearing the stub server makes received("feedback") count only this test's requests.
        StubServer.reset();
        MainActivity.setIsShowRater(true);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void firstSessionPopupThenLaterSessionFeedback() {
        MainActivity main = Device.startApp();
        main.onBackPressed();
        View wait = main.findViewById(R.id.progress_loading_home);
        // The loading view stays up while the popup is open; Stay hides it again.
        assertEquals(View.VISIBLE, wait.getVisibility());
        choose("Stay");
        assertEquals(View.GONE, wait.getVisibility());
        main.onBackPressed();
        choose("Exit");
        assertTrue(main.isFinishing());

        // The earlier finish ended the first session (see the last test), so this back press
        // starts the exit dialog instead of showing the popup.
        main = Device.startApp();
        main.onBackPressed();
        DialogExitActivity exit = exitDialog().get();
        exit.findViewById(R.id.btn_rate_no).performClick();
        EditText feedback = exit.findViewById(R.id.feedbackForm);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        // Non-ASCII letters, "&", "%" and a newline must reach the server unchanged, which the
        // exact match below checks.
        feedback.setText("Más canciones de 2NE1, por favor & 100% gracias!\nY más alarmas");
        exit.findViewById(R.id.btn_rate_send).performClick();
        assertTrue(exit.isFinishing());
        // The send is asynchronous, so the test waits up to 5000 ms for the server to get it.
        assertTrue(Device.waitFor(() -> !StubServer.received("feedback").isEmpty(), 5000));
        assertEquals(1, StubServer.received("feedback").size());
        assertEquals("Más canciones de 2NE1, por favor & 100% gracias!\nY más alarmas",
                StubServer.receivedParams("feedback").get(0).get("content"));
    }

    @Test
    public void exitDialogButtonsLeaveOrAskForFeedback() {
        assertTrue(Device.waitForConfig());
        RingtonePreferences prefs = RingtonePreferences.getInstance();
        // With FirstOpen false the first back press goes straight to the exit dialog.
        prefs.putBoolean("FirstOpen", false);
        MainActivity main = Device.startApp();

        // Later: remembered, leaves; while the dialog is up, back asks nothing more.
        main.onBackPressed();
        ActivityController<DialogExitActivity> exit = exitDialog();
        // A second back press while the dialog is up starts nothing more, as the null below shows.
        main.onBackPressed();
        assertNull(shadowOf(app).getNextStartedActivity());
        leave(exit, R.id.btn_rate_later);
        assertTrue(prefs.getBoolean("dontshowagain", false));

        // No shows the feedback form; Cancel leaves; No is remembered: the next exit is the popup.
        main.onBackPressed();
        exit = exitDialog();
        exit.get().findViewById(R.id.btn_rate_no).performClick();
        // After No, only Cancel stays visible, next to the feedback form.
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.VISIBLE), Arrays.asList(
                exit.get().findViewById(R.id.btn_rate_yes).getVisibility(),
                exit.get().findViewById(R.id.btn_rate_later).getVisibility(),
                exit.get().findViewById(R.id.btn_rate_cancel).getVisibility()));
        leave(exit, R.id.btn_rate_cancel);
        // No leaves no activity to start: this back press shows the popup instead, and Stay closes
        // it.
        main.onBackPressed();
        assertNull(shadowOf(app).getNextStartedActivity());
        choose("Stay");

        // A blank feedback: leaves, nothing sent.
        prefs.putBoolean("dontshowagain", true);
        main.onBackPressed();
        exit = exitDialog();
        exit.get().findViewById(R.id.btn_rate_no).performClick();
        ((EditText) exit.get().findViewById(R.id.feedbackForm)).setText("  \n ");
        leave(exit, R.id.btn_rate_send);
        // The wait gives a send time to reach the server, so an empty log means none was made.
        Device.run(300);
        assertTrue(StubServer.received("feedback").isEmpty());

        // Yes: the store page, then leaves.
        prefs.putBoolean("dontshowagain", true);
        main.onBackPressed();
        leave(exitDialog(), R.id.btn_rate_yes);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        // The default of true makes a missing flag fail, so Yes must have stored false.
        assertFalse(prefs.getBoolean("dontshowagain", true));
    }

    @Test
    public void finishEndsTheFirstSessionAndOpensTheSupportPage() {
        // Each pair is a stored value and the data string finish should open. A URL is opened as
        // it is, a package name is trimmed and becomes a store link, and other text or an empty
        // value opens nothing.
        String[][] cases = {{"https://help.example/kpop", "https://help.example/kpop"},
                {" com.other.ringtones ", "market://details?id=com.other.ringtones"}, {"support", null}, {"", null}};
        for (String[] c : cases) {
            MainActivity main = Device.startApp();
            RingtonePreferences.getInstance().putValue("supportOpenWeb", c[0]);
            main.finish();
            Intent opened = shadowOf(app).getNextStartedActivity();
            // c[0] as the message names the failing case.
            assertEquals(c[0], c[1], opened == null ? null : opened.getDataString());
            assertFalse(RingtonePreferences.getInstance().getBoolean("FirstOpen", true));
        }
    }

    /** Taps a choice of the rater's exit popup. */
    private static void choose(String choice) {
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // The item is found by its label, so the order of the items does not matter; a missing
        // label gives index -1.
        shadowOf(popup).clickOnItem(Arrays.asList(shadowOf(popup).getItems()).indexOf(choice));
        Device.run(100);
    }

    private ActivityController<DialogExitActivity> exitDialog() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogExitActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DialogExitActivity.class, next).setup();
    }

    /** Taps a button that closes the dialog; the system then destroys it. */
    private static void leave(ActivityController<DialogExitActivity> exit, int buttonId) {
        exit.get().findViewById(buttonId).performClick();
        assertTrue(exit.get().isFinishing());
        // Pause, stop and destroy follow the finish, as the system would drive them.
        exit.pause().stop().destroy();
    }
}
