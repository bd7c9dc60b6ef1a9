package com.ixnelio.android.services.lss;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.ixnelio.android.db.datastore.DataStoreSingleton;
import com.ixnelio.android.prefs.PreferencesManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

// The start: does the host's part (server setting, event data, receivers) and runs one live sync.
@RunWith(RobolectricTestRunner.class)
public class LiveSyncExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        final Application app = RuntimeEnvironment.getApplication();
        PreferencesManager.getGlobalPreferences(app).getPreferences().edit().putString("server_url", System.getProperty("lss.server")).commit();
        final SQLiteDatabase db = DataStoreSingleton.getInstance(app).getDB().getWritableDatabase();
        for (final String statement : new String(Files.readAllBytes(Paths.get(System.getProperty("lss.sql"))), StandardCharsets.UTF_8).split(";")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }

        final IntentFilter filter = new IntentFilter(LiveSyncService.LSS_BROADCAST);
        filter.addAction("com.eventgenie.android.LIVE_SYNC_COMPLETED");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                System.out.println("^ EXAMPLE: received " + intent.getAction() + " " + intent.getExtras());
            }
        }, filter);

        final Intent intent = new Intent(app, LiveSyncService.class);
        final String entities = System.getProperty("lss.entities");
        if (entities != null) {
            intent.putStringArrayListExtra(LiveSyncService.EXTRA_ENTITIES_TO_SYNC, new ArrayList<>(Arrays.asList(entities.split(","))));
        }
        Robolectric.buildIntentService(LiveSyncService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();

        for (final String table : new String[]{"articles", "apprefs", "visitorgroups", "visitorsurveys", "sessions", "meetings", "udm"}) {
            System.out.println("^ EXAMPLE: rows in " + table + ": " + DatabaseUtils.queryNumEntries(db, table));
        }
        final Cursor favourites = db.rawQuery("SELECT entity, id FROM udm ORDER BY entity, id", null);
        while (favourites.moveToNext()) {
            System.out.println("^ EXAMPLE: favourite " + favourites.getString(0) + " " + favourites.getLong(1));
        }
        favourites.close();
        System.out.println("^ EXAMPLE: badge count " + PreferencesManager.getGlobalPreferences(app).getPreferences().getInt("badge_count", 0));

        for (final ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            System.out.println("^ EXAMPLE: alarm at " + Instant.ofEpochMilli(alarm.getTriggerAtMs()) + " " + shadowOf(alarm.operation).getSavedIntent().getExtras());
            alarm.operation.send();
        }
        ShadowLooper.idleMainLooper();
        for (final Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("^ EXAMPLE: notification " + notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
