/*
 * Runs one sync pass per intent: if the event has not expired, the device is connected and the
 * reachable server set matches the stored one, it refreshes each entity named in the
 * EXTRA_ENTITIES_TO_SYNC list. Articles, visitor groups and visitor surveys are wiped and
 * redownloaded in one transaction each, app refs are downloaded and then persisted, and names on
 * the UDM list go to UdmSyncManager last. After each named step a local LSS_BROADCAST reports the
 * entity and whether it ran, and a cancel broadcast sets a flag that makes later steps skip.
 * Unless a step throws, every pass past the expiry check reloads the UDM, broadcasts completion
 * and rebuilds session reminder alarms. Their PendingIntents are kept in a static map so the next
 * pass can cancel them.
 */
package com.ixnelio.android.services.lss;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.eventgenie.android.EventGenieApplication;
import com.eventgenie.android.activities.base.GenieActivityStaticMethods;
import com.eventgenie.android.utils.Log;
import com.ixnelio.android.db.DbHelper;
import com.ixnelio.android.db.access.UdmEntityLists;
import com.ixnelio.android.db.config.features.MyEventFeatures;
import com.ixnelio.android.db.datastore.DataStoreSingleton;
import com.ixnelio.android.db.datastore.Datastore;
import com.ixnelio.android.globalreceivers.AlarmReceiver;
import com.ixnelio.android.net.ReachabilityManager;
import com.ixnelio.android.net.providers.NetworkDownloader;
import com.ixnelio.android.prefs.PreferencesManager;
import com.ixnelio.android.repository.AgendaItemRepository;
import com.ixnelio.android.repository.MeetingRepository;
import com.ixnelio.android.services.BaseDataIntentService;
import com.ixnelio.android.utils.string.StringUtils;
import com.ixnelio.common.db.entityfactory.EGEntity;
import com.ixnelio.common.db.entityfactory.EGEntityFactory;
import com.ixnelio.common.db.entityfactory.GenieEntity;
import com.ixnelio.common.db.model.Meeting;
import com.ixnelio.common.db.model.Session;
import com.ixnelio.common.net.container.NetworkResultJsonContent;
import com.ixnelio.common.utils.date.TimeFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;

import uk.co.alt236.easycursor.EasyCursor;

public class LiveSyncService extends BaseDataIntentService {

    /**
     * Action and extra keys of the per-entity broadcast sent by notifyActivity; listeners read the
     * entity name and a boolean result under these keys.
     */
    public static final String LSS_BROADCAST = "LSS_BROADCAST";
    public static final String LSS_ENTITY_KEY = "LSS_ENTITY_KEY";
    public static final String LSS_RESULT_KEY = "LSS_RESULT_KEY";
    /**
     * Extra holding the ArrayList of entity names to sync, such as "articles" or "apprefs"; it is
     * copied unchanged onto the completion broadcast.
     */
    public static final String EXTRA_ENTITIES_TO_SYNC = "com.eventgenie.android.EXTRA_ENTITIES_TO_SYNC";
    /**
     * Package-visible default lead time of 15 * 60 * 1000 = 900000 ms;
     * resetNotificationsForSessions takes its lead time from the feature config instead.
     */
    static final int REMINDER_TIME_DEFAULT = 15 * 60 * 1000; // 15 minutes
    /**
     * Static, so isRunning() answers across service instances; it is cleared both at the end of a
     * pass and in onDestroy.
     */
    private static boolean isRunning = false;
    /**
     * Read by resetNotificationsForSessions: when true, old alarms are still cancelled but none
     * are armed again.
     */
    public static boolean cleanAllNotifications = false;
    /**
     * Holds the PendingIntent of each armed reminder, keyed by agenda item id alone, so a meeting
     * and a session with the same id keep only the later entry here.
     */
    private static final Map<Long, PendingIntent> mapOfIntents = new HashMap<>();

