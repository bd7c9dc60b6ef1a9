package com.ixnelio.android.services.lss;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.ixnelio.android.db.datastore.DataStoreSingleton;
import com.ixnelio.android.prefs.PreferencesManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        final Context app = RuntimeEnvironment.getApplication();
        PreferencesManager.getGlobalPreferences(app).getPreferences().edit().putString("server_url", System.getProperty("lss.server")).commit();
        final SQLiteDatabase db = DataStoreSingleton.getInstance(app).getDB().getWritableDatabase();
        DatabaseUtils.createDbFromSqlStatements(app, "event0.db", 1, new String(Files.readAllBytes(Paths.get(System.getProperty("lss.sql"))), "UTF-8"));
        final List<String> received = new ArrayList<>();
        listen(app, received);
        final Intent intent = new Intent(app, LiveSyncService.class);
        if (System.getProperty("lss.entities") != null) {
            intent.putStringArrayListExtra(LiveSyncService.EXTRA_ENTITIES_TO_SYNC, new ArrayList<>(Arrays.asList(System.getProperty("lss.entities").split(","))));
        }
        run(intent);
        System.out.println("^ EXAMPLE: broadcasts: " + received);
        for (final String table : new String[]{"articles", "apprefs", "visitorgroups", "visitorsurveys", "sessions", "meetings", "udm"}) {
            System.out.println("^ EXAMPLE: rows in " + table + ": " + DatabaseUtils.queryNumEntries(db, table));
        }
        System.out.println("^ EXAMPLE: favourite ids: " + DatabaseUtils.stringForQuery(db, "SELECT group_concat(id, ', ') FROM (SELECT id FROM udm ORDER BY id)", null));
        System.out.println("^ EXAMPLE: badge count " + PreferencesManager.getGlobalPreferences(app).getPreferences().getInt("badge_count", 0));
        for (final ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            System.out.println("^ EXAMPLE: alarm at " + Instant.ofEpochMilli(alarm.getTriggerAtMs()) + " " + shadowOf(alarm.operation).getSavedIntent().getExtras());
            alarm.operation.send();
        }
        ShadowLooper.idleMainLooper();
        for (final Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("^ EXAMPLE: notification " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    static void listen(final Context app, final List<String> received) {
        final IntentFilter filter = new IntentFilter(LiveSyncService.LSS_BROADCAST);
        filter.addAction("com.eventgenie.android.LIVE_SYNC_COMPLETED");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent.hasExtra(LiveSyncService.LSS_ENTITY_KEY)
                        ? intent.getStringExtra(LiveSyncService.LSS_ENTITY_KEY) + " " + intent.getBooleanExtra(LiveSyncService.LSS_RESULT_KEY, false)
                        : "done " + intent.getStringArrayListExtra(LiveSyncService.EXTRA_ENTITIES_TO_SYNC));
            }
        }, filter);
    }

    static void run(final Intent intent) {
        Robolectric.buildIntentService(LiveSyncService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }
}
