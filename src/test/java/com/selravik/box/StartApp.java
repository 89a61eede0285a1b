/*
 * Launches the app the way the device launcher would: it resolves the package's launch intent,
 * builds that activity, then builds whichever activity it started next. It prints that screen's
 * class, whether it is finishing, and the bottom-navigation tab titles when the screen is a
 * MainActivity.
 */
package com.selravik.box;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.test.core.app.ApplicationProvider;

import com.selravik.box.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from the manifest's launcher activity and prints the screen it lands on
 * (README: mvn -q -o test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // The download service's binder is registered before any activity is built, so that a bind
        // made during setup finds it.
        StartTest.serveDownloadService();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launcher: " + launcher.getName());

        // Only the first started activity is followed; if the launcher starts none, next is null
        // and the following line throws.
        Intent next = shadowOf(first).getNextStartedActivity();
        Class<? extends Activity> landed = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(landed, next).setup().get();
        // Runs the tasks the new screen posted to the main looper, so the printed state includes
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getClass().getName() + (screen.isFinishing() ? " (finishing)" : " (resumed)"));
        if (screen instanceof MainActivity) {
            Menu tabs = ((MainActivity) screen).binding.bottomNavigation.getMenu();
            StringBuilder titles = new StringBuilder();
            for (int i = 0; i < tabs.size(); i++) {
                // The separator goes only between titles, so three tabs A, B and C print as "A | B
                // | C".
                titles.append(i == 0 ? "" : " | ").append(tabs.getItem(i).getTitle());
            }
            System.out.println("Tabs: " + titles);
        }
    }
}
