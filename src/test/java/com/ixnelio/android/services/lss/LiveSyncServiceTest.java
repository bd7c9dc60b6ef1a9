package com.ixnelio.android.services.lss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.ixnelio.android.db.datastore.DataStoreSingleton;
import com.ixnelio.android.net.ReachabilityManager;
import com.ixnelio.android.prefs.PreferencesManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LiveSyncServiceTest {

    private static final String CANCEL = "com.eventgenie.android.BROADCAST_LSS_CANCEL";
    private final Map<String, String> mServed = new HashMap<>();
    private final List<String> mReceived = new ArrayList<>();
    private volatile boolean mRunningDuringDownload;
    private volatile String mCancelAt;
    private HttpServer mServer;
    private Application mApp;
    private SQLiteDatabase mDb;

    @Before
    public void setUp() throws IOException {
        mApp = RuntimeEnvironment.getApplication();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            mRunningDuringDownload |= LiveSyncService.isRunning();
            if (path.equals(mCancelAt)) {
                LocalBroadcastManager.getInstance(mApp).sendBroadcastSync(new Intent(CANCEL));
            }
            final byte[] body = mServed.getOrDefault(path, "error").getBytes("UTF-8");
            exchange.sendResponseHeaders(mServed.containsKey(path) ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        mServed.put("/", "up");
        PreferencesManager.getGlobalPreferences(mApp).getPreferences().edit()
                .putString("server_url", "http://127.0.0.1:" + mServer.getAddress().getPort()).commit();
        mDb = DataStoreSingleton.getInstance(mApp).getDB().getWritableDatabase();
        mDb.execSQL("INSERT INTO config VALUES ('demo', '2099-12-31 18:00:00', 'GMT+01:00', 1, 15)");
        final IntentFilter filter = new IntentFilter(LiveSyncService.LSS_BROADCAST);
        filter.addAction("com.eventgenie.android.LIVE_SYNC_COMPLETED");
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                mReceived.add(intent.hasExtra(LiveSyncService.LSS_ENTITY_KEY)
                        ? intent.getStringExtra(LiveSyncService.LSS_ENTITY_KEY) + " " + intent.getBooleanExtra(LiveSyncService.LSS_RESULT_KEY, false)
                        : "done " + intent.getStringArrayListExtra(LiveSyncService.EXTRA_ENTITIES_TO_SYNC));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void syncsEntitiesAndRefreshesBadge() {
        mServed.put("/demo/articles", "[{\"id\": 1}, {\"id\": 2}]");
        mServed.put("/demo/apprefs", "[{\"id\": 1}]");
        mServed.put("/demo/visitorgroups", "[{\"id\": 5}]");
        mServed.put("/demo/visitorsurveys", "[{\"id\": 1}, {\"id\": 2}, {\"id\": 3}]");
        mDb.execSQL("INSERT INTO articles VALUES (9, '{}')");
        mDb.execSQL("INSERT INTO apprefs VALUES (9, '{}')");
        run(sync("articles", "apprefs", "visitorgroups", "visitorsurveys"));
        assertEquals("[articles true, apprefs true, visitorgroups true, visitorsurveys true]", mReceived.subList(0, 4).toString());
        assertEquals("[[1, 2], [1, 9], [5], [1, 2, 3]]", Arrays.asList(ids("articles"), ids("apprefs"), ids("visitorgroups"), ids("visitorsurveys")).toString());
        assertEquals(3, PreferencesManager.getGlobalPreferences(mApp).getPreferences().getInt("badge_count", 0));
    }

    @Test
    public void broadcastsCompletionWhileRunningOnlyDuringTheRun() {
        mServed.put("/demo/articles", "[]");
        assertEquals("[articles true, done [articles]]", run(sync("articles")));
        assertTrue(mRunningDuringDownload);
        assertFalse(LiveSyncService.isRunning());
    }

    @Test
    public void failedCollectionStoresNothingAndStillReports() {
        mServed.put("/demo/visitorgroups", "not json");
        mDb.execSQL("INSERT INTO articles VALUES (9, '{}')");
        assertEquals("[articles true, visitorgroups true, done [articles, visitorgroups]]", run(sync("articles", "visitorgroups")));
        assertEquals("[[], []]", Arrays.asList(ids("articles"), ids("visitorgroups")).toString());
    }

    @Test
    public void offlineUnreachableOrOtherServerSetSyncsNothingButCompletes() {
        mServed.put("/demo/articles", "[{\"id\": 1}]");
        favouriteSession(1, "session", "2030-06-01 10:00:00");
        final ConnectivityManager connectivity = mApp.getSystemService(ConnectivityManager.class);
        final NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertSyncedNothingButCompleted();
        shadowOf(connectivity).setActiveNetworkInfo(online);

        ReachabilityManager.getInstance();
        PreferencesManager.getGlobalPreferences(mApp).getPreferences().edit().putInt("server_set", 1).commit();
        assertSyncedNothingButCompleted();
        PreferencesManager.getGlobalPreferences(mApp).getPreferences().edit().putInt("server_set", 0).commit();

        mServer.stop(0);
        assertSyncedNothingButCompleted();
    }

    @Test
    public void endedEventRunsNothing() {
        mDb.execSQL("UPDATE config SET eventEnd = '2020-01-01 00:00:00'");
        favouriteSession(1, "session", "2030-06-01 10:00:00");
        assertEquals("[]", run(sync("articles")));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void extrasWithoutTheListAbort() {
        mServed.put("/demo/articles", "[{\"id\": 1}]");
        assertEquals("[done null]", run(new Intent().putExtra("other", true)));
        assertEquals("[]", ids("articles"));
    }

    @Test
    public void syncsFavouritesThatTheAgendaFollows() {
        mServed.put("/demo/udm/sessions", "[1, 3]");
        favouriteSession(2, "session", "2030-06-01 10:00:00");
        mDb.execSQL("INSERT INTO sessions VALUES (1, 'session', '2030-06-01 11:00:00', 'A'), (3, 'session', '2030-06-01 12:00:00', 'B')");
        assertEquals("[done [sessions]]", run(sync("sessions")));
        assertEquals("[1, 3]", ids("udm"));
        assertEquals("[1, 3]", alarms().keySet().toString());
    }

    @Test
    public void failedFavouritesDownloadKeepsThem() {
        favouriteSession(2, "session", "2030-06-01 10:00:00");
        run(sync("sessions"));
        assertEquals("[2]", ids("udm"));
    }

    @Test
    public void cancelSkipsEveryLaterStep() {
        mServed.put("/demo/articles", "[{\"id\": 1}]");
        mServed.put("/demo/apprefs", "[{\"id\": 1}]");
        mServed.put("/demo/udm/sessions", "[1]");
        mDb.execSQL("INSERT INTO visitorsurveys VALUES (4, '{}')");
        mCancelAt = "/demo/articles";
        assertEquals("[articles true, apprefs false, visitorsurveys false, done [articles, apprefs, visitorsurveys, sessions]]",
                run(sync("articles", "apprefs", "visitorsurveys", "sessions")));
        assertEquals("[[1], [], [4], []]", Arrays.asList(ids("articles"), ids("apprefs"), ids("visitorsurveys"), ids("udm")).toString());
        assertEquals(1, PreferencesManager.getGlobalPreferences(mApp).getPreferences().getInt("badge_count", 0));
    }

    @Test
    public void armsRemindersForFutureFavouritesAndConfirmedMeetings() {
        favouriteSession(1, "session", "2030-06-01 10:00:00");
        favouriteSession(2, "subsession", "2030-06-01 11:30:00");
        favouriteSession(3, "keynote", "2030-06-01 12:00:00");
        favouriteSession(4, "session", "2020-06-01 10:00:00");
        mDb.execSQL("INSERT INTO sessions VALUES (5, 'session', '2030-06-01 10:00:00', 'B')");
        mDb.execSQL("INSERT INTO meetings VALUES (10, 2, '2030-06-01 14:00:00', 'M'), (11, 3, '2030-06-01 14:00:00', 'M'), (12, 5, '2030-06-01 15:00:00', 'M')");
        assertEquals("[done null]", run(new Intent()));
        assertEquals("{1=2030-06-01T08:45:00Z, 2=2030-06-01T10:15:00Z, 10=2030-06-01T12:45:00Z, 12=2030-06-01T13:45:00Z}", alarms().toString());
    }

    @Test
    public void lateReminderFiresWithinThirtySeconds() {
        final long now = System.currentTimeMillis();
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
        favouriteSession(1, "session", format.format(now + 10 * 60 * 1000));
        run(new Intent());
        final long triggerAt = Instant.parse(alarms().get(1L)).toEpochMilli();
        assertTrue(triggerAt >= now / 1000 * 1000 && triggerAt < System.currentTimeMillis() + 30 * 1000);
    }

    @Test
    public void noRemindersWhenOffOrCleaned() {
        favouriteSession(1, "session", "2030-06-01 10:00:00");
        LiveSyncService.cleanAllNotifications = true;
        try {
            run(new Intent());
        } finally {
            LiveSyncService.cleanAllNotifications = false;
        }
        mDb.execSQL("UPDATE config SET sessionReminder = 0");
        DataStoreSingleton.getInstance(mApp).getConfig(mApp, true);
        run(new Intent());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void firedReminderShowsNotification() throws Exception {
        favouriteSession(7, "session", "2030-06-01 10:00:00");
        run(new Intent());
        shadowOf(mApp.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0).operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals("session at Hall 7", shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(7).extras.getString("android.text"));
    }

    private String run(final Intent intent) {
        Robolectric.buildIntentService(LiveSyncService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        return mReceived.toString();
    }

    private static Intent sync(final String... entities) {
        return new Intent().putStringArrayListExtra(LiveSyncService.EXTRA_ENTITIES_TO_SYNC, new ArrayList<>(Arrays.asList(entities)));
    }

    private void assertSyncedNothingButCompleted() {
        mReceived.clear();
        assertEquals("[done [articles]]", run(sync("articles")));
        assertEquals("[]", ids("articles"));
        assertFalse(alarms().isEmpty());
    }

    private void favouriteSession(final long id, final String type, final String start) {
        mDb.execSQL("INSERT INTO sessions VALUES (?, ?, ?, ?)", new Object[]{id, type, start, "Hall " + id});
        mDb.execSQL("INSERT INTO udm VALUES ('sessions', ?)", new Object[]{id});
    }

    private String ids(final String table) {
        final List<Long> ids = new ArrayList<>();
        final Cursor cursor = mDb.rawQuery("SELECT id FROM " + table + " ORDER BY id", null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids.toString();
    }

    private Map<Long, String> alarms() {
        final Map<Long, String> alarms = new TreeMap<>();
        for (final ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(mApp.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getLongExtra("session_id", 0), Instant.ofEpochMilli(alarm.getTriggerAtMs()).toString());
        }
        return alarms;
    }
}
