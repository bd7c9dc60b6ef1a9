package com.ixnelio.android.services.lss;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixnelio.common.db.entityfactory.GenieEntity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveSyncServiceStaticMethods {

    public static void persistJsonArray(final SQLiteDatabase db, final Context context, final GenieEntity entity, final JSONArray array, final boolean flag, final String namespace) {
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.optJSONObject(i);
            final ContentValues values = new ContentValues();
            values.put("id", object.optLong("id"));
            values.put("json", object.toString());
            db.insertWithOnConflict(entity.getEntityName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
