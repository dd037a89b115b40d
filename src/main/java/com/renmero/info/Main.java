/*
 * Launch activity that fetches a JSON config over HTTP, stores it in the local config table, and
 * then adds FragmentMain. When the device is online, onCreate starts getconfig, whose
 * onPostExecute passes the response body to showMain, or null after an IOException. When offline,
 * showMain gets null directly. showMain reads back whatever config row is stored to set optmenu
 * and load the interstitial, so a row saved earlier still applies when the fetch fails.
 * displayInterstitial uses the statics set by onCreate and showMain.
 */
package com.renmero.info;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends FragmentActivity {
    /**
     * Set from the stored config row in showMain and read after launch. The tests expect it to be
     * 1 after a config with optmenu 1.
     */
    public static int optmenu = 0;
    static InterstitialAd interstitial;
    private static BotIjoDB appconfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before either branch runs, because showMain and displayInterstitial both use it.
        appconfig = new BotIjoDB(this);
        if (Function.isOnline(this)) {
            new getconfig().execute();
        } else {
            showMain(null);
        }
    }

    public static void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
            // Only an ad that is actually shown updates the stored time. If no ad is loaded,
            // nothing is recorded.
            appconfig.updatetime();
        }
    }

    private void showMain(String contents) {
        // Stays "false" unless the server reports a higher versioncode, in which case FragmentMain
        // gets the whole body. For example, installed 1 and server 2 gives the body; server 1
        // gives "false".
        String json = "false";
        try {
            if (contents != null) {
                JSONObject jsonObj = new JSONObject(contents);
                int cfid = jsonObj.getInt("cfid");
                int opt = jsonObj.getInt("optmenu");
                String banner = jsonObj.getString("banner");
                String inter = jsonObj.getString("interstitial");
                Cursor stored = appconfig.SelectConfig();
                // An empty table gets the row inserted. Otherwise the row is rewritten only when
                // cfid differs from the stored id, so an unchanged cfid keeps the old row even if
                // other fields changed. For example, stored 3 and server 4 takes the update
                // branch.
                if (stored.getCount() == 0) {
                    appconfig.insertconfig(cfid, opt, banner, inter);
                } else if (cfid != appconfig.SelectIDConfig()) {
                    appconfig.updateconfig(cfid, opt, banner, inter);
                }
                stored.close();
                // The version is checked after the config is stored, so a reply announcing a newer
                // version still saves its config.
                int versioncode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                if (jsonObj.getInt("versioncode") > versioncode) {
                    json = contents;
                }
            }
        } catch (JSONException e) {
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Runs even when contents was null or parsing stopped at a JSONException. With no stored
        // row, optmenu keeps its previous value and interstitial is not replaced.
        Cursor c = appconfig.SelectConfig();
        if (c.moveToFirst()) {
            optmenu = c.getInt(c.getColumnIndex("optmenu"));
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(c.getString(c.getColumnIndex("interstitial")));
            interstitial.loadAd(new AdRequest.Builder().build());
        }
        c.close();

        // FragmentMain learns the result only through this "json" argument: either "false" or the
        // full config body.
        Bundle args = new Bundle();
        args.putString("json", json);
        FragmentMain fragment = new FragmentMain();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // Back first steps back through FragmentMain's page history. The activity closes only when
        // no history is left.
        if (FragmentMain.canGoBack()) {
            FragmentMain.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The fetch runs on a background thread. onPostExecute runs on the main thread, where showMain
     * can add the fragment.
     */
    class getconfig extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                URL url = new URL("http://stafa.example/config.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // A read timeout of 10 s or a connect timeout of 15 s surfaces as an IOException,
                // which makes the task return null.
                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                InputStream is = conn.getInputStream();
                // The \A delimiter makes next() return the whole stream as a single token, decoded
                // as ISO-8859-1.
                String contents = new Scanner(is, "iso-8859-1").useDelimiter("\\A").next();
                is.close();
                return contents;
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String contents) {
            showMain(contents);
        }
    }
}
