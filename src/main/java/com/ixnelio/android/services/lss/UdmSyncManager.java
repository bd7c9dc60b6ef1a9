package com.ixnelio.android.services.lss;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.eventgenie.android.utils.Log;
import com.ixnelio.android.db.DbHelper;
import com.ixnelio.android.db.datastore.DataStoreSingleton;
import com.ixnelio.android.net.providers.NetworkDownloader;
import com.ixnelio.common.net.container.NetworkResultJsonContent;

import java.util.Set;

import org.json.JSONArray;

public class UdmSyncManager {

    private final Context mContext;
    private final String mNamespace;

    public UdmSyncManager(final Context context, final String namespace) {
        mContext = context;
        mNamespace = namespace;
    }

    public void sync(final Set<String> entities) {
        final SQLiteDatabase db = DataStoreSingleton.getInstance(mContext).getDB().getWritableDatabase();
        final NetworkDownloader downloader = new NetworkDownloader(mContext, NetworkDownloader.AUTHORIZATION, mNamespace);
        for (final String entity : entities) {
            final NetworkResultJsonContent result = downloader.getCollection("udm/" + entity);
            if (!result.isSuccesful()) {
                Log.warn("^ UDM: " + entity + " not downloaded");
                continue;
            }
            final JSONArray ids = result.getJsonArray().getRawArray();
            db.beginTransaction();
            try {
                db.delete("udm", "entity = ?", new String[]{entity});
                for (int i = 0; i < ids.length(); i++) {
                    final ContentValues values = new ContentValues();
                    values.put("entity", entity);
                    values.put("id", ids.optLong(i));
                    db.insert("udm", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                DbHelper.endTransaction(db);
            }
        }
    }
}
