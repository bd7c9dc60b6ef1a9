package com.ixnelio.common.db.entityfactory;

import android.database.sqlite.SQLiteDatabase;

public class EGEntity {

    private final String mTable;

    EGEntity(final String table) {
        mTable = table;
    }

    public void doSQLiteDeleteAll(final SQLiteDatabase db) {
        db.delete(mTable, null, null);
    }
}
