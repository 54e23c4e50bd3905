/*
 * Reads and writes string and int settings in one private SharedPreferences file. Each getInstance
 * call returns a new wrapper, but all wrappers share the same stored values.
 */
package com.synolix.niraliprakashan.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its SharedPreferences. A key never set reads as null or 0.
 */
public class PreferenceManager {

    private final SharedPreferences preferences;

    private PreferenceManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("synolix_preferences", Context.MODE_PRIVATE);
    }

    public static PreferenceManager getInstance(Context context) {
        return new PreferenceManager(context);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, yet the new value reads back at once.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }
}
