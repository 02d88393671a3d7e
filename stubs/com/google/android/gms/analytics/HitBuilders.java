// Stand-in for Google Analytics for Android, which no registry here serves.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ExceptionBuilder {
        private final Map<String, String> hit = new HashMap<String, String>(Map.of("&t", "exception"));

        public ExceptionBuilder setDescription(String description) {
            hit.put("&exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            hit.put("&exf", fatal ? "1" : "0");
            return this;
        }

        /**
         * Hands back the builder's own map, unlike the library, whose build returns a copy.
         */
        public Map<String, String> build() {
            return hit;
        }
    }
}
