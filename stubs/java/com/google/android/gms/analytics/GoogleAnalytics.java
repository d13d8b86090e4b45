package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google Analytics (Google Play services, not available here): it hands out trackers
 * that send nothing anywhere.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /**
     * One instance per process, whatever context is passed.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Nothing is sent whether the app opts out or not.
     */
    public void setAppOptOut(boolean optOut) {
    }

    /**
     * The configuration resource is not read: the tracker it would configure sends nothing.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /**
     * No screen view is reported.
     */
    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