    public LiveSyncService() {
        super("Genie-Connect-LSS");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // An expired event skips everything, including receiver registration, the UDM reload and
        // the alarm reset.
        if (mConfig.hasEventExpired()) {
            Log.info("^ LSS: LiveSyncService not started as the event has expired");
        } else {
            Log.info("^ LSS: LiveSyncService started");

            // The cancel receiver is registered for each pass and unregistered in onDestroy.
            isRunning = true;
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.eventgenie.android.BROADCAST_LSS_CANCEL");
            LocalBroadcastManager.getInstance(this).registerReceiver(mCancelReceiver, filter);

            // Server set stored in global preferences (default 0), compared below with the one
            // ReachabilityManager has selected; a mismatch aborts the sync but still runs the
            // closing steps.
            final int currentAppServerSet = PreferencesManager.getGlobalPreferences(this).getCurrentServerSet(0);
            final int currentlySelectedServerSet = ReachabilityManager.getInstance().getSelectedServerSet();

            final boolean ready = ReachabilityManager.getInstance().tryCurrentServer();
            boolean correctServerSet = (currentAppServerSet == currentlySelectedServerSet);

            // With no extras the list is empty, so no entity step runs but the pass still
            // completes; extras without the key give null and take the warning branch.
            Bundle b = intent.getExtras();
            if (isConnected() && ready && correctServerSet) {
                final Set<String> entitiesToSyncViaUdm = new HashSet<>();

                final List<String> entitiesToSync;
                if (b != null) {
                    entitiesToSync = b.getStringArrayList(EXTRA_ENTITIES_TO_SYNC);
                } else {
                    entitiesToSync = new ArrayList<>();
                }

                if (entitiesToSync != null) {
                    Log.debug("^ LSS: Number of things to sync: " + entitiesToSync.size() + " - " + StringUtils.collectionToCSV(entitiesToSync, true));


                    //------------------
                    // Check what we're syncing via UDM
                    //------------------
                    for (final String entity : entitiesToSync) {
                        // UDM membership is checked independently of the explicit checks below, so
                        // one name can feed both an explicit step and UdmSyncManager.
                        if (UdmEntityLists.getUdmSyncableEntities().contains(entity)) {
                            entitiesToSyncViaUdm.add(entity);
                        }
                    }

                    Log.debug("^ LSS: Entities to sync via UDM: " + entitiesToSyncViaUdm.size() + " - " + StringUtils.collectionToCSV(
                            entitiesToSyncViaUdm, true));

                    //------------------
                    // SYNC ARTICLES
                    //------------------
                    if (entitiesToSync.contains("articles")) {

                        // The result is false only when the pass was cancelled before this step; a
                        // broadcast is sent either way once the name is in the list.
                        boolean result = false;

                        // The flag is read only before each step, so a cancel arriving mid-step
                        // lets that step finish and skips only the later ones.
                        if (!hasUserCancelled()) {
                            doEntitySync(GenieEntity.ARTICLE, null);

                            result = true;

                        } else {
                            Log.warn("^ LSS: Service run has been canceled - skipping ARTICLES");
                        }
                        notifyActivity(result, "articles");

                    }

                    //------------------
                    // SYNC APPREF
                    //------------------
                    if (entitiesToSync.contains("apprefs")) {
                        boolean result = false;

                        if (!hasUserCancelled()) {
                            // Unlike doEntitySync, failures inside doAppRefsSync are logged and
                            // swallowed, so this step reports true even when nothing was stored.
                            doAppRefsSync();

                            result = true;
                        } else {
                            Log.warn("^ LSS: Service run has been canceled - skipping APPREFS");
                        }

                        notifyActivity(result, "apprefs");
                    }

                    //------------------
                    // SYNC VISITOR GROUPS
                    //------------------
                    if (entitiesToSync.contains("visitorgroups")) {
                        boolean result = false;

                        if (!hasUserCancelled()) {
                            doEntitySync(GenieEntity.VISITORGROUP, null);

                            result = true;
                        } else {
                            Log.warn("^ LSS: Service run has been canceled - skipping VISITOR GROUPS");
                        }

                        notifyActivity(result, "visitorgroups");

                    }

                    //------------------
                    // VISITOR SURVEYS
                    //------------------
                    if (entitiesToSync.contains("visitorsurveys")) {

                        boolean result = false;

                        if (!hasUserCancelled()) {
                            doEntitySync(GenieEntity.VISITORSURVEYS, null);

                            result = true;
                        } else {
                            Log.warn("^ LSS: Service run has been canceled - skipping VISITOR SURVEYS");
                        }

                        // The badge count is refreshed even when the survey sync was skipped by
                        // cancellation.
                        Datastore.updateBadgeCount(this);
                        notifyActivity(result, "visitorsurveys");

                    }

                    //------------------
                    // Favorites (UDM)
                    //------------------
                    if (!hasUserCancelled()) {
                        // UDM entities are synced after all explicit steps, in a single call,
                        // under the persister's namespace.
                        if (entitiesToSyncViaUdm.size() > 0) {
                            final UdmSyncManager syncManager = new UdmSyncManager(this, mPersister.getNamespace());
                            syncManager.sync(entitiesToSyncViaUdm);
                        }
                    } else {
                        Log.warn("^ LSS: Service run has been canceled - skipping FAVOURITES");
                    }

                } else {
                    Log.warn("^ LSS: Aborting as the list of syncable entities was null!");
                }
            } else {
                Log.warn("^ LSS: Aborting as there is no valid connectivity - " + ready + " - " + currentAppServerSet + " / " + currentlySelectedServerSet);
            }

            //----
            // Reload the UDM
            //----
            mDatastore.getDB().getUdm().reload();

            //----
            // Broadcast we're done
            //----
            final Intent updateIntent = new Intent("com.eventgenie.android.LIVE_SYNC_COMPLETED");
            // The completion broadcast echoes the requested list, so receivers can tell which
            // entities this pass covered; without extras it carries no list.
            if (b != null) {
                updateIntent.putExtra(EXTRA_ENTITIES_TO_SYNC, b.getStringArrayList(EXTRA_ENTITIES_TO_SYNC));
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);

            // LSS just finished, so I need to update the notifications for the sessions
            isRunning = false;
            Log.info("^ LSS: LiveSyncService done");
            Log.info("^ LSS: Reset the notifications for sessions");
            resetNotificationsForSessions();
            Log.info("^ LSS: Notifications ready!");
        }
    }

