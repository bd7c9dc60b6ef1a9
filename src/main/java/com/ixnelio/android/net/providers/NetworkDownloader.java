package com.ixnelio.android.net.providers;

import android.content.Context;

import com.eventgenie.android.utils.Log;
import com.ixnelio.android.platform.json.GenieJsonArray;
import com.ixnelio.android.prefs.PreferencesManager;
import com.ixnelio.common.db.entityfactory.GenieEntity;
import com.ixnelio.common.net.container.NetworkResultJsonContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;

public class NetworkDownloader {

    public static final String AUTHORIZATION = "Basic YW5vbnltb3VzOmd1ZXN0";
    private final Context mContext;
    private final String mAuthorization;
    private final String mNamespace;

    public NetworkDownloader(final Context context, final String authorization, final String namespace) {
        mContext = context;
        mAuthorization = authorization;
        mNamespace = namespace;
    }

    public NetworkResultJsonContent getEntityCollection(final GenieEntity entity, final boolean flag) {
        return getCollection(entity.getEntityName());
    }

    public NetworkResultJsonContent getCollection(final String path) {
        final String server = PreferencesManager.getGlobalPreferences(mContext).getPreferences().getString("server_url", null);
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + mNamespace + "/" + path).openConnection();
            connection.setRequestProperty("Authorization", mAuthorization);
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    return new NetworkResultJsonContent(new GenieJsonArray(new JSONArray(reader.lines().collect(Collectors.joining("\n")))));
                }
            } finally {
                connection.disconnect();
            }
        } catch (final IOException | JSONException e) {
            Log.warn("^ NET: " + path + " failed: " + e);
        }
        return new NetworkResultJsonContent(null);
    }
}
