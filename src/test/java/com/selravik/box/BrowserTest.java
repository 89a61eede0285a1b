/*
 * Tests the web page tab from the app's start under Robolectric. It covers typed addresses,
 * history, bookmarks, suggestions, pending links, pop-up windows, and pages whose media ends up as
 * a queued download in ClaDownloadTaskManager. A static block points Java's name lookup at a
 * temporary hosts file. setUp starts a plain HTTP server and an HTTPS server on loopback, empties
 * the history and download tables through the raw database, serves the app's server rules, and
 * binds a real download service. WebView loads nothing here, so the tests call its client
 * callbacks directly, and waitFor polls the main looper while background threads fetch from the
 * servers.
 */
package com.selravik.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.selravik.box.activity.MainActivity;
import com.selravik.box.activity.browser.BookmarkActivity;
import com.selravik.box.activity.browser.BrowserFileSaveActivity;
import com.selravik.box.activity.browser.HistoryActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.SearchTextView;
import com.selravik.box.data.DownloadingGroupEntity;
import com.selravik.box.data.HistoryEntity;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.download.ClaDownloadTaskManager;
import com.selravik.box.utils.DateUtils;
import com.selravik.box.videourlextractor.VideoUrlExtractor;
import com.selravik.box.videourlextractor.extractors.ClaVideoExtractorAnitube;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import app.browser.BrowserFragment;
import app.browser2.PrefsUtils;
import app.browser2.WebUtils;
import app.browser3.BrowserTab2;

