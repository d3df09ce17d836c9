/*
 * Holds the app's shared static helpers and caches. It covers logging wrappers, endpoint setup for
 * URLBuilder, request-token building, lazily filled ringtone lists, copying ringtone audio to
 * disk, JSON list parsing, notification and job setup, remote config loading, and picking the
 * fastest storage and fallback server for the user's country. The three list caches are shared by
 * all callers and are filled on first use. destroyData clears all three, and a successful remote
 * config refresh clears the online list. initPrivateKey sets URLBuilder's fields.
 * processBestStorage later overwrites the storage and fallback-server fields, but only once
 * commonInfo has been set.
 */
package com.dorrorix.kpop.ringtones.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.dorrorix.kpop.ringtones.MainApplication;
import com.dorrorix.kpop.ringtones.R;
import com.dorrorix.kpop.ringtones.RingtonePreferences;
import com.dorrorix.kpop.ringtones.model.CommonInfo;
import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.model.SET_TYPE;
import com.dorrorix.kpop.ringtones.request.HttpGetService;
import com.dorrorix.kpop.ringtones.request.HttpRequest;
import com.dorrorix.kpop.ringtones.request.URLBuilder;
import com.dorrorix.kpop.ringtones.service.NotificationJobService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Commons {
    /**
     * Asset file name read by dataDefaultOffline to build the bundled ringtone list.
     */
    private static final String DATA_FILE = "infodata.json";
    /**
     * Starts at 1 and returns to 1 on resetPlayCounter; upPlayCounter adds one each call, with no
     * upper limit.
     */
    private static int playCounter = 1;
    /**
     * Index constants for the list screens; each of the four has a distinct value from 0 to 3.
     */
    public static final int ListRingtoneFrag = 0;
    public static final int TopNewFrg = 1;
    public static final int TopDownFrg = 2;
    public static final int SearchFrag = 3;
    public static String TOPNEWKEY = "topnew";
    public static String TOPDOWNKEY = "topdown";

    /**
     * Lazily filled caches shared across the app; null means "not loaded yet", and destroyData
     * sets all three back to null.
     */
    public static List<Ringtone> defaultOnlineRingtones;
    public static List<Ringtone> defaultOfflineRingtones;
    public static List<Ringtone> downloadRingtones;

    /**
     * Read by processBestStorage, which returns without probing anything while this is null.
     */
    public static CommonInfo commonInfo;
    public static final String DIR_FILES = "mp3files";
    public static final String UpdateListView = "UpdateListView";
    public static final String CLOSE_DETAIL_INTENT = "CloseDetailActivity";
    public static final String RESET_CONFIRM = "RESET_CONFIRM";
    public static final String KEY_SEARCH_TRENDS = "search_trends";

    public static final String keyCurrent = "keyCurrentIndexFrag";
    public static final String keyNotGetBroadCast = "keyNotGetBroadCast";

    public static int getPlayCounter() {
        return playCounter;
    }

    public static void resetPlayCounter() {
        Commons.playCounter = 1;
    }

    public static void upPlayCounter() {
        Commons.playCounter += 1;
    }

    /**
     * Maps the varargs onto the tag/message form: no strings gives tag "" and message "Error: ",
     * one string becomes the message, and two or more give tag then message, with any further
     * strings dropped. A call such as LOG(e) with only a throwable resolves here with no strings.
     */
    public static void LOG(Throwable throwable, String... logs) {
        if (logs != null && logs.length > 0) {
            if (logs.length == 1) {
                LOG("", logs[0], throwable);
            } else if (logs.length > 1) {
                LOG(logs[0], logs[1], throwable);
            }
        } else {
            LOG("", "Error: ", throwable);
        }
    }

    public static void LOG(String tag, String message, Throwable throwable) {
    }

    /**
     * Passes a null throwable, so plain string messages go through the same varargs mapping as
     * error logs.
     */
    public static void LOG(String... logs) {
        LOG(null, logs);
    }

    /**
     * Each argument is turned into text with String.valueOf, so null arguments become "null"
     * rather than failing.
     */
    public static void LOG(Object... objects) {
        List<String> logs = new ArrayList<>();
        for (Object object : objects) {
            logs.add(String.valueOf(object));
        }
        LOG(logs.toArray(new String[logs.size()]));
    }

    public static class Status {
        public static final String playing = "playing";
        public static final String stop = "stop";
        public static final String error = "error";
        public static final String pause = "pause";
        public static final String online = "Online";
        public static final String resume = "Resume";
    }

    /**
     * A non-null stream has its first line read and is then closed, even if the read throws. All
     * the URLBuilder fields below are assigned whether or not a stream was given.
     */
    public static void initPrivateKey(InputStream stream) {
        if (stream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            try {
                reader.readLine();
            } catch (IOException e) {
                Commons.LOG(e, "Exception");
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    Commons.LOG(e, "Exception");
                }
            }
        }

        URLBuilder.urlCountry = "https://ipinfo.io/country";
        URLBuilder.urlServerInfo = "https://config.example/app_data.json";
        URLBuilder.urlServerInfo2 = "https://config-mirror.example/configs/app_data.json";
        URLBuilder.urlDefaultInfo = "https://config.example/default/default_data.json";

        URLBuilder.DEFAULT_SERVER = "http://api-primary.example/minringtone/rest/";
        URLBuilder.SERVER_FAILED = "http://203.0.113.10/ringtonegz/rest/";
        URLBuilder.DEFAULT_SERVER_NTF = "http://notify.example/notification/rest/";

        URLBuilder.DEFAULT_STORAGE = "http://storage.example/";
        URLBuilder.STORAGE_CONF1 = "http://203.0.113.20/ringstorage/";
        URLBuilder.STORAGE_CONF2 = "http://203.0.113.30/ringstorage/";

        // Storage fallback begins equal to the first storage host; processBestStorage later
        // replaces both together.
        URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF1;

        URLBuilder.pattern = "%s?q=%s&lang=%s&offset=%s&limit=%s&mobileid=%s&token=%s&appid=" + "YOUR_APP_ID";
        URLBuilder.keywordPattern = "statistic?lang=%s&type=keyword&mobileid=%s&token=%s&appid=" + "YOUR_APP_ID";
        URLBuilder.notifyPattern = "notifies?lang=%s&os=android&firstopen=%s&lastopen=%s&type=%s&sentid=%s&mobileid=%s&token=%s&appid="
                + "YOUR_APP_ID";
        URLBuilder.downloadPattern = "download/%s?lang=%s&mobileid=%s&token=%s&appid=" + "YOUR_APP_ID";
        URLBuilder.topdownPattern = "ringtopdown?lang=%s&mobileid=%s&token=%s&appid=" + "YOUR_APP_ID";
        URLBuilder.topnewPattern = "ringtopnew?lang=%s&mobileid=%s&token=%s&appid=" + "YOUR_APP_ID";
        URLBuilder.moreAppPattern = "apps?lang=%s&os=android&mobileid=%s&token=%s&appid=YOUR_MORE_APPS_APP_ID";
        URLBuilder.clickadvertis = "clickAdvertis?advid=%s&lang=%s&mobileid=%s&token=%s&appid=" + "YOUR_APP_ID";
        URLBuilder.requestRingtone = "requirering?type=%s&title=%s&singer=%s&email=%s&lang=%s&mobileid=%s&token=%s&appid="
                + "YOUR_APP_ID";
        URLBuilder.feedbackPattern = "feedback?content=%s&lang=%s&mobileid=%s&token=%s&appid=" + "YOUR_APP_ID";
        URLBuilder.originStoragePattern = "http://origin.example/originstorage/get-storage.php?lang=%s&appid="
                + "YOUR_APP_ID";

    }


    /**
     * Also reads one line from a non-null stream and closes it, then builds the token from the
     * current UTC time and a random number.
     */
    public static String getToken(InputStream stream) {
        if (stream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            try {
                reader.readLine();
            } catch (IOException e) {
                Commons.LOG(e, "Exception");
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    Commons.LOG(e, "Exception");
                }
            }
        }

        // A random five-digit number, from 10000 to 99999 inclusive.
        int X = Commons.randInt(10000, 99999);
        Calendar cal = getGreenwichMeanTime();
        // Day, hour and minute are each padded to two digits and then joined. For example, day 5
        // at 09:07 gives "050907", which parses to 50907; adding 112233 gives 163140. The smallest
        // sum, 10000 + 112233, and the largest, 312359 + 112233, both have six digits.
        int value = Integer.parseInt(String.valueOf(getDValue(cal.get(GregorianCalendar.DAY_OF_MONTH), 2)
                + getDValue(cal.get(GregorianCalendar.HOUR_OF_DAY), 2)
                + getDValue(cal.get(GregorianCalendar.MINUTE), 2))) + 112233;
        // The token is the six-digit time value, then X, then X mod 9 as a check digit. For
        // example, 163140 with X = 12345 gives 12345 % 9 = 6, so the token is "163140123456", 12
        // characters long.
        return String.valueOf(value) + String.valueOf(X) + String.valueOf(X % 9);
    }

    /**
     * Adds at most one leading zero, which is enough for the two-digit day, hour and minute
     * fields: 7 becomes "07" and 12 stays "12".
     */
    private static String getDValue(int value, int maxD) {
        int len = String.valueOf(value).length();
        if (len < maxD) {
            return "0" + String.valueOf(value);
        }
        return String.valueOf(value);
    }

    /**
     * nextInt(max - min + 1) returns 0 to max - min, so adding min gives a value in [min, max]
     * with both ends included.
     */
    private static int randInt(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Matches by fully qualified class name against the running services the ActivityManager
     * reports.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A string that holds only whitespace also counts as empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Shifts the current instant back by the local zone and DST offsets. The calendar's fields,
     * read in the local zone, then show the UTC wall-clock time used by getToken.
     */
    private static Calendar getGreenwichMeanTime() {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setLenient(false);
        int offset = cal.get(GregorianCalendar.DST_OFFSET)
                + cal.get(GregorianCalendar.ZONE_OFFSET);
        long utcWallClock = System.currentTimeMillis() - offset;
        cal.setTimeInMillis(utcWallClock);
        return cal;
    }

    /**
     * Once the cache is set it is returned as is, including when it is empty. An empty list cached
     * because the server was inactive stays in place until destroyData or a remote config refresh
     * sets the field back to null.
     */
    public static List<Ringtone> dataDefaultOnline() {
        if (defaultOnlineRingtones != null) {
            return defaultOnlineRingtones;
        } else {
            if (RingtonePreferences.getInstance().isActiveServer()) {
                synchronized (Commons.class) {
                    try {
                        // The saved string set is turned into text with Set.toString, giving "[a,
                        // b, ...]"; when each entry is a JSON object this reads as a JSON array.
                        // The result is sorted ascending by index, and a parse or sort failure
                        // leaves an empty list.
                        defaultOnlineRingtones = stringToItems(RingtonePreferences.getInstance().getStringSet("DEFAULT_ONLINE_CACHE_DATA").toString(), null, Ringtone.getListType());
                        Collections.sort(defaultOnlineRingtones, new Commons.ComparatorRingtone(true));
                    } catch (Exception e) {
                        Commons.LOG(e, "load default online error: ");
                        defaultOnlineRingtones = new ArrayList<>();
                    }
                }
            } else {
                // With the server inactive, an empty list is cached and the saved entries are
                // never read.
                defaultOnlineRingtones = new ArrayList<Ringtone>();
            }
        }
        return defaultOnlineRingtones;
    }

    /**
     * Unlike the online list, this list is reloaded from the asset whenever it is null or empty,
     * so an empty result is retried on every call.
     */
    public static List<Ringtone> dataDefaultOffline(Context context) {
        if (defaultOfflineRingtones == null || defaultOfflineRingtones.isEmpty()) {
            synchronized (Commons.class) {
                try {
                    InputStream stream = context.getAssets().open(DATA_FILE);
                    defaultOfflineRingtones = stringToItems(getString(stream), null, Ringtone.getListType());
                } catch (Exception e) {
                    Commons.LOG(e, "Exception");
                    defaultOfflineRingtones = new ArrayList<Ringtone>();
                }
            }
        }
        return defaultOfflineRingtones;
    }

    /**
     * Appends a newline after every line, the last one included, and always closes the stream. If
     * a read fails part-way, the text read so far is returned.
     */
    public static String getString(InputStream stream) {
        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
        } catch (IOException e) {
            LOG(e, "getString");
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                LOG(e, "getString");
            }
        }
        return builder.toString();
    }

    /**
     * Builds a file name from the last URL path segment. For example, "a/music song.mp3" for a
     * type other than alarm, notification or download becomes "music song", then " song", then
     * "song", and finally "ring_song.mp3".
     */
    private static String buildName(Ringtone ringtone, SET_TYPE type) {
        String url = ringtone.getUrl();
        if (url.indexOf("/") >= 0) {
            url = url.substring(url.lastIndexOf("/") + 1);
        }
        // The test is > 0, so a name that starts with ".mp3" is left uncut.
        if (url.indexOf(".mp3") > 0) {
            url = url.substring(0, url.indexOf(".mp3"));
        }
        url = url.replace("music", "");
        url = url.replace(" ", "");
        url = url.toLowerCase();
        url = Commons.getShortName(type) + "_" + url + ".mp3";
        return url;
    }

    /**
     * Any type other than ALARM, NOTIFICATION or DOWNLOAD falls back to the "ring" prefix.
     */
    private static String getShortName(SET_TYPE type) {
        if (type == SET_TYPE.ALARM) {
            return "alm";
        }
        if (type == SET_TYPE.NOTIFICATION) {
            return "ntf";
        }
        if (type == SET_TYPE.DOWNLOAD) {
            return "down";
        }
        return "ring";
    }

    /**
     * Uses external storage root/folder only when write permission is granted and storage is
     * mounted. Otherwise it uses cacheDir/mp3files/folder; both paths are created if they are
     * missing.
     */
    public static File dirRingtone(Context context, String folder) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return buildPath(Environment.getExternalStorageDirectory(), folder);
        else
            return buildPath(context.getCacheDir(), DIR_FILES, folder);
    }

    /**
     * The type decides both the target folder and the file-name prefix, so the same ringtone set
     * as alarm and as notification gives two separate files.
     */
    public static File copyRing(Context context, Ringtone ringtone, SET_TYPE type) {
        return writeMp3file(ringtone, dirRingtone(context, type.getFolder()), buildName(ringtone, type));
    }

    /**
     * Returns an existing file at once, without checking its size. Otherwise it creates an empty
     * file and fills it from the ringtone's local file if that exists, or else from the download
     * URL. Null is returned when nothing was written or on any exception, and in those cases the
     * partial file is deleted.
     */
    public static File writeMp3file(Ringtone ringtone, File dir, String nameFile) {
        InputStream input = null;
        OutputStream output = null;
        try {
            File file = new File(dir, nameFile);
            // Because a file that is already present is returned as is, a copy made earlier for
            // the same name and folder is reused.
            if (file.exists()) {
                return file;
            } else {
                file.createNewFile();
            }

            // A local file recorded on the ringtone is preferred, so already downloaded audio is
            // copied without a network request.
            String filePath = ringtone.getFile();
            if (!TextUtils.isEmpty(filePath)) {
                File fileDownloaded = new File(filePath);
                if (fileDownloaded.exists()) {
                    input = new FileInputStream(fileDownloaded);
                }
            }
            if (input == null) {
                // Network fallback: the download endpoint is built from the ringtone URL, and a
                // null stream leads to the cleanup below.
                input = HttpRequest.sendGetInputStream(URLBuilder.getInstance().download().with(ringtone.getUrl()).url());
            }

            if (input != null) {
                output = new FileOutputStream(file);
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                }
                // Flush and close both streams
                output.flush();
                output.close();
                output = null;
                input.close();
                input = null;
                // A new File is returned only when at least one byte was written.
                if (file.length() > 0) {
                    return new File(dir, nameFile);
                }
            }
            // Nothing could be read: the empty file made above must not pass for a copy next time.
            file.delete();
        } catch (Exception e) {
            // Streams are closed here, since the normal path only closes them after a full copy.
            // The half-written target is then removed so the exists() check above cannot return it
            // later.
            Commons.LOG(e, Commons.class.getName(), "Error save " + ringtone.toString());
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException e1) {
                LOG(e1, "writeMp3file");
            }
            File file = new File(dir, nameFile);
            if (file.exists()) {
                file.delete();
            }
        }
        return null;
    }

    /**
     * Creates each directory level as it descends and returns null if the base is null. With no
     * segments, the base itself is created if missing.
     */
    public static File buildPath(File base, String... segments) {
        for (String segment : segments) {
            if (base == null) {
                return null;
            }
            base = new File(base, segment);
            if (!base.exists()) {
                base.mkdirs();
            }
        }
        if (!base.exists()) {
            base.mkdirs();
        }
        return base;
    }

    /**
     * Blank string tokens are skipped, and the delimiter goes only between tokens that are kept;
     * ["a", " ", "b"] with "," gives "a,b".
     */
    public static String join(CharSequence delimiter, Iterable<?> tokens) {
        StringBuilder sb = new StringBuilder();
        for (Object token : tokens) {
            if (token instanceof String && ((String) token).trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) sb.append(delimiter);
            sb.append(token.toString());
        }
        return sb.toString();
    }

    /**
     * A null stream gives an empty list. Lines come without their terminators, and the stream is
     * closed even if reading fails.
     */
    public static List<String> readAllLines(InputStream stream) {
        if (stream == null) {
            return new ArrayList<>();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        List<String> results = new ArrayList<>();
        try {
            while ((line = reader.readLine()) != null) {
                results.add(line);
            }
        } catch (IOException e) {
            LOG(e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                LOG(e);
            }
        }
        return results;
    }

    /**
     * Returns an empty list for null or empty content and for any parse failure, so callers never
     * get an exception from bad JSON.
     */
    public static <T> List<T> stringToItems(String content, String key, Type typeToken) {
        List<T> items = new ArrayList<>();
        if (content == null || content.isEmpty()) {
            return items;
        }
        try {
            String contentJSON = content;
            // With a key, the content must be a JSON object, and only the array under that key is
            // parsed. Without a key, the whole content is parsed as the list.
            if (key != null && !key.isEmpty()) {
                JSONObject json = new JSONObject(content);
                JSONArray objectArray = json.getJSONArray(key);
                contentJSON = objectArray.toString();
            }
            return new Gson().fromJson(contentJSON, typeToken);
        } catch (Exception e) {
            Commons.LOG(e, Commons.class.getName(), "Exception");
            return items;
        }
    }

    /**
     * Builds the downloaded list once and keeps only entries whose audio file still exists,
     * renumbering them from 1. If any were dropped, the saved set is rewritten. An empty saved set
     * caches an empty list.
     */
    public static List<Ringtone> dataDownloaded() {
        if (downloadRingtones != null) {
            return downloadRingtones;
        } else {
            synchronized (Commons.class) {
                RingtonePreferences preferences = RingtonePreferences.getInstance();
                Set<String> stringSet = preferences.getStringSet("cached_data_down");
                if (stringSet.isEmpty()) {
                    downloadRingtones = new ArrayList<>();
                    return downloadRingtones;
                }
                List<Ringtone> results = new ArrayList<>();
                // Sorting ascending by the saved index first means the renumbering below keeps the
                // original relative order.
                List<Ringtone> items = stringToItems(stringSet.toString(), null, Ringtone.getListType());
                Collections.sort(items, new Commons.ComparatorRingtone(true));
                // For example, saved indexes 3, 7 and 9 where the file for 7 is gone become
                // indexes 1 and 2. Only those two are saved back, and the final descending sort
                // shows 2 before 1.
                int min = 1;
                for (Ringtone ringtone : items) {
                    File file = new File(ringtone.getFile());
                    if (file.exists()) {
                        results.add(ringtone.setIndex(min));
                        min++;
                    }
                }
                // Writing back happens only when something was dropped, so an unchanged list costs
                // no preference write.
                if (results.size() != items.size()) {
                    Set<String> strings = new HashSet<>();
                    for (Ringtone ringtone : results) {
                        strings.add(ringtone.toString());
                    }
                    preferences.putStringSet("cached_data_down", strings);
                }
                // The returned list is newest first, meaning the highest index comes first.
                Collections.sort(results, new Commons.ComparatorRingtone(false));
                downloadRingtones = results;
            }
            return downloadRingtones;
        }
    }

    /**
     * Orders ringtones by getIndex, ascending when asc is true and descending otherwise; both
     * orderings are used by the list loaders above.
     */
    public static class ComparatorRingtone implements Comparator<Ringtone> {
        private boolean isASC = true;

        public ComparatorRingtone(boolean asc) {
            this.isASC = asc;
        }

        @Override
        public int compare(Ringtone ringtone, Ringtone t1) throws ClassCastException {
            if (isASC)
                return ringtone.getIndex().compareTo(t1.getIndex());
            else
                return t1.getIndex().compareTo(ringtone.getIndex());
        }
    }

    /**
     * Both the channel name and its description are taken from the app name string.
     */
    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(
                    MainApplication.NOTIFICATION_CHANNEL_ID,
                    name,
                    importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Job id 0 is fixed, so each call replaces any job still pending under that id. The job may
     * run after delaySecond seconds and must run by 60 seconds later; for example, 30 gives 30000
     * ms minimum and 90000 ms deadline.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void scheduleJob(Context context, long delaySecond) {
        try {
            ComponentName serviceName = new ComponentName(context, NotificationJobService.class);
            JobInfo.Builder jobInfo = new JobInfo.Builder(0, serviceName);
            jobInfo.setMinimumLatency(1000l * delaySecond);
            jobInfo.setOverrideDeadline((delaySecond + 60l) * 1000);
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            jobScheduler.schedule(jobInfo.build());
        } catch (Exception e) {
            Commons.LOG(e);
        }
    }

    /**
     * Fetches remote config only when no fetch has happened yet or the last one failed. A past
     * success therefore prevents any refetch from here.
     */
    public static void loadFirebaseRemoteConfig(final Activity activity) {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The defaults are set just before fetching, so reads have in-app values even if the fetch
        // fails.
        if (firebaseRemoteConfig.getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET
                || firebaseRemoteConfig.getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE) {
            firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
            firebaseRemoteConfig.fetch()
                    .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                firebaseRemoteConfig.activateFetched();
                                // The key is built per package, so one remote config project can
                                // hold different values for several apps.
                                String server1 = firebaseRemoteConfig.getString(
                                        Commons.getFirebaseRemoteKey(activity.getApplicationContext(), "configs"));
                                // Values containing the entity "&quot;" are ignored rather than
                                // saved.
                                if (!server1.contains("&quot;")) {
                                    // The configuration is saved only while the stored server
                                    // address contains "min"; otherwise a fetched value is
                                    // ignored.
                                    if (RingtonePreferences.getInstance().getServer().contains("min")) {
                                        final MainApplication application = (MainApplication) activity.getApplication();
                                        final CommonInfo info = MainApplication.saveConfiguration(server1);

                                        // The follow-up work runs off the callback's thread.
                                        // Nulling the online cache and clearing the HTTP cache
                                        // makes the next reads use the new configuration.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainApplication.processAfterSaveConfig(application, info);
                                                Commons.defaultOnlineRingtones = null;
                                                HttpGetService.clearCache();
                                            }
                                        }).start();
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Reads a string of the form "VN:a,b;OT:c". For "vn" it finds "VN" at 0 and the next ";" at 6,
     * and takes characters 3 to 6, giving [a, b]. If the code is missing, the country's region
     * entry "EU" or "ASI" is tried; if that also fails, "OT" is used. If "OT" is missing too, the
     * list is empty.
     */
    private static List<String> getServers(String country, String servers) {
        int start = servers.indexOf(country.toUpperCase());
        if (start >= 0) {
            // If there is no ";" after the entry, the list runs to the end of the string.
            int end = servers.indexOf(";", start + 2);
            if (end <= 0) {
                end = servers.length();
            }
            return Arrays.asList(servers.substring(start + 3, end).split(","));
        }
        // Wrapping the code in commas makes the region lookup match whole two-letter codes only,
        // not parts of neighbouring codes.
        String tmpC = ",".concat(country.toLowerCase()).concat(",");
        if (EU_REGION.contains(tmpC)) {
            start = servers.indexOf("EU");
            if (start >= 0) {
                int end = servers.indexOf(";", start + 2);
                if (end <= 0) {
                    end = servers.length();
                }
                return Arrays.asList(servers.substring(start + 3, end).split(","));
            }
        } else if (ASIA_REGION.contains(tmpC)) {
            start = servers.indexOf("ASI");
            if (start >= 0) {
                int end = servers.indexOf(";", start + 2);
                if (end <= 0) {
                    end = servers.length();
                }
                return Arrays.asList(servers.substring(start + 4, end).split(","));
            }
        }
        // The "OT" guard stops the recursion after one fallback step.
        if (!"OT".equalsIgnoreCase(country)) {
            return getServers("OT", servers);
        }
        return new ArrayList<>();
    }


    /**
     * Runs on a new thread because each probe is a network request. If a country has one host,
     * that host is used without probing. With several hosts, the one with the shortest time below
     * the starting bound wins, and -1 marks a failed probe. If no host is chosen, the current
     * URLBuilder values are kept.
     */
    public static void processBestStorage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commonInfo == null) {
                    return;
                }
                List<String> servers;
                String country = RingtonePreferences.getInstance().getCountry();
                country = country.toUpperCase();
                servers = getServers(country, commonInfo.getCheckStorage());
                // Any probe time at or above this starting bound can never be chosen.
                long bestTime = 100000;
                String bestURL = "";
                String badUrl = "";
                long first = System.currentTimeMillis();

                // Storage hosts are probed through "/ringstorage/check.txt", and the winner
                // replaces both STORAGE_CONF1 and STORAGE_FAILED.
                if (servers.size() == 1) {
                    bestURL = servers.get(0);
                } else if (servers.size() > 1) {
                    for (String value : servers) {
                        long itsTime = HttpGetService.timeToGetFile(value.concat("/ringstorage/check.txt"));
                        if (itsTime == -1) {
                            badUrl += "," + value;
                        } else if (itsTime < bestTime) {
                            bestTime = itsTime;
                            bestURL = value;
                        }
                    }
                    LOG("errorUrl: " + badUrl);
                    LOG("All time: " + (System.currentTimeMillis() - first) + "ms");
                }
                if (!Commons.isEmpty(bestURL)) {
                    URLBuilder.STORAGE_CONF1 = bestURL.concat("/ringstorage/");
                    URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF1;
                    LOG("Best Url: " + URLBuilder.STORAGE_FAILED);
                }

                // The same selection is repeated for API servers using "/ringtonegz/check.txt".
                // Only SERVER_FAILED is changed, and the variables are reset first so storage
                // results do not carry over.
                servers = getServers(country, commonInfo.getCheckServer());
                badUrl = "";
                first = System.currentTimeMillis();
                bestURL = "";
                bestTime = 100000;
                // Handle SV;
                if (servers.size() == 1) {
                    bestURL = servers.get(0);
                } else if (servers.size() > 1) {
                    for (String value : servers) {
                        long itsTime = HttpGetService.timeToGetFile(value.concat("/ringtonegz/check.txt"));
                        if (itsTime == -1) {
                            badUrl += "," + value;
                        } else if (itsTime < bestTime) {
                            bestTime = itsTime;
                            bestURL = value;
                        }
                    }
                    LOG("errorSV: " + badUrl);
                    LOG("All time SV: " + (System.currentTimeMillis() - first) + "ms");
                }
                if (!Commons.isEmpty(bestURL)) {
                    URLBuilder.SERVER_FAILED = bestURL + "/ringtonegz/rest/";
                    LOG("Best SV: " + URLBuilder.SERVER_FAILED);
                }
            }
        }).start();
    }

    /**
     * Appends the package name with dots turned into underscores; "configs" for "com.example.app"
     * gives "configs_com_example_app".
     */
    public static String getFirebaseRemoteKey(Context context, String key) {
        return key + "_" + context.getPackageName().replace(".", "_");
    }

    /**
     * The leading and trailing commas let getServers check membership with a ",xx," lookup.
     */
    private static final String ASIA_REGION = ",af,am,az,bh,bd,bt,bn,kh,cn,cx,cc,io,ge,hk,id,ir,iq,il,jo,kz,kw,kg,la,lb,mo,my,mv,mn,mm,np,kp,om,ps,ph,qa,sa,sg,lk,sy,tw,tj,th,tr,tm,ae,vn,";
    private static final String EU_REGION = ",al,ad,at,by,be,ba,bg,hr,cy,cz,dk,ee,fo,fi,fr,de,gi,gr,hu,is,ie,im,it,rs,lv,li,lt,lu,mk,mt,md,mc,me,nl,no,pl,pt,ro,ru,sm,rs,sk,si,es,se,ch,ua,gb,va,rs,kr,ja,ml,so,ng,ci,uz,au,ye,mr,bf,ly,sn,";
    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("^[_a-zA-Z0-9-+]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,})$");

    /**
     * Null and empty input are rejected before the pattern runs.
     */
    public static boolean isEmailValid(String email) {
        return (!TextUtils.isEmpty(email) && EMAIL_PATTERN.matcher(email).matches());
    }

    /**
     * Sets the cached lists to null, so each reloads from its saved list on next use.
     */
    public static void destroyData() {
        // commonInfo and the play counter are not touched here.
        defaultOnlineRingtones = null;
        defaultOfflineRingtones = null;
        downloadRingtones = null;
    }
}
