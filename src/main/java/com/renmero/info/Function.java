/*
 * Offers three static helpers: it turns a comma-separated list of byte values into a string,
 * checks network reachability for an activity, and formats a byte count with a binary unit.
 */
package com.renmero.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;

import java.text.DecimalFormat;

public class Function {
    
    public static String encript(String source) {
        // Input such as "72,105" becomes the bytes 72 and 105. Each item must fit in -128..127, or
        // parseByte throws NumberFormatException; the bytes are decoded with the platform default
        // charset.
        String[] temp = source.split(",");
        byte[] apis = new byte[temp.length];
        int index = 0;
        for(String item:temp){
    	apis[index] = Byte.parseByte(item);
    	index++;
        }
        source = new String(apis);
        return source;
    }
    
    public static boolean isOnline(FragmentActivity act) {
        ConnectivityManager cm =
          (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // The unit index is the floor of log base 1024. Example: 1536 gives 1.058, so index 1 and
        // 1536/1024 = 1.5, which formats as "1.5 KB".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
