/*
 * Runs downloads from the detail screen against the stub server, using the step helpers for the
 * device, the home list, rows and playback. Results are checked in four places: the home list's
 * order and indexes, the file under the "Download" directory, the preference set of stored
 * downloads, and the download report sent to the server. Each test starts from freshDevice(), so
 * stored downloads and their indexes begin empty unless the test plants its own.
 */
package com.dorrorix.kpop.ringtones.play;

import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.dorrorix.kpop.ringtones.*;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.model.Ringtone;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import stubserver.StubServer;
import stubserver.StubServerRunner;

import static com.dorrorix.kpop.ringtones.play.Steps.*;
import static org.junit.Assert.*;

/**
 * Download on the detail screen saves the ringtone, which then heads the home list.
 */
@RunWith(StubServerRunner.class)
public class DownloadTest {
    /**
     * Preference key for the set of downloaded ringtones, each stored as the ringtone's string
     * form, one entry per download.
     */
    private static final String DOWNLOADS = "cached_data_down";

    @Before
    public void setUp() {
        freshDevice();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Formats a row as "index id", for example "2 909", so the order and numbering can be compared
     * in a single list.
     */
    private static String indexAndId(MainActivity main, int position) {
        Ringtone ringtone = ringtone(row(main, position));
        return ringtone.getIndex() + " " + ringtone.getId();
    }

    @Test
    public void downloadSavesTheFileAndTheHomeListShowsItFirst() throws Exception {
        MainActivity main = home();
        ListView list = main.findViewById(R.id.listview_ringtone);
        int rows = list.getAdapter().getCount();
        Ringtone ringtone = ringtone(row(main, 2));
        DetailActivity detail = openDetail(row(main, 2));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_Download).getVisibility());

        detail.findViewById(R.id.text_download).performClick();
        assertTrue(Device.waitFor(detail::isFinishing, 10000));
        assertEquals("Ringtone downloaded", ShadowToast.getTextOfLatestToast());
        // The list reloads when the download task's result arrives, which may be after the close.
        Device.waitFor(() -> ((Ringtone) list.getAdapter().getItem(0)).getId().equals(ringtone.getId()), 10000);
        Ringtone saved = (Ringtone) list.getAdapter().getItem(0);
        // On a fresh device the first download gets index 1 and becomes a local ringtone, while
        // the row count stays the same.
        assertEquals("1 " + ringtone.getId(), saved.getIndex() + " " + saved.getId());
        assertFalse(saved.isOnline());
        assertEquals(rows, list.getAdapter().getCount());
        // The saved name is "down_" plus the last segment of the URL, inside "Download":
        // ".../kpop/song-02.mp3" becomes Download/down_song-02.mp3.
        String mp3 = ringtone.getUrl().substring(ringtone.getUrl().lastIndexOf('/') + 1);
        File file = new File(saved.getFile());
        assertEquals("Download/down_" + mp3, file.getParentFile().getName() + "/" + file.getName());
        assertArrayEquals(served(mp3), Files.readAllBytes(file.toPath()));
        assertEquals(1, RingtonePreferences.getInstance().getStringSet(DOWNLOADS).size());
        // The server is told of the download by the ringtone's id, possibly after the screen has
        // closed, hence the wait.
        assertTrue(Device.waitFor(() -> StubServer.receivedParams("download").size() == 1, 10000));
        assertEquals(ringtone.getId(), StubServer.receivedParams("download").get(0).get("id"));

