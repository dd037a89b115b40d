/*
 * Keeps the app's configuration in a local SQLite table: an id, a menu option, two ad unit strings
 * and the time of the last ad. Callers insert the row once, then rewrite its fields or stamp the
 * time, and read values back through the select methods.
 */
package com.renmero.info;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BotIjoDB extends SQLiteOpenHelper
{
    private static String dbfile = "com.renmero.info.db";
    public BotIjoDB(Context ctx)
    {
        // Schema version 1; raising this number makes the framework run onUpgrade.
        super(ctx, dbfile, null, 1);
    }

    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE appconfig (" +
        		"cfid INTEGER DEFAULT 0," +
                "optmenu INTEGER DEFAULT 0," +
                "banner TEXT DEFAULT 'ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX'," +
                "interstitial TEXT DEFAULT 'ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY'," +
                "lastads INTEGER DEFAULT 0)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Upgrading drops the table and every stored setting, then rebuilds it with only the
        // column defaults.
        db.execSQL("DROP TABLE IF EXISTS appconfig");
        onCreate(db);
    }

    public Cursor SelectConfig()
    {
        // Returns an open cursor over every row; the caller must close it.
        return getReadableDatabase().rawQuery("SELECT * FROM appconfig", null);
    }
        
    public void insertconfig(int cfid, int optmenu, String banner, String interstitial)
    {
        // Each call adds a new row, stamped with the current time, so calling it twice leaves two
        // rows.
        Long timenow = System.currentTimeMillis();
        SQLiteDatabase db = this.getWritableDatabase(); 
        ContentValues values = new ContentValues();
        values.put("cfid", cfid);
        values.put("optmenu", optmenu);
        values.put("banner", banner);
        values.put("interstitial", interstitial);
        values.put("lastads", timenow);
        db.insert("appconfig", null, values);
    }
        
    public void updateconfig(int cfid, int optmenu, String banner, String interstitial)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // There is no WHERE clause, so every row in the table is rewritten.
        db.execSQL("UPDATE appconfig SET cfid = ?, optmenu = ?, banner = ?, interstitial = ?",
                new Object[]{cfid, optmenu, banner, interstitial});
    }
        
    public void updatetime()
    {
        Long timenow = System.currentTimeMillis();
        SQLiteDatabase db = this.getWritableDatabase(); 	
        // The quoted millisecond value is stored as an integer by the column's INTEGER affinity,
        // on every row.
        db.execSQL("UPDATE appconfig SET lastads = '"+timenow+"'");
    }

    public int SelectIDConfig()
    {
        Cursor c = getReadableDatabase().rawQuery("SELECT cfid FROM appconfig", null);
        // Stays 0 when the table is empty; with several rows, the first row returned wins.
        int cfid = 0;
        if (c != null && c.moveToFirst())
        {
            cfid = c.getInt(c.getColumnIndex("cfid"));
        }
        c.close();
        return cfid;
    }

    public Long lasttime()
    {
        Cursor w = getReadableDatabase().rawQuery("SELECT lastads FROM appconfig", null);
        // Stays null when no row exists, so callers can tell an empty table from a stored time.
        Long timeads = null;
        if (w != null && w.moveToFirst())
        {
            timeads = w.getLong(w.getColumnIndex("lastads"));
        }
        w.close();
        return timeads;
    }
}
