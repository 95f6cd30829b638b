// Stand-in for the analytics service's hit builders (com.google.android.gms.analytics.HitBuilders):
// a_2 builds an event hit, d a screen-view hit. A hit is a map of its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    // Event hit builder.
    public static class a_2 {

        private final Map<String, String> hit = new HashMap<>();

        public a_2() {
            hit.put("type", "event");
        }

        // Category.
        public a_2 a(String category) {
            hit.put("category", category);
            return this;
        }

        // Action.
        public a_2 b(String action) {
            hit.put("action", action);
            return this;
        }

        // Label.
        public a_2 c(String label) {
            hit.put("label", label);
            return this;
        }

        // Builds the hit.
        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }

    // Screen-view hit builder.
    public static class d {

        // Builds the hit.
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "screenview");
            return hit;
        }
    }
}
