package app.theme;

import com.selravik.box.R;

/**
 * The app's theme colours, given as colour resource ids.
 */
public class ThemeColors {
    public static int getAccentColor() {
        return R.color.colorAccent;
    }

    /** The theme style chosen for the screens, kept in the "PremiumBox" preferences. */
    public static int getTheme(android.content.Context context) {
        return app.browser2.PrefsUtils.getInt2(context, "PremiumBox", "AppTheme", R.style.AppTheme_NoActionBar);
    }

    public static void applyTheme(android.app.Activity activity, int theme) {
        activity.setTheme(theme);
    }

    /** The language chosen in the settings; the device language until one is chosen. */
    public static String getLanguage(android.content.Context context) {
        return app.browser2.PrefsUtils.getString2(context, "PremiumBox", "Language",
                java.util.Locale.getDefault().getLanguage());
    }

    public static void saveLanguage(android.content.Context context, String language) {
        app.browser2.PrefsUtils.setString(context, "PremiumBox", "Language", language);
    }

    public static void applyLocale(android.content.Context context, String language) {
        java.util.Locale locale = new java.util.Locale(language);
        java.util.Locale.setDefault(locale);
        android.content.res.Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }
}
