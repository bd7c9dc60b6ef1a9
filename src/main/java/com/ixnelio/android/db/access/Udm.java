package com.ixnelio.android.db.access;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Udm {

    private final SQLiteOpenHelper mDb;
    private final Map<String, Set<Long>> mFavourites = new HashMap<>();

    public Udm(final SQLiteOpenHelper db) {
        mDb = db;
        reload();
    }

    public synchronized void reload() {
        mFavourites.clear();
        final Cursor cursor = mDb.getReadableDatabase().rawQuery("SELECT entity, id FROM udm", null);
        while (cursor.moveToNext()) {
            getFavourites(cursor.getString(0)).add(cursor.getLong(1));
        }
        cursor.close();
    }

    public synchronized Set<Long> getFavourites(final String entity) {
        return mFavourites.computeIfAbsent(entity, key -> new HashSet<>());
    }
}
