package com.ixnelio.android.db.config.features;

public class MyEventFeatures {

    private final boolean mEnableSessionReminder;
    private final int mSessionReminderTime;

    public MyEventFeatures(final boolean enableSessionReminder, final int sessionReminderTime) {
        mEnableSessionReminder = enableSessionReminder;
        mSessionReminderTime = sessionReminderTime;
    }

    public boolean isEnableSessionReminder() {
        return mEnableSessionReminder;
    }

    public int getSessionReminderTime() {
        return mSessionReminderTime;
    }
}
