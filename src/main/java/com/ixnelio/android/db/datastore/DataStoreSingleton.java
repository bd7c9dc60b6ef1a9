package com.ixnelio.android.db.datastore;

import android.content.Context;

public final class DataStoreSingleton {

    private static Context sContext;
    private static Datastore sInstance;

    public static synchronized Datastore getInstance(final Context context) {
        final Context appContext = context.getApplicationContext();
        if (sContext != appContext) {
            sContext = appContext;
            sInstance = new Datastore(appContext);
        }
        return sInstance;
    }
}
