/*
 * Runs the app end to end under Robolectric against a loopback HttpServer. setUp resets
 * singletons, grants media permissions, marks both networks up and binds a directly built
 * ClaDownloadTaskManager so MainActivity gets that instance. serve answers files, byte ranges, HLS
 * playlists and errors, logging each path and Range into requests for tests to count and match.
 * Tests go through the UI or store groups and enqueue them. waitFor pumps the main looper while
 * service threads download, and assertCompleted checks the file, cleared temp and database rows,
 * content row and completion broadcast.
 */
package com.selravik.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.selravik.box.activity.MainActivity;
import com.selravik.box.activity.browser.BrowserFileSaveActivity;
import com.selravik.box.activity.download.DownloadFileSaveActivity;
import com.selravik.box.activity.download.DownloadViaUrlActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.progressbar.SaundProgressBar;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.DownloadingGroupEntity;
import com.selravik.box.data.DownloadingItemEntity;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.download.ClaDownloadTaskManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import app.browser.BrowserFragment;
import app.browser.DownloadingFragment;
import app.browser2.PrefsUtils;
import app.browser2.StorageHelper;

/**
 * The download tab and the download service from the app's start, against files and an HLS
 * playlist served on this machine (loopback).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String MP4 = "video/mp4";
    private static final String HLS = "application/vnd.apple.mpegurl";
    /**
     * Granted in setUp and denied in one test to hold the first download until storage access is
     * allowed.
     */
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES};
    /**
     * 300,000 bytes, sent as 19 chunks of at most 16,384 bytes.
     */
    private static final byte[] FILE = bytes(300_000, 7);
    /**
     * Four segments of 20,000 to 23,000 bytes, so a joined stream is 86,000 bytes; different seeds
     * make each segment's content distinct.
     */
    private static final byte[][] SEGMENTS = {bytes(20_000, 1), bytes(21_000, 2), bytes(22_000, 3), bytes(23_000, 4)};

    /**
     * Server threads append while the test thread reads, hence the synchronized list; iteration
     * locks it explicitly, as in countRequests.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Read on server threads between chunks, so a change from the test thread takes effect during
     * a running transfer.
     */
    private volatile int chunkDelayMs = 0;
    /** A Range header that /big.mp4 answers once with 404. */
    private volatile String refusedRange;
    /**
     * Set only by the large-file test before /big.mp4 is requested.
     */
    private byte[] bigFile;
    private HttpServer server;
    private ExecutorService serverThreads;
    private String base;
    private Application app;
    private DatabaseManager db;
    private ClaDownloadTaskManager manager;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Process-wide singletons that keep the first context; each test has a fresh app and data dir.
        for (Class<?> c : new Class<?>[]{DatabaseManager.class, StorageHelper.class}) {
            for (String name : new String[]{"_instance", "instance"}) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    f.set(null, null);
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
        db = DatabaseManager.getInstance(app);
        db.init();
        shadowOf(app).grantPermissions(MEDIA);
        // Both networks start connected with Wi-Fi active, so downloads may run until a test
        // changes this.
        setNetwork(true, true);

        // Port 0 takes any free port; base below is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each connection its own thread, so the twelve parallel range
        // requests and slowed transfers do not wait on each other.
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The service is created here rather than by the app, so the test holds the same object
        // the activity binds to.
        manager = Robolectric.buildService(ClaDownloadTaskManager.class).create().get();
        // Makes bindService for this component return this service's binder; startApp then waits
        // for MainActivity.downloadService to equal manager.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClaDownloadTaskManager.class), manager.onBind(null));
    }

    @After
    public void tearDown() {
        // Stops the service so its work does not run into the next test.
        if (manager != null) manager.onDestroy();
        server.stop(0);
        serverThreads.shutdownNow();
        // The static field would otherwise still point at this test's service when the next test
        // starts.
        MainActivity.downloadService = null;
    }

    // ---- server ----

    private void serve(HttpExchange ex) throws IOException {
        // getPath drops the query, so /file.mp4?a and /file.mp4?1 are logged and served as
        // /file.mp4.
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        // Logged as "path range", e.g. "/file.mp4 bytes=100000-299999"; tests match these strings
        // exactly.
        requests.add(path + (range == null ? "" : " " + range));
        try {
            // The prefix matches /file.mp4, /file1.mp4, /file2.mp4 and /file-blocked.mp4, which
            // all get FILE.
            if (path.startsWith("/file")) {
                send(ex, FILE, MP4, range);
            } else if (path.equals("/big.mp4") && range != null && range.equals(refusedRange)) {
                refusedRange = null;
                ex.sendResponseHeaders(404, -1);
            } else if (path.equals("/big.mp4")) {
                send(ex, bigFile, MP4, range);
            } else if (path.equals("/untyped")) {
                // Sent with a null type, so no Content-Type header goes out.
                send(ex, FILE, null, range);
            } else if (path.equals("/hls/master.m3u8")) {
                // Master playlist with a low and a high variant; only high/ has handlers, so any
                // request under low/ would get 404 and is counted as zero by the HLS test.
                send(ex, ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=200000\nlow/index.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=800000\nhigh/index.m3u8\n").getBytes(StandardCharsets.UTF_8), HLS, null);
            } else if (path.equals("/hls/high/index.m3u8")) {
                // Segment URIs are absolute, built from base.
                StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n");
                for (int i = 0; i < SEGMENTS.length; i++) {
                    playlist.append("#EXTINF:4.0,\n").append(base).append("/hls/high/seg").append(i).append(".ts\n");
                }
                send(ex, playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8), HLS, null);
            } else if (path.matches("/hls/high/seg\\d\\.ts")) {
                // "/hls/high/seg" is 13 characters, so charAt(13) is the segment digit, e.g.
                // seg2.ts picks SEGMENTS[2].
                send(ex, SEGMENTS[path.charAt(13) - '0'], "video/mp2t", null);
            } else if (path.equals("/hls/garbled/index.m3u8")) {
                // Served with the playlist type but with a body that is not a playlist.
                send(ex, "not a playlist".getBytes(StandardCharsets.UTF_8), HLS, null);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (IOException ignored) {
            // the client went away (cancelled or paused)
        } finally {
            ex.close();
        }
    }

    /** Sends the bytes, or the asked byte range with 206, in 16 KB chunks (slowed by chunkDelayMs). */
    private void send(HttpExchange ex, byte[] data, String type, String range) throws IOException {
        int start = 0;
        int end = data.length - 1;
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            // The -1 limit keeps the trailing empty part, so "bytes=100000-" gives ["100000", ""]
            // and end stays at the last byte.
            String[] parts = range.substring(6).split("-", -1);
            start = Integer.parseInt(parts[0]);
            // An end past the data is cut to the last byte. Example: bytes=100000-299999 on FILE
            // gives start 100000, end 299999, status 206 and Content-Range bytes
            // 100000-299999/300000.
            if (!parts[1].isEmpty()) end = Math.min(end, Integer.parseInt(parts[1]));
            status = 206;
            ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        if (type != null) ex.getResponseHeaders().add("Content-Type", type);
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        // The declared length is the range size, e.g. 200,000 bytes for the range above.
        ex.sendResponseHeaders(status, end - start + 1);
        OutputStream out = ex.getResponseBody();
        // With chunkDelayMs at 30, FILE takes about 19 × 30 ms, so the pause tests can act after
        // 40,000 bytes (three chunks are 49,152) and before the end.
        for (int pos = start; pos <= end; pos += 16384) {
            out.write(data, pos, Math.min(16384, end - pos + 1));
            out.flush();
            if (chunkDelayMs > 0) sleep(chunkDelayMs);
        }
        out.close();
    }

    // ---- helpers ----

    private static byte[] bytes(int size, int seed) {
        byte[] b = new byte[size];
        // The same size and seed always give the same bytes, so expected content can be rebuilt
        // for comparison, while different seeds give different content.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 31 + seed + i / 251);
        return b;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which shutdownNow in tearDown sets on server threads.
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper (advancing its clock) until the condition holds. */
    private void waitFor(String what, BooleanSupplier condition) {
        // Times out after 30 seconds of real time; the failure message lists the logged requests
        // and each task's status.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out waiting for " + what + "; requests " + requests + "; tasks " + describeTasks());
            // idleFor advances Robolectric's clock, so delayed main-thread work such as timers and
            // retries runs; the short real sleep gives the download and server threads time to
            // make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(10);
        }
    }

    private String describeTasks() {
        StringBuilder b = new StringBuilder();
        // Built only for timeout messages: title=status for each task in the manager's order.
        for (int i = 0; i < manager.getTaskCount(); i++) b.append(manager.getTask(i).getTitle()).append('=').append(manager.getTask(i).getStatus()).append(' ');
        return b.toString();
    }

    private void setNetwork(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = network(ConnectivityManager.TYPE_WIFI, "WIFI", wifi);
        NetworkInfo mobileInfo = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        // The active network is Wi-Fi when it is up, otherwise the mobile entry, even when that
        // one is disconnected.
        shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobileInfo);
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Sets the type name field on the created info object to WIFI or MOBILE.
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Splash hands over to MainActivity, which binds the download service. */
    private void launch() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Splash must start MainActivity directly; its intent is reused so MainActivity gets the
        // extras Splash put there.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs what the activity posted during setup, including the service binding.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app (Splash -> MainActivity) and waits until the bound service has restored the stored groups. */
    private void startApp() {
        launch();
        // The service is bound first; isIdle then shows that the stored groups have been restored
        // before tests look at the task list.
        waitFor("the download service", () -> MainActivity.downloadService == manager);
        waitFor("the restore", manager::isIdle);
    }

    /** In the web page tab: opens the URL, taps the download button, chooses Download and saves it under the name. */
    private DownloadingGroupEntity saveFromWebPageTab(String url, String name) {
        main.selectTab(MainActivity.TAB_WEBPAGE);
        // The tab and its current web tab are created through posted work, so both are polled for.
        waitFor("the web page tab", () -> main.pageController instanceof BrowserFragment && ((BrowserFragment) main.pageController).getCurrentTab() != null);
        BrowserFragment web = (BrowserFragment) main.pageController;
        web.getCurrentTab().loadUrl(url);
        // Waits until the current tab's download info holds the loaded URL as the first codec
        // entry of its first stream, taken as the sign that the media page was handled.
        waitFor("the media page", () -> web.getCurrentTab().getDownloadInfo() != null
                && url.equals(web.getCurrentTab().getDownloadInfo().getStreams().get(0).getCodecs().get(0)));
        web.getView().findViewById(R.id.tv_browser_download).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_buttons)).performItemClick(null, 0, 0);
        BrowserFileSaveActivity save = Robolectric.buildActivity(BrowserFileSaveActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) save.findViewById(R.id.et_filename)).setText(name);
        // The menu action saves under the typed name and adds the task, which becomes the
        // manager's last one.
        shadowOf(save).clickMenuItem(R.id.other_action);
        return manager.getTask(manager.getTaskCount() - 1);
    }

    private DownloadingFragment openDownloadTab() {
        // Switches tabs through the bottom navigation, as a user would, and runs the posted
        // switch.
        main.binding.bottomNavigation.setSelectedItemId(R.id.nav_menu_download);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.pageController instanceof DownloadingFragment);
        return (DownloadingFragment) main.pageController;
    }

    /** A group as the save screen makes it, stored in the database (which gives the hids). */
    private DownloadingGroupEntity storedGroup(String title, String url, String mimeType, int status) {
        DownloadingGroupEntity group = new DownloadingGroupEntity();
        group.setName(title);
        group.setMimeType(mimeType);
        group.setUrl(url);
        group.setStatus(status);
        group.setUrls(new ArrayList<>(Collections.singletonList(url)));
        DownloadingItemEntity item = new DownloadingItemEntity();
        item.setMimeType(mimeType);
        item.setItemUrl(url);
        group.setItems(new ArrayList<>(Collections.singletonList(item)));
        db.addDownloadingTask(group);
        return group;
    }

    /**
     * Part file name inside the group's temp dir: "<group hid>.<item key>.<index>" with a
     * three-digit index, e.g. index 3 ends in ".003". The resume tests depend on this matching the
     * service's own names.
     */
    private File partFile(DownloadingGroupEntity group, int index) {
        return new File(StorageHelper.getInstance(app).getTempFilePath(group.getHid(),
                String.format("%s.%s.%03d", group.getHid(), group.getItems().get(0).getKey(), index)));
    }

    /**
     * Leaves part data as an earlier run would have, before the group is enqueued or restored.
     */
    private void writePart(DownloadingGroupEntity group, int index, byte[] data, int from, int length) throws IOException {
        File part = partFile(group, index);
        part.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(data, from, length);
        }
    }

    private File downloaded(String name) {
        return new File(StorageHelper.getInstance(app).getDownloadPath(), name);
    }

    /** The group is gone from the service and the database, and its file is content of the Files tab. */
    private void assertCompleted(DownloadingGroupEntity group, String fileName, byte[] expected) throws IOException {
        // Waits both for the task to leave the manager and for the file to exist, since either can
        // happen first.
        waitFor(fileName, () -> manager.indexOfTask(group.getHid()) < 0 && downloaded(fileName).isFile());
        assertArrayEquals(expected, Files.readAllBytes(downloaded(fileName).toPath()));
        // The group's temp dir, holding its part files, must be gone after the merge.
        assertFalse(new File(StorageHelper.getInstance(app).getTempPath(group.getHid())).exists());
        for (DownloadingGroupEntity stored : db.getAllDownloadingTask()) {
            assertFalse(group.getHid().equals(stored.getHid()));
        }
        boolean listed = false;
        // Some content row must point at the downloaded file and carry its full size in bytes.
        for (ContentItemData item : db.getAllContentDatas("", 0)) {
            listed |= downloaded(fileName).getAbsolutePath().equals(item.getFilePath()) && item.getContentSize() == expected.length;
        }
        assertTrue("content row for " + fileName, listed);
        boolean announced = false;
        // The completion broadcast must carry a ContentItemData for the same file path.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.selravik.box.downloadtask.complete".equals(intent.getAction())) {
                ContentItemData item = intent.getParcelableExtra("ContentData");
                announced |= item != null && downloaded(fileName).getAbsolutePath().equals(item.getFilePath());
            }
        }
        assertTrue("downloadtask.complete for " + fileName, announced);
    }

    /**
     * Collects text depth first, so a dialog message can be found without knowing its view id.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /**
     * Counts logged requests by prefix; the lock is needed because iteration over a synchronized
     * list is not locked by the list itself.
     */
    private int countRequests(String prefix) {
        synchronized (requests) {
            int n = 0;
            for (String r : requests) if (r.startsWith(prefix)) n++;
            return n;
        }
    }

    private View row(DownloadingFragment tab, int position) {
        ListView list = tab.getView().findViewById(R.id.download_list);
        // Lays the list out at a fixed phone size before asking the adapter for a row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // A null convertView makes the adapter build a new row for this position.
        return list.getAdapter().getView(position, null, list);
    }

    private void tapRow(DownloadingFragment tab, int position) {
        ListView list = tab.getView().findViewById(R.id.download_list);
        // The item click goes through the list's listener with a freshly built row as the clicked
        // view.
        list.performItemClick(row(tab, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- jobs ----

    @Test
    public void downloadTabListsTheStoredDownloadsWithProgressAndBadge() {
        // Stored before the app starts, so it appears only if the service restores it from the
        // database.
        DownloadingGroupEntity group = storedGroup("Paused clip", base + "/file.mp4", MP4, 2);
        group.setProgress(25f);
        group.setFileSize(FILE.length);
        db.updateDownloadingTask(group);

        startApp();
        DownloadingFragment tab = openDownloadTab();

        assertEquals(1, manager.getTaskCount());
        View row = row(tab, 0);
        assertEquals("Paused clip", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        // A group with status 2 shows the pause label where the size would go.
        assertEquals(app.getString(R.string.label_pause), ((TextView) row.findViewById(R.id.tv_size)).getText().toString());
        assertEquals("25.0%", ((TextView) row.findViewById(R.id.tv_percent)).getText().toString());
        assertEquals(25, ((SaundProgressBar) row.findViewById(R.id.progress_download_percent)).getProgress());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_download_resume).getVisibility());
        assertTrue(main.downloadBadge.isVisible());
        assertEquals(1, main.downloadBadge.getNumber());
        // Restoring a paused group sends no request to the server.
        assertEquals(0, countRequests("/file"));
    }

    @Test
    public void streamRowOnARecycledRowShowsItsOwnProgress() {
        // A stream's progress is its finished segments out of its segment count: 5 and 1 of 10.
        DownloadingGroupEntity[] streams = new DownloadingGroupEntity[2];
        for (int i = 0; i < streams.length; i++) {
            // Both streams share a URL; the service tells them apart by hid.
            streams[i] = storedGroup("Paused stream " + i, base + "/hls/master.m3u8", HLS, 2);
            streams[i].setProgress(i == 0 ? 5f : 1f);
            streams[i].setFileSize(10);
            db.updateDownloadingTask(streams[i]);
        }

        startApp();
        DownloadingFragment tab = openDownloadTab();
        ListView list = tab.getView().findViewById(R.id.download_list);
        // First built fresh: 5 of 10 segments shows 50.
        View recycled = row(tab, manager.indexOfTask(streams[0].getHid()));
        assertEquals(50, ((SaundProgressBar) recycled.findViewById(R.id.progress_download_percent)).getProgress());
        // The first stream's row is passed as convertView for the second; it must show 1 of 10,
        // i.e. 10 and "10.0%", not the 50 left from the reused view.
        View row = list.getAdapter().getView(manager.indexOfTask(streams[1].getHid()), recycled, list);
        assertEquals(10, ((SaundProgressBar) row.findViewById(R.id.progress_download_percent)).getProgress());
        assertEquals("10.0%", ((TextView) row.findViewById(R.id.tv_percent)).getText().toString());
    }

    /** Types the URL into the add screen, taps done and waits for the save screen that the probe opens. */
    private Intent probe(ActivityController<DownloadViaUrlActivity> via, String url) {
        ((EditText) via.get().findViewById(R.id.et_url)).setText(url);
        // Tapping done on the add screen starts the probe of the typed URL.
        via.get().onOptionsItemSelected(new RoboMenuItem(R.id.other_action));
        Intent[] started = new Intent[1];
        waitFor("the save screen", () -> {
            // Drains every started intent and keeps the last one that opens
            // DownloadFileSaveActivity; others are discarded.
            for (Intent i; (i = shadowOf(via.get()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && DownloadFileSaveActivity.class.getName().equals(i.getComponent().getClassName())) started[0] = i;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Saves on the save screen; the licence/trial gate (saveWithAdCheck) stays as written, so the test calls past it. */
    private static void saveUnderTheGate(DownloadFileSaveActivity saveScreen, String url) throws Exception {
        // Calls the private startDownload(url, mimeType) directly, with MP4 as the type.
        Method start = DownloadFileSaveActivity.class.getDeclaredMethod("startDownload", String.class, String.class);
        start.setAccessible(true);
        start.invoke(saveScreen, url, MP4);
    }

    @Test
    public void typedUrlIsProbedSavedAndDownloadedIntoTheFiles() throws Exception {
        // The app's server sends the prohibited sites (GET_PROHIBIT_DOMAIN, type 3) in field 4.
        StartTest.serveAppServer(server, "/api", Collections.singletonMap("3", new String[]{"0", "0", "0", "0", "blocked"}));
        startApp();
        // The list fetched from the test's app server ends up as "blocked", which
        // getDefaultExtractor returns once the fetch is done.
        waitFor("the prohibited sites", () -> "blocked".equals(PremiumBoxApplication.getInstance().getDefaultExtractor()));
        ActivityController<DownloadViaUrlActivity> via = Robolectric.buildActivity(DownloadViaUrlActivity.class).setup();

        // Done with an empty URL shows the invalid-URL message and, as checked below, sends no
        // request.
        via.get().onOptionsItemSelected(new RoboMenuItem(R.id.other_action));
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        assertTrue(texts(message.getWindow().getDecorView()).contains(app.getString(R.string.message_download_url_invalid)));
        message.dismiss();
        assertEquals(0, requests.size());

        // The probe itself reaches the server, since the path starts with /file, but the URL
        // contains "blocked", so saving shows the prohibited-sites message and adds no task.
        DownloadFileSaveActivity blocked = Robolectric.buildActivity(DownloadFileSaveActivity.class, probe(via, base + "/file-blocked.mp4")).setup().get();
        saveUnderTheGate(blocked, base + "/file-blocked.mp4");
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.message_prohibit_sites)));
        assertEquals(0, manager.getTaskCount());

        Intent save = probe(via, base + "/file.mp4");
        // The probe passes on the server's Content-Type and length as the save screen's extras.
        assertEquals(MP4, save.getStringExtra("mime-type"));
        assertEquals(FILE.length, save.getLongExtra("file_size", 0));

        DownloadFileSaveActivity saveScreen = Robolectric.buildActivity(DownloadFileSaveActivity.class, save).setup().get();
        ((EditText) saveScreen.findViewById(R.id.et_filename)).setText("My clip");
        saveUnderTheGate(saveScreen, base + "/file.mp4");
        assertTrue(saveScreen.isFinishing());
        assertEquals(1, manager.getTaskCount());

        assertCompleted(manager.getTask(0), "My_clip.mp4", FILE);
        // A new download asks for the whole file as one range, bytes=0-299999.
        assertTrue(requests.contains("/file.mp4 bytes=0-" + (FILE.length - 1)));
    }

    @Test
    public void firstDownloadFromTheWebPageTabStartsWhenStorageAccessIsAllowed() throws Exception {
        shadowOf(app).denyPermissions(MEDIA);
        startApp();
        DownloadingGroupEntity first = saveFromWebPageTab(base + "/file1.mp4", "first");
        waitFor("the storage request", () -> shadowOf(main).getLastRequestedPermission() != null);
        // Five seconds of looper time pass without access; the task is still status 0 and no part
        // file exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, first.getStatus());
        assertFalse(partFile(first, 0).exists());

        shadowOf(app).grantPermissions(MEDIA);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // A zeroed int array means every permission is granted, which lets the held first download
        // start.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertCompleted(first, "first.mp4", FILE);

        // A second save finishes without another permission round.
        assertCompleted(saveFromWebPageTab(base + "/file2.mp4", "second"), "second.mp4", FILE);
    }

    @Test
    public void hlsPlaylistTakesTheHighestVariantAndJoinsItsSegments() throws Exception {
        startApp();
        DownloadingGroupEntity group = storedGroup("Stream", base + "/hls/master.m3u8", HLS, 0);
        // Enqueued directly, without the UI, once the restore is done.
        manager.enqueue(group);

        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] segment : SEGMENTS) joined.write(segment);
        assertCompleted(group, "Stream.mp4", joined.toByteArray());
        // One request per segment, and none under low/: the 800,000 bandwidth variant is taken
        // over the 200,000 one.
        assertEquals(SEGMENTS.length, countRequests("/hls/high/seg"));
        assertEquals(0, countRequests("/hls/low/"));
    }

    @Test
    public void runningDownloadIsPausedAndResumedFromTheTab() throws Exception {
        // Slows the transfer so that the pause lands mid-file.
        chunkDelayMs = 30;
        startApp();
        DownloadingFragment tab = openDownloadTab();
        DownloadingGroupEntity group = storedGroup("Slow", base + "/file.mp4", MP4, 0);
        manager.enqueue(group);
        waitFor("some bytes", () -> partFile(group, 0).length() > 40_000);

        // Tapping a running row pauses it; status 2 shows the pause took effect.
        tapRow(tab, 0);
        waitFor("the pause", () -> group.getStatus() == 2);
        long kept = partFile(group, 0).length();
        int before = requests.size();
        // Ten seconds of looper time plus real time must bring no new request while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        sleep(300);
        assertEquals(before, requests.size());
        assertTrue(kept < FILE.length);

        chunkDelayMs = 0;
        // Tapping the paused row resumes it at full speed.
        tapRow(tab, 0);
        assertCompleted(group, "Slow.mp4", FILE);
        // The resume request starts at the bytes kept on disk, at least the length seen after the
        // pause.
        long resumedAt = partLength(kept);
        assertTrue(requests.toString(), requests.contains("/file.mp4 bytes=" + resumedAt + "-" + (FILE.length - 1)));
    }

    /** The resume starts at the part length on disk when the pause took effect (at least what was seen). */
    private long partLength(long seen) {
        synchronized (requests) {
            for (String r : requests) {
                if (r.startsWith("/file.mp4 bytes=") && !r.startsWith("/file.mp4 bytes=0-")) {
                    // "/file.mp4 bytes=" is 16 characters, so the offset runs from index 16 to the
                    // dash, e.g. "/file.mp4 bytes=49152-299999" gives 49152; the first full
                    // request from 0 is skipped.
                    long at = Long.parseLong(r.substring(16, r.indexOf('-')));
                    assertTrue(at >= seen);
                    return at;
                }
            }
        }
        fail("no resumed request in " + requests);
        return -1;
    }

    @Test
    public void selectedDownloadsAreDeleted() {
        // The different queries make the two URLs distinct, while the server serves both as
        // /file.mp4.
        DownloadingGroupEntity keep = storedGroup("Keep", base + "/file.mp4?a", MP4, 2);
        DownloadingGroupEntity drop = storedGroup("Drop", base + "/file.mp4?b", MP4, 2);
        startApp();
        DownloadingFragment tab = openDownloadTab();
        // Created by the test so it can check that deleting the group removes its temp dir.
        File temp = new File(StorageHelper.getInstance(app).getTempPath(drop.getHid()));
        assertTrue(temp.mkdirs());
        int dropRow = manager.indexOfTask(drop.getHid());

        // The first menu action enters selection mode; the row tap then selects, and the second
        // action deletes the selected groups.
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.other_action));
        tapRow(tab, dropRow);
        assertTrue(manager.isSelected(dropRow));
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.other_action));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, manager.getTaskCount());
        assertEquals(keep.getHid(), manager.getTask(0).getHid());
        assertEquals(1, db.getAllDownloadingTask().size());
        assertFalse(temp.exists());
        // The badge count follows the one remaining task.
        assertEquals(1, main.downloadBadge.getNumber());
    }

    @Test
    public void downloadsHoldWhileOnlyMobileDataIsUpAndMobileDownloadIsOff() throws Exception {
        chunkDelayMs = 30;
        startApp();
        openDownloadTab();
        DownloadingGroupEntity group = storedGroup("Wifi only", base + "/file.mp4", MP4, 0);
        manager.enqueue(group);
        waitFor("some bytes", () -> partFile(group, 0).length() > 40_000);

        // Turns mobile downloads off, then leaves only mobile data up and announces the change.
        PrefsUtils.setBoolean(app, "PremiumBox", "3GDownload", false);
        setNetwork(false, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        sleep(300);
        int before = requests.size();
        // Measured after the change has settled; the part file must not grow during 20 seconds of
        // looper time.
        long kept = partFile(group, 0).length();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        sleep(300);
        assertEquals(before, requests.size());
        assertEquals(kept, partFile(group, 0).length());

        chunkDelayMs = 0;
        // No broadcast is sent here; the test still expects the download to finish once Wi-Fi is
        // active again.
        setNetwork(true, false);
        assertCompleted(group, "Wifi only.mp4", FILE);
    }

    @Test
    public void concurrentLimitMakesExtraDownloadsWait() throws Exception {
        chunkDelayMs = 30;
        // A limit of one running download, read from the app's preferences.
        PrefsUtils.setString(app, "PremiumBox", "ConcurrentDownload", "1");
        startApp();
        DownloadingGroupEntity first = storedGroup("First", base + "/file.mp4?1", MP4, 0);
        DownloadingGroupEntity second = storedGroup("Second", base + "/file.mp4?2", MP4, 0);
        manager.enqueue(first);
        manager.enqueue(second);
        waitFor("the first download", () -> partFile(first, 0).length() > 0);
        // The second group waits at status 0 with no part file while the first runs.
        assertEquals(0, second.getStatus());
        assertFalse(partFile(second, 0).exists());

        PrefsUtils.setString(app, "PremiumBox", "ConcurrentDownload", "2");
        // This broadcast makes the service apply the raised limit, after which the second starts.
        app.sendBroadcast(new Intent("com.selravik.box.change.simul.downloads").setPackage(app.getPackageName()));
        waitFor("the second download", () -> partFile(second, 0).length() > 0);
        // The first keeps running: its status is neither 0 nor 2.
        assertTrue(first.getStatus() != 0 && first.getStatus() != 2);

        chunkDelayMs = 0;
        assertCompleted(first, "First.mp4", FILE);
        assertCompleted(second, "Second.mp4", FILE);
    }

    @Test
    public void storedDownloadResumesFromItsPartFileAtStart() throws Exception {
        DownloadingGroupEntity group = storedGroup("Restored", base + "/file.mp4", MP4, 3);
        // A 100,000-byte part left from before start; launch alone is used, as assertCompleted
        // does the waiting.
        writePart(group, 0, FILE, 0, 100_000);

        launch();

        assertCompleted(group, "Restored.mp4", FILE);
        // The restored group asks only for the remaining bytes and never starts again from 0.
        assertTrue(requests.toString(), requests.contains("/file.mp4 bytes=100000-" + (FILE.length - 1)));
        assertFalse(requests.contains("/file.mp4 bytes=0-" + (FILE.length - 1)));
    }

    // ---- rules ----

    @Test
    public void largeFileIsSplitIntoRangesMergedInOrderAndResumedPerPart() throws Exception {
        // 10 MiB plus 4,096 bytes, i.e. 10,489,856 bytes.
        bigFile = bytes(10 * 1024 * 1024 + 4096, 5);
        startApp();
        DownloadingGroupEntity group = storedGroup("Big", base + "/big.mp4", MP4, 0);
        int threads = 12;
        // 10,489,856 / 12 = 874,154; the last range also takes the 8 leftover bytes.
        int rangeSize = bigFile.length / threads;
        // Writes 1,000 bytes as part 3 at offset 2,622,462, so that part should resume at
        // 2,623,462.
        writePart(group, 3, bigFile, 3 * rangeSize, 1000);
        manager.enqueue(group);

        assertCompleted(group, "Big.mp4", bigFile);
        // Thirteen requests: the twelve range requests checked below plus one more.
        assertEquals(threads + 1, countRequests("/big.mp4"));
        assertTrue(requests.contains("/big.mp4 bytes=0-" + (rangeSize - 1)));
        assertTrue(requests.contains("/big.mp4 bytes=" + (3 * rangeSize + 1000) + "-" + (4 * rangeSize - 1)));
        // The last range runs from 9,615,694 to the final byte, 10,489,855.
        assertTrue(requests.contains("/big.mp4 bytes=" + (11 * rangeSize) + "-" + (bigFile.length - 1)));

        // A range that is refused once is fetched again.
        refusedRange = "bytes=" + (5 * rangeSize) + "-" + (6 * rangeSize - 1);
        DownloadingGroupEntity again = storedGroup("Again", base + "/big.mp4", MP4, 0);
        manager.enqueue(again);
        assertCompleted(again, "Again.mp4", bigFile);
        assertNull(refusedRange);
    }

    @Test
    public void fileServedWithoutAContentTypeIsDownloaded() throws Exception {
        startApp();
        // The server sends no Content-Type; the name still ends in .mp4, the group's stored type.
        DownloadingGroupEntity group = storedGroup("Untyped", base + "/untyped", MP4, 0);
        manager.enqueue(group);
        assertCompleted(group, "Untyped.mp4", FILE);
    }

    @Test
    public void missingPlaylistMarksTheStreamFailed() {
        startApp();
        DownloadingGroupEntity group = storedGroup("Broken", base + "/hls/missing/index.m3u8", HLS, 0);
        manager.enqueue(group);

        // A 404 for the playlist sets status 6, yet the group stays in the manager and the
        // database.
        waitFor("the failure", () -> group.getStatus() == 6);
        assertEquals(0, manager.indexOfTask(group.getHid()));
        assertEquals(1, db.getAllDownloadingTask().size());
        assertNotNull(manager.getTask(0));

        // A playlist URL answered with something that is not a playlist fails too.
        DownloadingGroupEntity garbled = storedGroup("Garbled", base + "/hls/garbled/index.m3u8", HLS, 0);
        manager.enqueue(garbled);
        waitFor("the failure", () -> garbled.getStatus() == 6);
        // The garbled playlist also ends at status 6, and both failed rows remain stored.
        assertEquals(2, db.getAllDownloadingTask().size());
    }

    @Test
    public void missingFileMarksTheDownloadFailedWithoutAFile() {
        startApp();
        DownloadingGroupEntity group = storedGroup("Missing", base + "/missing.mp4", MP4, 0);
        manager.enqueue(group);

        waitFor("the failure", () -> group.getStatus() == 6);
        assertEquals(0, manager.indexOfTask(group.getHid()));
        // The 404 to the first request ends it; no download of the answer is started.
        assertEquals(1, countRequests("/missing.mp4"));
        // Neither a downloaded file nor a content row is left after the failure.
        assertFalse(downloaded("Missing.mp4").exists());
        assertTrue(db.getAllContentDatas("", 0).isEmpty());
    }

    @Test
    public void downloadUnderATakenNameKeepsTheEarlierFile() throws Exception {
        startApp();
        File earlier = downloaded("Clip.mp4");
        earlier.getParentFile().mkdirs();
        // A different, earlier file already sits under the name the group would take.
        Files.write(earlier.toPath(), SEGMENTS[0]);
        DownloadingGroupEntity group = storedGroup("Clip", base + "/file.mp4", MP4, 0);
        manager.enqueue(group);

        waitFor("the download", () -> manager.indexOfTask(group.getHid()) < 0);
        assertArrayEquals(SEGMENTS[0], Files.readAllBytes(earlier.toPath()));
        // The new download goes to "Clip (1).mp4", and the earlier file keeps its bytes.
        assertCompleted(group, "Clip (1).mp4", FILE);
    }
}
