package com.ixnelio.android.services.lss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.ixnelio.android.db.datastore.DataStoreSingleton;
import com.ixnelio.android.net.ReachabilityManager;
import com.ixnelio.android.prefs.PreferencesManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LiveSyncServiceTest {

    private final Map<String, String> mServed = new HashMap<>();
    private final ArrayList<String> mReceived = new ArrayList<>();
    private volatile String mRunningDuring = "";
    private volatile String mCancelAt;
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = PreferencesManager.getGlobalPreferences(mApp).getPreferences();
    private final SQLiteDatabase mDb = DataStoreSingleton.getInstance(mApp).getDB().getWritableDatabase();
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            mRunningDuring += LiveSyncService.isRunning();
            if (path.equals(mCancelAt)) {
                LocalBroadcastManager.getInstance(mApp).sendBroadcastSync(new Intent("com.eventgenie.android.BROADCAST_LSS_CANCEL"));
            }
            final String body = mServed.getOrDefault(path, path.contains("/udm/") ? "[1,3]" : "[{\"id\":1},{\"id\":3}]");
            exchange.sendResponseHeaders(mServed.containsKey(path) ? 500 : 200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        mServer.start();
        mPrefs.edit().putString("server_url", "http://127.0.0.1:" + mServer.getAddress().getPort()).commit();
        mDb.execSQL("INSERT INTO config VALUES ('demo', '2099-12-31 18:00:00', 'GMT+01:00', 1, 15)");
        LiveSyncExample.listen(mApp, mReceived);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void syncsEntitiesAndRefreshesBadge() {
        mDb.execSQL("INSERT INTO articles VALUES (9, '')");
        mDb.execSQL("INSERT INTO apprefs VALUES (9, '')");
        run("articles", "apprefs", "visitorgroups", "visitorsurveys");
        assertEquals("[articles true, apprefs true, visitorgroups true, visitorsurveys true]", mReceived.subList(0, 4).toString());
        assertEquals("[1,3][1,3,9][1,3][1,3]", ids("articles", "apprefs", "visitorgroups", "visitorsurveys"));
        assertEquals(2, mPrefs.getInt("badge_count", 0));
    }

    @Test
    public void completesAndRunsOnlyDuringTheRun() {
        assertEquals("[articles true, done [articles]]", run("articles"));
        assertEquals("truetrue", mRunningDuring);
        assertEquals(false, LiveSyncService.isRunning());
    }

    @Test
    public void failedDownloadsStoreNothingAndKeepFavourites() {
        mServed.put("/demo/articles", "[{\"id\":2}]");
        mServed.put("/demo/udm/sessions", "[2]");
        mDb.execSQL("INSERT INTO articles VALUES (9, '')");
        mDb.execSQL("INSERT INTO udm VALUES ('sessions', 5)");
        assertEquals("[articles true, done [articles, sessions]]", run("articles", "sessions"));
        assertEquals("[][5]", ids("articles", "udm"));
    }

    @Test
    public void offlineUnreachableOrOtherServerSetSyncsNothingButCompletes() {
        final ConnectivityManager connectivity = mApp.getSystemService(ConnectivityManager.class);
        final NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertSyncedNothing();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        ReachabilityManager.getInstance();
        mPrefs.edit().putInt("server_set", 1).commit();
        assertSyncedNothing();
        mPrefs.edit().putInt("server_set", 0).commit();
        mServer.stop(0);
        assertSyncedNothing();
    }

    @Test
    public void endedEventRunsNothing() {
        mDb.execSQL("UPDATE config SET eventEnd = '2020-01-01 00:00:00'");
        favourite(1, "session", "2030-06-01 10:00:00");
        assertEquals("[]", run("articles"));
        assertEquals("{}", alarms().toString());
    }

    @Test
    public void extrasWithoutTheListAbort() {
        assertEquals("[done null]", run(new Intent().putExtra("other", true)));
        assertEquals("[]", ids("articles"));
    }

    @Test
    public void syncsFavouritesThatTheAgendaFollows() {
        favourite(2, "session", "2030-06-01 10:00:00");
        mDb.execSQL("INSERT INTO sessions VALUES (1, 'session', '2030-06-01 11:00:00', ''), (3, 'session', '2030-06-01 12:00:00', '')");
        assertEquals("[done [sessions]]", run("sessions"));
        assertEquals("[1,3]", ids("udm"));
        assertEquals("[1, 3]", alarms().keySet().toString());
    }

    @Test
    public void cancelSkipsEveryLaterStep() {
        mDb.execSQL("INSERT INTO visitorsurveys VALUES (4, '')");
        mCancelAt = "/demo/articles";
        assertEquals("[articles true, apprefs false, visitorsurveys false, done [articles, apprefs, visitorsurveys, sessions]]",
                run("articles", "apprefs", "visitorsurveys", "sessions"));
        assertEquals("[1,3][][4][]", ids("articles", "apprefs", "visitorsurveys", "udm"));
        assertEquals(1, mPrefs.getInt("badge_count", 0));
    }

    @Test
    public void armsRemindersForFutureFavouritesAndConfirmedMeetings() {
        favourite(1, "session", "2030-06-01 10:00:00");
        favourite(2, "subsession", "2030-06-01 11:30:00");
        favourite(3, "keynote", "2030-06-01 12:00:00");
        favourite(4, "session", "2020-06-01 10:00:00");
        mDb.execSQL("INSERT INTO meetings VALUES (10, 2, '2030-06-01 14:00:00', ''), (11, 3, '2030-06-01 14:00:00', ''), (12, 5, '2030-06-01 15:00:00', '')");
        final long now = System.currentTimeMillis() / 1000 * 1000;
        favourite(6, "session", Instant.ofEpochMilli(now + 70 * 60 * 1000).toString().replace('T', ' ').substring(0, 19));
        assertEquals("[done null]", run(new Intent()));
        final Map<Long, String> alarms = alarms();
        final long lateAt = Instant.parse(alarms.remove(6L)).toEpochMilli();
        assertTrue(lateAt >= now && lateAt < System.currentTimeMillis() + 30 * 1000);
        assertEquals("{1=2030-06-01T08:45:00Z, 2=2030-06-01T10:15:00Z, 10=2030-06-01T12:45:00Z, 12=2030-06-01T13:45:00Z}", alarms.toString());
    }

    @Test
    public void noRemindersWhenOffOrCleaned() {
        favourite(1, "session", "2030-06-01 10:00:00");
        run(new Intent());
        LiveSyncService.cleanAllNotifications = true;
        run(new Intent());
        assertEquals("{}", alarms().toString());
        LiveSyncService.cleanAllNotifications = false;
        mDb.execSQL("UPDATE config SET sessionReminder = 0");
        DataStoreSingleton.getInstance(mApp).getConfig(mApp, true);
        run(new Intent());
        assertEquals("{}", alarms().toString());
    }

    @Test
    public void firedReminderShowsNotification() throws Exception {
        favourite(7, "session", "2030-06-01 10:00:00");
        run(new Intent());
        shadowOf(mApp.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0).operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals("session at Hall 7", shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(7).extras.getString("android.text"));
    }

    private String run(final String... entities) {
        return run(new Intent().putStringArrayListExtra(LiveSyncService.EXTRA_ENTITIES_TO_SYNC, new ArrayList<>(Arrays.asList(entities))));
    }

    private String run(final Intent intent) {
        LiveSyncExample.run(intent);
        return mReceived.toString();
    }

    private void assertSyncedNothing() {
        mReceived.clear();
        assertEquals("[done [articles]]", run("articles"));
        assertEquals("[]", ids("articles"));
    }

    private void favourite(final long id, final String type, final String start) {
        mDb.execSQL("INSERT INTO sessions VALUES (?, ?, ?, ?)", new Object[]{id, type, start, "Hall " + id});
        mDb.execSQL("INSERT INTO udm VALUES ('sessions', ?)", new Object[]{id});
    }

    private String ids(final String... tables) {
        String ids = "";
        for (final String table : tables) {
            ids += "[" + DatabaseUtils.stringForQuery(mDb, "SELECT ifnull(group_concat(id), '') FROM (SELECT id FROM " + table + " ORDER BY id)", null) + "]";
        }
        return ids;
    }

    private Map<Long, String> alarms() {
        final Map<Long, String> alarms = new TreeMap<>();
        for (final ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(mApp.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getLongExtra("session_id", 0), Instant.ofEpochMilli(alarm.getTriggerAtMs()).toString());
        }
        return alarms;
    }
}
