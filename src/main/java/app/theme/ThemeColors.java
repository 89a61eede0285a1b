package app.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.selravik.box.R;

import java.util.Locale;

import app.browser2.PrefsUtils;

/**
 * The app's theme colours, given as colour resource ids.
 */
public class ThemeColors {
    public static int getAccentColor() {
        return R.color.colorAccent;
    }

    /** The theme style chosen for the screens, kept in the "PremiumBox" preferences. */
    public static int getTheme(Context context) {
        return PrefsUtils.getInt2(context, "PremiumBox", "AppTheme", R.style.AppTheme_NoActionBar);
    }

    public static void applyTheme(Activity activity, int theme) {
        activity.setTheme(theme);
    }

    /** The language chosen in the settings; the device language until one is chosen. */
    public static String getLanguage(Context context) {
        return PrefsUtils.getString2(context, "PremiumBox", "Language",
                Locale.getDefault().getLanguage());
    }

    public static void saveLanguage(Context context, String language) {
        PrefsUtils.setString(context, "PremiumBox", "Language", language);
    }

    public static void applyLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }
}
