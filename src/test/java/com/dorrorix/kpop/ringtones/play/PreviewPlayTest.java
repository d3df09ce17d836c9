/*
 * Drives preview playback from the home list and the detail screen, and checks the icon each
 * view's drawable was made from, view visibility, the sources handed to the decoder and the state
 * listener's calls. Every test starts from freshDevice, which clears the decoded and players lists
 * and makes each source a 30 s clip with a 100 ms prepare. A test that needs another length or a
 * stalled prepare registers its own media info for that stream before tapping. State changes that
 * finish later are awaited with Device.waitFor, with a 10 s limit.
 */
package com.dorrorix.kpop.ringtones.play;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrorix.kpop.ringtones.*;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.request.URLBuilder;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.*;

import stubserver.StubServerRunner;

import static com.dorrorix.kpop.ringtones.play.Steps.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo;

/**
 * Preview play from the home list, and the detail screen.
 */
@RunWith(StubServerRunner.class)
public class PreviewPlayTest {

    @Before
    public void setUp() {
        freshDevice();
    }

    @After
    public void tearDown() {
        // Removes any default uncaught-exception handler set during the test, so it does not carry
        // over into the next test in the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void tapPlaysPausesResumesAndAnotherRowSwitches() {
        MainActivity main = home();
        View first = row(main, 0), second = row(main, 1);
        int status = R.id.icon_list_ringtone_status;
        // The first tap on a row starts it: the row shows the playing icon, its progress bar and
        // its detail button.
        tap(first);
        assertTrue(Device.waitFor(() -> icon(first, status) == R.drawable.icon_playing, 10000));
        // Exactly one source reached the decoder: the origin storage followed by the ringtone's
        // url.
        assertEquals(List.of(stream(ringtone(first))), decoded);
        assertEquals(View.VISIBLE, first.findViewById(R.id.progressBarTimeRingDetail).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.btn_click_detail).getVisibility());

        // A second tap on the playing row pauses it. The icon changes at once and the player stops
        // playing.
        tap(first);
        assertEquals(R.drawable.icon_pause, icon(first, status));
        assertFalse(RingtonePlayer.getInstance().isMediaPlaying());
        tap(first);
        assertTrue(Device.waitFor(() -> icon(first, status) == R.drawable.icon_playing, 10000));
        // Resuming does not hand the source to the decoder again, so the list still holds one
        // entry.
        assertEquals(1, decoded.size());

