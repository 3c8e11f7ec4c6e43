/*
 * Wraps the private SessionPrefs SharedPreferences file. setString stages one key/value pair and
 * apply writes it to disk in the background, while the value is visible at once to readers of the
 * same preferences.
 */
package com.norvalia.HelperLib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key/value store of the session, kept in SharedPreferences.
 */
public class SessionManage {
    public static final String PREFS_NAME = "SessionPrefs";
    public static final String PREFS_AllPermissions = "AllPermissions";
    private final SharedPreferences prefs;

    public SessionManage(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