    /**
     * Cancels every alarm the service armed, then rearms from the current agenda. When
     * cleanAllNotifications is set, nothing is rearmed and all previous reminders stay cancelled.
     */
    private void resetNotificationsForSessions() {
        // before going further I must delete all the pending intents.
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Every old alarm is cancelled before the map is cleared, since the map holds the only
        // references to those PendingIntents.
        for (Map.Entry<Long, PendingIntent> entry : mapOfIntents.entrySet()) {
            alarmManager.cancel(entry.getValue());
        }
        mapOfIntents.clear();

        if (!cleanAllNotifications) {
            final MyEventFeatures conferenceFeatures = GenieActivityStaticMethods.getDataStore(this).getConfig(this, false).getFeatureConfig().getMyEventFeatures();
            if (conferenceFeatures.isEnableSessionReminder()) {
                // Config minutes converted to milliseconds in int arithmetic; for example 10
                // minutes gives 600000 ms.
                int reminderTime = conferenceFeatures.getSessionReminderTime() * 60 * 1000;
                mapOfIntents.putAll(getMapOfIntentsForNotifications(getApplicationContext(), alarmManager, reminderTime));
                Log.debug("^ LSS: Number of Alarms for notifications: " + mapOfIntents.size());
            } else {
                Log.debug("^ LSS: The Sessions reminder is not enabled at CMS");
            }
        }
    }

    /**
     * Walks the user's agenda from AgendaItemRepository.getMyAgenda with null filters and arms one
     * alarm per eligible future item, returning a fresh map that the caller merges into the static
     * one.
     */
    private Map<Long, PendingIntent> getMapOfIntentsForNotifications(Context context, AlarmManager alarmManager, int reminderTimeInMs) {
        Map<Long, PendingIntent> mapOfIntents = new HashMap<>();
        EasyCursor schedule = EventGenieApplication.getObjectGraph().get(AgendaItemRepository.class).getMyAgenda(null, null, null);
        TimeZone eventTimeZone = DataStoreSingleton.getInstance(context).getConfig(context).getTimeZoneOfEvent();

        long nowMillis = System.currentTimeMillis();
        // Current time shifted into event-local terms by adding the zone offset; for UTC+1 the
        // offset is 3600000, so now is one hour ahead of epoch millis, matching how start times
        // are stored.
        long now = nowMillis + eventTimeZone.getOffset(nowMillis);

        try {
            // The finally closes the cursor even if a row throws; an empty agenda returns an empty
            // map.
            if (schedule.moveToFirst()) {
                do {
                    String sessionStartTime =
                            schedule.getString(schedule.getColumnIndex("runningTime_from"));
                    String agendaItemType = schedule.getString("itemTypes");
                    Long entityId = schedule.getLong(schedule.getColumnIndex("id"));
                    String location = schedule.getString(schedule.getColumnIndex(Session.Properties.Location.columnName));
                    // Meetings are armed only when their status is 2 or 5, sessions and
                    // subsessions always, and any other item type never.
                    if ("meeting".equals(agendaItemType)) {
                        MeetingRepository meetingRepository = EventGenieApplication.getObjectGraph().get(MeetingRepository.class);
                        Meeting meeting = meetingRepository.getById(entityId);
                        if (meeting.status.longValue() == 2L || meeting.status.longValue() == 5L) {
                            setNotification(alarmManager, reminderTimeInMs, mapOfIntents, eventTimeZone, now, sessionStartTime, entityId, agendaItemType, location);
                        }
                    } else if ("session".equals(agendaItemType) || "subsession".equals(agendaItemType)) {
                        setNotification(alarmManager, reminderTimeInMs, mapOfIntents, eventTimeZone, now, sessionStartTime, entityId, agendaItemType, location);
                    }
                } while (schedule.moveToNext());
            }
        } finally {
            schedule.close();
        }
        return mapOfIntents;
    }

