package com.ixnelio.android.globalreceivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "session_reminders";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Session reminders", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify((int) intent.getLongExtra("session_id", 0), new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(intent.getStringExtra("agenda_item_type"))
                .setContentText(intent.getStringExtra("agenda_item_type") + " at " + intent.getStringExtra("location"))
                .build());
    }
}
