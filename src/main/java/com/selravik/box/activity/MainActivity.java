/*
 * Runs the app's main screen: a ViewPager2 whose pages are chosen from a bottom navigation bar,
 * with badges created for the navigation items. On creation it binds the download service,
 * registers a receiver for app-internal broadcast actions, prepares application data and sends
 * server requests whose replies come back through onSuccess. Broadcasts route push messages to
 * dialogs, permission requests, ad display and badge refreshes, while onSuccess stores the user
 * tag, site rules and video-ad play limits. Exit goes through confirmFinishApp, which may defer
 * ending the process to onResume when the media player must close first.
 */
package com.selravik.box.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.badge.BadgeDrawable;
import com.selravik.box.R;
import com.selravik.box.activity.browser.NotificationWebviewActivity;
import com.selravik.box.activity.setting.AdvertisingWebviewActivity;
import com.selravik.box.activity.setting.SettingWebViewActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.DownloadingGroupEntity;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.download.ClaDownloadTaskManager;
import com.selravik.box.exoplayer.MediaPlayerActivity;
import com.selravik.box.exoplayer.PlaybackService;
import com.selravik.box.utils.BitmapUtils;

import app.api.ApiRequest;
import app.binding.MainBinding;
import app.browser.BaseFragment;
import app.browser2.AppUtils;
import app.browser2.FileOpenUtils;
import app.browser2.PrefsUtils;
import app.browser2.StorageHelper;
import app.constant.RequestCodes;
import app.dialog.MessageDialog;
import app.dialog.MultiChoiceMenuDialog;
import app.listener.ActionListener;
import app.listener.AdCallback;
import app.listener.ButtonListener;
import app.setting.adapter.MainPagerAdapter;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Acts as the AdCallback for each ApiRequest it creates, so server replies land in onSuccess.
 */
