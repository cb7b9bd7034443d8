package com.base.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings kept in the "reach.ads" SharedPreferences.
 */
public class PreferenceStore {
    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        // Every instance opens the same file, so they all see the same values.
        this.preferences = context.getSharedPreferences("reach.ads", Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public void put(String key, String value) {
        // apply writes to disk in the background. A getString right afterwards already sees the
        // new value.
        preferences.edit().putString(key, value).apply();
    }
}
