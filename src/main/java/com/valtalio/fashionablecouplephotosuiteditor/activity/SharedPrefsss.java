/*
 * Wraps one private SharedPreferences file for int settings by key; each call looks the file up
 * again through the given context, and saves use apply, which writes to disk in the background.
 */
package com.valtalio.fashionablecouplephotosuiteditor.activity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in a SharedPreferences file named after its package.
 */
public class SharedPrefsss {

    private SharedPrefsss() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    /**
     * A key that was never saved reads as 0, and contain tells that case apart.
     */
    public static int getInt(Context context, String key) {
        return preferences(context).getInt(key, 0);
    }

    public static boolean contain(Context context, String key) {
        return preferences(context).contains(key);
    }
}
