package com.ixnelio.common.net.container;

import com.ixnelio.android.platform.json.GenieJsonArray;

public class NetworkResultJsonContent {

    private final GenieJsonArray mJsonArray;

    public NetworkResultJsonContent(final GenieJsonArray jsonArray) {
        mJsonArray = jsonArray;
    }

    public boolean isSuccesful() {
        return mJsonArray != null;
    }

    public GenieJsonArray getJsonArray() {
        return mJsonArray;
    }
}
