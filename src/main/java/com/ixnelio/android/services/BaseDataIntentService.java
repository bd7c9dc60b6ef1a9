package com.ixnelio.android.services;

import android.app.IntentService;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixnelio.android.db.config.AppConfig;
import com.ixnelio.android.db.datastore.DataStoreSingleton;
import com.ixnelio.android.db.datastore.Datastore;
import com.ixnelio.android.db.datastore.Persister;

public abstract class BaseDataIntentService extends IntentService {

    protected Datastore mDatastore;
    protected AppConfig mConfig;
    protected Persister mPersister;

    public BaseDataIntentService(final String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDatastore = DataStoreSingleton.getInstance(this);
        mConfig = mDatastore.getConfig(this);
        mPersister = new Persister(this, mConfig);
    }

    protected boolean isConnected() {
        final NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