    private void setNotification(AlarmManager alarmManager, int reminderTimeInMs, Map<Long, PendingIntent> mapOfIntents, TimeZone eventTimeZone, long now, String sessionStartTime, Long sessionId, String agendaItemType, String location) {
        Date eventStartDate = TimeFormatter.convertSqliteStringToDate(sessionStartTime);
        // Converts the event-local start to epoch time by subtracting the offset at that instant;
        // a 10:00 start stored for UTC+1 becomes 09:00 UTC.
        Date eventStartDateUTC = new Date(eventStartDate.getTime() - eventTimeZone.getOffset(eventStartDate.getTime())); //Remove the timezone part from the session date.

        // Both values are in the event's timezone here
        if (eventStartDate.getTime() > now) {
            // The intent will be the one I need to cancel in the next iteration, when the service restarts
            PendingIntent pendingIntentLaunchingNotificationForSession =
                    getPendingIntentLaunchingNotificationForSession(sessionId, agendaItemType, location);
            // Only items starting in the future are recorded and armed, so past items get no alarm
            // and no map entry.
            mapOfIntents.put(sessionId, pendingIntentLaunchingNotificationForSession);
            // If the reminder moment is still ahead, the alarm fires at start minus lead time; a
            // 09:00 UTC start with a 900000 ms lead fires at 08:45 UTC.
            if ((eventStartDateUTC.getTime() - reminderTimeInMs) > System.currentTimeMillis()) {
                // RTC alarms use wall-clock epoch time and do not wake a sleeping device.
                alarmManager.set(AlarmManager.RTC, (eventStartDateUTC.getTime() - reminderTimeInMs), pendingIntentLaunchingNotificationForSession);
                Log.debug("^ LSS: Set alarm for id " + sessionId + " at " + eventStartDateUTC.getTime() + " (ms) " + new Date((eventStartDateUTC.getTime() - reminderTimeInMs)).toString() + " , now: " + new Date(now).toString());
            } else {
                // Otherwise the start is closer than the lead time, so the alarm fires within 0 to
                // 29000 ms, since nextInt(30) gives 0 to 29 seconds.
                Random random = new Random(System.nanoTime());
                // Fixing a random delay to start the session reminders notifications
                long triggerAt = (System.currentTimeMillis() + random.nextInt(30) * 1000);
                alarmManager.set(AlarmManager.RTC, triggerAt, pendingIntentLaunchingNotificationForSession);
                Log.debug("^ LSS:. Set alarm for id " + sessionId + " at " + triggerAt + " (ms) " + new Date((triggerAt)).toString() + " , now: " + now);
            }
        }
    }

