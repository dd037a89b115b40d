/*
 * Tests how FragmentMain's WebView client handles clicked links after launch. With optmenu 1,
 * links on stafa.example load in place and market: links open the store. Other links are handled
 * by the kind that StafaServer's check reports: a plain page opens the browser, an mp3 gets a
 * Download/Play dialog, and a 4shared link gets a Premium/Open dialog. With optmenu 0, links are
 * left to the WebView, and a click while offline shows the no-connection text.
 */
package com.renmero.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class LinkTest extends AppTest {
    /**
     * Its %20 decodes to a space, giving the saved name "My Song.mp3". The .mp3 ending on a host
     * other than 4shared makes check report both download and play as true.
     */
    private static final String SONG = "http://other.example/music/My%20Song.mp3";

    /**
     * Every dialog here has Cancel as its negative button. The positive and neutral labels name
     * the kind of link.
     */
    private static void assertButtons(AlertDialog dialog, String positive, String neutral) {
        assertEquals(positive, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(neutral, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void siteLinksLoadInPlaceAndMarketLinksOpenTheStore() throws Exception {
        Main main = launch(config(7, 1, 1), true);

        // true means the client loaded the URL itself instead of letting the WebView navigate.
        assertTrue(click("http://stafa.example/page2"));
        assertEquals("http://stafa.example/page2", shadowOf(FragmentMain.webView).getLastLoadedUrl());
        assertTrue(click("market://details?id=com.example"));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example", store.getDataString());
    }

    @Test
    public void checkedLinkThatIsNotAudioOpensInTheBrowser() throws Exception {
        Main main = launch(config(7, 1, 1), true);

        assertTrue(click("http://other.example/page.html"));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/page.html", browser.getDataString());
        // The link is neither mp3 nor 4shared, so the browser opens without a dialog first.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void audioLinkDownloadsIntoDownloadsAndToastsOnCompletion() throws Exception {
        Main main = launch(config(7, 1, 1), true);
        click(SONG);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertButtons(dialog, "Download", "Play");

        // Download enqueues exactly one request. Its description is the decoded file name, its
        // destination is the Download directory, and a toast confirms the start.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals(SONG, request.getUri().toString());
        assertEquals("My Song.mp3", request.getDescription().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/My Song.mp3"));
        assertEquals("Download Starting", ShadowToast.getTextOfLatestToast());

        // A completion broadcast without a download id only shows a toast and starts no activity.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals("Download Completed! Check in Download directory", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void audioLinkPlaysAsAudio() throws Exception {
        Main main = launch(config(7, 1, 1), true);
        click(SONG);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals(SONG, play.getDataString());
    }

    @Test
    public void fourSharedLinkShowsTheLinkWithPremiumAndOpen() throws Exception {
        launch(config(7, 1, 1), true);
        // The host ends in .4shared.com, so check reports download and play as false even though
        // the file is an .mp3.
        click("http://www.4shared.com/mp3/abc/song.mp3");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertButtons(dialog, "4shared Premium", "Open");
        // The dialog's content view is an EditText holding the clicked link.
        EditText link = (EditText) shadowOf(dialog).getView();
        assertEquals("http://www.4shared.com/mp3/abc/song.mp3", link.getText().toString());
    }

    @Test
    public void optmenuZeroLeavesLinksToTheWebView() throws Exception {
        Main main = launch(config(7, 0, 1), true);

        // false means the client does not take the link, so the news page stays the last loaded
        // URL and no activity starts.
        assertFalse(click("http://other.example/page.html"));
        assertEquals("http://news.example", shadowOf(FragmentMain.webView).getLastLoadedUrl());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void linkWhileOfflineShowsNoConnectionText() throws Exception {
        Main main = launch(config(7, 1, 1), true);
        // Connectivity is cut after launch, and the click still sees it, because offline state is
        // checked per click.
        goOffline(main);

        assertTrue(click("http://other.example/page.html"));
        TextView info = main.findViewById(R.id.info);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(info.getText().toString().startsWith("Ops... It looks like you do not have an internet connection."));
        // The WebView is hidden so the info text takes the page's place.
        assertEquals(View.GONE, FragmentMain.webView.getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
