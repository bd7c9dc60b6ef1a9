package com.ixnelio.android.db.access;

import java.util.Collections;
import java.util.List;

public final class UdmEntityLists {

    public static List<String> getUdmSyncableEntities() {
        return Collections.singletonList("sessions");
    }
}