    /**
     * Builds the broadcast to AlarmReceiver that carries the item id, its type and location for
     * the notification.
     */
    private PendingIntent getPendingIntentLaunchingNotificationForSession(Long sessionId, String agendaItemType, String location) {
        final Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
        alarmIntent.putExtra("session_id", sessionId);
        alarmIntent.putExtra("agenda_item_type", agendaItemType);
        alarmIntent.putExtra("location", location);
        // The URI names the item, so rearming it updates its one PendingIntent and replaces its alarm.
        alarmIntent.setData(Uri.parse("custom://" + agendaItemType + "/" + sessionId));

        // The request code is the id truncated to int; FLAG_UPDATE_CURRENT makes a matching
        // PendingIntent take the new extras instead of keeping the old ones.
        return PendingIntent.getBroadcast(getApplicationContext(), (int) (long) sessionId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Downloads the app ref collection and persists it in one transaction; every failure is only
     * logged, and no exception is caught outside the persist step.
     */
    private void doAppRefsSync() {
        Log.info("^ LSS: starting doAppRefsSync...");
        final SQLiteDatabase db = mDatastore.getDB(0).getWritableDatabase();
        // When another thread holds the database, the whole sync is skipped and only a warning is
        // logged.
        if (!DbHelper.isDbLockedByOtherThreads(db)) {
            final NetworkDownloader downloader = new NetworkDownloader(this.getApplicationContext(), "Basic YW5vbnltb3VzOmd1ZXN0", mPersister.getNamespace());

            // Get a JSONArray of results
            final NetworkResultJsonContent appRefsRes = downloader.getEntityCollection(GenieEntity.APPREF, true);

            if (appRefsRes.isSuccesful()) {
                final JSONArray appRefs = appRefsRes.getJsonArray().getRawArray();
                if (appRefs != null) {
                    // Only the persist step is inside the transaction; the download above has
                    // already finished outside it.
                    db.beginTransaction();

                    try {
                        LiveSyncServiceStaticMethods.persistJsonArray(db, this, GenieEntity.APPREF, appRefs, true, mPersister.getNamespace());

                        // An exception from persistJsonArray skips this call, so the transaction
                        // is not marked successful before it is ended.
                        db.setTransactionSuccessful();

                    } catch (final Exception e) {
                        Log.warn("^ LSS: doAppRefsSync() Transaction Error: " + e.getMessage());
                    } finally {
                        DbHelper.endTransaction(db);
                    }
                } else {
                    Log.warn("^ LSS: doAppRefsSync() Transaction Error: JSONArray invalid");
                }
            } else {
                Log.warn("^ LSS: doAppRefsSync() Transaction Error: NetResult invalid");
            }
        } else {
            Log.warn("^ LSS: UpdateAppRefsTask: database locked!");
        }
    }

    /**
     * The delete-all and the download share one transaction, so the delete is only marked
     * successful if the download returns normally. Exceptions are not caught here and propagate
     * out of onHandleIntent. Rows are deleted only when latestUpdate is null, which every
     * caller here passes.
     */
    private void doEntitySync(final GenieEntity entityType, final String latestUpdate) {
            Log.info("^ LSS: starting sync entity: " + entityType.getEntityName());
            final SQLiteDatabase db = mDatastore.getDB().getWritableDatabase();
            // On a lock held by another thread nothing is deleted or downloaded, and the caller
            // still reports the step as done.
            if (!DbHelper.isDbLockedByOtherThreads(db)) {
                db.beginTransaction();
                try {
                    if (latestUpdate == null) {
                        final EGEntity entity = new EGEntityFactory().createSyncableInstance(entityType);
                        entity.doSQLiteDeleteAll(mDatastore.getDB().getDatabaseWrapper());
                    }

                    // The download writes through the same db handle, so its rows commit or roll
                    // back together with the delete above.
                    mPersister.downloadEntities(entityType, null, null, latestUpdate, db, false);

                    db.setTransactionSuccessful();

                } finally {
                    DbHelper.endTransaction(db);
                }
            } else {
                Log.warn("^ LSS: Updating " + entityType.getEntityName() + ": database locked!");
            }
        }


    /**
     * Read before each sync step; there is no way to clear it once a cancel has arrived.
     */
    private boolean hasUserCancelled() {
        return mUserCancelled;
    }

    /**
     * Starts false for each service instance and is only ever set to true, by mCancelReceiver.
     */
    private boolean mUserCancelled = false;

    // ---- BROADCAST SETUP
    private BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {

        // Only sets the flag; a step already running is not interrupted.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.warn("^ LSS: Received cancellation request");
            mUserCancelled = true;
        }

    };

    /**
     * Clears the running flag and unregisters the cancel receiver registered in onHandleIntent.
     */
    @Override
    public void onDestroy() {
        isRunning = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCancelReceiver);
        super.onDestroy();
    }

    /**
     * Static, so other components can check whether a pass is in progress without binding to the
     * service.
     */
    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Sends through the application context, which lets this stay static and independent of the
     * service instance.
     */
    private static void notifyActivity(final boolean value, final String entityName) {


        final Intent i = new Intent(LSS_BROADCAST);
        i.putExtra(LSS_ENTITY_KEY, entityName);
        i.putExtra(LSS_RESULT_KEY, value);

        LocalBroadcastManager.getInstance(EventGenieApplication.getAppContext()).sendBroadcast(i);
    }
}
