package security;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.selravik.box.passcode.PasscodeManagePasswordActivity;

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

    /**
     * Keeps the context and switches the lock on for the whole app: while a passcode is set, the
     * first activity resumed after the app was started or was in the background (no activity of
     * the app started) is covered by the unlock screen (type 3).
     */
    public void init(Application application) {
        context = application.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private int startedCount;
            private boolean locked = true;

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (!locked || activity instanceof PasscodeManagePasswordActivity)
                    return;
                locked = false;
                if (config.isEnabled()) {
                    Intent intent = new Intent(activity, PasscodeManagePasswordActivity.class);
                    intent.putExtra("type", 3);
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedCount == 0 && !activity.isChangingConfigurations())
                    locked = true;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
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
