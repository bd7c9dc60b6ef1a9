package com.ixnelio.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixnelio.android.db.access.Udm;

public class DbHelper extends SQLiteOpenHelper {

    private final Udm mUdm = new Udm(this);

    public DbHelper(final Context context, final String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE config (namespace TEXT, eventEnd TEXT, timezone TEXT, sessionReminder INTEGER, sessionReminderTime INTEGER)");
        for (final String table : new String[]{"articles", "apprefs", "visitorgroups", "visitorsurveys"}) {
            db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY, json TEXT)");
        }
        db.execSQL("CREATE TABLE sessions (id INTEGER PRIMARY KEY, itemTypes TEXT, runningTime_from TEXT, location TEXT)");
        db.execSQL("CREATE TABLE meetings (id INTEGER PRIMARY KEY, status INTEGER, runningTime_from TEXT, location TEXT)");
        db.execSQL("CREATE TABLE udm (entity TEXT, id INTEGER)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    public static boolean isDbLockedByOtherThreads(final SQLiteDatabase db) {
        return db.isDbLockedByOtherThreads();
    }

    public static void endTransaction(final SQLiteDatabase db) {
        db.endTransaction();
    }

    public Udm getUdm() {
        return mUdm;
    }

    public SQLiteDatabase getDatabaseWrapper() {
        return getWritableDatabase();
    }
}
