package com.eventgenie.android.activities.base;

import android.content.Context;

import com.ixnelio.android.db.datastore.DataStoreSingleton;
import com.ixnelio.android.db.datastore.Datastore;

public final class GenieActivityStaticMethods {

    public static Datastore getDataStore(final Context context) {
        return DataStoreSingleton.getInstance(context);
    }
}
