/*
 * Each builder collects a hit's fields into a map that build() copies; keys are plain names like
 * "hitType", unlike Google Analytics, which uses Measurement Protocol keys like "&t".
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders (Google Play services, not available here): they
 * collect the hit's fields into a map for {@link Tracker#send}, which drops it.
 */
public class HitBuilders {
    private HitBuilders() {
    }

    /**
     * Fields shared by every hit type.
     */
    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> fields = new HashMap<String, String>();

        protected HitBuilder(String hitType) {
            fields.put("hitType", hitType);
        }

        @SuppressWarnings("unchecked")
        protected T set(String name, String value) {
            fields.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setCategory(String category) {
            return set("category", category);
        }

        public TimingBuilder setValue(long value) {
            return set("value", String.valueOf(value));
        }

        public TimingBuilder setVariable(String variable) {
            return set("variable", variable);
        }

        public TimingBuilder setLabel(String label) {
            return set("label", label);
        }
    }
}
