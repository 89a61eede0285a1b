package security;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import app.browser2.PrefsUtils;

/**
 * Holds the app's passcode lock state; the passcode is kept in the "PremiumBox" preferences.
 */
public class PasscodeHelper {
    private static PasscodeHelper instance;
    private Context context;
    private final PasscodeConfig config = new PasscodeConfig();

    public static synchronized PasscodeHelper getInstance() {
        if (instance == null) {
            instance = new PasscodeHelper();
        }
        return instance;
    }

    public void init(Application application) {
        context = application.getApplicationContext();
    }

    public PasscodeConfig getConfig() {
        return config;
    }

    public PasscodeConfig getSettings() {
        return config;
    }

    public class PasscodeConfig {
        public boolean isPasscodeSet() {
            return context != null
                    && !TextUtils.isEmpty(PrefsUtils.getString2(context, "PremiumBox", "passcode", ""));
        }

        public boolean isEnabled() {
            return isPasscodeSet();
        }
    }
}
