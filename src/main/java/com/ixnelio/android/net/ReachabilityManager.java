package com.ixnelio.android.net;

import android.content.Context;

import com.eventgenie.android.EventGenieApplication;
import com.ixnelio.android.prefs.PreferencesManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReachabilityManager {

    private static ReachabilityManager sInstance;
    private final Context mContext;
    private final int mSelectedServerSet;

    private ReachabilityManager(final Context context) {
        mContext = context;
        mSelectedServerSet = PreferencesManager.getGlobalPreferences(context).getCurrentServerSet(0);
    }

    public static synchronized ReachabilityManager getInstance() {
        final Context context = EventGenieApplication.getAppContext();
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new ReachabilityManager(context);
        }
        return sInstance;
    }

    public int getSelectedServerSet() {
        return mSelectedServerSet;
    }

    public boolean tryCurrentServer() {
        final String server = PreferencesManager.getGlobalPreferences(mContext).getPreferences().getString("server_url", null);
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
            try {
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }
        } catch (final IOException e) {
            return false;
        }
    }
}
