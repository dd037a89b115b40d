/*
 * Base class for the Robolectric tests. launch starts a StafaServer with the given config body,
 * sets up Main, and drains the main looper so the config fetch and fragment are finished before
 * assertions. Subclasses drive the page with click, goOffline and idle, and stopServer shuts the
 * server down after each test.
 */
package com.renmero.info;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stafa.StafaServer;

/** Starts Main as the launcher does, against the stand-in server; AsyncTasks run at once. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private StafaServer server;
    ActivityController<Main> controller;

    /**
     * Sends versioncode as a quoted string and versionname as "1.<versioncode>". For example,
     * config(7, 0, 2) gives cfid 7, optmenu 0, versioncode "2" and versionname "1.2".
     */
    static String config(int cfid, int optmenu, int versioncode) {
        return "{\"cfid\":" + cfid + ",\"optmenu\":" + optmenu + ",\"banner\":\"ca-app-pub-1/1\","
                + "\"interstitial\":\"ca-app-pub-1/2\",\"versioncode\":\"" + versioncode + "\","
                + "\"versionname\":\"1." + versioncode + "\",\"date\":\"2026-12-01\",\"news\":\"<b>Faster pages</b>\"}";
    }

    Main launch(String config, boolean online) throws Exception {
        server = new StafaServer(config);
        // AsyncTasks run on the calling thread, so getconfig finishes inside setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(Main.class);
        // Connectivity must be cut before setup, because onCreate checks it only once.
        if (!online) {
            goOffline(controller.get());
        }
        Main main = controller.setup().get();
        idle();
        return main;
    }

    static void goOffline(Main main) {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Clicks a link on the page, as the WebView hands it to its client. */
    static boolean click(String url) {
        // Calls the client's hook directly. true means the app handled the link itself; false
        // leaves it to the WebView.
        boolean overridden = shadowOf(FragmentMain.webView).getWebViewClient().shouldOverrideUrlLoading(FragmentMain.webView, url);
        idle();
        return overridden;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        // Stopping also clears the proxy properties the server set, so each test starts without
        // them.
        server.stop();
    }
}
