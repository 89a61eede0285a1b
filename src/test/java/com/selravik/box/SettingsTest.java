/*
 * Robolectric tests for the settings tab of the main screen. Each test starts from the launcher
 * activity, finds the settings list and binds rows through its adapter to click them. Screens that
 * a click starts are opened by hand with the recorded intent. Results are checked in the
 * "PremiumBox" shared preferences and in the recorded broadcasts. Every interaction is followed by
 * idling the main looper so posted work runs before the assertions. The passcode tests drive the
 * kept main controller through pause, stop, restart and recreate to imitate leaving and coming
 * back.
 */
package com.selravik.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.selravik.box.activity.MainActivity;
import com.selravik.box.activity.setting.PurchaseActivity;
import com.selravik.box.activity.setting.SettingBetweenTimeActivity;
import com.selravik.box.activity.setting.SettingConcurrentDownloadActivity;
import com.selravik.box.activity.setting.SettingGestureActivity;
import com.selravik.box.activity.setting.SettingGestureLeftRightActivity;
import com.selravik.box.activity.setting.SettingGestureUpDownActivity;
import com.selravik.box.activity.setting.SettingInfoActivity;
import com.selravik.box.activity.setting.SettingStorageLocationActivity;
import com.selravik.box.activity.setting.SettingUserAgentActivity;
import com.selravik.box.activity.setting.SettingUserAgentEditActivity;
import com.selravik.box.activity.setting.SettingWebViewActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.passcode.PasscodeManagePasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.browser2.StorageHelper;
import app.setting.adapter.SettingAdapter;
import security.PasscodeHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    /**
     * Kept so tests can drive the main screen's lifecycle; launch replaces it, so a caller that
     * launches again destroys the old controller first.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * The settings list found during setup; click and hasRow always search this list, while other
     * lists are passed to row explicitly.
     */
    private RecyclerView list;

    @Before
    public void startApp() {
        // The storage helper keeps the first context it is given; each test has a new application.
        ReflectionHelpers.setStaticField(StorageHelper.class, "instance", null);
        // Fetched after the storage helper reset, so the helper's first context is this test's
        // application.
        app = ApplicationProvider.getApplicationContext();
        // Called before launch, so the main screen is created after it.
        StartTest.serveDownloadService();
        launch();
        // The tab is selected and the looper idled so its views exist before the decor view is
        // searched.
        main.selectTab(MainActivity.TAB_SETTING);
        shadowOf(Looper.getMainLooper()).idle();
        list = findSettingsList(main.getWindow().getDecorView());
        assertNotNull("settings tab shows its list", list);
        // Starts and broadcasts caused by the launch are dropped, so nextStarted and broadcastSent
        // only see what the test itself triggers.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearBroadcastIntents();
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Starts the app from its launcher activity, which hands over in onCreate and is never shown. */
    private void launch() {
        // The splash activity is only created; the intent it started is read from its shadow and
        // reused for MainActivity, which keeps any extras the launcher adds.
        Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class).create().get()).getNextStartedActivity();
        // setup() takes the activity through create, start, resume and visible, like a real
        // launch.
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = mainController.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child index order for the first RecyclerView whose adapter is a
     * SettingAdapter; it returns null when none exists, which setup turns into a failure.
     */
    private static RecyclerView findSettingsList(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof SettingAdapter)
            return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findSettingsList(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Binds the row whose title is the given string through the adapter, as the list does. */
    private RecyclerView.ViewHolder row(RecyclerView recycler, int titleRes) {
        // The title is matched by text, not position, so rows can be added or hidden without
        // breaking tests.
        String title = app.getString(titleRes);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        for (int pos = 0; pos < adapter.getItemCount(); pos++) {
            // A fresh holder is created and bound for every position up to the match, outside the
            // list's own layout, so off-screen rows are found too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(pos));
            adapter.bindViewHolder(holder, pos);
            TextView titleView = holder.itemView.findViewById(R.id.tv_setting_title);
            // contentEquals compares characters, so a styled CharSequence from getText still
            // matches the plain string.
            if (title.contentEquals(titleView.getText()))
                return holder;
        }
        // hasRow depends on this AssertionError to report a missing row.
        throw new AssertionError("no row " + title);
    }

    private boolean hasRow(int titleRes) {
        // Any AssertionError raised during the lookup counts as the row being absent.
        try {
            row(list, titleRes);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    private View rowView(RecyclerView recycler, int titleRes) {
        return row(recycler, titleRes).itemView;
    }

    private void click(int titleRes) {
        // The click goes to the rlyt_setting_item view inside the bound row, then idles so work
        // posted by the handler runs.
        rowView(list, titleRes).findViewById(R.id.rlyt_setting_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The position is 0-based; for example, position 9 on the concurrent download list is stored
     * as "10" in the test below.
     */
    private static void pickRow(Activity activity, int listId, int position) {
        RecyclerView recycler = activity.findViewById(listId);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        holder.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> cls) {
        // Intents are popped from the application's queue, so later starts remain for the next
        // call.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The permission requests of a start name no screen.
        while (intent != null && intent.getComponent() == null)
            intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("a screen was started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Robolectric records started activities but does not run them, so each screen is built from
     * its recorded intent.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private SharedPreferences prefs() {
        // Every preference assertion reads this file, so the name must match the one the app
        // writes.
        return app.getSharedPreferences("PremiumBox", Context.MODE_PRIVATE);
    }

    private boolean broadcastSent(String action) {
        // Only the action is matched, across all broadcasts since the last clear; extras and order
        // are ignored.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                return true;
        return false;
    }

    // ---- jobs ----------------------------------------------------------------------------------

    /** The device's connectivity: only a mobile network is connected. */
    private void onMobileDataOnly() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The names are indexed by type: the platform's TYPE_MOBILE is 0 and TYPE_WIFI is 1.
        String[] names = {"MOBILE", "WIFI"};
        for (int type = 0; type < names.length; type++) {
            // Both entries get the CONNECTED detailed state, but the last argument, the State, is
            // CONNECTED only for type 0, so only mobile reports as connected.
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    type == ConnectivityManager.TYPE_MOBILE ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            // The type name is written straight into the field, so getTypeName returns MOBILE or
            // WIFI.
            ReflectionHelpers.setField(info, "mTypeName", names[type]);
            shadowOf(cm).setNetworkInfo(type, info);
        }
    }

    @Test
    public void switchesSaveTheirPrefsAndSendTheirBroadcasts() {
        onMobileDataOnly();
        // titles and keys are paired by index, so both arrays must keep the same order.
        int[] titles = {R.string.label_setting_videothumbdisplay, R.string.label_setting_3g_download,
                R.string.label_setting_thumb_display_on_downloading, R.string.label_setting_download_file_rename,
                R.string.label_setting_webpage_add_show, R.string.label_setting_finish_time_memo,
                R.string.label_setting_playing_background};
        String[] keys = {"VideoThumbDisplay", "3GDownload", "ThumbDisplayOnDownloading", "DownloadFileRename",
                "WebPageAddShow", "FinishTimeMemo", "PlayingBackground"};
        for (int i = 0; i < titles.length; i++) {
            android.widget.CompoundButton toggle = rowView(list, titles[i]).findViewById(R.id.btn_switch_enable_disable);
            boolean before = toggle.isChecked();
            // The toggle is marked pressed before the click, as a finger press would leave it.
            toggle.setPressed(true);
            toggle.performClick();
            // The old value is the read default, so an unsaved key fails. For example, if before
            // is true, the expected value is false, but a missing key would read true.
            assertEquals(keys[i], !before, prefs().getBoolean(keys[i], before));
        }
        assertTrue(broadcastSent("com.selravik.box.refresh.content.list"));
        assertTrue(broadcastSent("com.selravik.box.webpage.addbtn.show"));
        // Both were on by default: mobile-data downloads off on mobile data pauses the downloads,
        // background playback off stops the player.
        assertTrue(broadcastSent("com.selravik.box.downloadtask.all.pause"));
        assertTrue(broadcastSent("com.selravik.box.player.finished"));
    }

    @Test
    public void homePageEditSavesAValidUrlAndFallsBackOnAnInvalidOne() {
        RecyclerView.ViewHolder holder = row(list, R.string.label_setting_homepage);
        android.widget.EditText edit = holder.itemView.findViewById(R.id.et_setting_content);
        // IME_ACTION_DONE passed to onEditorAction fires the field's editor listener, which saves
        // the value.
        edit.setText("https://example.org/start");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("https://example.org/start", prefs().getString("DefaultUrl", ""));

        // Text that is not a URL stores the fixed default rather than keeping the previous valid
        // URL.
        edit.setText("not a url");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("http://www.google.com", prefs().getString("DefaultUrl", ""));
    }

    @Test
    public void concurrentDownloadsScreenSavesTheChosenCount() {
        click(R.string.label_setting_concurrent_download);
        SettingConcurrentDownloadActivity screen = open(SettingConcurrentDownloadActivity.class,
                nextStarted(SettingConcurrentDownloadActivity.class));
        // The count is stored as a string one above the row index, and the screen closes after the
        // pick.
        pickRow(screen, R.id.rv_concurrent_download, 9);
        assertEquals("10", prefs().getString("ConcurrentDownload", ""));
        assertTrue(broadcastSent("com.selravik.box.change.simul.downloads"));
        assertTrue(screen.isFinishing());
    }

    /** A device with a second storage volume (an SD card) besides the primary one. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowSdCardContext extends ShadowContextImpl {
        /**
         * Gives the device two external files directories: the primary one and a sibling named
         * sdcard1 under the same parent, so the storage screen lists two locations.
         */
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            File primary = getExternalFilesDir(type);
            return new File[]{primary, new File(primary.getParentFile(), "sdcard1")};
        }
    }

    @Test
    @Config(shadows = ShadowSdCardContext.class)
    public void storageLocationIsRefusedWhileDownloadsRun() {
        click(R.string.label_setting_download_path);
        Intent intent = nextStarted(SettingStorageLocationActivity.class);

        // A pending restore of the stored downloads counts as running: the service is not idle.
        MainActivity.downloadService.prepareRestore();
        // The screen opens while a restore is pending, so the choice is refused even though both
        // volumes are listed.
        SettingStorageLocationActivity screen = open(SettingStorageLocationActivity.class, intent);
        ListView locations = screen.findViewById(R.id.lv_storage_location);
        assertEquals(2, locations.getAdapter().getCount());
        // Position 1 is the second volume; the refusal keeps DownloadPath at 0, leaves the screen
        // open and shows a dialog.
        locations.performItemClick(null, 1, 1);
        assertEquals(0, prefs().getInt("DownloadPath", 0));
        assertFalse(screen.isFinishing());
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());

        // Restoring an empty list ends the pending restore; once the looper idles, a fresh screen
        // with the same intent accepts the pick.
        MainActivity.downloadService.restoreDownloadingGroups(new java.util.ArrayList<>());
        shadowOf(Looper.getMainLooper()).idle();
        screen = open(SettingStorageLocationActivity.class, intent);
        locations = screen.findViewById(R.id.lv_storage_location);
        locations.performItemClick(null, 1, 1);
        // Index 1 is stored as the int 1 and announced by broadcast.
        assertEquals(1, prefs().getInt("DownloadPath", 0));
        assertTrue(broadcastSent("com.selravik.box.setting.storage.location"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void userAgentScreenSavesAPresetAndACustomAgent() {
        // The row is hidden while the app shows bookmarks (review mode), which is how it starts.
        assertFalse(hasRow(R.string.label_setting_user_agent));
        // Bookmarks are turned off, then the broadcast and idle let the tab rebuild its rows
        // before the row is looked up.
        PremiumBoxApplication.getInstance().setShowBookmarks(false);
        app.sendBroadcast(new Intent("com.selravik.box.setting.user.agent").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        click(R.string.label_setting_user_agent);
        Intent intent = nextStarted(SettingUserAgentActivity.class);
        SettingUserAgentActivity screen = open(SettingUserAgentActivity.class, intent);
        // The preset's row index is stored directly as the int value, here 2.
        pickRow(screen, R.id.rv_user_agent, 2);
        assertEquals(2, prefs().getInt("UserAgent", 0));
        assertTrue(broadcastSent("com.selravik.box.setting.user.agent"));

        // Broadcasts are cleared so the repeat pick of the preset in use is checked on its own: it
        // closes the screen without a new broadcast.
        shadowOf(app).clearBroadcastIntents();
        screen = open(SettingUserAgentActivity.class, intent);
        pickRow(screen, R.id.rv_user_agent, 2);
        assertTrue(screen.isFinishing());
        assertFalse("the preset in use is not announced again", broadcastSent("com.selravik.box.setting.user.agent"));

        screen = open(SettingUserAgentActivity.class, intent);
        // Position 4 is the custom entry; its value is stored only once the edit screen returns.
        pickRow(screen, R.id.rv_user_agent, 4);
        assertFalse("custom waits for the edit screen", screen.isFinishing());
        SettingUserAgentEditActivity edit = open(SettingUserAgentEditActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent);
        android.widget.EditText field = edit.findViewById(R.id.et_useragent);
        field.setText("MyAgent/1.0");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(4, prefs().getInt("UserAgent", 0));
        assertEquals("MyAgent/1.0", prefs().getString("CustomUserAgent", ""));
        // The edit screen reports RESULT_OK together with saving both the index and the custom
        // string.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void gestureScreensSaveModesAndTheJumpInterval() {
        click(R.string.label_setting_gestures);
        SettingGestureActivity gestures = open(SettingGestureActivity.class, nextStarted(SettingGestureActivity.class));
        RecyclerView gestureList = gestures.findViewById(R.id.recycler_view);

        rowView(gestureList, R.string.label_setting_gestures_up_down).findViewById(R.id.rlyt_setting_item).performClick();
        SettingGestureUpDownActivity upDown = open(SettingGestureUpDownActivity.class,
                shadowOf(gestures).getNextStartedActivity());
        // The up/down list reuses the rv_user_agent id. The default of -1 makes an unsaved key
        // fail the assertion.
        pickRow(upDown, R.id.rv_user_agent, 1);
        assertEquals(1, prefs().getInt("UpDown", -1));
        assertTrue(broadcastSent("com.selravik.box.setting.gesture"));

        // Jump (the default left/right mode) shows the two interval rows.
        rowView(gestureList, R.string.label_setting_between_send_time).findViewById(R.id.rlyt_setting_item).performClick();
        Intent between = shadowOf(gestures).getNextStartedActivity();
        assertEquals(SettingBetweenTimeActivity.class.getName(), between.getComponent().getClassName());
        SettingBetweenTimeActivity time = open(SettingBetweenTimeActivity.class, between);
        // Row 3 is stored as the string "30" under BetweenReturnTime.
        pickRow(time, R.id.rv_between_time, 3);
        assertEquals("30", prefs().getString("BetweenReturnTime", ""));
        assertTrue(broadcastSent("com.selravik.box.seek.interval.changed"));

        rowView(gestureList, R.string.label_setting_gestures_left_right).findViewById(R.id.rlyt_setting_item).performClick();
        SettingGestureLeftRightActivity leftRight = open(SettingGestureLeftRightActivity.class,
                shadowOf(gestures).getNextStartedActivity());
        pickRow(leftRight, R.id.rv_user_agent, 1);
        assertEquals(1, prefs().getInt("LeftRight", -1));
        shadowOf(Looper.getMainLooper()).idle();
        // Seek mode has no jump interval, so the rebuilt list drops its rows.
        RecyclerView.Adapter adapter = gestureList.getAdapter();
        // After idling, the gesture list holds 3 rows once the interval rows are gone.
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void infoScreenShowsSizesAndVersion() {
        click(R.string.label_setting_information);
        SettingInfoActivity info = open(SettingInfoActivity.class, nextStarted(SettingInfoActivity.class));
        // The version text is the version name followed by the version code in parentheses.
        assertEquals("1.0 (1)", ((TextView) info.findViewById(R.id.tv_version)).getText().toString());
        // A number, a space, an optional K, M or G, then B; for example "12.5 MB" or "0 B".
        assertTrue(((TextView) info.findViewById(R.id.tv_capacity)).getText().toString().matches("[0-9.]+ [KMG]?B"));
        assertTrue(((TextView) info.findViewById(R.id.tv_app_use_capacity)).getText().toString().matches("[0-9.]+ [KMG]?B"));
    }

    @Test
    public void deleteHistoryAndCookiesRowsClearThem() throws Exception {
        // The history row is checked through the database: after the click, the last item is null.
        DatabaseManager db = DatabaseManager.getInstance(app);
        db.addHistoryItem("https://example.org/", "Example");
        assertNotNull(db.getLastHistoryItem());
        click(R.string.label_setting_delete_all_history);
        assertNull(db.getLastHistoryItem());

        CookieManager.getInstance().setCookie("https://example.org", "a=1");
        // The .temp folder under the app's external files directory holds download leftovers.
        File temp = new File(app.getExternalFilesDir(null), ".temp");
        File leftover = new File(temp, "part.tmp");
        // The start made the folder.
        assertTrue(leftover.createNewFile());
        click(R.string.label_setting_delete_all_cookies);
        assertNull(CookieManager.getInstance().getCookie("https://example.org"));
        // The download temp folder is emptied and made again.
        assertFalse(leftover.exists());
        // The folder must exist again after the click, not just be emptied.
        assertTrue(temp.isDirectory());
    }

    /** The app with a licence record for this device written by hand in plain JSON before it starts. */
    public static class HandWrittenLicenceApp extends PremiumBoxApplication {
        /**
         * Writes the device id and a hand-made licence record before super.onCreate, so the
         * application sees both when it starts; the test shows this record does not make the app
         * licensed.
         */
        @Override
        public void onCreate() {
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
            getSharedPreferences("PremiumBox", MODE_PRIVATE).edit().putString("LicenseKeyPurchase",
                    "{\"KeyField1\":\"YOUR_LICENSE_KEY_MARKER\",\"KeyField2\":\"device-1\"}").commit();
            super.onCreate();
        }
    }

    @Test
    @Config(application = HandWrittenLicenceApp.class)
    public void purchaseRowOpensThePurchaseScreenAndStaysUnpaid() {
        // The id comes from the secure setting written before start.
        assertEquals("device-1", PremiumBoxApplication.getInstance().getAndroidId());
        assertFalse(PremiumBoxApplication.getInstance().isLicensed());
        ShadowLog.clear();
        click(R.string.label_setting_limit_release);
        Intent intent = nextStarted(PurchaseActivity.class);
        // This row opens the purchase screen with type 0; the ad-limit row uses type 1.
        assertEquals(0, intent.getIntExtra("PurchaseType", -1));
        PurchaseActivity purchase = open(PurchaseActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("the purchase dialog is shown", dialog);
        // The purchase button is clicked with no billing service behind it, so the flow fails.
        dialog.findViewById(R.id.iv_purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        boolean failureLogged = false;
        // The flag is OR-ed over every log item with tag InappBilling, so one message starting
        // with "Error" is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InappBilling"))
            failureLogged |= item.msg.startsWith("Error");
        assertTrue("the billing failure is reported", failureLogged);
        assertFalse(PremiumBoxApplication.getInstance().isLicensed());
        assertFalse(PremiumBoxApplication.getInstance().isAdOff());
    }

    @Test
    public void termsRowShowsTheTermsPageOfTheConfiguredServer() {
        click(R.string.label_setting_terms_of_service);
        Intent intent = nextStarted(SettingWebViewActivity.class);
        assertEquals(0, intent.getIntExtra("WebViewType", -1));
        SettingWebViewActivity page = open(SettingWebViewActivity.class, intent);
        // Advances the main looper clock 200 ms, so loads posted with that delay or less have run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        android.webkit.WebView webView = page.findViewById(R.id.wv_loading);
        // The URL is built from the configured server base plus the terms path, so it follows
        // whatever base the build sets.
        assertEquals(server.ServerConfig.getBaseUrl() + "/user/pb.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void languageRowSavesTheChosenLanguage() {
        // The default locale is saved and restored in finally, so a changed default does not leak
        // into later tests in the same JVM.
        java.util.Locale before = java.util.Locale.getDefault();
        try {
            click(R.string.label_setting_apptheme);
            android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(shown instanceof androidx.appcompat.app.AlertDialog);
            ((androidx.appcompat.app.AlertDialog) shown).getListView().performItemClick(null, 1, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("ja", prefs().getString("Language", ""));
        } finally {
            java.util.Locale.setDefault(before);
        }
    }

    @Test
    public void closingThePurchaseDialogEndsThePurchaseScreenUnpaid() {
        click(R.string.label_setting_ad_limit);
        Intent intent = nextStarted(PurchaseActivity.class);
        assertEquals(1, intent.getIntExtra("PurchaseType", -1));
        PurchaseActivity purchase = open(PurchaseActivity.class, intent);
        // The close button ends the purchase screen without marking ads as off.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.iv_purchase_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(purchase.isFinishing());
        assertFalse(PremiumBoxApplication.getInstance().isAdOff());
    }

    /** Opens the passcode screen that the intent starts, of this type. */
    private ActivityController<PasscodeManagePasswordActivity> passcodeScreen(Intent intent, int type) {
        // The "type" extra picks the passcode screen's mode; these tests use 0 to set a code, 1 to
        // turn it off and 3 to unlock.
        assertEquals(type, intent.getIntExtra("type", -1));
        return Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup();
    }

    /** Enters the codes on the passcode screen, which then closes. */
    private static void enterAndClose(ActivityController<PasscodeManagePasswordActivity> screen, String... codes) {
        // Each code is one entry followed by OK; the screen must be finishing after the last one.
        for (String code : codes)
            enterPasscode(screen.get(), code);
        assertTrue(screen.get().isFinishing());
        // The finished screen's controller is taken down so it does not stay resumed during later
        // steps.
        screen.pause().stop().destroy();
    }

    private boolean passcodeAsked() {
        // Drains queued starts until it meets a passcode screen, so starts before it are consumed
        // and later ones stay queued.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(PasscodeManagePasswordActivity.class.getName()))
                return true;
        return false;
    }

    private void setPasscodeInTheSettingTab() {
        // Turning the lock on starts a type 0 passcode screen, where the code is entered twice:
        // once to set it and once to confirm it.
        android.widget.CompoundButton lock = rowView(list, R.string.label_setting_passcode_lock).findViewById(R.id.btn_switch_enable_disable);
        lock.setPressed(true);
        lock.performClick();
        enterAndClose(passcodeScreen(nextStarted(PasscodeManagePasswordActivity.class), 0), "1234", "1234");
    }

    @Test
    public void setPasscodeIsAskedAtStartAndOnReturnUntilTurnedOff() {
        // A stop and restart without a passcode set must not start the passcode screen.
        mainController.pause().stop().restart().resume();
        assertFalse("no passcode, nothing is asked", passcodeAsked());
        setPasscodeInTheSettingTab();

        // Back from the background: a wrong code is refused, the right one lets the user in.
        mainController.pause().stop().restart().resume();
        ActivityController<PasscodeManagePasswordActivity> unlock = passcodeScreen(nextStarted(PasscodeManagePasswordActivity.class), 3);
        enterPasscode(unlock.get(), "0000");
        // A wrong code shows the wrong-passcode message in a dialog and keeps the unlock screen
        // open.
        assertEquals(app.getString(R.string.passcode_wrong),
                ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
        assertFalse(unlock.get().isFinishing());
        enterAndClose(unlock, "1234");
        // Pause and resume without stop does not ask again after a successful unlock.
        mainController.pause().resume();
        assertFalse("the user is let in", passcodeAsked());
        // A configuration change is no return from the background.
        mainController.recreate();
        assertFalse("a configuration change asks nothing", passcodeAsked());

        // A new start asks again; back there leaves the app.
        mainController.pause().stop().destroy();
        launch();
        unlock = passcodeScreen(nextStarted(PasscodeManagePasswordActivity.class), 3);
        unlock.get().onBackPressed();
        assertTrue(unlock.get().isFinishing());
        unlock.pause().stop().destroy();
        mainController.pause().stop().destroy();

        // Turned off, nothing is asked at the next start.
        enterAndClose(passcodeScreen(new Intent(app, PasscodeManagePasswordActivity.class).putExtra("type", 1), 1), "1234");
        launch();
        assertFalse(passcodeAsked());
    }

    @Test
    public void passcodeIsSetThenAskedForBeforeAChange() {
        setPasscodeInTheSettingTab();
        // The passcode config is enabled once the code has been set.
        assertTrue(PasscodeHelper.getInstance().getConfig().isEnabled());
        // Back on the settings tab, the change row is enabled now.
        mainController.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The change screen first asks for the old code; a wrong one leaves the same prompt.
        click(R.string.label_setting_passcode_change);
        Intent intent = nextStarted(PasscodeManagePasswordActivity.class);
        PasscodeManagePasswordActivity change = open(PasscodeManagePasswordActivity.class, intent);
        assertEquals(app.getString(R.string.passcode_enter_old_passcode),
                ((TextView) change.findViewById(R.id.tv_passcode_message)).getText().toString());
        enterPasscode(change, "9999");
        assertEquals(app.getString(R.string.passcode_enter_old_passcode),
                ((TextView) change.findViewById(R.id.tv_passcode_message)).getText().toString());
        // The order is old code, new code, then the new code again; the screen then finishes and
        // the preference holds "5678".
        enterPasscode(change, "1234");
        enterPasscode(change, "5678");
        enterPasscode(change, "5678");
        assertTrue(change.isFinishing());
        assertEquals("5678", prefs().getString("passcode", ""));
    }

    /**
     * Sets the passcode field and clicks OK without idling, so any work the click posts runs only
     * at the next idle.
     */
    private static void enterPasscode(Activity screen, String code) {
        ((android.widget.EditText) screen.findViewById(R.id.et_passcode)).setText(code);
        screen.findViewById(R.id.btn_passcode_ok).performClick();
    }
}