public class MainActivity extends BaseActivity implements AdCallback {
    public MainBinding binding;
    private MainPagerAdapter pagerAdapter;
    /**
     * Fragment of the page currently shown; set only by pageChangeCallback, and every key press in
     * onKeyDown is passed to it.
     */
    public BaseFragment pageController;
    /**
     * Created during construction on the main thread, so delayed work posted here in onSuccess
     * runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Page indices matching the positions assigned in selectNavItem, from webpage at 0 to setting
     * at 4.
     */
    public static int TAB_WEBPAGE = 0;
    public static int TAB_DOWNLOAD = 1;
    public static int TAB_FILES = 2;
    public static int TAB_ALBUM = 3;
    public static int TAB_SETTING = 4;
    /**
     * Index of the shown page; written by navigation taps, selectTab and pageChangeCallback, and
     * read by handlePushMessage to decide whether the setting page needs a point refresh.
     */
    private int selectedTab = 0;
    /**
     * Static so the static DownloadBadgeTask can reach the bound service without holding this
     * activity; set in onServiceConnected and cleared in onServiceDisconnected.
     */
    public static ClaDownloadTaskManager downloadService = null;
    /**
     * Guards unbindService so onDestroy unbinds only after bindDownloadService has run.
     */
    private boolean serviceBound = false;
    /**
     * Set when exit is confirmed while the media player is open; onResume then finishes and ends
     * the process.
     */
    private boolean exitRequested = false;
    public RelativeLayout tutorialLayout;
    public BadgeDrawable webpageBadge;
    public BadgeDrawable downloadBadge;
    public BadgeDrawable filesBadge;
    public BadgeDrawable albumBadge;
    public BadgeDrawable settingBadge;
    private MultiChoiceMenuDialog notificationDialog;
    protected MessageDialog messageDialog2;
    /**
     * Handles the app-internal actions registered in registerActionReceiver, each mapped to one
     * method or helper call.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored, so the string switch never receives null.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "com.selravik.box.request.notification.permission":
                    requestNotificationPermission();
                    break;
                case "com.selravik.box.app.exit":
                    confirmFinishApp();
                    break;
                // Sent by onSuccess after a new user tag is stored; lets the ad helper react to
                // the registration and recomputes the setting badge, which depends on licence and
                // config values.
                case "com.selravik.box.device.regist.success":
                    try {
                        PremiumBoxApplication.getInstance().adHelper.onDeviceRegistered();
                        updateBadgeCounts();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "com.selravik.box.extension.of.term.status":
                    try {
                        updateBadgeCounts();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Extras are read as strings and handed to handlePushMessage, which maps push_type
                // to a dialog or an action.
                case "com.selravik.box.base.push.show":
                    try {
                        String pushType = intent.getStringExtra("push_type");
                        String pushMessage = intent.getStringExtra("push_message");
                        String pushUrl = intent.getStringExtra("push_url");
                        handlePushMessage(pushType, pushMessage, pushUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "com.selravik.box.show.ad.webview":
                    Intent adIntent = new Intent(appContext, AdvertisingWebviewActivity.class);
                    startActivity(adIntent);
                    break;
                // The extra FullScreenAdForceShow defaults to false when absent.
                case "com.selravik.box.show.full.screen.ad":
                    boolean force = intent.getBooleanExtra("FullScreenAdForceShow", false);
                    PremiumBoxApplication.getInstance().adHelper.showFullScreenAd(force);
                    break;
                case "com.selravik.box.request.storage.permission":
                    requestStoragePermission();
                    break;
                // Sends the new token to the server, with this activity as both the context and
                // the callback.
                case "com.selravik.box.push.token.changed":
                    new ApiRequest(MainActivity.this, MainActivity.this).requestPushToken(intent.getStringExtra("PushToken"));
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Connection for the local download service bound in bindDownloadService.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service returning its LocalBinder in this process, which
            // hands back the service object directly.
            ClaDownloadTaskManager.LocalBinder binder = (ClaDownloadTaskManager.LocalBinder) service;
            downloadService = binder.getService();
            // Restoring pending downloads waits until the service is connected, because
            // DownloadBadgeTask does nothing while downloadService is null.
            AppUtils.executeAsync(new DownloadBadgeTask(), new Void[0]);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the shared reference makes any later DownloadBadgeTask skip its restore
            // work.
            downloadService = null;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view binding is inflated before setContentView; init then relies on it for the
        // pager, the navigation bar and the badges.
        binding = MainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Keeps selectedTab and pageController in step with the page ViewPager2 shows; only
     * onPageSelected does any work.
     */
    ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            selectedTab = position;
            // pageController comes from the adapter, so setupPager must have set pagerAdapter
            // before this callback can run.
            pageController = pagerAdapter.getFragment(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public void setupHook() {
    }

    /**
     * Order matters: appContext and app are set before the receiver, pager and badges are built
     * and before the requests below, and the receiver is registered before the final broadcast so
     * that broadcast can reach it.
     */
    private void init() {
        appContext = this;
        bindDownloadService();
        app = PremiumBoxApplication.getInstance();
        setupHook();
        registerActionReceiver();
        setupPager();
        setupNavigation();
        createBadges();
        // startupHelper may be null here; it gets this activity only when present.
        if (app.startupHelper != null) {
            app.startupHelper.setActivity(this);
        }
        app.setMainActivity(this);
        tutorialLayout = (RelativeLayout) findViewById(R.id.tutorial);
        // Prepares application data before the storage directories are ensured and the server
        // requests are sent.
        app.ensureUserAgents();
        app.ensureScripts();
        app.ensureContentTypes();
        app.ensureExtractors();
        app.ensureSiteRules();
        StorageHelper.getInstance(app).ensureDirectories();
        ApiRequest apiRequest = new ApiRequest(this, this);
        // A new user is requested only when no user tag is stored; the NEW_USER reply in onSuccess
        // stores the tag and broadcasts device registration.
        if (TextUtils.isEmpty(app.getUserTag())) {
            apiRequest.requestNewUser();
        }
        // Replies to these requests are read in onSuccess by their event key.
        apiRequest.requestSiteRules();
        apiRequest.requestProhibitedSites();
        // Combined with the isAdOff check inside showAdIfNeeded, an ad loads only when ads are not
        // switched off, whatever the licence state.
        if (!app.isLicensed() || !app.isAdOff()) {
            showAdIfNeeded();
        }
        // Goes through actionReceiver instead of calling requestNotificationPermission directly;
        // setPackage limits delivery to this app's own package.
        sendBroadcast(new Intent("com.selravik.box.request.notification.permission").setPackage("com.selravik.box"));
    }

    /**
     * Asks MediaPlayerActivity to close by starting it with the KillPlayer extra; any failure to
     * start it is ignored.
     */
    private void killPlayer() {
        try {
            Intent killIntent = new Intent(this.getApplicationContext(), MediaPlayerActivity.class);
            killIntent.putExtra("KillPlayer", true);
            startActivity(killIntent);
        } catch (Exception e) {
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not already running.
     */
    private void bindDownloadService() {
        Intent intent = new Intent(this, ClaDownloadTaskManager.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    private void unbindDownloadService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private static Typeface iconTypeface = null;

    /**
     * Loads the icon font from assets once per process and caches it in a static field; later
     * calls ignore the context passed in.
     */
    public static Typeface getIconTypeface(Context context) {
        if (null == iconTypeface) {
            iconTypeface = Typeface.createFromAsset(context.getAssets(), "mb_icon.ttf");
        }
        return iconTypeface;
    }

    @Override
    public void onFailure(String error) {

    }

    /**
     * Dismisses and forgets the current action dialog, so showActionDialog can open a new one.
     */
    private void dismissDialog() {
        if (notificationDialog != null) {
            notificationDialog.dismiss();
            notificationDialog = null;
        }
    }

    /**
     * Loads the startup ad through the application's startupHelper unless ads are switched off.
     */
    private void showAdIfNeeded() {
        if (!PremiumBoxApplication.getInstance().isAdOff()) {
            PremiumBoxApplication.getInstance().startupHelper.loadAd();
        }
    }

    /**
     * Creates a badge for each navigation item, all hidden at first; updateBadgeCounts later shows
     * or hides only settingBadge.
     */
    private void createBadges() {
        webpageBadge = binding.bottomNavigation.getOrCreateBadge(R.id.nav_menu_webpage);
        webpageBadge.setVisible(false);
        downloadBadge = binding.bottomNavigation.getOrCreateBadge(R.id.nav_menu_download);
        downloadBadge.setVisible(false);
        filesBadge = binding.bottomNavigation.getOrCreateBadge(R.id.nav_menu_files);
        filesBadge.setVisible(false);
        albumBadge = binding.bottomNavigation.getOrCreateBadge(R.id.nav_menu_album);
        albumBadge.setVisible(false);
        settingBadge = binding.bottomNavigation.getOrCreateBadge(R.id.nav_menu_setting);
        settingBadge.setVisible(false);
    }

    /**
     * Navigation taps move the pager through selectNavItem, and page changes flow back through
     * pageChangeCallback.
     */
    private void setupNavigation() {
        binding.bottomNavigation.setOnNavigationItemSelectedListener(item -> selectNavItem(item));
        binding.viewPager.registerOnPageChangeCallback(pageChangeCallback);
        // Posted to the pager's queue so that, once setup has finished, pageController is set for
        // page 0 by calling the callback directly.
        binding.viewPager.post(this::selectFirstPage);
    }

    /**
     * Registers the app-internal actions that actionReceiver listens for.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selravik.box.app.exit");
        filter.addAction("com.selravik.box.device.regist.success");
        filter.addAction("com.selravik.box.extension.of.term.status");
        filter.addAction("com.selravik.box.base.push.show");
        filter.addAction("com.selravik.box.show.ad.webview");
        filter.addAction("com.selravik.box.show.full.screen.ad");
        filter.addAction("com.selravik.box.request.storage.permission");
        filter.addAction("com.selravik.box.banner.ad.loaded");
        filter.addAction("com.selravik.box.request.notification.permission");
        filter.addAction("com.selravik.box.push.token.changed");
        // From Android 13 the receiver is registered as not exported; on older versions a sender
        // must instead hold the named permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter, "com.selravik.box.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Pages are tied to this activity's fragment manager and lifecycle. Swiping is disabled, so
     * pages change only through the navigation bar or selectTab, and the offscreen limit of 4
     * keeps up to four pages on each side of the current one attached.
     */
    private void setupPager() {
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), getLifecycle());
        binding.viewPager.setUserInputEnabled(false);
        binding.viewPager.setOffscreenPageLimit(4);
        binding.viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Maps a navigation item to its page index and jumps there without animation; returning true
     * shows the item as selected, and an unmatched id leaves the position at -1.
     */
    private boolean selectNavItem(@NonNull MenuItem item) {
        int position = -1;
        int id = item.getItemId();
        if (id == R.id.nav_menu_webpage) {
            position = 0;
        } else if (id == R.id.nav_menu_download) {
            position = 1;
        } else if (id == R.id.nav_menu_files) {
            position = 2;
        } else if (id == R.id.nav_menu_album) {
            position = 3;
        } else if (id == R.id.nav_menu_setting) {
            position = 4;
        }
        selectedTab = position;
        binding.viewPager.setCurrentItem(selectedTab, false);
        return true;
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    /**
     * Asks only for the notification permissions FileOpenUtils reports missing; null means there
     * is nothing to request, and before Android 6 runtime permission requests do not apply.
     */
    public void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        ArrayList<String> permissions = FileOpenUtils.getMissingNotificationPermissions(appContext);
        if (permissions == null) {
            return;
        }
        // appContext is this activity, set in init, so the cast holds; the result returns to
        // onRequestPermissionsResult under REQUEST_NOTIFICATION_PERMISSION.
        try {
            ((MainActivity) appContext).requestPermissions(permissions.toArray(new String[0]), RequestCodes.REQUEST_NOTIFICATION_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as requestNotificationPermission; the result is handled in
     * onRequestPermissionsResult, whose retry dialog may call back here.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        ArrayList<String> permissions = FileOpenUtils.getMissingStoragePermissions(appContext);
        if (permissions == null) {
            return;
        }
        try {
            ((MainActivity) appContext).requestPermissions(permissions.toArray(new String[0]), RequestCodes.REQUEST_STORAGE_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike selectNavItem, this scrolls with animation and leaves the navigation bar's selected
     * item unchanged.
     */
    public void selectTab(int index) {
        selectedTab = index;
        binding.viewPager.setCurrentItem(selectedTab);
    }

    private void selectFirstPage() {
        pageChangeCallback.onPageSelected(0);
    }

    /**
     * Runs from the handler once the video-ad period ends and turns video ads back on.
     */
    private void allowVideoAd() {
        app.adsEnabled = Boolean.TRUE;
    }

    /**
     * Button 0 asks the setting page to show its Q&A view by broadcast; if sending throws,
     * SettingWebViewActivity opens with WebViewType 1 instead. Any other button only closes the
     * dialog.
     */
    private void onQaDialogAction(int action, int button) {
        dismissDialog();
        if (button == 0) {
            try {
                sendBroadcast(new Intent("com.selravik.box.setting.show.qa.view").setPackage("com.selravik.box"));
            } catch (Exception e) {
                Intent webIntent = new Intent(appContext, SettingWebViewActivity.class);
                webIntent.putExtra("WebViewType", 1);
                startActivity(webIntent);
            }
        }
    }

    /**
     * Button 0 moves to the setting page at index 4, button 1 broadcasts a point refresh, and any
     * other button only closes the dialog.
     */
    private void onPointDialogAction(int action, int button) {
        dismissDialog();
        if (button == 0) {
            selectTab(4);
        } else {
            if (button == 1) {
                sendBroadcast(new Intent("com.selravik.box.point.refresh").setPackage("com.selravik.box"));
            }
        }
    }

    private void onNoticeDialogAction(int action, int button) {
        dismissDialog();
    }

    /**
     * Every key event goes to the current page first; back is then always consumed, so back never
     * closes this activity and its handling is left to the page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        pageController.onBackKey(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shows one multi-choice dialog at a time, so a request that arrives while one is showing is
     * dropped. The dialog is not cancelable and closes only through its listener, and each
     * listener here calls dismissDialog.
     */
    private void showActionDialog(int type, String message, ActionListener listener) {
        try {
            if (notificationDialog != null && notificationDialog.isShowing()) {
                return;
            }
            // Uses the parent activity as the dialog's context when this activity is embedded in
            // one.
            notificationDialog = new MultiChoiceMenuDialog((this.getParent() == null) ? this : this.getParent(), R.style.Theme_Dialog, type, message, listener);
            notificationDialog.setCancelable(false);
            notificationDialog.show();
            int[] dialogSize = BitmapUtils.getDisplaySize(this);
            Window window = notificationDialog.getWindow();
            if (window == null) {
                return;
            }
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Width is the first value from BitmapUtils.getDisplaySize minus 20, so 1080 gives
            // 1060; the attributes are changed after show, once the window exists.
            attributes.width = dialogSize[0] - 20;
            window.setAttributes(attributes);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the push type to a local case: "1" opens the action dialog handled by onQaDialogAction,
     * "100" a plain message, "200" a message plus a licence grant, "500" the action dialog handled
     * by onPointDialogAction, "400" URL handling, and "600" the action dialog handled by
     * onNoticeDialogAction. Unknown types keep -1 and do nothing, and a null type throws in the
     * string switch and is caught below.
     */
    private void handlePushMessage(String type, String message, String url) {
        try {
            int messageType = -1;
            switch (type) {
                case "200":
                    messageType = 1;
                    break;
                case "400":
                    messageType = 4;
                    break;
                case "500":
                    messageType = 3;
                    break;
                case "600":
                    messageType = 5;
                    break;
                case "100":
                    messageType = 2;
                    break;
                case "1":
                    messageType = 0;
                    break;
            }
            switch (messageType) {
                case 0:
                    ActionListener actionListener = (action, button) -> onQaDialogAction(action, button);
                    showActionDialog(0, message, actionListener);
                    break;
                case 1:
                    showMessageDialog(getResources().getString(R.string.label_notification), message, type);
                    // Type "200" marks the app licensed; if the setting page is showing, it is
                    // told to refresh points at once.
                    app.setLicensed(true);
                    if (selectedTab == 4) {
                        sendBroadcast(new Intent("com.selravik.box.point.refresh").setPackage("com.selravik.box"));
                    }
                    break;
                case 2:
                    showMessageDialog(getResources().getString(R.string.label_notification), message, type);
                    break;
                case 3:
                    ActionListener pointListener = (action, button) -> onPointDialogAction(action, button);
                    showActionDialog(1, message, pointListener);
                    break;
                case 4 :
                    // Type "400" needs a URL; without one nothing happens.
                    if (TextUtils.isEmpty(url)) {
                        return;
                    }
                    // With a stored user tag, wifi-only is turned on and the URL opens either in
                    // an external app, when it ends with target=_external, or in
                    // NotificationWebviewActivity; without a user tag the URL is only stored
                    // through setNameTag.
                    if (!TextUtils.isEmpty(PremiumBoxApplication.getInstance().getUserTag())) {
                        PremiumBoxApplication.getInstance().setWifiOnly(true);
                        if (url.endsWith("target=_external")) {
                            AppUtils.openExternalLink(this, url);
                            return;
                        }
                        Intent intent = new Intent(this, NotificationWebviewActivity.class);
                        intent.putExtra("WebViewUrl", url);
                        startActivity(intent);
                    } else {
                        PremiumBoxApplication.getInstance().setNameTag(url);
                    }
                    break;
                case 5 :
                    ActionListener noticeListener = (action, button) -> onNoticeDialogAction(action, button);
                    showActionDialog(2, message, noticeListener);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPointEarned(String id, int earnedPoint) {
    }

    /**
     * extra holds fields separated by three tab characters, so "3\t\t\ta\t\t\tb\t\t\tc\t\t\t1200"
     * splits into five values, with values[0] = 3 and values[4] = 1200.
     */
    @Override
    public void onSuccess(String eventKey, String extra) {
        String[] values = extra.split("\t\t\t");
        if (eventKey.equals("ADD_BONUS_FREE_TIME")) {
            int category = Integer.parseInt(values[0]);
            // For bonus free time, values[0] is the category and values[4] the valid use time
            // stored in prefs; both go through Integer.parseInt, so a non-numeric field throws.
            PrefsUtils.setInt(appContext, "PremiumBox", "validUseTime", Integer.parseInt(values[4]));
            String message = "";
            // Category 3 counts video-ad plays within a period, using the prefs defaults of 86400
            // for the period and 5 for the play limit.
            if (category == 3) {
                long now = System.currentTimeMillis() / 1000;
                long videoAdStartTime = PrefsUtils.getInt2(appContext, "PremiumBox", "video_ad_play_start", 0);
                long videoAdPeriodTime = PrefsUtils.getInt2(appContext, "PremiumBox", "video_ad_play_period", 86400);
                int videoAdLimitPlayCount = PrefsUtils.getInt2(appContext, "PremiumBox", "video_ad_play_count", 5);
                int videoAdLocalPlayCount = PrefsUtils.getInt2(appContext, "PremiumBox", "video_ad_play_local_count", 0);
                long videoAdReplayTime = 0;
                // Seconds since the current period began. For example, start 1000 and now 50000
                // give 49000, which is inside an 86400 period; when the count then reaches 5,
                // video ads stay off for (86400 - 49000 + 1) * 1000 = 37401000 ms.
                long remaining = now - videoAdStartTime;
                // Count plays inside the current period; once the limit is hit, disable video ads until the period ends
                if (remaining <= videoAdPeriodTime) {
                    videoAdLocalPlayCount += 1;
                    PrefsUtils.setInt(appContext, "PremiumBox", "video_ad_play_local_count", videoAdLocalPlayCount);
                    if (videoAdLocalPlayCount >= videoAdLimitPlayCount) {
                        videoAdReplayTime = (videoAdPeriodTime - remaining + 1) * 1000L;
                        // The handler turns video ads back on through allowVideoAd when the period
                        // ends.
                        handler.postDelayed(this::allowVideoAd, videoAdReplayTime);
                        app.adsEnabled = Boolean.FALSE;
                    }
                } else {
                    // Once the period has passed, this play starts a new one, with the count at 1
                    // and the start time now narrowed to int for storage.
                    PrefsUtils.setInt(appContext, "PremiumBox", "video_ad_play_local_count", 1);
                    PrefsUtils.setInt(appContext, "PremiumBox", "video_ad_play_start", (int) now);
                }
                // The toast states the added time, read from config video_ad_play_bonus_time
                // (default 600) and formatted by AppUtils.formatDuration.
                int videoReplaySecond = PremiumBoxApplication.getInstance().getConfigInt("video_ad_play_bonus_time", 600);
                message = String.format(PremiumBoxApplication.getInstance().getString(R.string.message_extend_success), AppUtils.formatDuration(videoReplaySecond, false));
            }
            if (!TextUtils.isEmpty(message)) {
                AppUtils.showToast(PremiumBoxApplication.getInstance(), message, Toast.LENGTH_SHORT);
            }
        } else if (eventKey.equals("NEW_USER") && values.length > 3) {
            app.setUserTag(values[3]);
            sendBroadcast(new Intent("com.selravik.box.device.regist.success").setPackage("com.selravik.box"));
        } else if (eventKey.equals("GET_PATTERN") && values.length > 4) {
            app.loadSiteRules(values[4]);
        } else if (eventKey.equals("GET_PROHIBIT_DOMAIN") && values.length > 4) {
            app.setDefaultExtractor(values[4]);
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only storage requests are handled, and each permission is checked on its own, so one request
     * can lead to several dialogs or broadcasts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RequestCodes.REQUEST_STORAGE_PERMISSION) {
            for (int index = 0, length = permissions.length; index < length; index++) {
                String permission = permissions[index];
                int grantResult = grantResults[index];
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    // After a denial, false here means Android will not show the request again, so
                    // the only route left is the app's settings page.
                    boolean shouldRationale = shouldShowRequestPermissionRationale(permission);
                    boolean isStoragePermission = "android.permission.READ_EXTERNAL_STORAGE".equals(permission) || "android.permission.WRITE_EXTERNAL_STORAGE".equals(permission);
                    if (!shouldRationale) {
                        // Only the two storage permissions get a dialog; any other denied
                        // permission yields empty text and is skipped.
                        String text = isStoragePermission ? getString(R.string.string_permission_disabled_storage) : "";
                        if (!TextUtils.isEmpty(text)) {
                            ButtonListener listener = new ButtonListener() {
                                @Override
                                public void onNegative() {
                                }

                                @Override
                                public void onPositive() {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                }
                            };
                            showButtonDialog(getString(R.string.label_alert), text, getString(R.string.label_ok), getString(R.string.label_cancel), listener);
                        }
                    } else if (isStoragePermission) {
                        ButtonListener listener = new ButtonListener() {
                            @Override
                            public void onNegative() {
                            }

                            @Override
                            public void onPositive() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    ArrayList<String> permissions = FileOpenUtils.getMissingStoragePermissions(appContext);
                                    if (permissions != null) {
                                        requestStoragePermission();
                                    }
                                }
                            }
                        };
                        showButtonDialog(getString(R.string.label_permission_denied), getString(R.string.string_permission_denied_storage), getString(R.string.label_permission_retry), getString(R.string.label_permission_sure), listener);
                    }
                } else if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    sendBroadcast(new Intent("com.selravik.box.storage.permission.granted").setPackage("com.selravik.box"));
                }
            }
        }
    }

    /**
     * Asks before exiting; on OK the playback service is stopped before anything else.
     */
    public void confirmFinishApp() {
        ButtonListener listener = new ButtonListener() {
            @Override
            public void onNegative() {
            }

            @Override
            public void onPositive() {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, PlaybackService.class);
                stopService(intent);
                // The player has to close first; the app exits on the next resume
                if (AppUtils.isActivityRunning(MediaPlayerActivity.class)) {
                    killPlayer();
                    exitRequested = true;
                } else {
                    finish();
                    // finish is followed by System.exit, which ends the whole process, including
                    // the download service bound within it.
                    System.exit(0);
                }
            }
        };
        showButtonDialog(getString(R.string.label_confirm), getString(R.string.message_finish_app), getString(R.string.label_ok), getString(R.string.label_cancel), listener);
    }

    /**
     * Shows one message dialog at a time and drops new ones while it is up. Type "500" uses the
     * MessageDialog constructor that also takes this activity, other types the plain one, and a
     * null type throws and is caught.
     */
    protected void showMessageDialog(String title, String message, String type) {
        try {
            if (messageDialog2 != null && messageDialog2.isShowing()) return;
            messageDialog2 = type.equals("500") ? new MessageDialog((this.getParent() == null) ? this : this.getParent(), R.style.Theme_Dialog, title, message, this) : new MessageDialog((this.getParent() == null) ? this : this.getParent(), R.style.Theme_Dialog, title, message);
            messageDialog2.setCancelable(false);
            messageDialog2.show();
            Window window = messageDialog2.getWindow();
            if (window == null) {
                return;
            }
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Width comes from AppUtils.getDialogWidth, not from the display-size rule used by
            // showActionDialog.
            attributes.width = AppUtils.getDialogWidth(this);
            window.setAttributes(attributes);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the download service, stops the playback service and unregisters the receiver,
        // catching the exception thrown if it was never registered.
        unbindDownloadService();
        Intent intent = new Intent();
        intent.setClass(this, PlaybackService.class);
        stopService(intent);
        try {
            unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // If super.onResume throws, the activity finishes and the process ends.
        try {
            super.onResume();
        } catch (Exception e) {
            finish();
            System.exit(0);
        }
        // Completes an exit that confirmFinishApp deferred while the media player was closing; the
        // flag is cleared first.
        if (exitRequested) {
            exitRequested = false;
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns false when the cache flag is set or no app_url is configured; otherwise true unless
     * the boolean stored under the URL's query text is true, so an app_url ending in ?abc reads
     * the key abc.
     */
    private boolean isAdTermPending() {
        if (PremiumBoxApplication.getInstance().isCacheFlag()) {
            return false;
        }
        String urlCode = "";
        String appUrl = PremiumBoxApplication.getInstance().getConfigString("app_url", "");
        if (TextUtils.isEmpty(appUrl)) {
            return false;
        }
        // The query part of the app url is used as the preference key
        if (appUrl.contains("?")) {
            // Takes the text after the last '?' only when something follows it.
            if (appUrl.lastIndexOf("?") < appUrl.length() - 1) {
                urlCode = appUrl.substring(appUrl.lastIndexOf("?") + 1);
            }
        }
        boolean isReviewBonus = PrefsUtils.getBoolean2(appContext, "PremiumBox", urlCode, false);
        return !isReviewBonus;
    }

    /**
     * Recomputes the setting badge from the licence state and config; a licensed app with no
     * webpage_access_string entries hides it.
     */
    public void updateBadgeCounts() {
        JSONArray webpagePermission = new JSONArray();
        webpagePermission = app.getConfigArray("webpage_access_string", webpagePermission);

        if (app.isLicensed() && (webpagePermission == null || webpagePermission.length() <= 0)) {
            settingBadge.setVisible(false);
        } else {
            int badgeCount = 0;
            // An unlicensed app gets one count for each switch set to 1, the review bonus only
            // when bookmarks are not shown and debug is off, plus one when isAdTermPending is
            // true. For example, twit 1, review 1 with bookmarks shown, follow 0, a pending ad
            // term and two webpage entries give 1 + 0 + 0 + 1 + 2 = 4.
            if (!app.isLicensed()) {
                int normalUserTwitBonus = PremiumBoxApplication.getInstance().getConfigInt("twit_bonus_on_off", 0);
                int normalUserReviewBonus = PremiumBoxApplication.getInstance().getConfigInt("review_bonus_on_off", 0);
                int normalUserFollowBonus = PremiumBoxApplication.getInstance().getConfigInt("twit_rcd_on", 0);

                badgeCount += normalUserTwitBonus == 1 ? 1 : 0;
                badgeCount += (normalUserReviewBonus == 1 && !PremiumBoxApplication.getInstance().isShowBookmarks() && !PremiumBoxApplication.getInstance().debugEnabled) ? 1 : 0;
                badgeCount += normalUserFollowBonus == 1 ? 1 : 0;
                badgeCount += isAdTermPending() ? 1 : 0;
            }
            // Each entry in webpage_access_string adds one, whether or not the app is licensed.
            if (webpagePermission != null && webpagePermission.length() > 0) {
                badgeCount += webpagePermission.length();
            }
            if (badgeCount > 0) {
                settingBadge.setVisible(true);
                settingBadge.setNumber(badgeCount);
            } else {
                settingBadge.setVisible(false);
            }
        }
    }

    /**
     * Detaches the startup ad view from its parent, hides that parent, then has startupHelper
     * destroy the view; nothing happens when there is no ad view.
     */
    public void removeAdView() {
        if (PremiumBoxApplication.getInstance().startupHelper.getAdView() == null) {
            return;
        }
        ViewGroup mainViewLayout = (ViewGroup)PremiumBoxApplication.getInstance().startupHelper.getAdView().getParent();
        if (mainViewLayout != null) {
            mainViewLayout.removeView(PremiumBoxApplication.getInstance().startupHelper.getAdView());
            mainViewLayout.setVisibility(View.GONE);
        }
        PremiumBoxApplication.getInstance().startupHelper.destroyAdView();
    }

    /**
     * Restores unfinished downloads into the bound service; being static, it holds no reference to
     * the activity and reaches the service through the static downloadService.
     */
    private static class DownloadBadgeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void[] objects) {
            if (MainActivity.downloadService != null) {
                ArrayList<DownloadingGroupEntity> waitingList = DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).getAllDownloadingTask();
                downloadService.restoreDownloadingGroups(waitingList);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            if (MainActivity.downloadService != null) {
                MainActivity.downloadService.prepareRestore();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            PremiumBoxApplication.getInstance().sendBroadcast(new Intent("com.selravik.box.media.download.setbadge").setPackage("com.selravik.box"));
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
