/*
 * Stand-in for Google Play services analytics' Tracker (not served here): it keeps each hit it is
 * sent in memory, with the screen name set at the time, so a run can see what was tracked.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>(hit);
        copy.put("&cd", screenName);
        // Kept in memory; real trackers dispatch them.
        sent.add(copy);
    }
}
