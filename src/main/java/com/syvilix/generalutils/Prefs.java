/*
 * Keeps one SharedPreferences behind a static instance. init must run before getInstance, which
 * returns null until then, and every init replaces the instance. The preferences come from the
 * application context, so the stored object does not refer to the activity passed in.
 */
package com.syvilix.generalutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's shared preferences, ready once init has been given a context.
 */
public class Prefs {
    private static Prefs instance;
    private final SharedPreferences preferences;

    private Prefs(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static void init(Context context) {
        instance = new Prefs(context);
    }

    public static Prefs getInstance() {
        return instance;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }
}
