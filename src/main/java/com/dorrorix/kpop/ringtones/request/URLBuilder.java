/*
 * Turns config values and format patterns into request addresses for the app's server, its notify
 * server and its file storage. The static strings are patterns and defaults that are set from
 * outside. One shared instance, which newInstance replaces, holds the server, storage, notify
 * server and language that each URL uses. Fixed REST calls go through rest, which appends lang,
 * the device id and a token to the caller's values, and fixed wraps the result. SearchURL,
 * NotifyURL and DownloadURL are inner builders that read their enclosing instance when they build
 * an address.
 */
package com.dorrorix.kpop.ringtones.request;

import com.dorrorix.kpop.ringtones.MainApplication;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.model.CommonInfo;

import java.util.Arrays;

/**
 * Builds the server, notify and storage addresses. The static fields are set by
 * Commons.initPrivateKey and the config; one instance holds the server, storage and language of
 * the current config.
 */
public class URLBuilder {
    /**
     * Results per search page.
     */
    public static final int PAGE_SIZE = 10;

    public static String urlCountry;
    public static String urlServerInfo;
    public static String urlServerInfo2;
    public static String urlDefaultInfo;

    public static String DEFAULT_SERVER;
    public static String SERVER_FAILED;
    public static String DEFAULT_SERVER_NTF;
    public static String DEFAULT_STORAGE;
    public static String STORAGE_CONF1;
    public static String STORAGE_CONF2;
    public static String STORAGE_FAILED;

    /**
     * Format for search and suggestion addresses: it receives base, query, lang, offset, limit,
     * device id and token, in that order.
     */
    public static String pattern;
    /**
     * The patterns passed to rest get their own values first and then lang, device id and token,
     * so their placeholders must follow that order.
     */
    public static String keywordPattern;
    /**
     * Receives lang, from, to, type, sent, device id and token, in that order, and is appended to
     * serverNtf.
     */
    public static String notifyPattern;
    public static String downloadPattern;
    public static String topdownPattern;
    public static String topnewPattern;
    public static String moreAppPattern;
    public static String clickadvertis;
    public static String requestRingtone;
    public static String feedbackPattern;
    /**
     * Takes only lang.
     */
    public static String originStoragePattern;

    /**
     * newInstance overwrites this, but URL objects made earlier keep the builder they came from.
     */
    private static URLBuilder instance;

    private String server;
    private String storage;
    private String serverNtf;
    /**
     * Language and country, e.g. "en_OT".
     */
    private String lang;

    /**
     * The three addresses are taken from the config here, and lang is joined with the country, so
     * "en" and "OT" give "en_OT".
     */
    private URLBuilder(CommonInfo info, String lang, String country) {
        this.server = info.getServer();
        this.storage = info.getStorage();
        this.serverNtf = info.getServerNtf();
        this.lang = lang + "_" + country;
    }

    /**
     * Every later getInstance call returns this new builder.
     */
    public static URLBuilder newInstance(CommonInfo info, String lang, String country) {
        instance = new URLBuilder(info, lang, country);
        return instance;
    }