/**
 * The web page tab (BrowserFragment) from the app's start. WebView loads nothing under Robolectric,
 * so the engine's callbacks are fired by hand; every page and file is served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Extractor sites are chosen by host name, so one such name points at this machine. Java reads
     * the hosts file once, at its first name lookup; later tests in this JVM resolve only these names.
     */
    private static final String EXTRACTOR_HOST = "animevideo.test";

    static {
        // The file maps both localhost and the extractor host to 127.0.0.1. Running this in a
        // static initializer sets the property when the class loads, ahead of every setUp and
        // test.
        try {
            File hosts = File.createTempFile("browser-hosts", ".txt");
            Files.write(hosts.toPath(), ("127.0.0.1 localhost\n127.0.0.1 " + EXTRACTOR_HOST + "\n").getBytes(StandardCharsets.UTF_8));
            System.setProperty("jdk.net.hosts.file", hosts.getPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Application app;
    private DatabaseManager db;
    private HttpServer server;
    private HttpsServer secureServer;
    /**
     * base and secureBase hold the scheme, the loopback address and the port that each server was
     * given; port 0 lets the system pick a free one.
     */
    private String base;
    private String secureBase;
    /**
     * Kept so that tearDown can pause, stop and destroy the main activity a test opened. It is
     * null when a test opened none.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The service instance that MainActivity binds to, read for its task count.
     */
    private ClaDownloadTaskManager manager;
    private MainActivity main;
    private BrowserFragment tab;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        db = DatabaseManager.getInstance(app);
        // A backlog of 0 means the server's default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/clip.mp4", "video/mp4", "0123456789");
        serve("/page.html", "text/html", "<html><head><title>Local page</title></head><body></body></html>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Extracted media URLs are https: a loopback server serves them with a certificate that
        // this JVM is told to trust.
        secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(loopbackTls()));
        secureServer.createContext("/ep1.mp4", exchange -> {
            byte[] bytes = "0123456789".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        secureServer.start();
        secureBase = "https://127.0.0.1:" + secureServer.getAddress().getPort();
        // This page names the https video by secureBase, so it can only be served once the secure
        // server has its port.
        serve("/watch.html", "text/html", "<html><head><title>Episode 1</title></head><body>"
                + "<video src=\"" + secureBase + "/ep1.mp4\"></video></body></html>");
        // The database stays open across tests: start each one empty.
        SQLiteDatabase raw = rawDb();
        raw.delete("history", null, null);
        raw.delete("downloadinggroup", null, null);
        raw.delete("downloadingitem", null, null);
        // The app's own server is this machine too. Its site rules (GET_PATTERN, type 2, field 4)
        // switch the AnimeVideo extractor on.
        StartTest.serveAppServer(server, "/api", java.util.Collections.singletonMap("2",
                new String[]{"0", "0", "0", "0", "{\"animevideojp.com\":\"{\\\"kPatternForEnable\\\":\\\"YES\\\"}\"}"}));
        // No remote search suggestions: that source is not served here.
        PrefsUtils.setBoolean(app, "PremiumBox", "GoogleSearchSuggestions", false);
        // Makes the extension lookup return video/mp4 for .mp4 URLs, so the tab treats clip.mp4 as
        // media.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        // MainActivity binds the download manager.
        manager = Robolectric.buildService(ClaDownloadTaskManager.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClaDownloadTaskManager.class), manager.onBind(null));
    }

    @After
    public void tearDown() {
        // Closes the main activity only when a test opened one. Both servers then stop with no
        // delay.
        if (controller != null) controller.pause().stop().destroy();
        server.stop(0);
        secureServer.stop(0);
    }

    private static SSLContext loopbackTls() throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "browser-loopback-san.p12");
        if (!store.exists()) {
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "loopback", "-keystore", store.getPath(),
                    "-storetype", "PKCS12", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keyalg", "RSA",
                    "-storepass", "loopback", "-keypass", "loopback", "-validity", "3650").inheritIO().start();
            assertEquals(0, p.waitFor());
        }
        // The same store becomes this JVM's default trust store, so the app's HTTPS clients accept
        // the server's certificate. These properties are read when the default SSL context is
        // first created.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "loopback");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "loopback".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "loopback".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given: the server presents its certificate and asks for none from
        // clients.
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private SQLiteDatabase rawDb() throws Exception {
        // Reads DatabaseManager's private m_db by reflection. That direct table access clears
        // tables and back-dates visits.
        Field field = DatabaseManager.class.getDeclaredField("m_db");
        field.setAccessible(true);
        return (SQLiteDatabase) field.get(db);
    }

    // ---- helpers ----

    private void serve(String path, String type, String body) {
        // The context answers every request under the path with status 200, the given type and the
        // body as UTF-8 bytes, whatever the method.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds, each advancing the main looper by 100 ms and then sleeping 30 ms of
        // real time so that background threads can progress. A condition gets about 9 s of wall
        // time and 30 s of looper time before the test fails.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
            Thread.sleep(30);
        }
        throw new AssertionError("condition not reached");
    }

    /** Lets running background work finish. */
    private void settle() throws Exception {
        // Ten rounds of the same step with no condition, giving about one second of looper time.
        // It is used after a state is reached, to show that the state stays.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    private void openBrowserTab() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.selectTab(MainActivity.TAB_WEBPAGE);
        // The tab appears only after looper work. A resumed BrowserFragment with a current tab is
        // required before any of its views are read.
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof BrowserFragment && f.isResumed()) tab = (BrowserFragment) f;
            return tab != null && tab.getCurrentTab() != null;
        });
    }

    private View page() {
        // The first visible child of fl_browser_tabs is taken as the page on screen; if none is
        // visible, the test fails.
        ViewGroup tabs = tab.getView().findViewById(R.id.fl_browser_tabs);
        for (int i = 0; i < tabs.getChildCount(); i++)
            if (tabs.getChildAt(i).getVisibility() == View.VISIBLE) return tabs.getChildAt(i);
        throw new AssertionError("no tab shown");
    }

    private WebView webView() {
        // The WebView is the first child of llyt_webview within that page.
        return (WebView) ((ViewGroup) page().findViewById(R.id.llyt_webview)).getChildAt(0);
    }

    private SearchTextView urlField() {
        return page().findViewById(R.id.stv_web_url);
    }

    private String lastLoaded() {
        // The shadow records the last URL passed to the WebView to load, because nothing actually
        // loads.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Types into the address bar and presses enter, as the user does. */
    private void typeUrl(String text) {
        // Only an Enter key down is sent. The first test shows that the key up alone loads
        // nothing.
        urlField().requestFocus();
        urlField().setText(text);
        urlField().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The WebView engine reporting the page's title, which is where the tab records history. */
    private void pageTitled(String title) {
        // The chrome client that the tab set is taken from the shadow and called directly.
        shadowOf(webView()).getWebChromeClient().onReceivedTitle(webView(), title);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView badge() {
        return tab.getView().findViewById(R.id.tv_download_badge);
    }

    private void chooseInDialog(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView buttons = dialog.findViewById(R.id.lv_buttons);
        // Same dialog list as in the album tests. In the download tests, row 0 leads to the save
        // screen.
        buttons.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapOtherMenu(android.app.Activity activity) {
        // other_action is the toolbar action of these screens. On the file screen it saves; on the
        // bookmark screen the first tap enters select mode and the second deletes.
        shadowOf(activity).clickMenuItem(R.id.other_action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles in the bookmark group, or null while the list reloads. */
    private static List<String> bookmarkTitles(ExpandableListView list) {
        // Group 1 is read as the bookmark group. A missing adapter, or an index past the children
        // while the adapter changes, counts as not ready. Callers compare String.valueOf, so
        // "null" never matches and waitFor keeps polling.
        if (list.getExpandableListAdapter() == null) return null;
        ArrayList<String> titles = new ArrayList<>();
        try {
            for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(1); i++)
                titles.add(((HistoryEntity) list.getExpandableListAdapter().getChild(1, i)).getTitle());
        } catch (IndexOutOfBoundsException reloading) {
            return null;
        }
        return titles;
    }

    private List<String> historyUrls() {
        ArrayList<String> urls = new ArrayList<>();
        // Reads every date group and then each group's entries, so all visits on all days are
        // listed.
        for (String date : db.getHistoryDateList())
            for (HistoryEntity e : db.getHistoryList(date)) urls.add(e.getUrl());
        return urls;
    }

    private void addHistoryAt(String url, String visitDate) throws Exception {
        // The row is added through the app and its visitDate is then overwritten, which places
        // visits in the past. The update matches rows with this url and type 1.
        db.addHistoryItem(url, url);
        ContentValues values = new ContentValues();
        values.put("visitDate", visitDate);
        rawDb().update("history", values, "url=? AND type=1", new String[]{url});
    }

    /** Waits for the site rule that the app's server sent at the start. */
    private void enableAnimeVideo() throws Exception {
        // Polls until the app holds a non-empty rule for that host, which the extractor test needs
        // before it types the page.
        waitFor(() -> !PremiumBoxApplication.getInstance().getSiteRule("animevideojp.com").isEmpty());
    }

    private static String at(int daysBack, int hoursBack, int minutesBack) {
        // Steps back from now in the default time zone, then formats the result for visitDate. For
        // example, at(0, 1, 30) is 1 h 30 min ago.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysBack);
        c.add(Calendar.HOUR_OF_DAY, -hoursBack);
        c.add(Calendar.MINUTE, -minutesBack);
        return DateUtils.getCurrDate(c.getTime());
    }

    // ---- one test per job ----

    @Test
    public void typedUrlLoadsInTheTabAndIsRecordedInHistory() throws Exception {
        openBrowserTab();
        typeUrl(base + "/page.html");
        // The typed text already has a scheme, so it loads unchanged.
        assertEquals(base + "/page.html", lastLoaded());

        pageTitled("Local page");
        assertEquals("[" + base + "/page.html]", historyUrls().toString());

        // Enter loads on key down: its key up alone loads nothing.
        urlField().setText(base + "/clip.mp4");
        urlField().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(base + "/page.html", lastLoaded());
    }

    @Test
    public void mediaPageUrlEndsAsADownloadHandedToTheManager() throws Exception {
        openBrowserTab();
        typeUrl(base + "/clip.mp4");
        // The tab sees that the page itself is media, probes it on loopback and counts it.
        waitFor(() -> badge().getVisibility() == View.VISIBLE);
        assertEquals("1", badge().getText().toString());
        assertTrue(tab.isDownloadEnabled());

        // The download control opens a dialog. Its row 0 starts BrowserFileSaveActivity for the
        // media that was found.
        tab.getView().findViewById(R.id.tv_browser_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chooseInDialog(0);
        Intent save = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserFileSaveActivity.class.getName(), save.getComponent().getClassName());

        // A media URL with no page title reaches the save screen under the untitled name from
        // resources.
        BrowserFileSaveActivity saveScreen = Robolectric.buildActivity(BrowserFileSaveActivity.class, save).setup().get();
        assertEquals(app.getString(R.string.string_untitled), ((EditText) saveScreen.findViewById(R.id.et_filename)).getText().toString());
        // Saving queues one group whose first item keeps the probed URL, hands one task to the
        // bound manager, and closes the screen.
        tapOtherMenu(saveScreen);
        ArrayList<DownloadingGroupEntity> queued = db.getAllDownloadingTask();
        assertEquals(1, queued.size());
        assertEquals(1, manager.getTaskCount());
        assertEquals(base + "/clip.mp4", queued.get(0).getDownloadItems().get(0).getFileURL());
        assertTrue(saveScreen.isFinishing());
    }

    @Test
    public void extractorSitePageEndsAsADownloadHandedToTheManager() throws Exception {
        openBrowserTab();
        enableAnimeVideo();
        // The page is addressed by the extractor host name, which the hosts file maps to loopback,
        // on the plain server's port.
        String page = "http://" + EXTRACTOR_HOST + ":" + server.getAddress().getPort() + "/watch.html";
        typeUrl(page);
        // The engine reports the page's first resource: the tab hands the site to its extractor,
        // which reads the page, and the video it names is probed.
        shadowOf(webView()).getWebViewClient().onLoadResource(webView(), page);
        waitFor(() -> badge().getVisibility() == View.VISIBLE);
        assertEquals("1", badge().getText().toString());

        tab.getView().findViewById(R.id.tv_browser_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chooseInDialog(0);
        Intent save = shadowOf(main).getNextStartedActivity();
        BrowserFileSaveActivity saveScreen = Robolectric.buildActivity(BrowserFileSaveActivity.class, save).setup().get();
        // The name comes from the page title, Episode 1, with the space turned into an underscore.
        assertEquals("Episode_1", ((EditText) saveScreen.findViewById(R.id.et_filename)).getText().toString());
        tapOtherMenu(saveScreen);
        // The queued URL is the https video that the page names, not the page itself.
        assertEquals(secureBase + "/ep1.mp4", db.getAllDownloadingTask().get(0).getDownloadItems().get(0).getFileURL());
        assertEquals(1, manager.getTaskCount());
    }

    @Test
    public void bookmarkIsAddedRenamedOpenedAndDeleted() throws Exception {
        openBrowserTab();
        typeUrl(base + "/page.html");
        pageTitled("Local page");
        // Marks the page as loaded before the bookmark icon is touched.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), base + "/page.html");
        // The bookmark icon at the left of the address bar.
        urlField().clearFocus();
        long now = SystemClock.uptimeMillis();
        // An up event at x 2, halfway down the bar, is passed straight to onTouchEvent. The
        // bookmark is then awaited in the database.
        urlField().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 2, urlField().getHeight() / 2f, 0));
        waitFor(() -> db.checkIfBookmarkExist(base + "/page.html"));

        BookmarkActivity bookmarks = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        ExpandableListView list = bookmarks.findViewById(R.id.elv_bookmark);
        // The engine here gives the page's address as its title.
        waitFor(() -> ("[" + base + "/page.html]").equals(String.valueOf(bookmarkTitles(list))));
        // Rename through the edit dialog.
        View row = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
        row.findViewById(R.id.iv_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_bookmark_title)).setText("Renamed");
        edit.findViewById(R.id.tv_ok).performClick();
        waitFor(() -> "[Renamed]".equals(String.valueOf(bookmarkTitles(list))));
        assertEquals("Renamed", db.getBookmarks("", false).get(0).getTitle());
        // Search, typed faster than the list loads.
        EditText search = bookmarks.findViewById(R.id.et_search);
        search.setText("nothing like it");
        search.setText("Ren");
        waitFor(() -> "[Renamed]".equals(String.valueOf(bookmarkTitles(list))));
        search.setText("nothing like it");
        waitFor(() -> "[]".equals(String.valueOf(bookmarkTitles(list))));
        // Once the empty result is reached, a second of looper time passes, to show that a slower
        // earlier search does not bring the row back.
        settle();
        assertEquals("[]", String.valueOf(bookmarkTitles(list)));
        search.setText("");
        waitFor(() -> "[Renamed]".equals(String.valueOf(bookmarkTitles(list))));
        // Open: the page loads back in the tab.
        typeUrl(base + "/clip.mp4");
        // A different URL was loaded first, so a load of page.html after this tap can only come
        // from the bookmark. The click goes to the flat position of group 1, child 0.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(base + "/page.html", lastLoaded());
        assertTrue(bookmarks.isFinishing());

        // Delete: enter select mode, select the row, delete.
        bookmarks = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        ExpandableListView list2 = bookmarks.findViewById(R.id.elv_bookmark);
        waitFor(() -> "[Renamed]".equals(String.valueOf(bookmarkTitles(list2))));
        tapOtherMenu(bookmarks);
        list2.performItemClick(null, list2.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        tapOtherMenu(bookmarks);
        waitFor(() -> "[]".equals(String.valueOf(bookmarkTitles(list2))));
        assertFalse(db.checkIfBookmarkExist(base + "/page.html"));
    }

    @Test
    public void historyListOpensARowInTheTab() throws Exception {
        openBrowserTab();
        // One visit a minute ago makes a single date group, which waitFor expects.
        addHistoryAt(base + "/page.html", at(0, 0, 1));
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ExpandableListView list = history.findViewById(R.id.elv_history);
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1);
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals(base + "/page.html", ((TextView) row.findViewById(R.id.tv_url)).getText().toString());
        // Flat position 1 is the first row after the group header.
        list.performItemClick(row, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(base + "/page.html", lastLoaded());
        assertTrue(history.isFinishing());
    }

    @Test
    public void suggestionsListBookmarksAndHistoryWhileTyping() throws Exception {
        db.addBookmark(base + "/saved", "Saved page");
        openBrowserTab();
        // The history entry is added after the tab opens and still shows up, while the bookmark
        // had to exist when the tab made its list.
        db.addHistoryItem(base + "/seen", "Seen page");
        // Bookmarks are read when the tab's suggestion list is made.
        urlField().requestFocus();
        ListAdapter adapter = urlField().getAdapter();
        // The filter runs again on each poll until the rows are ready. Four rows are a header and
        // a row for each section, with the bookmark at 1 and the history entry at 3.
        waitFor(() -> {
            ((android.widget.Filterable) adapter).getFilter().filter("127.0.0.1");
            shadowOf(Looper.getMainLooper()).idle();
            return adapter.getCount() == 4;
        });
        assertEquals(base + "/saved", ((HistoryEntity) adapter.getItem(1)).getUrl());
        assertEquals(base + "/seen", ((HistoryEntity) adapter.getItem(3)).getUrl());
    }

    @Test
    public void linkLeftByTheSchemeScreenOpensInATab() throws Exception {
        // SchemeActivity leaves the link as the app's pending URL.
        PremiumBoxApplication.getInstance().setPendingUrl(base + "/page.html");
        openBrowserTab();
        // The pending URL loads on start and is then cleared, so it opens only once.
        assertEquals(base + "/page.html", lastLoaded());
        assertNull(PremiumBoxApplication.getInstance().getPendingUrl());

        // A link arriving while the app runs opens in a new tab when the page tab shows again.
        PremiumBoxApplication.getInstance().setPendingUrl(base + "/clip.mp4");
        // Pausing and resuming shows the page tab again, which picks up the newly left link.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(base + "/clip.mp4", lastLoaded());
        // The tab counter reads 2: the link went into a new tab, not the open one.
        assertEquals("2", ((TextView) tab.getView().findViewById(R.id.tv_browser_tabs)).getText().toString());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void addressBarTurnsWordsIntoASearchAndAddsMissingSchemes() throws Exception {
        // Searches go to a loopback path, so the built search URLs can be compared exactly.
        PrefsUtils.setString(app, "PremiumBox", "searchurl", base + "/search?q=");
        openBrowserTab();
        BrowserTab2 current = tab.getCurrentTab();
        current.loadUrl("two words");
        assertEquals(base + "/search?q=two+words", lastLoaded());
        current.loadUrl("nodot");
        assertEquals(base + "/search?q=nodot", lastLoaded());
        current.loadUrl("www.example.invalid/a");
        assertEquals("http://www.example.invalid/a", lastLoaded());
        current.loadUrl("127.0.0.1");
        assertEquals("http://127.0.0.1", lastLoaded());
        current.loadUrl("ftp.example.invalid");
        assertEquals("ftp://ftp.example.invalid", lastLoaded());
        current.loadUrl("about:blank");
        assertEquals("about:blank", lastLoaded());
    }

    @Test
    public void historyIsClearedByEachRange() throws Exception {
        // A zone where it is now past noon keeps "1 h 30 min ago" on today's date.
        TimeZone zone = TimeZone.getDefault();
        // The offset moves local time to about noon. For example, at 15:20 UTC, hour is 15, the
        // offset is -3 h, and local time is 12:20.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((12 - hour) * 3600000, "noon"));
        try {
            clearHistoryByEachRange();
        } finally {
            // Restored even if the test fails, because the default zone is shared by the whole
            // JVM.
            TimeZone.setDefault(zone);
        }
    }

    private void clearHistoryByEachRange() throws Exception {
        // The visits are 1 min, 1 h 30 min, 1 day and 3 days old. Dialog row 1 leaves 3 of them,
        // row 2 leaves 2, row 3 leaves 1 and row 0 leaves none.
        String[] urls = {base + "/minute", base + "/hours", base + "/yesterday", base + "/old"};
        int[] expected = {3, 2, 1, 0};
        // Dialog rows: 0 all, 1 last hour, 2 today, 3 today and yesterday.
        int[] choice = {1, 2, 3, 0};
        for (int round = 0; round < 4; round++) {
            // Each round starts from the same four visits on a fresh history screen.
            db.deleteAllHistoryItem();
            addHistoryAt(urls[0], at(0, 0, 1));
            addHistoryAt(urls[1], at(0, 1, 30));
            addHistoryAt(urls[2], at(1, 0, 0));
            addHistoryAt(urls[3], at(3, 0, 0));
            HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
            history.findViewById(R.id.tv_delete).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            chooseInDialog(choice[round]);
            final int left = expected[round];
            waitFor(() -> historyUrls().size() == left);
        }
        // "Last hour" spares the visit from 1 h 30 min ago: only the one-minute visit goes.
        db.deleteAllHistoryItem();
        addHistoryAt(urls[0], at(0, 0, 1));
        addHistoryAt(urls[1], at(0, 1, 30));
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        history.findViewById(R.id.tv_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chooseInDialog(1);
        waitFor(() -> historyUrls().size() == 1);
        assertEquals("[" + urls[1] + "]", historyUrls().toString());
    }

    @Test
    public void extractorRegistryHasOnlyExistingExtractorsAndReportsUnknownHosts() {
        final boolean[] reported = {false};
        // A host with no extractor gives null and, through the callback, at once reports done with
        // no videos.
        assertNull(VideoUrlExtractor.getInstance().getVideoWithUrl("https://www.youtube.com/watch?v=1",
                (videos, done) -> reported[0] = done && videos == null));
        assertTrue(reported[0]);
        // A loopback page also gets no extractor.
        assertNull(VideoUrlExtractor.getInstance().getVideoWithUrl(base + "/page.html", (videos, done) -> { }));
        // The extractor is chosen by the URL's host, and this host gets a
        // ClaVideoExtractorAnitube.
        assertTrue(VideoUrlExtractor.getInstance().getVideoWithUrl("https://anitube.biz/v/1", (videos, done) -> { })
                instanceof ClaVideoExtractorAnitube);
        // Extracted text: a backslash-u without four hex digits is kept, a real escape decoded.
        assertEquals("C:\\usersA", WebUtils.decodeUnicodeEscapes("C:\\users\\u0041"));
    }

    @Test
    public void disabledExtractorFinishesWithNothing() throws Exception {
        // Without a site rule the extractor stays off and reports no videos at once.
        final boolean[] finished = {false};
        ClaVideoExtractorAnitube off = new ClaVideoExtractorAnitube(base + "/page.html");
        // finished is checked right after start with no waiting, so the listener must have run
        // inside start.
        off.setListener(videos -> finished[0] = videos == null);
        off.start();
        assertTrue(finished[0]);
    }

    @Test
    public void suggestionSectionsKeepTheirOwnLimits() throws Exception {
        for (int i = 0; i < 4; i++) db.addBookmark(base + "/b" + i, "b" + i);
        openBrowserTab();
        urlField().requestFocus();
        ListAdapter adapter = urlField().getAdapter();
        waitFor(() -> {
            ((android.widget.Filterable) adapter).getFilter().filter("b");
            shadowOf(Looper.getMainLooper()).idle();
            return adapter.getCount() > 1;
        });
        // A header and three bookmarks: with no history the bookmark section takes three rows.
        assertEquals(4, adapter.getCount());
        // Type -1 marks the header row.
        assertEquals("-1", ((HistoryEntity) adapter.getItem(0)).getType());
    }

    @Test
    public void windowOpenAddsATabAndTheBackKeyGoesBackInIt() throws Exception {
        openBrowserTab();
        typeUrl(base + "/page.html");
        WebView first = webView();
        // The chrome client is handed a Message holding a WebViewTransport. It puts the new
        // window's WebView into the transport, where it is read back.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = first.new WebViewTransport();
        shadowOf(first).getWebChromeClient().onCreateWindow(first, false, true, msg);
        WebView popup = ((WebView.WebViewTransport) msg.obj).getWebView();
        // The popup's first navigation is what loads, in a new tab, which makes two tabs.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, base + "/clip.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", ((TextView) tab.getView().findViewById(R.id.tv_browser_tabs)).getText().toString());
        assertEquals(base + "/clip.mp4", lastLoaded());

        typeUrl(base + "/page.html");
        // Two entries pushed on the shadow give the view a page to go back to. One back key down
        // must then make exactly one goBack call on the current WebView.
        shadowOf(webView()).pushEntryToHistory(base + "/clip.mp4");
        shadowOf(webView()).pushEntryToHistory(base + "/page.html");
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
    }
}
