/*
 * Launch tests for Main. Each starts the app with a config body, then checks the first screen and
 * the stored row. The cases cover an online launch, an offline launch, a server reporting a newer
 * version, and a changed config id over an existing row.
 */
package com.renmero.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTest {

    @Test
    public void onlineLaunchShowsNewsStoresConfigAndTracksScreen() throws Exception {
        Main main = launch(config(7, 0, 1), true);

        // With optmenu 0 the news URL loads, and the update panel stays hidden because versioncode
        // 1 is not above the installed one.
        assertEquals("http://news.example", shadowOf(FragmentMain.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, FragmentMain.webView.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.scrollupdate).getVisibility());
        Tracker tracker = ((AnalyticsTracking) main.getApplication()).getTracker(AnalyticsTracking.TrackerName.APP_TRACKER);
        // Exactly one screen view is sent, and its screen name is the package name.
        assertEquals(1, tracker.sent.size());
        assertEquals("com.renmero.info", tracker.sent.get(0).get("&cd"));
        // A new BotIjoDB reads the same stored table, so this shows that cfid 7 was inserted into
        // the empty table.
        assertEquals(7, new BotIjoDB(main).SelectIDConfig());
    }

    @Test
    public void offlineLaunchShowsNoConnectionText() throws Exception {
        Main main = launch(config(7, 0, 1), false);

        TextView info = main.findViewById(R.id.info);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(info.getText().toString().startsWith("Ops... It looks like you do not have an internet connection."));
        // Offline, nothing is loaded at all, not even the news page.
        assertNull(shadowOf(FragmentMain.webView).getLastLoadedUrl());
    }

    @Test
    public void newerVersionOnServerOffersUpdateInsteadOfPage() throws Exception {
        // versioncode 2 exceeds the installed code, so FragmentMain receives the body and shows
        // its fields instead of loading a page.
        Main main = launch(config(7, 0, 2), true);

        assertEquals(View.VISIBLE, main.findViewById(R.id.scrollupdate).getVisibility());
        String text = ((TextView) main.findViewById(R.id.infoupdate)).getText().toString();
        assertTrue(text, text.contains("Version Code : 2") && text.contains("Version Name : 1.2")
                && text.contains("Build Date : 2026-12-01") && text.contains("Faster pages"));
        assertEquals("Download And Install", ((Button) main.findViewById(R.id.updateButton)).getText().toString());
        assertNull(shadowOf(FragmentMain.webView).getLastLoadedUrl());
    }

    @Test
    public void changedConfigIdUpdatesStoredConfigAndOptmenuOneLoadsIndex() throws Exception {
        // Storing cfid 3 first makes launch take the update branch instead of insert.
        new BotIjoDB(RuntimeEnvironment.getApplication()).insertconfig(3, 0, "b", "i");
        Main main = launch(config(4, 1, 1), true);

        assertEquals(4, new BotIjoDB(main).SelectIDConfig());
        assertEquals(1, Main.optmenu);
        // optmenu 1 loads the site root instead of the news page.
        assertEquals("http://stafa.example/", shadowOf(FragmentMain.webView).getLastLoadedUrl());
    }
}
