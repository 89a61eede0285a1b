/*
 * Robolectric tests that drive the app from its start through push messages, a tapped
 * notification, scheme links, connectivity broadcasts, phone-state changes and an advertising
 * broadcast, and check what each one starts, stores or sends. Three helpers support them: idle
 * runs queued main-looper work, servePage starts a local HTTP server that answers one path with a
 * fixed body, and sentActions lists the actions of broadcasts the application has sent. Tests that
 * need pages start such a server, also use it for the app server through StartTest, and stop it in
 * a finally block so it is freed even when an assertion fails. Where work runs off the main
 * thread, tests poll with short sleeps and looper idles up to a time bound.
 */
package com.selravik.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.firebase.messaging.RemoteMessage;
import com.selravik.box.activity.MainActivity;
import com.selravik.box.activity.browser.NotificationWebviewActivity;
import com.selravik.box.activity.setting.AdvertisingWebviewActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.player.PhoneStateReceiver;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.browser.BrowserFragment;
import app.browser2.PrefsUtils;
import app.player.PlayerFactory;
import app.browser3.BrowserTab2;
import app.dialog.MessageDialog;

/**
 * Push messages, notification taps, deep links and the network and call receivers, each from the
 * app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndLinksTest {

    /**
     * Runs the tasks already due on the paused main looper, so posted handlers and receivers run
     * before the next assertion; tasks delayed into the future stay queued, which is why some
     * tests use idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HttpServer servePage(String path, String body) throws Exception {
        // Port 0 asks the system for a free port, read back later through getAddress().getPort();
        // a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // The length sent is the UTF-8 byte count, not the character count, so multi-byte text
            // is sent in full; an empty body gives 0, which this server treats as a chunked reply
            // ended by close().
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static List<String> sentActions() {
        List<String> actions = new ArrayList<>();
        // Robolectric's shadow keeps every broadcast the application sent, so each call returns
        // earlier actions too and tests check with contains rather than by position.
        for (Intent intent : shadowOf(PremiumBoxApplication.getInstance()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void dataMessageOfType400ShowsItsPageAndClosesOnCloseLink() throws Exception {
        HttpServer server = servePage("/notice", "<html><body>Notice page</body></html>");
        // The app's server registers the device (NEW_USER, type 1): field 3 is its user tag.
        StartTest.serveAppServer(server, "/api", java.util.Collections.singletonMap("1", new String[]{"0", "0", "0", "1001"}));
        try {
            MainActivity main = StartTest.startApp(null);
            // Registration finishes off the main thread; this polls up to 100 times with 50 ms
            // sleeps, about 5 seconds, idling the looper each round so posted callbacks can set
            // the user tag.
            for (int i = 0; i < 100 && PremiumBoxApplication.getInstance().getUserTag() == null; i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals("1001", PremiumBoxApplication.getInstance().getUserTag());
            assertTrue(sentActions().contains("com.selravik.box.device.regist.success"));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/notice";

            // The service is built by Robolectric and handed a data message directly, the way
            // Firebase would call onMessageReceived.
            FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
            service.onMessageReceived(new RemoteMessage.Builder("box").addData("type", "400").addData("url", url).build());
            idle();

            // The notification page is only recorded as started, not created; the test builds it
            // from that intent so its extras reach onCreate.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(NotificationWebviewActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(url, next.getStringExtra("WebViewUrl"));
            NotificationWebviewActivity page = Robolectric.buildActivity(NotificationWebviewActivity.class, next).setup().get();
            ShadowWebView webView = shadowOf((WebView) page.findViewById(R.id.wv_loading));
            // The page content reaches the WebView through loadDataWithBaseURL only after both
            // real and looper time pass, so the loop waits up to 10 seconds, moving the looper
            // clock 100 ms per round.
            long deadline = System.currentTimeMillis() + 10000;
            while (webView.getLastLoadDataWithBaseURL() == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            assertNotNull("the page was not loaded", webView.getLastLoadDataWithBaseURL());
            assertTrue(webView.getLastLoadDataWithBaseURL().data.contains("Notice page"));
            // A base URL equal to the requested address lets relative links in the loaded page
            // resolve against it.
            assertEquals(url, webView.getLastLoadDataWithBaseURL().baseUrl);

            webView.getWebViewClient().shouldOverrideUrlLoading((WebView) page.findViewById(R.id.wv_loading), "close://about");
            assertTrue(page.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void newPushTokenIsSentToTheAppServer() throws Exception {
        HttpServer server = servePage("/none", "");
        // Only request type 4 gets a reply here, a single field "0".
        StartTest.serveAppServer(server, "/api", java.util.Collections.singletonMap("4", new String[]{"0"}));
        try {
            StartTest.startApp(null);
            Robolectric.buildService(FCMMessagingService.class).create().get().onNewToken("token-77");
            idle();
            String sent = null;
            for (int i = 0; i < 100 && sent == null; i++) {
                Thread.sleep(50);
                // The request log is copied before scanning because the server thread may append
                // to it during the loop.
                for (String request : new ArrayList<>(StartTest.appServerRequests)) {
                    // The space after 4 keeps other types that start with 4 from matching; the
                    // token must appear as the JSON data field.
                    if (request.startsWith("4 ") && request.contains("\"data\":\"token-77\"")) sent = request;
                }
            }
            assertNotNull(StartTest.appServerRequests.toString(), sent);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tappedNotificationShowsThePushDialogInMainActivity() {
        Intent tap = new Intent("PB_OPEN_NOTIFICATION_INTENT")
                .putExtra("type", "100")
                .putExtra("message", "Maintenance tonight");
        StartTest.startApp(tap);
        // No dialog exists right after start, since the push dialog is posted with a delay.
        assertNull(ShadowDialog.getLatestDialog());

        // idleFor moves the looper clock forward a second and runs the tasks that fall due in that
        // time, which idle alone would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MessageDialog);
        assertTrue(dialog.isShowing());
        // The dialog's message view shows the intent's message extra.
        assertEquals("Maintenance tonight", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
    }

    @Test
    public void appSchemeLinkOpensInTheWebPageTab() {
        String url = "http://127.0.0.1:8/page";
        // The scheme prefix wraps a full http address; the activity keeps the part after it as the
        // pending URL, starts SplashActivity and finishes.
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.selravik.box://" + url))).create().get();
        assertEquals(url, PremiumBoxApplication.getInstance().getPendingUrl());
        Intent splash = shadowOf(scheme).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(scheme.isFinishing());

        // Starting from the splash intent continues as a normal launch; MainActivity takes the
        // pending URL, clears it and opens it in the current tab of the web page tab.
        MainActivity main = StartTest.startApp(splash);

        assertNull(PremiumBoxApplication.getInstance().getPendingUrl());
        assertEquals(MainActivity.TAB_WEBPAGE, main.getSelectedTab());
        BrowserTab2 tab = ((BrowserFragment) main.pageController).getCurrentTab();
        assertEquals(url, tab.getWebView().getUrl());
    }

    @Test
    public void schemeLinkWithoutAValidUrlIsNotKept() {
        // With no http address after the scheme prefix, no pending URL is stored.
        Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.selravik.box://nothing-here"))).create();
        assertNull(PremiumBoxApplication.getInstance().getPendingUrl());
    }

    @Test
    public void mobileOnlyConnectionPausesDownloadsOnlyWhenMobileDownloadIsOff() {
        StartTest.startApp(null);
        PremiumBoxApplication app = PremiumBoxApplication.getInstance();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Wi-Fi disconnected and mobile connected together make a mobile-only connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        // With the preference at its default the broadcast pauses nothing; after "3GDownload" is
        // set false the same broadcast makes the app send the pause-all action.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(sentActions().contains("com.selravik.box.downloadtask.all.pause"));

        PrefsUtils.setBoolean(app, "PremiumBox", "3GDownload", false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(sentActions().contains("com.selravik.box.downloadtask.all.pause"));
    }

    @Test
    public void incomingCallPausesThePlayerAndItsEndPlaysOn() {
        StartTest.startApp(null);
        PremiumBoxApplication app = PremiumBoxApplication.getInstance();
        // The receiver acts on the player handed out by PlayerFactory; releasePlayer at the end
        // frees it so later tests start without it.
        ExoPlayer player = PlayerFactory.obtainPlayer();
        player.setPlayWhenReady(true);
        PhoneStateReceiver receiver = new PhoneStateReceiver();

        // The receiver is called directly rather than through a broadcast, so idle only drains
        // work it posts.
        receiver.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertFalse(player.getPlayWhenReady());

        receiver.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        assertTrue(player.getPlayWhenReady());

        // A player that the user had paused stays paused after the call
        player.pause();
        // OFFHOOK then IDLE with the player already paused must leave it paused: the receiver
        // resumes playback only where the call itself paused it.
        receiver.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        receiver.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        assertFalse(player.getPlayWhenReady());
        PlayerFactory.releasePlayer();
    }

    @Test
    public void advertisingPageOpensFromItsBroadcastAndClosesOnCloseLink() {
        MainActivity main = StartTest.startApp(null);
        // The query part of app_url, guide1, is the preference key the page's dontshow link sets.
        PremiumBoxApplication.getInstance().getExtraConfig().put("app_url", "http://127.0.0.1:8/ad?guide1");

        main.sendBroadcast(new Intent("com.selravik.box.show.ad.webview").setPackage("com.selravik.box"));
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AdvertisingWebviewActivity.class.getName(), next.getComponent().getClassName());

        AdvertisingWebviewActivity page = Robolectric.buildActivity(AdvertisingWebviewActivity.class, next).setup().get();
        // 200 ms of looper time lets the page's posted start-up tasks run before its WebViewClient
        // is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        WebView webView = page.findViewById(R.id.wv_loading);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "dontshow://about");
        assertTrue(PrefsUtils.getBoolean2(page, "PremiumBox", "guide1", false));
        assertFalse(page.isFinishing());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "close://about");
        assertTrue(page.isFinishing());
    }
}
