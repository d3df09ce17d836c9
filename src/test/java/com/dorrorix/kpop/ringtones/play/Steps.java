package com.dorrorix.kpop.ringtones.play;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorrorix.kpop.ringtones.*;
import com.dorrorix.kpop.ringtones.ads.InterstitialManager;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.request.URLBuilder;
import com.dorrorix.kpop.ringtones.service.GetOriginStorageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user's steps in playing, setting and downloading, and the device's part: the decoder takes
 * every source as a 30 s clip and records the sources (and players) it was given.
 */
final class Steps {
    static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, RECEIVE_BOOT_COMPLETED};
    static final List<DataSource> decoded = new CopyOnWriteArrayList<>();
    static final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    /** The storage the origin storage service (get-storage.php) answers. */
    static final String ORIGIN = "http://origin-storage.example/ringstorage/";

    /** For @Before: the decoder, the server log and the app statics these jobs read. */
    static void freshDevice() {
        decoded.clear();
        players.clear();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            decoded.add(ds);
            return new ShadowMediaPlayer.MediaInfo(30000, 100);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        StubServer.reset();
        GetOriginStorageManager.getInstance().cancelProcess();
        RingtonePlayer.getInstance().destroy();
        InterstitialManager.getInstance().removeInterstitialAd();
        Commons.resetPlayCounter();
        Commons.downloadRingtones = null;
        Commons.defaultOnlineRingtones = null;
    }

    /** The app's start, once the origin storage it asks for has reached the play and download URLs. */
    static MainActivity home() {
        MainActivity main = Device.startApp();
        assertTrue(Device.waitFor(() -> ORIGIN.equals(URLBuilder.getInstance().getStorage()), 5000));
        return main;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** The next started activity of that class. */
    static Intent started(Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    static View row(MainActivity main, int position) {
        return ((ListView) main.findViewById(R.id.listview_ringtone)).getChildAt(position);
    }

    static Ringtone ringtone(View row) {
        return (Ringtone) row.findViewById(R.id.list_ringtone_layout).getTag();
    }

    static void tap(View row) {
        row.findViewById(R.id.ringtone_list_name).performClick();
        Device.run(300);
    }

    static int icon(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static DataSource stream(Ringtone ringtone) {
        return DataSource.toDataSource(ORIGIN + ringtone.getUrl());
    }

    static byte[] served(String mp3) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("mp3/" + mp3)) {
            return in.readAllBytes();
        }
    }

    /** A tap shows the row's detail button, which opens the detail screen. */
    static DetailActivity openDetail(View row) {
        tap(row);
        row.findViewById(R.id.btn_click_img).performClick();
        Intent intent = started(DetailActivity.class);
        assertFalse(intent.getBooleanExtra("isPlay", true));
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        Device.run(300);
        return detail;
    }

    /** The detail screen as a row opens it. */
    static DetailActivity detail(String id, String url) {
        assertTrue(Device.waitForConfig());
        Intent intent = new Intent(app(), DetailActivity.class)
                .putExtra("KeyRingtone", Ringtone.newRingtone(id, "Song " + id, url).toString());
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }
}
