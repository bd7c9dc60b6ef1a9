package com.ixnelio.android.repository;

import android.text.TextUtils;

import com.eventgenie.android.EventGenieApplication;
import com.ixnelio.android.db.DbHelper;
import com.ixnelio.android.db.datastore.DataStoreSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import uk.co.alt236.easycursor.EasyCursor;

public class AgendaItemRepository {

    @Inject
    public AgendaItemRepository() {
    }

    public EasyCursor getMyAgenda(final String first, final String second, final String third) {
        final DbHelper db = DataStoreSingleton.getInstance(EventGenieApplication.getAppContext()).getDB();
        final List<String> args = new ArrayList<>();
        for (final Long id : db.getUdm().getFavourites("sessions")) {
            args.add(String.valueOf(id));
        }
        final String favourites = TextUtils.join(",", Collections.nCopies(args.size(), "?"));
        args.add("meeting");
        return new EasyCursor(db.getReadableDatabase().rawQuery(
                "SELECT id, itemTypes, runningTime_from, location FROM sessions WHERE id IN (" + favourites + ")"
                        + " UNION ALL SELECT id, ?, runningTime_from, location FROM meetings", args.toArray(new String[0])));
    }
}
