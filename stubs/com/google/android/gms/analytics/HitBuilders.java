// Stand-in for Google Analytics (com.google.android.gms.analytics.HitBuilders; the served
// play-services-analytics 8.4.0 clashes with play-services-base 16). The builders only collect
// the values they are given into the hit map that build() returns.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        T set(String key, String value) {
            params.put(key, value);
            return (T) this;
        }

        /**
         * This stub keeps the whole string under one "campaignUrl" key, unlike Google Analytics,
         * which parses the utm parameters out of the URL into separate campaign fields.
         */
        public T setCampaignParamsFromUrl(String utmParams) {
            return set("campaignUrl", utmParams);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }
    }
}
