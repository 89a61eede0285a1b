/*
 * Reports through a callback whether the build properties match common emulator markers. of
 * ignores its context. check calls the callback at once on the caller's thread with a non-null
 * Boolean.
 */
package util;

import android.content.Context;
import android.os.Build;

/**
 * Tells from the build properties whether the app runs on an emulator.
 */
public class EmulatorChecker {

    public interface Callback {
        void onResult(Boolean isEmulator);
    }

    private EmulatorChecker() {
    }

    public static EmulatorChecker of(Context context) {
        return new EmulatorChecker();
    }

    public void check(Callback callback) {
        callback.onResult(isEmulator());
    }

    private static boolean isEmulator() {
        // String.valueOf turns a null property into "null", so the checks on these four never
        // throw; BRAND and DEVICE are used directly.
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String product = String.valueOf(Build.PRODUCT);
        String hardware = String.valueOf(Build.HARDWARE);
        // One match is enough, except that brand and device must both start with "generic" to
        // count.
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || model.contains("google_sdk") || model.contains("Emulator")
                || model.contains("Android SDK built for")
                || String.valueOf(Build.MANUFACTURER).contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || product.contains("sdk") || product.contains("emulator") || product.contains("simulator")
                || hardware.contains("goldfish") || hardware.contains("ranchu");
    }
}
