package com.dorrorix.kpop.ringtones;

import android.widget.ListView;

import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.model.CommonInfo;
import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.request.HttpRequest;
import com.dorrorix.kpop.ringtones.request.URLBuilder;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;
import stubserver.StubServerRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app configuration loaded at start (MainApplication's config task) and refreshed from
 * Remote Config, and the rules it rests on.
 */
@RunWith(StubServerRunner.class)
public class AppConfigTest {
    private static final String SERVER = "http://api-primary.example/minringtone/rest/";
    private static final List<String> KR_DEFAULTS = Arrays.asList("Love Signal", "Summer Dance", "Neon Heart");
    private static final List<String> OT_DEFAULTS = Arrays.asList("Love Wave", "Midnight Train", "Star Light", "Sweet Banana");

    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        // The runner's app has started its config task; let it finish before the test goes on.
        waitForSavedConfig();
        Commons.defaultOnlineRingtones = null;
        StubServer.reset();
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        Locale.setDefault(locale);
        StubServer.reset();
        // A delay country marks the rest of the process as delayed (a static of the private
        // config task); later tests in this JVM start as a new process would.
        Field delay = Class.forName(MainApplication.class.getName() + "$LoadAppConfigTask").getDeclaredField("isDelay");
        delay.setAccessible(true);
        delay.setBoolean(null, false);
    }

    private static RingtonePreferences prefs() {
        return RingtonePreferences.getInstance();
    }

    private static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** The config task saves the default ringtones, then their page and time. */
    private static void waitForSavedConfig() {
        assertTrue(Device.waitForConfig());
    }

    /** The app's start once more, as a new user's: nothing saved, no cached answers. */
    private static void newUserStart() {
        prefs().getSharedPreferences().edit().clear().commit();
        HttpRequest.cleanCache();
        app().onCreate();
        waitForSavedConfig();
        Commons.defaultOnlineRingtones = null;
    }

    private static List<String> names(List<Ringtone> ringtones) {
        List<String> names = new ArrayList<>();
        for (Ringtone r : ringtones) names.add(r.getName());
        return names;
    }

    private static boolean asked(String request) {
        return StubServer.log().contains("GET " + request);
    }

    @Test
    public void startSavesServerConfigAndHomeListShowsCountryDefaults() {
        RingtonePreferences prefs = prefs();
        assertEquals("admob_validate", prefs.getString("STYLE_ADS"));
        assertEquals(3, prefs.getInteger("max_listen", 0));
        assertTrue(prefs.getBoolean("supportInter"));
        assertEquals(SERVER, prefs.getString("setting_server"));
        assertEquals("http://notify.example/notification/rest/", prefs.getString("notify_domain"));
        assertTrue(prefs.isActiveServer());
        assertEquals("KR", prefs.getString("setting_country"));
        assertEquals(1767225600000L, prefs.getLong("setting_last_update", 0));

        // KR's default online ringtones, cached in their order from index 1000.
        List<Ringtone> defaults = Commons.dataDefaultOnline();
        assertEquals(KR_DEFAULTS, names(defaults));
        assertEquals(Arrays.asList(1000, 1001, 1002), Arrays.asList(defaults.get(0).getIndex(), defaults.get(1).getIndex(), defaults.get(2).getIndex()));

        URLBuilder urls = URLBuilder.getInstance();
        assertEquals(SERVER, urls.getServer());
        assertEquals("http://storage.example/ringstorage/kpop/song-01.mp3", urls.download().with("kpop/song-01.mp3").url());
        assertTrue(urls.topnew().url().startsWith(SERVER + "ringtopnew?lang=en_KR&"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.run(300);
        ListView list = main.findViewById(R.id.listview_ringtone);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(((Ringtone) list.getAdapter().getItem(i)).getName());
        assertEquals(KR_DEFAULTS, shown);
    }

    @Test
    public void configComesFromTheFirstSourceThatAnswers() {
        // Both config servers answer: the mirror's config is taken, every request reached the
        // replacement and none a fixed address.
        newUserStart();
        assertTrue(asked("https://config-mirror.example/configs/app_data.json"));
        assertFalse(asked("https://config.example/app_data.json"));
        assertTrue(asked("https://ipinfo.io/country?lang=en"));
        assertTrue(asked("https://config.example/default/default_data.json?country=KR&page=0&config=true"));
        for (String request : StubServer.log()) assertFalse(request, request.contains("203.0.113."));
        assertEquals(3, prefs().getInteger("max_listen", 0));

        // The mirror fails: the main config server's.
        StubServer.reset();
        StubServer.setMode("/configs/app_data.json", "404");
        newUserStart();
        assertTrue(asked("https://config.example/app_data.json"));
        assertEquals(3, prefs().getInteger("max_listen", 0));
        assertEquals(SERVER, prefs().getString("setting_server"));

        // Both fail: the config that Remote Config fetched earlier.
        FirebaseRemoteConfig remote = FirebaseRemoteConfig.getInstance();
        Task<Void> fetch = remote.fetch();
        assertTrue(Device.waitFor(fetch::isComplete, 5000));
        remote.activateFetched();
        StubServer.setMode("/app_data.json", "404");
        newUserStart();
        assertTrue(asked("https://config.example/app_data.json"));
        assertEquals(3, prefs().getInteger("max_listen", 0));
        assertEquals("admob_validate", prefs().getString("STYLE_ADS"));

        // A cut-off config changes nothing saved; what was saved is given back.
        prefs().putValue("max_listen", 7);
        CommonInfo info = MainApplication.saveConfiguration("{\"commonInfo\":{\"server\":\"http://other.example/rest/\",\"maxListen\":1,");
        assertEquals(7, prefs().getInteger("max_listen", 0));
        assertEquals(SERVER, prefs().getString("setting_server"));
        assertEquals(SERVER, info.getServer());
    }

    @Test
    public void countryFromServiceThenConfigServiceThenLanguage() {
        // The country service names a country without defaults of its own: the "ot" ones.
        StubServer.setCountry("JP");
        newUserStart();
        assertEquals("JP", prefs().getString("setting_country"));
        assertTrue(URLBuilder.getInstance().topnew().url().contains("lang=en_JP&"));
        assertEquals(OT_DEFAULTS, names(Commons.dataDefaultOnline()));

        // The first country service fails: the config's own country service answers.
        StubServer.setMode("ipinfo.io/country", "404");
        newUserStart();
        assertTrue(asked("https://config.example/country?lang=en"));
        assertEquals("JP", prefs().getString("setting_country"));
        assertTrue(URLBuilder.getInstance().topnew().url().contains("lang=en_JP&"));

        // No service answers: the device language decides.
        StubServer.setMode("/country", "404");
        Locale.setDefault(Locale.KOREA);
        newUserStart();
        assertTrue(URLBuilder.getInstance().topnew().url().contains("lang=ko_KR&"));
        assertEquals(KR_DEFAULTS, names(Commons.dataDefaultOnline()));
    }

    @Test
    public void delayAndIfbCountriesChangeServerDataAndAds() {
        // The saved country is KR.
        String config = "{\"commonInfo\":{\"activeServer\":true,\"typeAds\":\"random\",\"ifbCountries\":\"%s\",\"delayCountries\":\"%s\"}}";
        prefs().putValue("getfulldata", false).clearKeepValues();
        MainApplication.processAfterSaveConfig(app(), MainApplication.saveConfiguration(String.format(config, "JP,VN", "JP")));
        assertTrue(prefs().getBoolean("getfulldata"));
        assertEquals("random", prefs().getString("STYLE_ADS"));

        prefs().putValue("getfulldata", false).clearKeepValues();
        MainApplication.processAfterSaveConfig(app(), MainApplication.saveConfiguration(String.format(config, "JP,kr", "VN,KR")));
        assertFalse(prefs().getBoolean("getfulldata"));
        assertEquals("only_admob", prefs().getString("STYLE_ADS"));
        assertEquals(URLBuilder.DEFAULT_SERVER, URLBuilder.getInstance().getServer());
    }

    @Test
    public void remoteConfigRefreshSavesItsConfigOnce() {
        // The refresh fetches only when no fetch was made yet or the last one failed.
        StubServer.setMode("/v1/config", "500");
        Task<Void> failed = FirebaseRemoteConfig.getInstance().fetch();
        assertTrue(Device.waitFor(failed::isComplete, 5000));
        StubServer.reset();
        prefs().putValue("max_listen", 7).putValue("STYLE_ADS", "only_admob");

        Robolectric.buildActivity(StartActivity.class).setup();
        assertTrue(Device.waitFor(() -> prefs().getInteger("max_listen", 0) == 3, 5000));
        assertEquals("admob_validate", prefs().getString("STYLE_ADS"));

        Robolectric.buildActivity(StartActivity.class).setup();
        Device.run(500);
        int fetches = 0;
        for (String request : StubServer.log()) if (request.equals("GET https://remoteconfig.example/v1/config")) fetches++;
        assertEquals(1, fetches);
    }
}
