package com.ixnelio.android.repository;

import android.database.Cursor;

import com.eventgenie.android.EventGenieApplication;
import com.ixnelio.android.db.datastore.DataStoreSingleton;
import com.ixnelio.common.db.model.Meeting;

import javax.inject.Inject;

public class MeetingRepository {

    @Inject
    public MeetingRepository() {
    }

    public Meeting getById(final Long id) {
        final Cursor cursor = DataStoreSingleton.getInstance(EventGenieApplication.getAppContext()).getDB().getReadableDatabase()
                .rawQuery("SELECT status FROM meetings WHERE id = ?", new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        final Meeting meeting = new Meeting();
        meeting.status = cursor.getLong(0);
        cursor.close();
        return meeting;
    }
}