        // Tapping another row switches playback. The first row goes back to the normal icon and
        // hides its detail button, and the second row's stream is the second decode.
        tap(second);
        assertTrue(Device.waitFor(() -> icon(second, status) == R.drawable.icon_playing, 10000));
        assertEquals(R.drawable.icon_normal, icon(first, status));
        assertEquals(View.GONE, first.findViewById(R.id.btn_click_detail).getVisibility());
        assertEquals(stream(ringtone(second)), decoded.get(1));
    }

    @Test
    public void detailButtonOpensNamePlayerSeekBarAndTimes() {
        MainActivity main = home();
        Ringtone ringtone = ringtone(row(main, 1));
        // A 65 s clip gives a maximum time of 1:05, so this check is not the same as the 30 s
        // default.
        addMediaInfo(stream(ringtone), new MediaInfo(65000, 100));
        DetailActivity detail = openDetail(row(main, 1));
        View screen = detail.getWindow().getDecorView();
        View play = detail.findViewById(R.id.icon_playing_status);
        TextView current = detail.findViewById(R.id.currentTime);
        SeekBar seekBar = detail.findViewById(R.id.seekBar);
        assertEquals(ringtone.getName(), ((TextView) detail.findViewById(R.id.text_name)).getText().toString());
        assertEquals(R.drawable.icon_ringtone, icon(screen, R.id.icon_playing_status));

        play.performClick();
        assertTrue(Device.waitFor(() -> icon(screen, R.id.icon_playing_status) == R.drawable.icon_playing_big, 10000));
        // The most recently created player is the one given this ringtone's stream.
        assertEquals(stream(ringtone), shadowOf(players.get(players.size() - 1)).getDataSource());
        assertTrue(Device.waitFor(() -> current.getText().toString().equals("0:03"), 10000));
        assertEquals("1:05", ((TextView) detail.findViewById(R.id.maxTime)).getText().toString());
        // Three seconds into a 65 s clip, the progress has moved off zero but is still small.
        assertTrue(seekBar.getProgress() > 0 && seekBar.getProgress() < 10);

        // Pausing freezes the seek bar: after another second its progress has not changed.
        play.performClick();
        Device.run(1000);
        assertEquals(R.drawable.icon_pause_big, icon(screen, R.id.icon_playing_status));
        int paused = seekBar.getProgress();
        Device.run(1000);
        assertEquals(paused, seekBar.getProgress());
        // Play again goes on from there.
        play.performClick();
        // Reaching 0:05 rather than starting again from 0:00 shows that play resumes from the
        // paused position.
        assertTrue(Device.waitFor(() -> current.getText().toString().equals("0:05"), 10000));
        assertEquals(R.drawable.icon_playing_big, icon(screen, R.id.icon_playing_status));
        assertTrue(seekBar.getProgress() > paused);
    }

    @Test
    public void theDetailScreenPlaysWithoutARingtoneAndWithANonNumericId() {
        assertTrue(Device.waitForConfig());
        // With no ringtone in the intent, the screen shows "Classic Bell". The loop then checks
        // that this screen, and one opened with the non-numeric id "abc", can both play.
        DetailActivity first = Robolectric.buildActivity(DetailActivity.class, new Intent(app(), DetailActivity.class)).setup().get();
        assertEquals("Classic Bell", ((TextView) first.findViewById(R.id.text_name)).getText().toString());
        for (DetailActivity detail : new DetailActivity[]{first, detail("abc", "kpop/song-03.mp3")}) {
            View screen = detail.getWindow().getDecorView();
            detail.findViewById(R.id.icon_playing_status).performClick();
            assertTrue(Device.waitFor(() -> icon(screen, R.id.icon_playing_status) == R.drawable.icon_playing_big, 10000));
        }
    }

    @Test
    public void withThePlayHandlerOffTheDetailScreenStillReadsTheLength() {
        assertTrue(Device.waitForConfig());
        // The play_handler preference is turned off, and a new preferences instance is made before
        // the home screen starts.
        RingtonePreferences.getInstance().putValue("play_handler", false);
        RingtonePreferences.newInstance(app());
        DetailActivity detail = openDetail(row(home(), 0));
        TextView current = detail.findViewById(R.id.currentTime);
        detail.findViewById(R.id.icon_playing_status).performClick();
        assertTrue(Device.waitFor(() -> current.getText().toString().equals("0:03"), 10000));
        // The 0:30 maximum is the default 30 s clip set up by freshDevice.
        assertEquals("0:30", ((TextView) detail.findViewById(R.id.maxTime)).getText().toString());
    }

    @Test
    public void listenersHearBeforePlayPlayPauseAndStopAtTheEnd() {
        MainActivity main = home();
        List<String> heard = new ArrayList<>();
        // Registered under the key "test", this listener records each callback in order, so the
        // whole sequence can be compared at the end.
        RingtonePlayer.getInstance().setOnPlayRingStateListener("test", new RingtonePlayer.OnPlayRingStateListener() {
            public void onBeforePlay(Ringtone r) { heard.add("before " + r.getId()); }
            public void onPlay(Ringtone r) { heard.add("play"); }
            public void onPause(Ringtone r) { heard.add("pause"); }
            public void onStop(Ringtone r) { heard.add("stop"); }
            public void onResume(Ringtone r) { heard.add("resume"); }
            public void onError(Ringtone r) { heard.add("error"); }
        });
        View first = row(main, 0);
        String id = ringtone(first).getId();
        // A 3 s clip, so playback reaches its end and the stop callback within the wait.
        addMediaInfo(stream(ringtone(first)), new MediaInfo(3000, 100));
        int screenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        tap(first);
        assertTrue(Device.waitFor(() -> heard.contains("play"), 10000));
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar_loading).getVisibility());
        // While the clip plays, the window keeps the screen on and the loading bar is hidden.
        assertEquals(screenOn, main.getWindow().getAttributes().flags & screenOn);
        // Pause, then resume. The expected order below shows that a resume is reported as onPlay
        // and not onResume.
        tap(first);
        tap(first);
        assertTrue(Device.waitFor(() -> heard.contains("stop"), 10000));
        assertEquals(List.of("before " + id, "play", "pause", "play", "stop"), heard);
        assertEquals(R.drawable.icon_normal, icon(first, R.id.icon_list_ringtone_status));
        // Once stopped, the player holds no current ring (-1), the row shows the normal icon and
        // the keep-screen-on flag is cleared.
        assertEquals(-1, RingtonePlayer.getInstance().getCurrentRingId());
        assertEquals(0, main.getWindow().getAttributes().flags & screenOn);
    }

    @Test
    public void pastTheListenLimitARowOpensTheDetailScreenWhichPlaysItself() {
        MainActivity main = home();
        // The config allows 3 plays (max_listen) with interstitials on.
        for (int i = 0; i < 3; i++) {
            tap(row(main, i));
            // After a reset the counter starts at 1, so the three taps leave it at 2, 3 and 4.
            assertEquals(i + 2, Commons.getPlayCounter());
        }
        // A fourth tap plays nothing in the list: decoded stays at 3. Instead it starts the detail
        // screen with isPlay set.
        tap(row(main, 0));
        Intent intent = started(DetailActivity.class);
        assertTrue(intent.getBooleanExtra("isPlay", false));
        assertEquals(3, decoded.size());

        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // Opening that detail screen sets the counter back to 1, and the screen then plays the
        // first row's stream as the fourth decode.
        assertEquals(1, Commons.getPlayCounter());
        View screen = detail.getWindow().getDecorView();
        assertTrue(Device.waitFor(() -> icon(screen, R.id.icon_playing_status) == R.drawable.icon_playing_big, 10000));
        assertEquals(stream(ringtone(row(main, 0))), decoded.get(3));
    }

    @Test
    public void aRowTappedWhileAnotherPreparesKeepsPlayingPastTheOthersWatchdog() {
        MainActivity main = home();
        View first = row(main, 0), second = row(main, 1);
        // A 5 s prepare keeps the first row's stream preparing while the second row is tapped.
        addMediaInfo(stream(ringtone(first)), new MediaInfo(30000, 5000));
        tap(first);
        tap(second);
        assertTrue(Device.waitFor(() -> icon(second, R.id.icon_list_ringtone_status) == R.drawable.icon_playing, 10000));
        // Past the 10 s prepare watchdog the first tap started.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        Device.run(500);
        // The decoded list holds only the second row's stream.
        assertEquals(List.of(stream(ringtone(second))), decoded);
        // The second row is still playing after the first tap's watchdog time has passed.
        assertEquals(R.drawable.icon_playing, icon(second, R.id.icon_list_ringtone_status));
    }

    @Test
    public void aStreamTheDecoderFailsIsRetriedOnTheOtherStorage() {
        MainActivity main = home();
        View first = row(main, 0);
        Ringtone ringtone = ringtone(first);
        // The stream stalls, then the decoder reports an I/O error.
        addMediaInfo(stream(ringtone), new MediaInfo(30000, -1));
        tap(first);
        // The first player reports an I/O error.
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

        assertTrue(Device.waitFor(() -> icon(first, R.id.icon_list_ringtone_status) == R.drawable.icon_playing, 10000));
        // After the error, URLBuilder has switched to the failed-storage base, and the retried
        // source is that base followed by the ringtone's url, not the origin stream.
        assertEquals(URLBuilder.STORAGE_FAILED, URLBuilder.getInstance().getStorage());
        assertEquals(List.of(DataSource.toDataSource(URLBuilder.STORAGE_FAILED + ringtone.getUrl())), decoded);
        assertNotEquals(stream(ringtone), decoded.get(0));
    }
}
