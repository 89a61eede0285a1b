/*
 * Wraps the RemoteAction constructor in one static call marked for API 26, passing the icon,
 * title, content description and tap PendingIntent through unchanged.
 */
package app.ads;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.RemoteAction;
import android.graphics.drawable.Icon;

/**
 * Builds the picture-in-picture window's actions.
 */
public class RemoteActionFactory {

    @TargetApi(26)
    public static RemoteAction create(Icon icon, CharSequence title, CharSequence contentDescription,
                                      PendingIntent intent) {
        return new RemoteAction(icon, title, contentDescription, intent);
    }
}
