package com.ixnelio.android.db.datastore;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.SparseArray;

import com.ixnelio.android.db.DbHelper;
import com.ixnelio.android.db.config.AppConfig;
import com.ixnelio.android.prefs.PreferencesManager;

public class Datastore {

    private final Context mContext;
    private final SparseArray<DbHelper> mDatabases = new SparseArray<>();
    private AppConfig mConfig;

    Datastore(final Context context) {
        mContext = context;
    }

    public DbHelper getDB() {
        return getDB(0);
    }

    public synchronized DbHelper getDB(final int index) {
        DbHelper db = mDatabases.get(index);
        if (db == null) {
            db = new DbHelper(mContext, "event" + index + ".db");
            mDatabases.put(index, db);
        }
        return db;
    }

    public AppConfig getConfig(final Context context) {
        return getConfig(context, false);
    }

    public synchronized AppConfig getConfig(final Context context, final boolean reload) {
        if (mConfig == null || reload) {
            final Cursor cursor = getDB().getReadableDatabase().rawQuery(
                    "SELECT namespace, eventEnd, timezone, sessionReminder, sessionReminderTime FROM config", null);
            cursor.moveToFirst();
            mConfig = new AppConfig(cursor);
            cursor.close();
        }
        return mConfig;
    }

    public static void updateBadgeCount(final Context context) {
        final long count = DatabaseUtils.queryNumEntries(DataStoreSingleton.getInstance(context).getDB().getReadableDatabase(), "visitorsurveys");
        PreferencesManager.getGlobalPreferences(context).getPreferences().edit().putInt("badge_count", (int) count).apply();
    }
}
