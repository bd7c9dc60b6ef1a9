package com.ixnelio.android.db.datastore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixnelio.android.db.config.AppConfig;
import com.ixnelio.android.net.providers.NetworkDownloader;
import com.ixnelio.android.services.lss.LiveSyncServiceStaticMethods;
import com.ixnelio.common.db.entityfactory.GenieEntity;
import com.ixnelio.common.net.container.NetworkResultJsonContent;

public class Persister {

    private final Context mContext;
    private final AppConfig mConfig;

    public Persister(final Context context, final AppConfig config) {
        mContext = context;
        mConfig = config;
    }

    public String getNamespace() {
        return mConfig.getNamespace();
    }

    public void downloadEntities(final GenieEntity entity, final Object first, final Object second, final String latestUpdate, final SQLiteDatabase db, final boolean flag) {
        final NetworkResultJsonContent result = new NetworkDownloader(mContext, NetworkDownloader.AUTHORIZATION, getNamespace()).getEntityCollection(entity, flag);
        if (result.isSuccesful()) {
            LiveSyncServiceStaticMethods.persistJsonArray(db, mContext, entity, result.getJsonArray().getRawArray(), flag, getNamespace());
        }
    }
}
