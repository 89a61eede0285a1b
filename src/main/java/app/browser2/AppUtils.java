/*
 * Static helpers for a browser app: dialog sizing, SHA-1 and MD5 hex digests, launching AsyncTask
 * and FFmpeg jobs on the shared thread pool, human-readable sizes and durations, random orderings
 * of indices, toast display and the system auto-rotate setting. All methods are stateless except
 * formatElapsedTime. It reuses one StringBuilder, Formatter and argument array across calls, so
 * each call overwrites the buffer the previous call filled. Durations and the download toast read
 * string and layout resources through the application singleton or the passed Context.
 */
package app.browser2;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.AsyncFFmpegExecuteTask;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.selravik.box.R;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.browser.BrowserUtils;
import com.selravik.box.utils.BitmapUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AppUtils {
    /**
     * Output buffer for timeFormatter; formatElapsedTime clears it before every use, so results
     * never accumulate across calls.
     */
    private static StringBuilder timeBuilder = new StringBuilder();
    private static Formatter timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
    /**
     * Holds the five values that formatElapsedTime's format strings pick by position, %1$ to %5$.
     */
    private static final Object[] timeArgs = new Object[5];
    /**
     * Uppercase digit table indexed by a 4-bit value, used only by toUpperHex.
     */
    private static final char[] HEX_DIGITS = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    /**
     * Multiplies before dividing so integer division doesn't drop the fraction of the ratio; e.g.
     * a 1080 px wide screen with a ratio of 90 gives 1080 * 90 / 100 = 972.
     */
    public static int getDialogWidth(final Context context){
        int[] sizes = BitmapUtils.getDisplaySize(context);
        return sizes[0] * context.getResources().getInteger(R.integer.dialog_size_ratio_from_screen) / 100;
    }

    /**
     * Null is rejected here before URLUtil.isValidUrl sees it.
     */
    public static boolean isValidUrl(String url){
        if(url == null) return false;
        return URLUtil.isValidUrl(url);
    }

    /**
     * Hashes the UTF-8 bytes of msg and returns 40 lowercase hex characters; both checked
     * exceptions propagate to the caller.
     */
    public static String sha1Hex(String msg) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] msgBytes = msg.getBytes("UTF-8");
        sha1.update(msgBytes, 0, msgBytes.length);
        byte[] sha1hash = sha1.digest();
        return toLowerHex(sha1hash);
    }

    /**
     * Each byte becomes two digits, high nibble first; the byte is sign-extended to int, so the &
     * 0xf mask is what keeps the nibble in 0..15, e.g. (byte)0xAB gives "ab".
     */
    private static String toLowerHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >>> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Same nibble order as toLowerHex but looks digits up in HEX_DIGITS, giving uppercase, with
     * the builder presized to two characters per byte.
     */
    private static String toUpperHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            sb.append(HEX_DIGITS[(b & 0xF0) >>> 4]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Runs the task on the shared thread pool rather than the serial default executor, so several
     * tasks can run at once. If executeOnExecutor throws, for example because the task was already
     * started, the task is cancelled and the exception is not rethrown.
     */
    public static <T> void executeAsync(AsyncTask<T, ?, ?> task, T[] params){
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } catch (Exception e){
            task.cancel(true);
        }
    }

    @SafeVarargs
    public static <T> void executeTask(AsyncTask<T, ?, ?> task, T... params){
        executeAsync(task, params);
    }

    /**
     * Starts an FFmpeg run tagged with executeId on the thread pool; the result is delivered to
     * caller, not returned.
     */
    public static void runFfmpegAsync(int executeId, ExecuteCallback caller, String arguments) {
        new AsyncFFmpegExecuteTask(executeId, arguments, caller).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
    /**
     * Same as runFfmpegAsync but without an execute id.
     */
    public static void runFfmpegCommandAsync(ExecuteCallback caller, String cmd) {
        new AsyncFFmpegExecuteTask(cmd, caller).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Hashes message.getBytes() in the platform default charset, so output can differ from
     * sha1Hex's UTF-8 handling for non-ASCII text. Returns 32 uppercase hex characters, or "" when
     * MD5 is unavailable.
     */
    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            return toUpperHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel; e.g. 16 dp at density 2.625 is
     * 42.0 + 0.5, giving 42.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5f);
    }

    /**
     * Maps setting indices 0 to 4 to their labels; any other index falls back to the default
     * label, the same as 0.
     */
    public static String getUserAgentName(Context context, int type) {
        switch (type) {
            case 0:
                return context.getString(R.string.label_setting_user_agent_default);
            case 1:
                return context.getString(R.string.label_setting_user_agent_standard);
            case 2:
                return context.getString(R.string.label_setting_user_agent_firefox);
            case 3:
                return context.getString(R.string.label_setting_user_agent_chrome_pc);
            case 4:
                return context.getString(R.string.label_setting_user_agent_custom);
            default:
                return context.getString(R.string.label_setting_user_agent_default);
        }
    }

    /**
     * Appends every element plus a comma, then drops the final comma; e.g. [3, 7] builds "3,7,"
     * and returns "3,7". Null or empty lists give "".
     */
    public static String joinIntList(ArrayList<Integer> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null && list.size() > 0) {
            for (int i=0; i < list.size(); i++){
                sb.append(list.get(i)).append(",");
            }
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
            return sb.toString();
        }
        return "";
    }

    /**
     * Rejection sampling: draws indices until it hits one not yet used, so the result holds each
     * of 0..size-1 exactly once. Draws get more frequent as the array fills; size 0 returns an
     * empty list.
     */
    private static ArrayList<Integer> randomPermutation(int size) {
        ArrayList<Integer> arrayList = new ArrayList<Integer>();
        Random generator = new Random();

        boolean[] used = new boolean[size];
        int index;
        for (int i = 0; i < size; i++) {
            do {
                index = generator.nextInt(size);
            } while (used[index]);
            used[index] = true;
            arrayList.add(index);
        }

        return arrayList;
    }

    /**
     * Removes the first occurrence of firstNumber from a fresh random permutation and puts it at
     * the front. If firstNumber is outside 0..size-1, nothing is removed and the result has size +
     * 1 entries.
     */
    public static ArrayList<Integer> permutationStartingWith(int size, int firstNumber) {
        ArrayList<Integer> randomList = randomPermutation(size);
        for (int i = 0; i < randomList.size(); i++){
            if (randomList.get(i) == firstNumber) {
                randomList.remove(i);
                break;
            }
        }
        ArrayList<Integer> newList = new ArrayList<Integer>();
        newList.add(firstNumber);
        newList.addAll(randomList);

        return newList;
    }

    /**
     * Linear search returning the first matching position. It also returns 0 when the list is null
     * or empty, the value is negative or no match exists, so 0 alone does not confirm a hit.
     */
    public static int indexOfValue(ArrayList<Integer> list, int value) {
        if (list != null && list.size() > 0 && value >= 0) {
            for (int i = 0; i < list.size(); i ++) {
                if (value == list.get(i)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Compares the class's canonical name, ignoring case, with each running task's base activity.
     * Any exception, including the one raised when getCanonicalName returns null for an anonymous
     * class, is printed and yields false.
     */
    public static boolean isActivityRunning(Class cls) {
        try {
            ActivityManager activityManager = (ActivityManager) PremiumBoxApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (cls.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean isAutoRotateEnabled(final Context context){
        // -1 is returned when the setting is absent; both that and 0 count as disabled.
        int value = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
        return value != -1 && value != 0;
    }

    public static void setAutoRotate(final Context context, boolean value){
        // From API 23 writing system settings needs the user's WRITE_SETTINGS grant; without it
        // the call returns silently and nothing changes.
        if (Build.VERSION.SDK_INT >= 23){
            if (!Settings.System.canWrite(context)){
                return;
            }
        }
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, value ? 1 : 0);
    }

    /**
     * Format a file size in bytes into a more readable string (such as 2.86 MB)
     *
     * @param size, size of file in bytes
     * @return String representing the size in B, KB, MB or GB
     */
    @SuppressLint("DefaultLocale")
    public static String formatFileSize(float size) {
        // size is divided in place by each /= test, so later branches see the already scaled
        // value. E.g. 3,000,000 is 2929.69 after the first division, still at least 1024, and 2.86
        // after the second, giving "2.86 MB". The GB branch divides once more without storing. The
        // default locale picks the decimal separator.
        if (size / 1024 < 1)
            return String.format("%.02f", size) + " B";
        else if ((size /= 1024) / 1024 < 1)
            return String.format("%.02f", size) + " KB";
        else if ((size /= 1024) / 1024 < 1)
            return String.format("%.02f", size) + " MB";
        else
            return String.format("%.02f", size / 1024) + " GB";
    }

    public static String formatElapsedTime(Context context, long elapsedSeconds) {
        // Under an hour, uses arguments 2 and 5 (total minutes, seconds), e.g. 125 gives "02:05".
        // Otherwise uses 1, 3 and 5 (hours, minutes within the hour, seconds), e.g. 3725 gives
        // "1:02:05". Argument 4 is never referenced.
        String format = elapsedSeconds < 3600 ? "%2$02d:%5$02d" : "%1$d:%3$02d:%5$02d";
        timeBuilder.setLength(0);
        timeArgs[0] = elapsedSeconds / 3600;
        timeArgs[1] = elapsedSeconds / 60;
        timeArgs[2] = (elapsedSeconds / 60) % 60;
        timeArgs[3] = elapsedSeconds;
        timeArgs[4] = elapsedSeconds % 60;
        // Formatter.toString returns the whole contents of timeBuilder, which is why it is cleared
        // first.
        return timeFormatter.format(format, timeArgs).toString();
    }

    public static String formatDuration(int elapsedSeconds, boolean isExtend) {
        // Zero or negative input yields "" and no resource lookups.
        if (elapsedSeconds <= 0) return "";
        final int SECS_PER_DAY = 24 * 3600;
        final int SECS_PER_HOUR = 3600;
        final int SECS_PER_MINUTE = 60;

        StringBuilder result = new StringBuilder();
        ArrayList<String> list = new ArrayList<>();
        // Splits the total into calendar parts; e.g. 90061 = 86400 + 3600 + 60 + 1 gives one day,
        // one hour, one minute and one second.
        int days = elapsedSeconds / SECS_PER_DAY;
        int hours = (elapsedSeconds % SECS_PER_DAY) / SECS_PER_HOUR;
        int minutes = (elapsedSeconds % SECS_PER_HOUR) / SECS_PER_MINUTE;
        int seconds = elapsedSeconds % SECS_PER_MINUTE;

        if (days > 0){
            if (days == 1){
                list.add(PremiumBoxApplication.getInstance().getString(R.string.label_one_day));
            } else {
                list.add(String.format(PremiumBoxApplication.getInstance().getString(R.string.label_some_days), days));
            }
        }
        if (hours > 0) {
            if (hours == 1) {
                list.add(PremiumBoxApplication.getInstance().getString(R.string.label_one_hour));
            } else {
                list.add(String.format(PremiumBoxApplication.getInstance().getString(R.string.label_some_hours), hours));
            }
        }
        if (minutes > 0) {
            if (minutes == 1) {
                list.add(PremiumBoxApplication.getInstance().getString(R.string.label_one_minute));
            } else {
                list.add(String.format(PremiumBoxApplication.getInstance().getString(R.string.label_some_minutes), minutes));
            }
        }
        if (seconds > 0) {
            if (seconds == 1) {
                list.add(PremiumBoxApplication.getInstance().getString(R.string.label_one_second));
            } else {
                list.add(String.format(PremiumBoxApplication.getInstance().getString(R.string.label_some_seconds), seconds));
            }
        }

        // Parts are joined with no separator, so any spacing has to come from the string resources
        // themselves. Zero-valued parts are left out.
        for (int i = 0; i < list.size(); i++){
            result.append(list.get(i));
        }

        // When isExtend is set, the joined text is placed into the label_day_extend format string
        // as its single argument.
        if (isExtend){
            return String.format(PremiumBoxApplication.getInstance().getString(R.string.label_day_extend), result.toString());
        } else {
            return result.toString();
        }
    }

    /**
     * The thumbnail source is picked in a fixed order, and the first match wins. An empty MIME
     * type loads fileName as a file URI. An image type with no file name shows the generic image
     * icon. Otherwise substring checks choose a document icon, e.g. an OpenXML type containing
     * "wordprocessingml.document" gets the Word icon. Anything unmatched, including an image type
     * with a file name, loads the file itself.
     */
    public static void showDownloadFinishToast(final Context context, final String title, final String fileName, final String mimeType, final ThumbnailLoader thumbnailLoader) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_download_finish_toast, null);
        ((TextView)layout.findViewById(R.id.tv_title)).setText(title);
        final ImageView ivThumb = (ImageView)layout.findViewById(R.id.iv_thumb);

        if (TextUtils.isEmpty(mimeType)){
            thumbnailLoader.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(fileName), ivThumb, false);
        } else {
            if (BrowserUtils.isImageType(mimeType) && TextUtils.isEmpty(fileName)) {
                thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_image, ivThumb, false);
            }
            else if (mimeType.contains("pdf")) {
                thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_pdf, ivThumb, false);
            }
            else if (mimeType.contains("audio")) {
                thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_audio_small, ivThumb, false);
            }
            else if (mimeType.contains("msword")) {
                thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_word, ivThumb, false);
            }
            else if (mimeType.contains("wordprocessingml.document")) {
                thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_word, ivThumb, false);
            }
            else if (mimeType.contains("application/rtf")) {
                thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_word, ivThumb, false);
            }
            else if (mimeType.contains("excel")) {
                thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_xls, ivThumb, false);
            }
            else if (mimeType.contains("spreadsheetml.sheet")) {
                thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_xls, ivThumb, false);
            }
            else if (mimeType.contains("ms-powerpoint")) {
                thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_ppt, ivThumb, false);
            }
            else if (mimeType.contains("presentationml.presentation")) {
                thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_ppt, ivThumb, false);
            }
            else if (mimeType.contains("text")) {
                thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_text, ivThumb, false);
            } else {
                thumbnailLoader.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(fileName), ivThumb, false);
            }
        }

        try{
            // Custom-view toast placed at the vertical and horizontal centre, shifted 300 px down.
            // Failures while building or showing it are printed, not thrown.
            Toast toast = new Toast(context);
            toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 300);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void showToast(final Context context, String msg, int yOffset) {
        try{
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            // From API 30 gravity is not applied to text toasts, so it is only set on older
            // versions.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, yOffset);
            }
            toast.show();
        }
        catch (Exception e){
            // On failure the message text is logged instead of being shown.
            Log.d("failed toast", msg);
        }
    }

    /**
     * Same as showToast but with caller-chosen gravity and duration; the gravity is likewise only
     * applied below API 30.
     */
    public static void showToastWithGravity(final Context context, String msg, int yOffset, int gravity, int duration) {
        try{
            Toast toast = Toast.makeText(context, msg, duration);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                toast.setGravity(gravity, 0, yOffset);
            }
            toast.show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only URLs ending in "target=_external" are opened, in whichever app handles ACTION_VIEW; all
     * others are ignored. The marker and the one character before it are cut off, e.g.
     * "page?target=_external" becomes "page". A missing handler is printed, not thrown.
     */
    public static void openExternalLink(Context context, String url) {
        if (url.endsWith("target=_external")) {
            url = url.substring(0, url.indexOf("target=_external")-1);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
