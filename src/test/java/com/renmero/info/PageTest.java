/*
 * Tests page behaviour after launch: the update button's APK download and the installer it leads
 * to, the WebView client's progress, SSL and error handling, when the interstitial is shown
 * relative to the stored last-ad time, and how Back walks the WebView history before closing Main.
 */
package com.renmero.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class PageTest extends AppTest {

    @Test
    public void updateButtonDownloadsTheApkAndOpensTheInstallerOnce() throws Exception {
        Main main = launch(config(7, 0, 2), true);

        main.findViewById(R.id.updateButton).performClick();
        idle();
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        // The APK name is the package name plus "_latest.apk" on the site, and it is saved under
        // Download.
        assertEquals("http://stafa.example/com.renmero.info_latest.apk", request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/com.renmero.info_latest.apk"));

        // The activity goes through stop and restart before the completions arrive, so completion
        // handling is exercised after a return.
        controller.pause().stop().restart().start().resume(); // the user leaves and comes back
        // An unrelated second download; its completion must only show a toast, not open the
        // installer.
        long song = dm.enqueue(new DownloadManager.Request(Uri.parse("http://other.example/song.mp3")));
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, song));
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Download Completed! Check in Download directory", ShadowToast.getTextOfLatestToast());

        // Id 0 matches the APK request here, so this completion opens the package installer on the
        // downloaded file.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/Download/com.renmero.info_latest.apk"));
        // Exactly one activity starts, the installer; the earlier song completion started none.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pageLoadShowsProgressErrorsAndCancelsSslErrors() throws Exception {
        Main main = launch(config(7, 0, 1), true);
        WebViewClient client = shadowOf(FragmentMain.webView).getWebViewClient();
        View progress = main.findViewById(R.id.progressBar);

        // The progress bar is visible from page start until page finish.
        client.onPageStarted(FragmentMain.webView, "http://news.example", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(FragmentMain.webView, "http://news.example");
        assertEquals(View.GONE, progress.getVisibility());

        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(FragmentMain.webView, handler, null);
        // The SSL error is cancelled, so the page does not proceed.
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());

        // Code -2 is WebViewClient.ERROR_HOST_LOOKUP. It maps to its own sentence, and the
        // "lookup" description does not appear in the text.
        client.onReceivedError(FragmentMain.webView, -2, "lookup", "http://news.example");
        assertEquals("Ops... It looks like Error Pages.\nServer or proxy hostname lookup failed\nPlease Try again",
                ((TextView) main.findViewById(R.id.info)).getText().toString());
        assertEquals(View.GONE, FragmentMain.webView.getVisibility());
    }

    @Test
    public void interstitialShowsWhenTheLastAdIsOlderThanFiveMinutes() throws Exception {
        BotIjoDB db = new BotIjoDB(RuntimeEnvironment.getApplication());
        db.insertconfig(7, 0, "ca-app-pub-1/1", "ca-app-pub-1/2");
        long before = System.currentTimeMillis();
        // Backdates lastads by 301000 ms, which is 5 min 1 s, just over five minutes, so the ad is
        // due at launch.
        db.getWritableDatabase().execSQL("UPDATE appconfig SET lastads = ?", new Object[]{before - 301000});

        launch(config(7, 0, 1), true);
        // The ad is no longer loaded because showing used it up, and the time was stamped at or
        // after launch.
        assertFalse(Main.interstitial.isLoaded());
        assertTrue(db.lasttime() >= before);
    }

    @Test
    public void interstitialWaitsWithinFiveMinutes() throws Exception {
        // With the row just stored at launch, the click comes within five minutes.
        launch(config(7, 1, 1), true);
        long stored = new BotIjoDB(RuntimeEnvironment.getApplication()).lasttime();

        click("http://stafa.example/page2");
        assertTrue(Main.interstitial.isLoaded());
        // The ad stays loaded and lasttime is unchanged, so no interstitial was shown.
        assertEquals(stored, (long) new BotIjoDB(RuntimeEnvironment.getApplication()).lasttime());
    }

    @Test
    public void backGoesBackInTheWebViewThenClosesMain() throws Exception {
        Main main = launch(config(7, 1, 1), true);
        ShadowWebView web = shadowOf(FragmentMain.webView);
        web.pushEntryToHistory(web.getLastLoadedUrl()); // as the WebView records each page it shows
        click("http://stafa.example/page2");
        web.pushEntryToHistory(web.getLastLoadedUrl());

        main.onBackPressed();
        // The first Back returns to the root page that optmenu 1 loaded and keeps Main open. The
        // second Back, with no history left, finishes Main.
        assertEquals("http://stafa.example/", FragmentMain.webView.getOriginalUrl());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