    /**
     * Before the config task has built one, the defaults of an empty config are used.
     */
    public static URLBuilder getInstance() {
        if (instance == null) {
            newInstance(new CommonInfo(), "en", "OT");
        }
        return instance;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getStorage() {
        return storage;
    }

    /**
     * The storage prefix that download URLs use from now on.
     */
    public void setStorageOrigin(String storageOrigin) {
        // Only this instance changes, so a later newInstance starts again from the config's
        // storage. DownloadURL objects that were already given a path keep the old prefix.
        this.storage = storageOrigin;
    }

    private String format(String format, Object... args) {
        return String.format(format, args);
    }

    public SearchURL search() {
        // The base is fixed now, while lang and the token are read again each time url() runs.
        return new SearchURL(server + "search");
    }

    public SearchURL suggestion() {
        return new SearchURL(server + "suggestion");
    }

    public AbsURL topnew() {
        // fixed captures the string at this moment, so the lang and token inside it are the ones
        // current at this call.
        return fixed(rest(topnewPattern));
    }

    public AbsURL topdown() {
        return fixed(rest(topdownPattern));
    }

    public AbsURL keywords() {
        return fixed(rest(keywordPattern));
    }

    public NotifyURL notifies() {
        return new NotifyURL();
    }

    public DownloadURL download() {
        return new DownloadURL();
    }

    public AbsURL moreApps() {
        return fixed(rest(moreAppPattern));
    }

    public AbsURL clickAdvertis(String id) {
        return fixed(rest(clickadvertis, id));
    }

    public AbsURL getRequestUrl(ModelRequest model) {
        return fixed(rest(requestRingtone, model.getRequestType(), model.getTitle(), model.getSinger(),
                model.getEmail()));
    }

    public AbsURL feedback(String text) {
        return fixed(rest(feedbackPattern, text));
    }

    public String originStorage() {
        return format(originStoragePattern, lang);
    }

    /**
     * A server address from a pattern whose values are the given ones, then lang, mobile id and
     * token.
     */
    private String rest(String pattern, Object... values) {
        // copyOf returns an array three slots longer with the values at the front, e.g.
        // rest(clickadvertis, "7") formats ("7", lang, ANDROID_ID, token).
        Object[] args = Arrays.copyOf(values, values.length + 3);
        args[values.length] = lang;
        args[values.length + 1] = MainApplication.ANDROID_ID;
        args[values.length + 2] = Commons.getToken(null);
        // The formatted part is appended to the server prefix, so these patterns hold only the
        // path and query.
        return server + format(pattern, args);
    }

    private static AbsURL fixed(final String url) {
        return new AbsURL() {
            @Override
            public String url() {
                return url;
            }
        };
    }

    /**
     * Search and suggestion: the query, then a page (of PAGE_SIZE) or a size.
     */
    public class SearchURL extends AbsURL {
        private final String base;
        private String query = "";
        private int offset = 0;
        private int limit = PAGE_SIZE;

        private SearchURL(String base) {
            this.base = base;
        }

        public SearchURL with(String query) {
            this.query = query;
            return this;
        }

        /**
         * Pages start at 1.
         */
        public SearchURL page(int page) {
            // The offset counts results, not pages: page 1 gives offset 0 and page 3 gives offset
            // 20, both with limit PAGE_SIZE.
            this.offset = (page - 1) * PAGE_SIZE;
            this.limit = PAGE_SIZE;
            return this;
        }

        public SearchURL size(int size) {
            // Asks for the first size results in one call, e.g. size(5) gives offset 0 and limit
            // 5, and replaces any page set earlier.
            this.offset = 0;
            this.limit = size;
            return this;
        }

        @Override
        public String url() {
            return format(pattern, base, query, lang, offset, limit, MainApplication.ANDROID_ID, Commons.getToken(null));
        }
    }

    public class NotifyURL extends AbsURL {
        private String from = "";
        private String to = "";
        private String type = "";
        private String sent = "";

        public NotifyURL from(String from) {
            this.from = from;
            return this;
        }

        public NotifyURL to(String to) {
            this.to = to;
            return this;
        }

        public NotifyURL type(String type) {
            this.type = type;
            return this;
        }

        public NotifyURL sent(String sent) {
            this.sent = sent;
            return this;
        }

        public NotifyURL end() {
            return this;
        }

        @Override
        public String url() {
            // Filters that were never set are formatted as empty strings.
            return serverNtf + format(notifyPattern, lang, from, to, type, sent, MainApplication.ANDROID_ID, Commons.getToken(null));
        }
    }

    /**
     * with(path) gives the mp3 address under the storage prefix; callbackWith(id) reports a
     * download to the server.
     */
    public class DownloadURL extends AbsURL {
        private String url = "";

        public DownloadURL with(String path) {
            // The storage prefix is read now, so a later setStorageOrigin does not change this
            // URL.
            this.url = storage + path;
            return this;
        }

        public DownloadURL callbackWith(String id) {
            // Replaces any path set by with; whichever of with and callbackWith runs last decides
            // the address.
            this.url = rest(downloadPattern, id);
            return this;
        }

        @Override
        public String url() {
            return url;
        }
    }
}
