// Stand-in for Google Analytics' HitBuilders (plain replacement: the real SDK can't be had here).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> m = new HashMap<>();
            m.put("&t", "screenview");
            return m;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> m = new HashMap<>();

        public EventBuilder() {
            m.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            m.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            m.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            m.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            m.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(m);
        }
    }
}