        Device.run(300);
        // Once a ringtone is downloaded, its detail screen hides the download action.
        assertEquals(View.GONE, openDetail(row(main, 0)).findViewById(R.id.layout_Download).getVisibility());
    }

    @Test
    public void earlierDownloadsAreRenumberedPlayTheirFileAndTheNextGetsTheNextIndex() throws Exception {
        // Downloads of an earlier session, indexes 2, 5 and 9; the file of 5 is gone.
        File dir = Commons.dirRingtone(app(), "Download");
        Set<String> stored = new HashSet<>();
        for (int index : new int[]{2, 5, 9}) {
            File file = new File(dir, "down_song-0" + index + ".mp3");
            if (index != 5) {
                Files.write(file.toPath(), served("song-0" + index + ".mp3"));
            }
            stored.add(Ringtone.newRingtone("90" + index, "Song " + index, "kpop/song-0" + index + ".mp3")
                    .file(file.getPath()).online(false).setIndex(index).toString());
        }
        RingtonePreferences.getInstance().putStringSet(DOWNLOADS, stored);

        MainActivity main = home();
        // Loading the home screen drops 905, whose file is missing, and renumbers the rest from 1
        // in their order: 902 becomes 1 and 909 becomes 2, with the highest index listed first.
        assertEquals(List.of("2 909", "1 902"), List.of(indexAndId(main, 0), indexAndId(main, 1)));
        assertEquals(2, RingtonePreferences.getInstance().getStringSet(DOWNLOADS).size());
        View first = row(main, 0);
        File file = new File(ringtone(first).getFile());
        tap(first);
        // A stored ringtone whose file exists plays from that local file.
        assertEquals(DataSource.toDataSource(main, Uri.fromFile(file)), decoded.get(0));
        // Its file deleted meanwhile, the ringtone streams.
        assertTrue(file.delete());
        tap(row(main, 1));
        tap(first);
        // decoded[1] came from tapping the second row, so decoded[2] is the first row again, now
        // streamed because its file is gone; the file is written back afterwards.
        assertEquals(stream(ringtone(first)), decoded.get(2));
        Files.write(file.toPath(), served("song-09.mp3"));

        DetailActivity detail = openDetail(row(main, 3));
        detail.findViewById(R.id.text_download).performClick();
        assertTrue(Device.waitFor(detail::isFinishing, 10000));
        Device.waitFor(() -> indexAndId(main, 0).startsWith("3 "), 10000);
        // The next download takes index 3, one past the renumbered indexes, not 10 after the old
        // 9.
        assertEquals(List.of("3 " + ringtone(row(main, 0)).getId(), "2 909", "1 902"),
                List.of(indexAndId(main, 0), indexAndId(main, 1), indexAndId(main, 2)));
    }

    @Test
    public void aFailedDownloadKeepsNoFileSoTheNextTrySavesTheRingtone() throws Exception {
        DetailActivity detail = detail("110", "kpop/song-10.mp3");
        File file = new File(Commons.dirRingtone(app(), "Download"), "down_song-10.mp3");
        StubServer.setMode("/ringstorage/kpop/song-10.mp3", "404");
        detail.findViewById(R.id.text_download).performClick();
        // The stub answers 404; the download action hiding is taken as the end of the attempt,
        // after which no file, no closing and no stored entry must remain.
        assertTrue(Device.waitFor(() -> detail.findViewById(R.id.text_set_online).getVisibility() == View.GONE, 10000));
        assertFalse(file.exists());
        assertFalse(detail.isFinishing());
        assertTrue(RingtonePreferences.getInstance().getStringSet(DOWNLOADS).isEmpty());

        // Clearing the mode lets the stub serve the file, and the retry then saves it in full.
        StubServer.setMode("/ringstorage/kpop/song-10.mp3", null);
        detail.findViewById(R.id.text_download).performClick();
        assertTrue(Device.waitFor(detail::isFinishing, 10000));
        assertArrayEquals(served("song-10.mp3"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anEmptyAnswerIsNoDownload() throws Exception {
        DetailActivity detail = detail("110", "kpop/song-10.mp3");
        // An empty body counts as failure: no file is left and the screen stays open.
        StubServer.setMode("/ringstorage/kpop/song-10.mp3", "empty");
        detail.findViewById(R.id.text_download).performClick();
        assertTrue(Device.waitFor(() -> detail.findViewById(R.id.text_set_online).getVisibility() == View.GONE, 10000));
        assertFalse(new File(Commons.dirRingtone(app(), "Download"), "down_song-10.mp3").exists());
        assertFalse(detail.isFinishing());
    }
}
