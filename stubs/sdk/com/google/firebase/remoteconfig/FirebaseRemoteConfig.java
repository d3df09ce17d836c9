// Stand-in for the Firebase Remote Config SDK's FirebaseRemoteConfig: defaults from an XML
// resource, a fetch of a flat JSON object of string values over HTTP, and activation of the
// fetched values.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dorrorix.kpop.ringtones.MainApplication;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;

    /** Address of the config service; the answer is a flat JSON object of key to string value. */
    static final String CONFIG_URL = "https://remoteconfig.example/v1/config";

    private static final String TAG = "FirebaseRemoteConfig";
    private static final int TIMEOUT_MS = 15000;

    private static FirebaseRemoteConfig instance;

    private Map<String, String> defaults = Collections.emptyMap();
    private Map<String, String> active = Collections.emptyMap();
    /** Values fetched but not yet activated, or null. */
    private Map<String, String> fetched;
    private volatile int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The activated value, else the default, else "". Never null. */
    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    /**
     * Replaces the defaults with the entries of a {@code <defaultsMap><entry><key/><value/>}
     * XML resource.
     */
    public void setDefaults(int xmlResId) {
        Map<String, String> parsed = new HashMap<>();
        XmlResourceParser parser = null;
        try {
            parser = MainApplication.getInstance().getResources().getXml(xmlResId);
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = key == null ? parser.getText() : key + parser.getText();
                    } else if ("value".equals(tag)) {
                        value = value == null ? parser.getText() : value + parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        parsed.put(key.trim(), value == null ? "" : value);
                    }
                    tag = null;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read the defaults resource " + xmlResId, e);
            return;
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        synchronized (this) {
            defaults = parsed;
        }
    }

    /**
     * Fetches the values on a background thread. The task fails on any error; its listeners run
     * on the main thread.
     */
    public Task<Void> fetch() {
        // Every call starts a new download. The SDK's fetch() instead serves cached values for
        // twelve hours by default and can fail as throttled, a status this stub never reports.
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> values = download();
                    synchronized (FirebaseRemoteConfig.this) {
                        fetched = values;
                    }
                    lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
                    source.setResult(null);
                } catch (Exception e) {
                    Log.e(TAG, "Fetch failed", e);
                    lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
                    source.setException(e);
                }
            }
        }, "RemoteConfigFetch");
        thread.setDaemon(true);
        thread.start();
        return source.getTask();
    }

    /** Makes the last fetched values active. False when nothing new was fetched. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    /**
     * Only the fetch status is carried here; the SDK's info also gives the time of the last
     * successful fetch and the config settings.
     */
    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(lastFetchStatus);
    }

    private static Map<String, String> download() throws IOException {
        // A plain GET of CONFIG_URL, where the SDK fetches from the Firebase backend for the app's
        // project.
        HttpURLConnection connection = (HttpURLConnection) new URL(CONFIG_URL).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Config service answered HTTP " + code);
            }
            String body = readAll(connection.getInputStream());
            Map<String, String> values = new Gson().fromJson(body,
                    new TypeToken<Map<String, String>>() {
                    }.getType());
            if (values == null) {
                throw new IOException("Config service sent an empty answer");
            }
            return Collections.unmodifiableMap(new HashMap<>(values));
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
