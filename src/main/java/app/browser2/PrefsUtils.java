/*
 * Static helpers that read and write one typed value in a named SharedPreferences file, with the
 * file named by TAG and the key by which. Getters return the caller's default when the context is
 * null or the key is absent. Setters do nothing on a null context.
 */
package app.browser2;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
    /**
     * A key must be read with the getter that matches the type it was stored with, or
     * SharedPreferences throws ClassCastException; for example, getInt2 on a key written by
     * setString.
     */
    public static boolean getBoolean2(Context ctx, String TAG, String which, boolean def) {
        if (ctx == null) return def;

        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        SharedPreferences prefs = ctx.getSharedPreferences(TAG, 0);

        return prefs.getBoolean(which, def);
    }

    public static float getFloat2(Context ctx, String TAG, String which, float def) {
        if (ctx == null) return def;

        SharedPreferences prefs = ctx.getSharedPreferences(TAG, 0);

        return prefs.getFloat(which, def);
    }

    public static int getInt2(Context ctx, String TAG, String which, int def) {
        if (ctx == null) return def;

        SharedPreferences prefs = ctx.getSharedPreferences(TAG, 0);

        return prefs.getInt(which, def);
    }

    public static String getString2(Context ctx, String TAG, String which, String def) {
        if (ctx == null) return def;

        SharedPreferences prefs = ctx.getSharedPreferences(TAG, 0);

        return prefs.getString(which, def);
    }

    public static void setBoolean(Context ctx, String TAG, String which, boolean value) {
        if (ctx == null) return;

        SharedPreferences prefs = ctx.getSharedPreferences(TAG, 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(which, value);
        // apply() updates the in-memory copy at once, so a getter called right after sees the new
        // value. The disk write happens in the background and reports no result.
        editor.apply();
    }

    public static void setFloat(Context ctx, String TAG, String which, float value) {
        if (ctx == null) return;

        SharedPreferences prefs = ctx.getSharedPreferences(TAG, 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(which, value);
        editor.apply();
    }

    public static void setInt(Context ctx, String TAG, String which, int value) {
        if (ctx == null) return;

        SharedPreferences prefs = ctx.getSharedPreferences(TAG, 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(which, value);
        editor.apply();
    }

    public static void setString(Context ctx, String TAG, String which, String value) {
        if (ctx == null) return;

        SharedPreferences prefs = ctx.getSharedPreferences(TAG, 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(which, value);
        editor.apply();
    }
}
