/*
 * Application subclass that gives out one analytics Tracker per TrackerName. Each tracker is
 * created through GoogleAnalytics the first time it is asked for, and the same cached instance is
 * returned after that.
 */
package com.renmero.info;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsTracking extends Application {
    private static String trackingid = "UA-XXXXXXXX-X";

    public enum TrackerName {
        APP_TRACKER
    }

    private HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    /**
     * Marked synchronized so that two callers asking at the same moment cannot both create a
     * tracker for the same name.
     */
    public synchronized Tracker getTracker(TrackerName name) {
        if (!trackers.containsKey(name)) {
            trackers.put(name, GoogleAnalytics.getInstance(this).newTracker(trackingid));
        }
        return trackers.get(name);
    }
}
