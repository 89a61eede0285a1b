/*
 * Thin static wrappers over SharedPreferences: each saver writes one typed value under a key in
 * the named preferences file and commits it with apply, and each getter reads it back with a
 * default. A null Context makes savers do nothing and getters return the default, so callers need
 * not check for one. Mode 0 is Context.MODE_PRIVATE.
 */
package com.selravik.box.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PreferenceUtils {
    public static void saveStringPref(Context context, String preference, String type, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(preference, 0);
        Editor e = sp.edit();
        e.putString(type, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        e.apply();
    }

    public static void saveIntPref(Context context, String preference, String type, int value) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(preference, 0);
        Editor e = sp.edit();
        e.putInt(type, value);
        e.apply();
    }

    public static void saveFloatPref(Context context, String preference, String type,
                                     float value) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(preference, 0);
        Editor e = sp.edit();
        e.putFloat(type, value);
        e.apply();
    }

    public static void saveBoolPref(Context context, String preference, String type, boolean value) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(preference, 0);
        Editor e = sp.edit();
        e.putBoolean(type, value);
        e.apply();
    }

    public static boolean getBoolPref(Context context, String preference, String type, boolean defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences sp = context.getSharedPreferences(preference, 0);
        return sp.getBoolean(type, defaultValue);
    }

    public static int getIntPref(Context context, String preference, String type, int defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences sp = context.getSharedPreferences(preference, 0);
        // SharedPreferences throws ClassCastException if the key holds a value of another type,
        // for example one saved with saveStringPref.
        return sp.getInt(type, defaultValue);
    }

    public static float getFloatPref(Context context, String preference, String type, float defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences sp = context.getSharedPreferences(preference, 0);
        return sp.getFloat(type, defaultValue);
    }

    public static String getStringPref(Context context, String preference, String type, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences sp = context.getSharedPreferences(preference, 0);
        return sp.getString(type, defaultValue);
    }


}
