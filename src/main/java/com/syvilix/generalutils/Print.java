package com.syvilix.generalutils;

import android.text.TextUtils;
import android.util.Log;

/**
 * Logging helper: each call joins its parts with a space and logs them under one tag.
 */
public class Print {
    private static final String TAG = "ATX";

    public static void d(String... parts) {
        Log.d(TAG, join(parts));
    }

    public static void w(String... parts) {
        Log.w(TAG, join(parts));
    }

    public static void wtf(String... parts) {
        Log.wtf(TAG, join(parts));
    }

    private static String join(String[] parts) {
        return TextUtils.join(" ", parts);
    }
}
