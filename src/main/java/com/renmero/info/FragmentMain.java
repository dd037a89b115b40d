/*
 * Shows either a web browser for a site chosen by Main.optmenu or an update notice, depending on
 * the "json" argument the fragment is created with. Inside the browser, a custom WebViewClient
 * sends each clicked link back into the browser, to an external app, or to a background POST that
 * asks a server whether the link is an audio file, and it builds a choice dialog from the JSON
 * reply. Files are fetched through DownloadManager. One broadcast receiver, registered in onCreate
 * and removed in onDestroy, either opens the installer for the update download or shows a
 * completion toast. The last-ad time in BotIjoDB limits interstitials to one per five-minute
 * interval.
 */
package com.renmero.info;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMain extends Fragment {
    /**
     * Static so that canGoBack and goBack can reach the current browser without an instance; it
     * holds the view from the latest onCreateView.
     */
    public static WebView webView;
    private static String ua = "Mozilla/5.0 (Linux; Android 5.0; SAMSUNG SM-G900H Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) SampleAppNetwork/2.1 Chrome/34.0.1847.76 Mobile Safari/537.36";
    public String urlindex = "http://stafa.example/";
    public String urlnews = "http://news.example";
    /**
     * Minimum gap between interstitials, in milliseconds: 300000 ms is five minutes.
     */
    private int timelimit = 300000;
    private String texterror;
    private TextView info, infoupdate;
    private BotIjoDB appconfig;
    private ProgressBar progress;
    private View rootView;
    private DownLoadComplte mDownload;
    private DownloadManager dManager;
    /**
     * Fixed file name shared by the update download request and the installer intent, so both
     * point at the same file in public Downloads.
     */
    private String jsonupdate, flupdt = "com.renmero.info_latest.apk";
    private File path = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS);
    private File ftinstl = new File(Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS)+"/"+flupdt);
    /**
     * Set only once the update download has been queued; together with updateid, it lets the
     * receiver tell the update file apart from other finished downloads.
     */
    private boolean updating = false;
    private long updateid = -1;
    /**
     * Passed to DloadFiles, which adds a Cookie header only when this is non-null.
     */
    private String cookie = null;
    private Button updateButton;
    private ScrollView scrollupdate;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        info = (TextView) rootView.findViewById(R.id.info);
        // Every content view starts hidden, and exactly one is revealed below: the offline text,
        // the browser or the update panel.
        info.setVisibility(View.GONE);
        webView = (WebView) rootView.findViewById(R.id.view_web);
        webView.setVisibility(View.GONE);
        progress =(ProgressBar) rootView.findViewById(R.id.progressBar);
        progress.setVisibility(View.GONE);
        appconfig = new BotIjoDB(getActivity());
        scrollupdate = (ScrollView) rootView.findViewById(R.id.scrollupdate);
        scrollupdate.setVisibility(View.GONE);
        infoupdate = (TextView) rootView.findViewById(R.id.infoupdate);
        updateButton = (Button) rootView.findViewById(R.id.updateButton);
        
        if(!isOnline()){
            texterror = "Ops... It looks like you do not have an internet connection.\n"+
                    "Please check your internet connection";
            info.setVisibility(View.VISIBLE);
            info.setText(texterror);
        } else {
        	// Analytics
            Tracker t = ((AnalyticsTracking) getActivity().getApplication()).getTracker(
            	    AnalyticsTracking.TrackerName.APP_TRACKER);
            	t.setScreenName("com.renmero.info");
            	t.send(new HitBuilders.AppViewBuilder().build());
        	// Last update
            jsonupdate = getArguments().getString("json");
            if ("false".equals(jsonupdate)){
            	if (Main.optmenu != 0){
            		view_web(urlindex);
            	} else {
            		view_web(urlnews);
            	}
            } else {
            	UpdtInfo(jsonupdate);
            }
        }
        return rootView;
    }

    /**
     * Fills the panel only after all four keys parse, so a missing key throws JSONException and
     * leaves the update panel hidden with no message. The version code arrives as a string and is
     * converted to an int.
     */
    public void UpdtInfo(String jsonupdate){
        try {
            JSONObject jsonObj = new JSONObject(jsonupdate);
            int versioncode = Integer.parseInt(jsonObj.getString("versioncode"));
            String versionname = jsonObj.getString("versionname");
            String date = jsonObj.getString("date");
            String news = jsonObj.getString("news");
            String infotxt = "New version has been available<br/>Version Code : "+versioncode+"<br/>Version Name : "+versionname+"<br/>Build Date : "+date+"<br/>"+news;

            scrollupdate.setVisibility(View.VISIBLE);
            infoupdate.setText(Html.fromHtml(infotxt));
            updateButton.setText("Download And Install");
            updateButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    // A new task is created on each click, because an AsyncTask instance can run
                    // only once.
                    new InstlUpdt().execute();
                }
            });
        } catch (JSONException e) {}
    }

    /**
     * Settings and clients are set again on every call, including calls made from
     * shouldOverrideUrlLoading for in-site links, so each in-site navigation also runs the ad
     * check below.
     */
    @SuppressLint({ "SetJavaScriptEnabled" })
    public void view_web (String urlclick){
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setUserAgentString(ua);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new StafaWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setSupportMultipleWindows(false);
        webView.loadUrl(urlclick);
        
        Long lastads = appconfig.lasttime();
        Long timenow = System.currentTimeMillis();
        // With no stored time, the gap counts as zero, so no ad is shown.
        if (lastads == null){
        	lastads = timenow;
        }
        
        // Example: a stored time of 1,000,000 and a current time of 1,400,000 give 1,400,000 >
        // 1,300,000, so the interstitial shows; at 1,200,000 it would not.
        if(timenow > (lastads+timelimit)){

        Main.displayInterstitial();
        }
    }

    public void plyr(String source, String Mime){
        Uri sources = Uri.parse(source);
        Intent plyrIntent = new Intent (Intent.ACTION_VIEW);
        plyrIntent.setDataAndType (sources, Mime+"/*");
        startActivity (plyrIntent);
    }

    /**
     * Maps a WebViewClient error code to a readable message, or returns null for any other code;
     * string concatenation then shows that null as the text "null".
     */
    private String PageError(int errorCode) {
        String message=null;
        if (errorCode==WebViewClient.ERROR_AUTHENTICATION) {
            message = "User authentication failed on server";
        }else if (errorCode==WebViewClient.ERROR_TIMEOUT) {
            message = "The server is taking too much time to communicate. Try again later.";
        }else if (errorCode==WebViewClient.ERROR_TOO_MANY_REQUESTS) {
            message = "Too many requests during this load";
        }else if (errorCode==WebViewClient.ERROR_UNKNOWN) {
            message = "Generic error";
        }else if (errorCode==WebViewClient.ERROR_BAD_URL) {
            message = "Check entered URL..";
        }else if (errorCode==WebViewClient.ERROR_CONNECT) {
            message = "Failed to connect to the server";
        }else if (errorCode==WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
            message = "Failed to perform SSL handshake";
        }else if (errorCode==WebViewClient.ERROR_HOST_LOOKUP) {
            message = "Server or proxy hostname lookup failed";
        }else if (errorCode==WebViewClient.ERROR_PROXY_AUTHENTICATION) {
            message = "User authentication failed on proxy";
        }else if (errorCode==WebViewClient.ERROR_REDIRECT_LOOP) {
            message = "Too many redirects";
        }else if (errorCode==WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME) {
            message = "Unsupported authentication scheme (not basic or digest)";
        }else if (errorCode==WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
            message = "Unsupported URI scheme";
        }else if (errorCode==WebViewClient.ERROR_FILE) {
            message = "Generic file error";
        }else if (errorCode==WebViewClient.ERROR_FILE_NOT_FOUND) {
            message = "File not found";
        }else if (errorCode==WebViewClient.ERROR_IO) {
            message = "The server failed to communicate. Try again later.";
        }
        return message;
    }

    public boolean isOnline() {
        ConnectivityManager cm =
          (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * The caller must make sure onCreateView has already set webView; before that, the static
     * field is null.
     */
    public static boolean canGoBack(){
        return webView.canGoBack();
    }
    
    public static void goBack(){
        webView.goBack();
    }

    private class StafaWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	// Returning true cancels the WebView's own load, so every branch except the
        	// optmenu-zero one handles the URL itself or drops it.
        	boolean overrideUrlReq = true;
            if(!isOnline()){
                texterror = "Ops... It looks like you do not have an internet connection.\n" +
                                "Please check your internet connection";
                // Offline clicks replace the browser with the error text instead of trying to
                // load.
                webView.setVisibility(View.GONE);
                info.setVisibility(View.VISIBLE);
                info.setText(texterror);
            } else {
                if (Main.optmenu != 0){
                    // In-site links stay in the browser, market links go to the store app, and any
                    // other link is checked by the server first.
                    if (url.startsWith("http://stafa.example")){
                        view_web(url);
                    } else if (url.startsWith("market://")) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } else {
                        new checkurl().execute(url);
                    }
                } else {
                	// With the menu option at 0, the WebView follows links itself without
                	// filtering.
                	overrideUrlReq = false;
                }
            }
            return overrideUrlReq;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progress.setVisibility(View.VISIBLE);
        }
        
        public void onPageFinished(WebView view, String url) {
            progress.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hides the browser for any load error, including errors on sub-resources that the
            // WebView reports here.
            texterror ="Ops... It looks like Error Pages.\n"+
                    PageError(errorCode)+"\nPlease Try again";
            webView.setVisibility(View.GONE);
            info.setVisibility(View.VISIBLE);
            info.setText(texterror);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling aborts the load on any certificate error, and the user sees no message.
            handler.cancel() ;
        }


        /**
         * Asks the server about one link on a background thread, and from its JSON decides whether
         * to open the link externally or offer download and play choices.
         */
        class checkurl extends AsyncTask<String, String, String> {

            private String f_url, contents = null;
            @Override
            protected void onPreExecute() {
                progress.setVisibility(View.VISIBLE);               
            }
            @Override
            protected String doInBackground(String... args) {
                // Kept in a field because onPostExecute and the dialog buttons need the original
                // link; AsyncTask makes values written here visible on the UI thread afterward.
                f_url = args[0];

                InputStream is = null;
                try {
                    URL url = new URL("http://stafa.example/check.php");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("User-Agent", ua);
                    conn.setReadTimeout(10000 /*milliseconds*/);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);


                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("url", f_url);
                    // Produces a form-encoded body of the shape "url=<escaped link>" for the POST.
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();

                    is = conn.getInputStream();

                    // The reply is decoded as ISO-8859-1 with an 8-character buffer; each line
                    // gets a "\n" added back, so the JSON text comes through whole.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    contents = sb.toString();

                    return contents;

                } catch (MalformedURLException e) {
                } catch (IOException e) {
                }
                // Any network failure yields null, and onPostExecute then only hides the spinner.
                return null;
            }

            @Override
            protected void onPostExecute(String contentst) {
                progress.setVisibility(View.GONE);
                try{
                    if (contentst != null) {
                        JSONObject jsonObj = new JSONObject(contentst);
                        // Only the exact string "false" opens the link externally; any other value
                        // falls through to the dialog.
                        if (jsonObj.getString("is_mp3").equals("false")){
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(f_url));
                            startActivity(i);
                        } else {
                            String is_download = jsonObj.getString("download");
                            String is_play = jsonObj.getString("play");
                            String msg = jsonObj.getString("msg");
                            String is_4shared = jsonObj.getString("is_4shared");
                            // All five keys must be present; one missing key throws before the
                            // dialog is built, and nothing is shown.
                            final String filename = jsonObj.getString("filename");

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(msg);
                            builder.setCancelable(true);

                            // An AlertDialog holds one positive, one neutral and one negative
                            // button. This host flag swaps the download and play buttons for an
                            // editable, select-all copy of the link, a store button and an Open
                            // button.
                            if(is_4shared.equals("true")){
                                EditText link_4shared = new EditText(getActivity());
                                link_4shared.setText(f_url);
                                link_4shared.setSelectAllOnFocus(true);
                                builder.setView(link_4shared);
                                builder.setPositiveButton("4shared Premium",
                                        new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse("market://details?id=com.botijo.sharedpremium"));
                                        startActivity(i);
                                    }
                                });
                                builder.setNeutralButton("Open",
                                        new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(f_url));
                                        startActivity(i);
                                    }
                                });
                            } else {
                                // Each button is added only when its flag is the exact string
                                // "true", so the dialog may offer nothing but Cancel.
                                if(is_download.equals("true")){
                                    builder.setPositiveButton("Download", 
                                    		new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            DloadFiles(f_url, filename, cookie);
                                        }
                                    });
                                }
                                if(is_play.equals("true")){
                                    builder.setNeutralButton("Play", 
                                    	new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id){
                                            plyr(f_url, "audio");
                                        }
                                    });
                                }
                            }
                            builder.setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                     dialog.cancel();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                    } 
                }catch (JSONException e){

                }
            }
        }
    }

    /**
     * Queues a download into public Downloads under fName, over Wi-Fi or mobile data; completion
     * is reported later by DownLoadComplte, not here.
     */
    public void DloadFiles(String dUrl, String fName, String cookie){
        if (!path.exists()){
            path.mkdirs();
        }
        dManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request mRqRequest = new DownloadManager.Request(Uri.parse(dUrl));
        if (cookie != null)
        mRqRequest.addRequestHeader("Cookie", cookie);
        mRqRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        mRqRequest.setDescription(fName);
        mRqRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fName);
        dManager.enqueue(mRqRequest);        
        Toast.makeText(getActivity(),"Download Starting", Toast.LENGTH_LONG).show();
    }

    private class DownLoadComplte extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
                // A completed download opens the installer only when the update was queued and its
                // id matches; every other completion only shows a toast.
                if (updating && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == updateid){
                    progress.setVisibility(View.GONE);
                    Intent intents = new Intent(Intent.ACTION_VIEW);
                    intents.setDataAndType(Uri.fromFile(ftinstl), "application/vnd.android.package-archive");
                    // The flag is needed because the intent is started from a receiver context.
                    intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                    startActivity(intents);
                } else {
                    Toast.makeText(context, "Download Completed! Check in "+Environment.DIRECTORY_DOWNLOADS+" directory",Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Downloads the latest package through DownloadManager on a background thread and records the
     * request id so that the receiver can launch the installer.
     */
    class InstlUpdt extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {

            String durl = "http://stafa.example/com.renmero.info_latest.apk";

            if (!path.exists()){
                path.mkdirs();
            }
            // An older copy is deleted first, so the installer opens the newly downloaded file and
            // not a stale one at the same path.
            if (ftinstl.exists()){
                ftinstl.delete();
            }
            dManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request mRqRequest = new DownloadManager.Request(Uri.parse(durl));
            mRqRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            mRqRequest.setDescription(flupdt);
            mRqRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, flupdt);
            // updateid is written before onPostExecute sets updating, so the receiver never sees
            // updating true with an old id.
            updateid = dManager.enqueue(mRqRequest);
            return flupdt;
        }

        protected void onPostExecute(String contentst) {
            updating = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mDownload = new DownLoadComplte();
        // The receiver is registered here and not in onCreateView, so it stays active when the
        // view is rebuilt; onDestroy must remove this same instance.
        getActivity().registerReceiver(mDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        getActivity().unregisterReceiver(mDownload);
    }
}
