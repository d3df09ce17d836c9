// Stand-in for the Google Analytics SDK's HitBuilders: build hits as plain parameter maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds event and screen-view hits as plain maps keyed by Analytics parameter names; each build
 * returns a fresh map, so later setter calls leave earlier hits unchanged.
 */
public class HitBuilders {
    public static final String HIT_TYPE = "&t";
    public static final String SCREEN_NAME = "&cd";
    public static final String EVENT_CATEGORY = "&ec";
    public static final String EVENT_ACTION = "&ea";
    public static final String EVENT_LABEL = "&el";
    public static final String EVENT_VALUE = "&ev";

    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder() {
            params.put(HIT_TYPE, "event");
        }

        public EventBuilder setCategory(String category) {
            params.put(EVENT_CATEGORY, category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put(EVENT_ACTION, action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put(EVENT_LABEL, label);
            return this;
        }

        public EventBuilder setValue(long value) {
            params.put(EVENT_VALUE, Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> params = new HashMap<>();
            params.put(HIT_TYPE, "screenview");
            return params;
        }
    }
}
