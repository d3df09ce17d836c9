/*
 * Fetches ringtone lists, suggestions, notifications, trending keywords and storage settings from
 * the server, and parses the JSON replies with Gson into model objects. getSource goes through
 * HttpRequest's in-memory response cache first and falls back to a direct request if that throws;
 * getSourceNonCache skips the cache. The top-new, top-down and keyword lists live in static
 * fields, are filled on first demand and are handed out as copies, and clearCache resets them.
 * When a fetch comes back empty and RingtonePreferences reports the server as active, bundled
 * default data is returned instead and is not stored. Most methods log failures and return an
 * empty list, an empty string, -1 or null rather than throwing.
 */
package com.dorrorix.kpop.ringtones.request;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.dorrorix.kpop.ringtones.MainApplication;
import com.dorrorix.kpop.ringtones.RingtonePreferences;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.defaultdata.DefaultDataLoader;
import com.dorrorix.kpop.ringtones.model.Notify;
import com.dorrorix.kpop.ringtones.model.ObjectJson;
import com.dorrorix.kpop.ringtones.model.OriginStorage;
import com.dorrorix.kpop.ringtones.model.Ringtone;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class HttpGetService {
    private static final String TAG = HttpGetService.class.getName();

    /**
     * Null until the first topnewRingtone call, and reset to an empty list by clearCache. Either
     * state makes the next call fetch again.
     */
    private static List<Ringtone> ringtoneTopNew;
    private static List<Ringtone> ringtoneTopDown;
    /**
     * Once filled from the server, the first entry is the "search_trends" header and the rest are
     * keywords.
     */
    private static List<Ringtone> keywords = new ArrayList<>();


    private static String getSource(AbsURL url) {
        return getSource(url, true);
    }

    /**
     * With useCache the response comes from HttpRequest's cache keyed by URL. If either path
     * throws, one direct server request is tried, and a second failure gives "".
     */
    public static String getSource(AbsURL url, boolean useCache) {
        try {
            if (useCache) {
                return HttpRequest.sendGetUseCache(url.url());
            } else {
                return HttpRequest.sendGetServer(url.url());
            }
        } catch (Exception e) {
            Commons.LOG(e, TAG, "Exception");
            try {
                return HttpRequest.sendGetServer(url.url());
            } catch (Exception e1) {
                Commons.LOG(e1, TAG, "Exception");
                return "";
            }

        }
    }

    /**
     * Retries the identical request once on an exception. isLoadError is passed through and
     * decides whether HttpRequest reports failures to Crashlytics.
     */
    public static String getSourceNonCache(AbsURL url, boolean isLoadError) {
        try {
            return HttpRequest.sendGetServer(url.url(), isLoadError);
        } catch (Exception e) {
            Commons.LOG(e, TAG, "Exception");
            try {
                return HttpRequest.sendGetServer(url.url(), isLoadError);
            } catch (Exception e1) {
                Commons.LOG(e1, TAG, "Exception");
                return "";
            }

        }
    }

    /**
     * Form-encodes the trimmed input as UTF-8 and then turns '+' into "%20". For example, "big
     * bang" becomes "big%20bang". A literal '+' in the input was already encoded to "%2B", so the
     * replace does not touch it.
     */
    private static String urlEncoder(String myurl) {
        String result = myurl;
        try {
            result = URLEncoder.encode(myurl.trim(), "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            // fall back to the unencoded input
        }
        return result;
    }

    /**
     * Search ringtone by name
     *
     * @param name The query for ringtone name
     * @param page The page
     * @return Ringtone list
     */
    public static List<Ringtone> searchRingtone(String name, int page) {
        // name must be non-null because trim is called on it directly.
        return getRingtones(URLBuilder.getInstance().search().with(urlEncoder(name.trim())).page(page));
    }

    /**
     * Get ringtone from server using URL
     *
     * @param url URL
     * @return Ringtone list
     */
    private static List<Ringtone> getRingtones(AbsURL url) {
        final List<Ringtone> ringtones = new ArrayList<>();
        try {
            final String strResult = getSource(url);

            // A failed request yields "", so parsing is skipped and an empty list is returned.
            if (strResult != null && !strResult.isEmpty()) {
                final Gson gson = new Gson();
                // The reply is read as an ObjectJson wrapper whose data list holds the ringtones.
                final ObjectJson<Ringtone> listRingtone = gson.fromJson(strResult, ObjectJson.getType(Ringtone.class));
                for (Ringtone ringtone : listRingtone.getData()) {
                    // What online(true) returns is what gets stored, so every ringtone from this
                    // path carries the online flag.
                    ringtones.add(ringtone.online(true));
                }
            }
        } catch (final Exception ex) {
            // An exception partway through the loop, for example a null data list, still returns
            // the ringtones added before it.
            Commons.LOG(ex, TAG, "Exception");
        }
        return ringtones;
    }

    /**
     * Get Top new ringtones
     *
     * @return Ringtone list
     */
    synchronized static public List<Ringtone> topnewRingtone() {
        // Refetches while the cached list is null or empty, so an empty server reply is retried on
        // the next call. The synchronized lock keeps concurrent first calls from fetching twice.
        if (isEmptyList(ringtoneTopNew)) {
            ringtoneTopNew = getRingtones(URLBuilder.getInstance().topnew());
            // The empty result stays in the field, so the defaults returned here are not cached.
            if (isGetFromDefault(ringtoneTopNew)) {
                return DefaultDataLoader.loadDefaultRingtonesTopnew(MainApplication.getInstance().getApplicationContext());
            }
        }
        // A copy, so callers can change their list without touching the cache.
        return makeClone(ringtoneTopNew);
    }

    /**
     * Get Top down(top favorite) ringtones
     *
     * @return Ringtone list
     */
    synchronized static public List<Ringtone> topdownRingtone() {
        // Same rules as topnewRingtone, applied to the top-down list and its own default data.
        if (isEmptyList(ringtoneTopDown)) {
            ringtoneTopDown = getRingtones(URLBuilder.getInstance().topdown());
            if (isGetFromDefault(ringtoneTopDown)) {
                return DefaultDataLoader.loadDefaultRingtonesTopDown(MainApplication.getInstance().getApplicationContext());
            }
        }
        return makeClone(ringtoneTopDown);
    }

    static public List<Ringtone> getSuggestion(String name, int limit) {
        List<Ringtone> ringtoneList = new ArrayList<>();
        try {
            // Encodes with URLEncoder directly, so spaces become '+' rather than urlEncoder's
            // "%20". limit is sent as the page size.
            final String strResult = getSource(URLBuilder.getInstance().suggestion().with(URLEncoder.encode(name.trim(), "UTF-8")).size(limit));
            if (strResult != null && strResult.length() > 0) {
                final Gson gson = new Gson();
                final ObjectJson<Ringtone> listRingtone = gson.fromJson(strResult, ObjectJson.getType(Ringtone.class));
                // Unlike getRingtones, suggestions are added without being marked online.
                ringtoneList.addAll(listRingtone.getData());
            }
        } catch (Exception e) {
            Commons.LOG(e, "getSuggestion", "Exception");
        }
        return ringtoneList;
    }

    static public List<Notify> getNotifies(String type, Set<String> ids) {
        List<Notify> notifies = new ArrayList<>();

        try {
            // The query window runs from the stored first-open time to the last-open time. Either
            // time falls back to the current time when it is missing.
            String from = String.valueOf(RingtonePreferences.getInstance().getLong("FirstOpenTime", System.currentTimeMillis()));
            String last = String.valueOf(RingtonePreferences.getInstance().getLong("LastOpenTime", System.currentTimeMillis()));

            //Call to server
            String strResult = getSourceNonCache(URLBuilder.getInstance().notifies()
                    .from(from)
                    .to(last)
                    .type(type)
                    .sent(Commons.join(",", ids))
                    .end(), false);
            // The ids are sent to the server as a comma-joined list and are also filtered out
            // here. An empty set skips the filter.
            if (strResult != null && strResult.length() > 0) {
                Gson gson = new Gson();
                ObjectJson<Notify> listNotify = gson.fromJson(strResult, ObjectJson.getType(Notify.class));
                if (!ids.isEmpty()) {
                    for (Notify notify : listNotify.getData()) {
                        // Skips any notification whose id is already in ids.
                        if (ids.contains(notify.getId())) {
                            continue;
                        }

                        notifies.add(notify);
                    }
                } else {
                    notifies.addAll(listNotify.getData());
                }
            }
        } catch (Exception e) {
            Commons.LOG(e, "getNotifies", "Exception");
        }
        return notifies;
    }

    /**
     * Returns a copy of the cached list, so clearCache never empties a list on screen.
     */
    synchronized static public List<Ringtone> getKeywords() {
        // A non-empty cache is served as a copy without a request.
        if (keywords != null && keywords.size() > 0)
            return makeClone(keywords);
        // Reset before fetching, so an exception leaves the cache empty and the next call tries
        // again.
        keywords = new ArrayList<>();
        try {
            String strResult = getSource(URLBuilder.getInstance().keywords());
            if (strResult != null && strResult.length() > 0) {
                Gson gson = new Gson();
                // Each entry is parsed as a raw map because only its "keyword" field is read.
                ObjectJson<LinkedTreeMap> listKeyword = gson.fromJson(strResult, ObjectJson.getType(LinkedTreeMap.class));
                if (listKeyword.getData().size() > 0) {
                    // Only the first entry's "keyword" value is used, as a comma-separated string.
                    // If that value is not a String, the cast throws before anything is added, and
                    // keywords stays empty.
                    String value = (String) listKeyword.getData().get(0).get("keyword");
                    keywords.add(Ringtone.newRingtone("", "search_trends", null));
                    String[] values = value.split(",");
                    // Each piece is trimmed. For example, "a, b ,c" gives the header plus "a", "b"
                    // and "c". Consecutive commas produce an entry with an empty name.
                    for (int i = 0; i < values.length; i++) {
                        String keyword = values[i].trim();
                        keywords.add(Ringtone.newRingtone("", keyword, ""));
                    }
                }
            }
        } catch (Exception e) {
            Commons.LOG(e, "getKeywords", "Exception");
        }
        // The defaults are returned without being stored, so keywords stays empty and the next
        // call fetches again. They get the same "search_trends" header entry as the server's.
        if (isGetFromDefault(keywords)) {
            List<Ringtone> defaults = DefaultDataLoader.loadDefaultKeywords(MainApplication.getInstance().getApplicationContext());
            defaults.add(0, Ringtone.newRingtone("", "search_trends", null));
            return defaults;
        }
        return makeClone(keywords);
    }

    /**
     * Returns the milliseconds needed to connect to fileUrl and open its response stream, without
     * reading the body. The connect timeout is 2000 ms, the read timeout 1000 ms, and any failure
     * gives -1.
     */
    public static long timeToGetFile(String fileUrl) {
        long startTime = -1;
        long endTime = -1;
        HttpURLConnection urlConnection = null;
        try {
            startTime = System.currentTimeMillis();
            URL url = new URL(fileUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(1000);
            urlConnection.setConnectTimeout(2000);
            urlConnection.connect();
            InputStream stream = urlConnection.getInputStream();
            stream.close();
            urlConnection.disconnect();
            endTime = System.currentTimeMillis();
            // For example, a start of 1000 and an end of 1350 returns 350.
            return endTime - startTime;
        } catch (Exception e) {
            try {
                if (urlConnection != null) urlConnection.disconnect();
                Commons.LOG(e, "timeToGetFile");
                return -1;
            } catch (Exception e1) {
                Commons.LOG(e1, "timeToGetFile");
            }
        }
        return -1;
    }

    public static void sendFeedback(String mail) {
        // The mail address goes into the request URL; the reply is ignored.
        getSourceNonCache(URLBuilder.getInstance().feedback(urlEncoder(mail)), false);
    }

    /**
     * Bypasses getSource and the cache. isLoadError is false, so failures are not reported to
     * Crashlytics. Returns null when the reply is empty or parsing fails.
     */
    public static OriginStorage getOriginStorage() {
        OriginStorage storage = null;
        try {
            String strResult = HttpRequest.sendGetServer(URLBuilder.getInstance().originStorage(), false);

            if (strResult != null && strResult.length() > 0) {
                final Gson gson = new Gson();
                storage = gson.fromJson(strResult, OriginStorage.getType());
            }
        } catch (Exception e) {
            Commons.LOG(e, "getOriginStorage");
        }

        return storage;
    }

    public static void clearCache() {
        // keywords is emptied in place while the top lists are replaced. Copies already handed out
        // are unaffected either way, and each getter refetches on its next call.
        keywords.clear();
        ringtoneTopDown = new ArrayList<>();
        ringtoneTopNew = new ArrayList<>();
    }

    private static boolean isEmptyList(List list) {
        return list == null || list.isEmpty();
    }

    private static boolean isGetFromDefault(List list) {
        // True only when the list is empty and the preferences mark the server as active.
        return isEmptyList(list) && RingtonePreferences.getInstance().isActiveServer();
    }

    private static List<Ringtone> makeClone(List<Ringtone> original) {
        return new ArrayList<>(original);
    }
}
