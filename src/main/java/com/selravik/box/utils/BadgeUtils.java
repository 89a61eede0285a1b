/*
 * Sends a badge count broadcast that names this package and its launcher activity class. Launchers
 * that listen for that action can show the number on the icon.
 */
package com.selravik.box.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Sets the count badge on the app's launcher icon through the launcher badge broadcast.
 */
public class BadgeUtils {

    public static void setBadge(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent there is no activity class to name, so nothing is sent.
        if (launch == null || launch.getComponent() == null)
            return;
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }

    public static void clearBadge(Context context) {
        // A count of 0 asks the launcher to remove the number.
        setBadge(context, 0);
    }
}
