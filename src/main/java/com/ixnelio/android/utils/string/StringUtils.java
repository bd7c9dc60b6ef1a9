package com.ixnelio.android.utils.string;

import android.text.TextUtils;

import java.util.Collection;

public final class StringUtils {

    public static String collectionToCSV(final Collection<String> values, final boolean spaced) {
        return TextUtils.join(spaced ? ", " : ",", values);
    }
}
