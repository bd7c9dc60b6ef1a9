package com.ixnelio.android.db.config;

import android.database.Cursor;

import com.ixnelio.android.db.config.features.MyEventFeatures;
import com.ixnelio.common.utils.date.TimeFormatter;

import java.util.TimeZone;

public class AppConfig {

    private final String mNamespace;
    private final String mEventEnd;
    private final String mTimeZone;
    private final FeatureConfig mFeatureConfig;

    public AppConfig(final Cursor cursor) {
        mNamespace = cursor.getString(0);
        mEventEnd = cursor.getString(1);
        mTimeZone = cursor.getString(2);
        mFeatureConfig = new FeatureConfig(new MyEventFeatures(cursor.getInt(3) != 0, cursor.getInt(4)));
    }

    public String getNamespace() {
        return mNamespace;
    }

    // The end is event-local, so it is compared with now shifted into the event's time zone.
    public boolean hasEventExpired() {
        final long now = System.currentTimeMillis();
        return mEventEnd != null && TimeFormatter.convertSqliteStringToDate(mEventEnd).getTime() < now + getTimeZoneOfEvent().getOffset(now);
    }

    public TimeZone getTimeZoneOfEvent() {
        return TimeZone.getTimeZone(mTimeZone == null ? "UTC" : mTimeZone);
    }

    public FeatureConfig getFeatureConfig() {
        return mFeatureConfig;
    }

    public static class FeatureConfig {

        private final MyEventFeatures mMyEventFeatures;

        FeatureConfig(final MyEventFeatures myEventFeatures) {
            mMyEventFeatures = myEventFeatures;
        }

        public MyEventFeatures getMyEventFeatures() {
            return mMyEventFeatures;
        }
    }
}
