/*
 * Reports which runtime permissions are still denied and opens documents in another app through a
 * view intent. Both permission checks pick their permission names by API level and share one
 * helper, which returns null rather than an empty list when nothing is missing. Each open method
 * passes a fixed MIME type to one private launcher.
 */
package app.browser2;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Runtime permission checks and viewer intents for documents.
 */
public class FileOpenUtils {

    /**
     * The permissions of the list that are not granted yet, or null when all are granted.
     */
    private static ArrayList<String> getMissing(Context context, String... permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Callers must test for null, not emptiness: with three permissions and one denied, the
        // list holds just that one; with all granted, null comes back.
        return missing.isEmpty() ? null : missing;
    }

    public static ArrayList<String> getMissingNotificationPermissions(Context context) {
        // Notification posting needs no runtime grant below API 33, so null (nothing missing) is
        // returned there.
        if (Build.VERSION.SDK_INT < 33) {
            return null;
        }
        return getMissing(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    public static ArrayList<String> getMissingStoragePermissions(Context context) {
        // From API 33 the three media read permissions stand in for the external storage pair
        // checked on older levels.
        if (Build.VERSION.SDK_INT >= 33) {
            return getMissing(context, Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES);
        }
        return getMissing(context, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void open(Context context, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // The read grant lets the viewer open the URI, and the new-task flag lets this start from
        // a context that is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the type, the error is only printed and the caller
            // gets no signal.
            e.printStackTrace();
        }
    }

    public static void openWord(Context context, Uri uri) {
        open(context, uri, "application/msword");
    }

    public static void openExcel(Context context, Uri uri) {
        open(context, uri, "application/vnd.ms-excel");
    }

    public static void openPowerPoint(Context context, Uri uri) {
        open(context, uri, "application/vnd.ms-powerpoint");
    }

    public static void openPdf(Context context, Uri uri) {
        open(context, uri, "application/pdf");
    }

    public static void openText(Context context, Uri uri) {
        open(context, uri, "text/plain");
    }

    public static void openVideo(Context context, Uri uri) {
        // A wildcard subtype lets any video viewer match, whatever the actual format.
        open(context, uri, "video/*");
    }

    public static void openImage(Context context, Uri uri) {
        open(context, uri, "image/*");
    }
}
