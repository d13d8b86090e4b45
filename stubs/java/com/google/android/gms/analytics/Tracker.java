package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker (Google Play services, not available here): hits are
 * accepted and dropped, nothing is sent.
 */
public class Tracker {
    Tracker() {
    }

    public void send(Map<String, String> hit) {
    }
}
