/*
 * Static helpers shared across the app: plain toasts, and a custom download-complete toast whose
 * icon is chosen from the MIME type. It also formats durations, byte sizes and extension times,
 * hashes strings to hex, builds shuffled index lists, and runs tasks and FFmpeg commands on the
 * AsyncTask thread pool. Further helpers check running activities, foreground state and the system
 * auto-rotate setting. The only shared mutable state is the StringBuilder, Formatter and argument
 * array that every makeTimeFormat call reuses. Localized text comes from string resources, read
 * either through the passed Context or through the application context.
 */
package com.selravik.box.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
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

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class UIUtils {

    /**
     * Buffer behind sFormatter. makeTimeFormat clears it at the start of every call, and the
     * result is copied out by toString before the next call reuses it.
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    /**
     * Five slots for the positional arguments that the duration format strings may reference.
     */
    private static final Object[] sTimeArgs = new Object[5];

    public static void setAlpha(View viewAnimated, float alpha) {
        if (viewAnimated == null)
            return;

        viewAnimated.setAlpha(alpha);
    }

    public static void showToast(Context context, final String message, int y) {
        try {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            // Gravity is applied only below API 30 (R). From R on, the toast keeps its default
            // position and y has no effect.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                toast.setGravity(Gravity.CENTER, 0, y);
            }
            toast.show();
        } catch (Exception e) {
            Log.d("failed toast", message);
        }
    }

    public static void showToast(Context context, final String message, int y, int gravity, int time) {
        try {
            Toast toast = Toast.makeText(context, message, time);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                toast.setGravity(gravity, 0, y);
            }
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates a custom toast view showing the file name and an icon. An empty content type shows
     * the file itself as the thumbnail, and a recognized document, audio or text type shows a
     * fixed drawable. Any other type falls back to the file. Matching is by substring in the order
     * written, so "text/plain" reaches the "text" branch, while a type containing both "audio" and
     * "text" stops at "audio".
     */
    public static void showDownloadCompleteToast(final Context context, String filename, String file, String content_type, ThumbnailLoader thumbnailLoader) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastRoot = inflater.inflate(R.layout.layout_download_finish_toast, null);
        TextView tv_filename = (TextView) toastRoot.findViewById(R.id.tv_title);
        tv_filename.setText(filename);

        ImageView iv_thumb = (ImageView) toastRoot.findViewById(R.id.iv_thumb);
        if(TextUtils.isEmpty(content_type)) {
            thumbnailLoader.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(file), iv_thumb, false);
        } else {
            // An M3U8 type with an empty path has no local file to thumbnail, so a drawable is
            // shown. An M3U8 type that has a path continues through the remaining checks.
            if (BrowserUtils.checkM3U8MimeType(content_type) && TextUtils.isEmpty(file)) {
                thumbnailLoader.displayThumbnail("drawable://2131165396", iv_thumb, false);
            } else if (content_type.contains("pdf")) {
                thumbnailLoader.displayThumbnail("drawable://2131165378", iv_thumb, false);
            } else if (content_type.contains("audio")) {
                thumbnailLoader.displayThumbnail("drawable://2131165393", iv_thumb, false);
            } else if (content_type.contains("msword")) {
                thumbnailLoader.displayThumbnail("drawable://2131165376", iv_thumb, false);
            } else if (content_type.contains("wordprocessingml.document")) {
                thumbnailLoader.displayThumbnail("drawable://2131165376", iv_thumb, false);
            } else if (content_type.contains("application/rtf")) {
                thumbnailLoader.displayThumbnail("drawable://2131165376", iv_thumb, false);
            } else if (content_type.contains("excel")) {
                thumbnailLoader.displayThumbnail("drawable://2131165382", iv_thumb, false);
            } else if (content_type.contains("spreadsheetml.sheet")) {
                thumbnailLoader.displayThumbnail("drawable://2131165382", iv_thumb, false);
            } else if (content_type.contains("ms-powerpoint")) {
                thumbnailLoader.displayThumbnail("drawable://2131165379", iv_thumb, false);
            } else if (content_type.contains("presentationml.presentation")) {
                thumbnailLoader.displayThumbnail("drawable://2131165379", iv_thumb, false);
            } else if (content_type.contains("text")) {
                thumbnailLoader.displayThumbnail("drawable://2131165380", iv_thumb, false);
            } else {
                thumbnailLoader.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(file), iv_thumb, false);
            }
        }
        try {
            Toast toast = new Toast(context);
            // The toast is centered and shifted 300 pixels down. Any failure while showing it is
            // only printed.
            toast.setGravity(Gravity.CENTER, 0, 300);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(toastRoot);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds to nearest
     * for positive values: 10dp at density 2.75 gives 27.5 + 0.5, truncated to 28 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);

    }

    /**
     * If executeOnExecutor throws, for example because the task was already started, the task is
     * cancelled instead of the exception propagating.
     */
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T args[]) {
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        } catch (Exception e) {
            task.cancel(true);
        }
    }

    /**
     * Runs the command through mobile-ffmpeg on the AsyncTask thread pool, and the result arrives
     * through the callback.
     */
    public static void executeFFmpegCmdAsync(final ExecuteCallback singleExecuteCallback, final String cmd) {
        new AsyncFFmpegExecuteTask(cmd, singleExecuteCallback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Chooses the short format below one hour and the long one otherwise. It then fills five
     * arguments: whole hours, total minutes, minutes within the hour, total seconds and seconds
     * within the minute. For secs 3725 these are 1, 62, 2, 3725 and 5.
     */
    public static String makeTimeFormat(Context context, long secs) {
        String durationformat = context.getString(
                secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);

        /* Provide multiple arguments so the format can be changed easily
         * by modifying the xml.
         */
        sFormatBuilder.setLength(0);

        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        return sFormatter.format(durationformat, timeArgs).toString();
    }

    /**
     * Picks the largest 1024-based unit that keeps the value at least 1 and prints two decimals in
     * the default locale: 1536 gives "1.50 KB", and 500 gives "500.00 B".
     */
    public static String makeCapacityFormat(float bytes) {
        float KB = 1024f, MB = 1024f * KB, GB = 1024f * MB;

        if (bytes / KB < 1) {
            return String.format("%.02f", bytes) + " B";
        } else if (bytes / MB < 1) {
            return String.format("%.02f", bytes / KB) + " KB";
        } else if (bytes / GB < 1) {
            return String.format("%.02f", bytes / MB) + " MB";
        } else {
            return String.format("%.02f", bytes / GB) + " GB";
        }
    }

    /**
     * Null is rejected here, and any other string is judged by URLUtil.isValidUrl.
     */
    public static boolean isValidUrl(String string) {
        if (string == null) {
            return false;
        }
        return URLUtil.isValidUrl(string);
    }

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xf0 before the
     * unsigned shift keeps the index in 0..15, so byte -1 gives "FF".
     */
    private static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(HEX_DIGITS[(x & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[x & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 uppercase hex
     * digits. If MD5 is unavailable, it returns an empty string. A null input throws
     * NullPointerException at getBytes.
     */
    public static String generateMd5(String input) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();

            return toHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Lowercase counterpart of toHexString. The do-while runs twice per byte, first with the high
     * nibble and then with the low one, so 0x3A gives "3a".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b_data : data) {
            int half = (b_data >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= half) && (half <= 9) ? (char) ('0' + half) : (char) ('a' + (half - 10)));
                half = b_data & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Encodes the text as UTF-8, so the 40 lowercase hex digits do not depend on the platform
     * charset. Unlike generateMd5, a missing algorithm or encoding is thrown to the caller.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");

        byte[] textBytes = text.getBytes("UTF-8");
        md.update(textBytes, 0, textBytes.length);
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    /**
     * Returns a random permutation of 0..num-1 by rejection sampling: each pick is redrawn until
     * it lands on an unused value, so later picks need more draws as fewer values remain. num 0
     * yields an empty list, and a negative num throws at the array allocation.
     */
    private static ArrayList<Integer> getNoDuplicateRandom(int num) {
        ArrayList<Integer> list = new ArrayList<>();
        Random rand = new Random();
        boolean[] bool = new boolean[num];
        int randNum;
        for (int i = 0; i < num; i++) {
            do {
                randNum = rand.nextInt(num);
            } while (bool[randNum]);

            bool[randNum] = true;
            list.add(randNum);
        }

        return list;
    }

    /**
     * Puts firstValue at the front and keeps the rest in shuffled order. If firstValue is outside
     * 0..num-1, nothing is removed and the result has num+1 entries. The == compares an unboxed
     * Integer with an int, so matching is by value.
     */
    public static ArrayList<Integer> getNoDuplicateRandom(int num, int firstValue) {
        ArrayList<Integer> list = getNoDuplicateRandom(num);
        for(int i = 0; i < list.size(); i++){
            if(list.get(i) == firstValue){
                list.remove(i);
                break;
            }
        }
        ArrayList<Integer> uniqueList = new ArrayList<>();
        uniqueList.add(firstValue);
        uniqueList.addAll(list);
        return uniqueList;
    }

    /**
     * Returns the position of play in data. It returns 0 both for a match at the first position
     * and for a null or empty list, a negative play, or a value that is absent.
     */
    public static int getUniqueNumByPlayNum(ArrayList<Integer> data, int play) {
        if(data == null || data.size() <= 0 || play < 0) return 0;
        for(int i=0; i<data.size(); i++) {
            if(play == data.get(i).intValue()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Appends a comma after every value and then drops the last character, so [3, 1, 2] gives
     * "3,1,2". A null or empty list gives an empty string.
     */
    public static String getDataFromList(ArrayList<Integer> details) {
        StringBuilder result_ids = new StringBuilder();
        if(details != null && details.size() > 0) {
            for (int i = 0; i < details.size(); i++) {
                result_ids.append(details.get(i)).append(",");
            }
            result_ids = new StringBuilder(result_ids.substring(0, result_ids.length() - 1));
            return result_ids.toString();
        }
        return "";
    }

    /**
     * Compares the class's canonical name, ignoring case, with the base activity of each running
     * task. Any exception is printed and reported as false.
     */
    public static boolean isActivityRunning(Class activityClass) {
        try {
            ActivityManager activityManager = (ActivityManager) PremiumBoxApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Above KITKAT_WATCH, the app counts as foreground when a process named after the package has
     * foreground importance. On older versions, it checks whether the top activity of the most
     * recent task belongs to the package. Any exception yields false.
     */
    public static boolean isAppOnForeground(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                if (appProcesses == null) {
                    return false;
                }
                final String packageName = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && appProcess.processName.equals(packageName)) {
                        return true;
                    }
                }
            } else {
                List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
                ComponentName componentInfo = taskInfo.get(0).topActivity;
                if (componentInfo.getPackageName().equals(context.getPackageName()))
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A missing setting reads as -1 and, like 0, means auto-rotate is off. Any other value counts
     * as on.
     */
    public static boolean isAutoOrientationEnabled(Context context) {
        int orientation = Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, -1);
        return !(orientation == -1 || orientation == 0);
    }

    /**
     * From API 23 (M), the value is written only when the app may modify system settings;
     * otherwise the call does nothing.
     */
    public static void setAutoOrientationEnabled(Context context, boolean enabled) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
            }
        } else {
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
        }
    }

    /**
     * Multiplies the first display dimension by a percentage resource before dividing, so integer
     * math keeps precision: 1080 with a ratio of 80 gives 864.
     */
    public static int getDialogSize(Context context) {
        int size = BitmapUtils.getDisplaySize(context)[0] * context.getResources().getInteger(R.integer.dialog_size_ratio_from_screen) / 100;
        return size;
    }

    /**
     * Splits the seconds into days, hours, minutes and seconds, then adds a singular or plural
     * label for each nonzero part and joins them with no separator. For example, 90061 gives
     * labels for 1 day, 1 hour, 1 minute and 1 second. Zero or negative input returns an empty
     * string, and with the flag set the joined text is wrapped in the label_day_extend format.
     */
    public static String getFreeTimeExtendMessage(int extend_time, boolean is_setting_notify_msg_available) {
        if(extend_time <= 0) {
            return "";
        }

        StringBuilder extend_msg_part = new StringBuilder();
        ArrayList<String> extend_msgs = new ArrayList<>();
        int days = extend_time / 24 / 60 / 60;
        int hours = (extend_time % (24 * 60 * 60)) / 60 / 60;
        int mins = (extend_time % (60 * 60)) / 60;
        int secs = extend_time % 60;
        if(days > 0) {
            if(days == 1) {
                extend_msgs.add(PremiumBoxApplication.getContext().getString(R.string.label_one_day));
            } else {
                extend_msgs.add(String.format(PremiumBoxApplication.getContext().getString(R.string.label_some_days), days));
            }
        }
        if(hours > 0) {
            if(hours == 1) {
                extend_msgs.add(PremiumBoxApplication.getContext().getString(R.string.label_one_hour));
            } else {
                extend_msgs.add(String.format(PremiumBoxApplication.getContext().getString(R.string.label_some_hours), hours));
            }
        }
        if(mins > 0) {
            if(mins == 1) {
                extend_msgs.add(PremiumBoxApplication.getContext().getString(R.string.label_one_minute));
            } else {
                extend_msgs.add(String.format(PremiumBoxApplication.getContext().getString(R.string.label_some_minutes), mins));
            }
        }
        if(secs > 0) {
            if(secs == 1) {
                extend_msgs.add(PremiumBoxApplication.getContext().getString(R.string.label_one_second));
            } else {
                extend_msgs.add(String.format(PremiumBoxApplication.getContext().getString(R.string.label_some_seconds), secs));
            }
        }
        for(int i=0; i<extend_msgs.size(); i++) {
            extend_msg_part.append(extend_msgs.get(i));
        }

        String msg = extend_msg_part.toString();
        if(is_setting_notify_msg_available) {
            msg = String.format(PremiumBoxApplication.getContext().getString(R.string.label_day_extend).toString(), extend_msg_part.toString());
        }
        return msg;
    }

    /**
     * Ids 0 to 4 map to user-agent labels, and any other id gets the default label, the same as 0.
     */
    public static String getUserAgentName(Context context, int id) {
        switch (id) {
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
        }
        return context.getString(R.string.label_setting_user_agent_default);
    }

    /**
     * Only URLs ending in target=_external are opened. The text from the character before the
     * first "target=_external" onward is dropped, so "page?target=_external" opens "page".
     */
    public static void startExternWebUrl(Context context, String webUrl){
        if(webUrl.endsWith("target=_external")){
            String target = "target=_external";
            String url = webUrl.substring(0, webUrl.indexOf(target) - 1);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    }
}
