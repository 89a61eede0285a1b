package language;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.selravik.box.R;

/**
 * Lists the languages the app knows (English, Japanese, Chinese) and hands the chosen language
 * code to the listener.
 */
public class LanguageDialog {
    private static final String[] CODES = {"en", "ja", "zh"};
    private static final String[] NAMES = {"English", "日本語", "中文"};

    public interface Listener {
        void onLanguageSelected(String language);
    }

    public static void show(Activity activity, Listener listener) {
        if (activity == null)
            return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.label_setting_apptheme)
                .setItems(NAMES, (dialog, which) -> listener.onLanguageSelected(CODES[which]))
                .show();
    }
}
