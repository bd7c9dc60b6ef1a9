package com.ixnelio.android.platform.json;

import org.json.JSONArray;

public class GenieJsonArray {

    private final JSONArray mRawArray;

    public GenieJsonArray(final JSONArray rawArray) {
        mRawArray = rawArray;
    }

    public JSONArray getRawArray() {
        return mRawArray;
    }
}
