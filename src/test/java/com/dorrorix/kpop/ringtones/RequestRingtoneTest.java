/*
 * Opens the request form, either through the home screen's search page or directly, fills its
 * fields, and checks both what reaches the stub server's "requirering" endpoint and what the form
 * shows. Each received request is a '|'-joined string of key=value pairs; requests() drops the
 * lang pair so the expected strings do not depend on the config. Buttons are located by their
 * label text rather than by id. Connectivity is switched through the shadow ConnectivityManager.
 */
package com.dorrorix.kpop.ringtones;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;
import stubserver.StubServerRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The request form, opened from the search page's request row, sends the request to the
 * server and validates the name and e-mail first.
 */
@RunWith(StubServerRunner.class)
public class RequestRingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StubServer.reset();
        MainActivity.setIsShowRater(true);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void searchPageRequestRowSendsTheRequest() {
        // The search button in the top bar opens the search page, whose request row starts
        // RequestRingtoneActivity; the form is built from that started intent.
        MainActivity main = Device.startApp();
        main.findViewById(R.id.button_search_top).performClick();
        Device.run(300);
        main.findViewById(R.id.layout_add_request).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestRingtoneActivity.class.getName(), next.getComponent().getClassName());
        RequestRingtoneActivity form = Robolectric.buildActivity(RequestRingtoneActivity.class, next).setup().get();

        type(form, R.id.edt_name, "Next Level (Remix)");
        type(form, R.id.edt_siger, "aespa & friends");
        type(form, R.id.edt_mail, "fan.club@mail.example");
        button(form, R.string.submit).performClick();

        assertTrue(Device.waitFor(() -> !StubServer.received("requirering").isEmpty(), 5000));
        Device.run(100);
        assertEquals(Collections.singletonList("type=new|title=Next Level (Remix)|singer=aespa & friends"
                + "|email=fan.club@mail.example"), requests());
        assertEquals(form.getString(R.string.msg_after_request), ShadowToast.getTextOfLatestToast());
        // After a successful send, the name and singer fields are emptied but the e-mail is kept
        // for the next request.
        assertEquals("", text(form, R.id.edt_name));
        assertEquals("", text(form, R.id.edt_siger));
        assertEquals("fan.club@mail.example", text(form, R.id.edt_mail));

        button(form, R.string.back).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void submitShowsTheErrorsOfWhatFailsAndSendsOnlyAValidForm() {
        assertTrue(Device.waitForConfig());
        RequestRingtoneActivity form = Robolectric.buildActivity(RequestRingtoneActivity.class).setup().get();
        View nameError = form.findViewById(R.id.name_error);
        View emailError = form.findViewById(R.id.email_error);
        View submit = button(form, R.string.submit);

        // Nothing typed: both errors, the focus on the name.
        submit.performClick();
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), Arrays.asList(nameError.getVisibility(), emailError.getVisibility()));
        assertTrue(form.findViewById(R.id.edt_name).hasFocus());

        // A name with an address lacking its domain's suffix: only the e-mail error.
        type(form, R.id.edt_name, "Pink Venom");
        // "fan@mail" has no dot after the '@', so the address fails while the name passes, and the
        // focus moves to the e-mail.
        type(form, R.id.edt_mail, "fan@mail");
        submit.performClick();
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), Arrays.asList(nameError.getVisibility(), emailError.getVisibility()));
        assertTrue(form.findViewById(R.id.edt_mail).hasFocus());

        // A valid address without a name: only the name error.
        type(form, R.id.edt_name, "");
        type(form, R.id.edt_mail, "fan+kpop@mail.example");
        submit.performClick();
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(nameError.getVisibility(), emailError.getVisibility()));
        // Gives any send time to reach the stub before checking that none arrived.
        Device.run(300);
        assertTrue(requests().isEmpty());

        // Offline: the disconnected toast, nothing sent.
        type(form, R.id.edt_name, "Pink Venom");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        submit.performClick();
        // The name and e-mail are both valid by now, so the toast shows the connectivity check
        // runs on a form that passes validation.
        assertEquals(form.getString(R.string.internet_disconnected), ShadowToast.getTextOfLatestToast());
        Device.run(300);
        assertTrue(requests().isEmpty());

        // Back online, as an update: sent, both errors gone.
        shadowOf(cm).setActiveNetworkInfo(online);
        form.findViewById(R.id.radioButton_update).performClick();
        submit.performClick();
        assertEquals(Arrays.asList(View.GONE, View.GONE), Arrays.asList(nameError.getVisibility(), emailError.getVisibility()));
        assertTrue(Device.waitFor(() -> !StubServer.received("requirering").isEmpty(), 5000));
        // The update radio sets type=update; the singer was never typed, so its value is empty.
        assertEquals(Collections.singletonList("type=update|title=Pink Venom|singer=|email=fan+kpop@mail.example"),
                requests());
    }

    /** The requests the server received, without the language the config gave. */
    private static List<String> requests() {
        List<String> got = new ArrayList<>();
        for (String request : StubServer.received("requirering")) {
            // Removes "|lang=" and its value up to the next '|' or the end;
            // "type=new|lang=en|title=X" becomes "type=new|title=X".
            got.add(request.replaceAll("\\|lang=[^|]*", ""));
        }
        return got;
    }

    private static void type(RequestRingtoneActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static String text(RequestRingtoneActivity form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    private static View button(RequestRingtoneActivity form, int textId) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window for views with the label's text and returns the first one; if
        // none is found, get(0) throws IndexOutOfBoundsException.
        form.getWindow().getDecorView().findViewsWithText(found, form.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
