package com.ixnelio.android.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

    private final SharedPreferences mPreferences;

    private PreferencesManager(final SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public static PreferencesManager getGlobalPreferences(final Context context) {
        return new PreferencesManager(context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE));
    }

    public SharedPreferences getPreferences() {
        return mPreferences;
    }

    public int getCurrentServerSet(final int defaultValue) {
        return mPreferences.getInt("server_set", defaultValue);
    }
}
