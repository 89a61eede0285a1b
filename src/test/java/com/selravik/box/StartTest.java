/*
 * Provides helpers that start the app as a user would and give it a local HTTP server, and tests
 * that use them to check the hand-over from SplashActivity to MainActivity and the tab switching.
 * serveDownloadService registers the download service's binder so that a later bind receives it.
 * serveAppServer logs each request into the shared appServerRequests list and answers by request
 * type. startApp calls serveDownloadService itself, checks that the splash starts MainActivity and
 * finishes, then builds MainActivity from that exact intent and drains the main looper.
 */
package com.selravik.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;

import androidx.test.core.app.ApplicationProvider;

import com.selravik.box.activity.MainActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.download.ClaDownloadTaskManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.browser.BaseFragment;
import app.browser2.PrefsUtils;

/**
 * The app starts from its launcher activity and lands on MainActivity with the five tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Creates the download service that MainActivity binds, and hands it to the binding. */
    static void serveDownloadService() {
        Application app = ApplicationProvider.getApplicationContext();
        Intent bind = new Intent(app, ClaDownloadTaskManager.class);
        // The service is built and created here and onBind is called on it directly; registering
        // the result on the shadow application lets a later bindService to this component receive
        // that binder.
        IBinder binder = Robolectric.buildService(ClaDownloadTaskManager.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClaDownloadTaskManager.class), binder);
    }

    /** Each request that the app's server received: its type, a space, then its decoded form body. */
    static final List<String> appServerRequests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Makes the server at this path the app's server: each request type (the number that ends the
     * User-Agent) gets its reply, in the server's tab-separated fields; any other request gets 404.
     */
    static void serveAppServer(HttpServer server, String path, Map<String, String[]> replies) {
        server.createContext(path, exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // The type is everything between the last ';' and the final character, so an agent
            // ending in ";12)" gives "12". With no ';', lastIndexOf gives -1 and the type is the
            // whole agent minus its last character.
            String type = agent.substring(agent.lastIndexOf(';') + 1, agent.length() - 1);
            // The body is URL-decoded as form data, so "a%3Db+c" is logged as "a=b c". The list is
            // synchronized because this handler runs on the server's thread while the tests read
            // it on theirs.
            appServerRequests.add(type + " " + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            String[] fields = replies.get(type);
            // Fields are joined with three tabs: {"1", "ok"} becomes "1\t\t\tok".
            byte[] body = fields == null ? new byte[0] : String.join("\t\t\t", fields).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which covers a 404 and also a 200
            // whose fields join to an empty string.
            exchange.sendResponseHeaders(fields == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        System.setProperty("premiumbox.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /** Starts SplashActivity, then builds and resumes the activity it hands over to. */
    static MainActivity startApp(Intent splashIntent) {
        serveDownloadService();
        // setup() takes the splash through create, start and resume; its next activity must have
        // been started by the end of that.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup();
        // getNextStartedActivity removes the intent from the queue, so it can be read only once.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull("SplashActivity starts nothing", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // The splash's own intent is passed on unchanged, so MainActivity receives any extras that
        // the splash added.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void splashHandsOverToMainActivityWithFiveTabs() {
        Application app = ApplicationProvider.getApplicationContext();
        // A null intent lets Robolectric supply its default launch intent for the splash.
        MainActivity main = startApp(null);

        assertSame(main, PremiumBoxApplication.getInstance().getMainActivity());
        assertSame(main, PremiumBoxApplication.getInstance().getCurrentActivity());
        // first_run is read with a default of true, so false shows that startup stored it.
        assertEquals(false, PrefsUtils.getBoolean2(app, "PremiumBox", "first_run", true));

        Menu tabs = main.binding.bottomNavigation.getMenu();
        assertEquals(5, tabs.size());
        // Tabs are looked up by the TAB_ constants, which must equal their menu positions.
        assertEquals(app.getString(R.string.nav_menu_webpage), tabs.getItem(MainActivity.TAB_WEBPAGE).getTitle().toString());
        assertEquals(app.getString(R.string.nav_menu_setting), tabs.getItem(MainActivity.TAB_SETTING).getTitle().toString());
        // The pager must hold one page for each of the five tabs.
        assertEquals(5, main.binding.viewPager.getAdapter().getItemCount());
        assertNotNull(main.pageController);
        assertNotNull(main.toolbar);
        assertNotNull(main.toolbarTitle);
        assertNotNull(main.otherMenuItem);
    }

    @Test
    public void bottomNavigationSelectsThePage() {
        MainActivity main = startApp(null);

        // Selecting through the menu, not the pager, checks that navigation updates both the
        // selected tab and the pager position.
        main.binding.bottomNavigation.setSelectedItemId(R.id.nav_menu_album);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainActivity.TAB_ALBUM, main.getSelectedTab());
        assertEquals(MainActivity.TAB_ALBUM, main.binding.viewPager.getCurrentItem());
        // pageController holds the fragment of the selected page; for the album tab its class name
        // begins with "Playlist".
        BaseFragment album = main.pageController;
        assertTrue(album.getClass().getSimpleName(), album.getClass().getSimpleName().startsWith("Playlist"));
        assertTrue(album.isAdded());
    }
}
