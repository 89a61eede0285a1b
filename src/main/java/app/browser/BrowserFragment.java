/*
 * Hosts the browser pages as a list of BrowserTab2 objects, kept index-aligned with their inflated
 * views, with currentTab selecting the one shown. Broadcasts registered in onViewCreated arrive in
 * onBrowserEvent. That method either loads a requested URL in the shown tab or passes capture,
 * extraction and download events to every tab. Tabs call back into the button, badge and history
 * methods, and the button and badge updates act only for the shown tab. The download button turns
 * a tab's sniffed streams or extracted videos into a choice dialog, which leads to the save
 * screen, the clipboard or a new sniff.
 */
package app.browser;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.activity.MainActivity;
import com.selravik.box.activity.browser.BookmarkActivity;
import com.selravik.box.activity.browser.BrowserFileSaveActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.DownloadingGroupEntity;
import com.selravik.box.data.DownloadingItemEntity;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.download.DownloadVideoCommonInfo;
import com.selravik.box.download.StreamInfo;
import com.selravik.box.videourlextractor.common.ClaVideoInfo;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.api.ApiRequest;
import app.browser2.WebUtils;
import app.browser3.BrowserTab2;
import app.dialog.ActionListDialog;
import app.listener.ApiCallback;

/**
 * The web page tab (MainActivity.TAB_WEBPAGE). It holds the browser tabs, each a BrowserTab2 on its
 * own page view, passes the broadcasts of the pages, the script bridge and the sniffer to them,
 * records the visited pages in the history and offers the found videos for download.
 */
public class BrowserFragment extends BaseFragment {

    /**
     * Set in onAttach from the base fragment's host. It supplies the context for dialogs, receiver
     * registration, the database and launched intents.
     */
    public BaseActivity activity;

    /**
     * tabs and tabViews are both appended only in addTab and never reordered, so index i of one
     * matches index i of the other and the tab's own index.
     */
    private final ArrayList<BrowserTab2> tabs = new ArrayList<>();
    private final ArrayList<View> tabViews = new ArrayList<>();
    private FrameLayout tabContainer;
    private TextView backButton;
    private TextView forwardButton;
    private TextView downloadButton;
    private TextView downloadBadge;
    private TextView tabsButton;
    /**
     * This is -1 until the first addTab, and getCurrentTab treats any index outside the list as no
     * tab.
     */
    private int currentTab = -1;

    /**
     * Registered for five actions in onViewCreated and removed in onDestroyView; every action is
     * handled by onBrowserEvent.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBrowserEvent(intent);
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Copied here so the field is set before onViewCreated registers the receiver and builds
        // the first tab with it.
        activity = host;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_browser, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabContainer = view.findViewById(R.id.fl_browser_tabs);
        backButton = view.findViewById(R.id.tv_browser_back);
        forwardButton = view.findViewById(R.id.tv_browser_forward);
        downloadButton = view.findViewById(R.id.tv_browser_download);
        downloadBadge = view.findViewById(R.id.tv_download_badge);
        tabsButton = view.findViewById(R.id.tv_browser_tabs);
        backButton.setOnClickListener(v -> goBack());
        forwardButton.setOnClickListener(v -> goForward());
        downloadButton.setOnClickListener(v -> onDownloadClick());
        // Cycles to the next tab and wraps to the first. For example, with three tabs and tab 2
        // shown, (2 + 1) % 3 gives 0.
        tabsButton.setOnClickListener(v -> showTab((currentTab + 1) % tabs.size()));
        view.findViewById(R.id.tv_browser_bookmarks).setOnClickListener(
                v -> startActivity(new Intent(activity, BookmarkActivity.class)));

        // Capture results, extraction starts and downloadable URLs go to the tabs; the web action
        // loads a URL in the shown tab.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selravik.box.media.captured");
        filter.addAction("com.selravik.box.media.capture.failed");
        filter.addAction("com.selravik.box.url.extract.start");
        filter.addAction("com.selravik.box.browser.downloadable.url");
        filter.addAction("com.selravik.box.browser.web");
        // From Android 13 a runtime receiver must declare whether other apps may send to it;
        // NOT_EXPORTED limits it to this app's broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Older versions have no export flag, so delivery is limited instead to senders that
            // hold the named permission.
            activity.registerReceiver(receiver, filter, "com.selravik.box.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // The first tab opens the pending URL; without one the tab follows the home page setting.
        String pendingUrl = PremiumBoxApplication.getInstance().getPendingUrl();
        // The pending URL is cleared before use, so onResume, which runs after this, does not open
        // it again in a second tab.
        PremiumBoxApplication.getInstance().setPendingUrl(null);
        addTab(pendingUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A URL handed over while the fragment was in the background opens in a new tab; an empty
        // one is ignored.
        String pendingUrl = PremiumBoxApplication.getInstance().getPendingUrl();
        if (!TextUtils.isEmpty(pendingUrl)) {
            PremiumBoxApplication.getInstance().setPendingUrl(null);
            addTab(pendingUrl);
        }
        BrowserTab2 tab = getCurrentTab();
        // Only the shown tab's page view is resumed here and paused in onPause.
        if (tab != null) {
            tab.resumeWebView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BrowserTab2 tab = getCurrentTab();
        if (tab != null) {
            tab.pauseWebView();
        }
    }

    @Override
    public void onDestroyView() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // That case is logged, and the view is still torn down.
        try {
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public void onBackKey(int keyCode, KeyEvent event) {
        BrowserTab2 tab = getCurrentTab();
        // Back steps through the shown page's history first. Only when no history is left does the
        // base fragment handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && tab != null && tab.canGoBack()) {
            tab.goBack();
            return;
        }
        super.onBackKey(keyCode, event);
    }

    private void onBrowserEvent(Intent intent) {
        String action = intent.getAction();
        // A broadcast without extras gets an empty Bundle, so the lookups and tab handlers below
        // always receive a non-null Bundle.
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        // This action targets only the shown tab. When the host is MainActivity, it also switches
        // the host to the web page tab.
        if ("com.selravik.box.browser.web".equals(action)) {
            String url = extras.getString("url");
            BrowserTab2 tab = getCurrentTab();
            if (tab == null || TextUtils.isEmpty(url)) {
                return;
            }
            tab.setUrlText(url);
            tab.loadUrl(url);
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).selectTab(MainActivity.TAB_WEBPAGE);
            }
            return;
        }
        // Every tab gets the capture, extraction and download events. A copy is iterated, so a
        // change to tabs during a handler does not break the loop.
        for (BrowserTab2 tab : new ArrayList<>(tabs)) {
            if ("com.selravik.box.media.captured".equals(action)) {
                tab.onOpenUrl(extras);
            } else if ("com.selravik.box.url.extract.start".equals(action)) {
                tab.extractVideos(extras);
            } else if ("com.selravik.box.browser.downloadable.url".equals(action)) {
                tab.onDownloadData(extras);
            }
        }
        // The script reports a failed search without a tab index, so the shown tab looks again.
        if ("com.selravik.box.media.capture.failed".equals(action) && getCurrentTab() != null) {
            getCurrentTab().requestMediaCheck();
        }
    }

    public BrowserTab2 getCurrentTab() {
        // Returns null before the first tab exists, or when currentTab falls outside the list.
        return currentTab >= 0 && currentTab < tabs.size() ? tabs.get(currentTab) : null;
    }

    public void addTab(String url) {
        // The page is inflated unattached and added to the container by hand, so the returned view
        // is the page itself rather than the container.
        View page = LayoutInflater.from(activity).inflate(R.layout.layout_browser_tab, tabContainer, false);
        tabContainer.addView(page);
        tabViews.add(page);
        // tabs.size() before the add equals the new tab's index, and that new tab is then shown.
        tabs.add(new BrowserTab2(activity, this, page, tabs.size(), url));
        showTab(tabs.size() - 1);
    }

    private void showTab(int index) {
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        currentTab = index;
        for (int i = 0; i < tabViews.size(); i++) {
            // Only the chosen page is visible. GONE removes the others from layout as well as from
            // view.
            tabViews.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
        tabsButton.setText(String.valueOf(tabs.size()));
        BrowserTab2 tab = tabs.get(index);
        // The download button is enabled while the page loads or once the tab holds sniffed info.
        // The badge and arrow updates come after currentTab is set, because each one checks or
        // reads it.
        updateDownloadButton(index, tab.isLoading() || tab.getDownloadInfo() != null);
        showDownloadBadge(index);
        updateBackButton();
        updateForwardButton();
    }

    private void goBack() {
        BrowserTab2 tab = getCurrentTab();
        if (tab != null && tab.canGoBack()) {
            tab.goBack();
        }
    }

    private void goForward() {
        BrowserTab2 tab = getCurrentTab();
        if (tab != null && tab.canGoForward()) {
            tab.goForward();
        }
    }

    public void updateBackButton() {
        BrowserTab2 tab = getCurrentTab();
        backButton.setEnabled(tab != null && tab.canGoBack());
    }

    public void updateForwardButton() {
        BrowserTab2 tab = getCurrentTab();
        forwardButton.setEnabled(tab != null && tab.canGoForward());
    }

    public void updateDownloadButton(int tabIndex, boolean enabled) {
        // Tabs report their state with their own index. Reports from hidden tabs are dropped, and
        // showTab recomputes the state when that tab is shown.
        if (tabIndex == currentTab) {
            downloadButton.setEnabled(enabled);
        }
    }

    public boolean isDownloadEnabled() {
        return downloadButton.isEnabled();
    }

    /**
     * Shows how many downloads the tab offers: the streams of its sniffed download, else the videos
     * its extractor found.
     */
    public void showDownloadBadge(int tabIndex) {
        if (tabIndex != currentTab) {
            return;
        }
        int count = getDownloadItems(tabs.get(tabIndex)).size();
        downloadBadge.setText(String.valueOf(count));
        downloadBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private ArrayList<?> getDownloadItems(BrowserTab2 tab) {
        DownloadVideoCommonInfo info = tab.getDownloadInfo();
        // Sniffed streams take precedence over extracted videos. A tab with neither yields an
        // empty list, which hides the badge.
        if (info != null && info.getStreams() != null && info.getStreams().size() > 0) {
            return info.getStreams();
        }
        return tab.hasVideos() ? tab.getVideos() : new ArrayList<>();
    }

    /**
     * A sniffed download is offered stream by stream (the last row copies the link) and opens the
     * save screen. Extracted videos are offered by name; the chosen one is sniffed first.
     */
    private void onDownloadClick() {
        final BrowserTab2 tab = getCurrentTab();
        if (tab == null) {
            return;
        }
        final DownloadVideoCommonInfo info = tab.getDownloadInfo();
        // This uses the same precedence as getDownloadItems, so the dialog lists what the badge
        // counted.
        if (info != null && info.getStreams() != null && info.getStreams().size() > 0) {
            final ArrayList<StreamInfo> streams = info.getStreams();
            activity.playerDialog = new ActionListDialog(activity, R.style.Theme_Dialog, 1, false,
                    info.getTitle(), streams, (position, title) -> {
                activity.playerDialog.dismiss();
                // The dialog has one row more than there are streams. With two streams, positions
                // 0 and 1 save that stream, and position 2 copies the first URL of the first
                // stream.
                if (position < streams.size()) {
                    saveStream(info, streams.get(position), tab.getUrl());
                } else {
                    copyLink(streams.get(0).getCodecs().get(0));
                }
            });
            activity.playerDialog.show();
        } else if (tab.hasVideos() && tab.getVideos().size() > 0) {
            // The list is copied, so dialog positions keep matching these videos even if the tab's
            // list changes while the dialog is open.
            final ArrayList<ClaVideoInfo> videos = new ArrayList<>(tab.getVideos());
            activity.playerDialog = new ActionListDialog(activity, R.style.Theme_Dialog, 7,
                    getString(R.string.label_download), videos, (position, title) -> {
                activity.playerDialog.dismiss();
                if (position < videos.size()) {
                    ClaVideoInfo video = videos.get(position);
                    // Only the chosen video's first URL is sniffed. It is passed with the page
                    // URL, the title, the tab index read at tap time and the video's headers.
                    WebUtils.sniffDownloadableUrl(activity, video.getVideoUrls().get(0), tab.getUrl(),
                            video.getTitle(), currentTab, video.getHeaders());
                }
            });
            activity.playerDialog.show();
        }
    }

    private void saveStream(DownloadVideoCommonInfo info, StreamInfo stream, String pageUrl) {
        // Each codec string of the stream is used as a URL to fetch. The copy keeps the entity's
        // list separate from the stream's list.
        ArrayList<String> urls = new ArrayList<>(stream.getCodecs());
        // One item per URL, as the download screen builds them.
        ArrayList<DownloadingItemEntity> items = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            DownloadingItemEntity item = new DownloadingItemEntity();
            item.setMimeType(info.getReferer());
            item.setItemStatus(0);
            // Item indexes start at 1, so the third URL gets index 3.
            item.setIndex(i + 1);
            item.setItemUrl(urls.get(i));
            items.add(item);
        }
        DownloadingGroupEntity entity = new DownloadingGroupEntity();
        entity.setItems(items);
        entity.setTitle(info.getTitle());
        entity.setWebURL(pageUrl);
        // BrowserTab2 keeps the MIME type in the referer field and the size in the container field.
        entity.setMimeType(info.getReferer());
        try {
            // A container value that is not a whole number, such as an empty string, stores a size
            // of 0.
            entity.setFileSize(Long.parseLong(stream.getContainer()));
        } catch (NumberFormatException e) {
            entity.setFileSize(0);
        }
        entity.setUrls(urls);
        entity.setHeaders(info.getHeaders());
        Intent intent = new Intent(activity, BrowserFileSaveActivity.class);
        intent.putExtra("download_info", entity);
        startActivity(intent);
    }

    private void copyLink(String url) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("url", url));
        }
    }

    /**
     * Records a visited page in the history.
     */
    public void updateTab(int tabIndex, String title, String url) {
        if (TextUtils.isEmpty(url) || url.startsWith("file://")) {
            return;
        }
        DatabaseManager.getInstance(activity).addHistoryItem(url, title);
    }

    /**
     * Opens an intent:// link in the app it names, else its fallback URL in the current tab.
     */
    public void openIntentUrl(String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // With the component and selector cleared, only the action, data and categories decide
            // the match. The link therefore resolves like any browsable intent and cannot name a
            // specific activity.
            intent.setComponent(null);
            intent.setSelector(null);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                startActivity(intent);
                return;
            }
            // Reached only when no installed app handles the intent. Without a fallback URL or a
            // shown tab, nothing happens.
            String fallback = intent.getStringExtra("browser_fallback_url");
            if (!TextUtils.isEmpty(fallback) && getCurrentTab() != null) {
                getCurrentTab().loadUrl(fallback);
            }
        } catch (Exception e) {
            // A malformed intent URI is logged and ignored.
            e.printStackTrace();
        }
    }

    /**
     * The same rule as the download screen: tab-separated patterns from the default extractor
     * setting, plus YouTube while bookmarks are shown.
     */
    public boolean isProhibitedUrl(String url) {
        // An empty URL counts as prohibited.
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        PremiumBoxApplication app = PremiumBoxApplication.getInstance();
        String patterns = app.getDefaultExtractor();
        if (app.isShowBookmarks()) {
            // YouTube is appended as one more pattern. For example, "a\tb" becomes
            // "a\tb\t(youtube)", and an empty setting becomes just "(youtube)".
            patterns = TextUtils.isEmpty(patterns) ? "(youtube)" : patterns + "\t(youtube)";
        }
        // With no patterns, any URL is allowed, even one that is not valid.
        if (TextUtils.isEmpty(patterns)) {
            return false;
        }
        // Once patterns exist, an invalid URL is rejected before any matching.
        if (!URLUtil.isValidUrl(url)) {
            return true;
        }
        // Each pattern is a regular expression that find() matches anywhere in the URL, and the
        // first hit decides.
        for (String pattern : patterns.split("\t")) {
            if (Pattern.compile(pattern).matcher(url).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the bookmarks to the server after one was added; a newer list in the reply replaces them.
     */
    public void fetchUserIdAsync() {
        final DatabaseManager database = DatabaseManager.getInstance(activity);
        final PremiumBoxApplication app = PremiumBoxApplication.getInstance();
        new ApiRequest(activity, new ApiCallback() {
            @Override
            public void onSuccess(String type, String payload) {
                // The reply is a set of fields joined by three tabs. Only a SYNC_BOOKMARK reply
                // with at least five fields and "3" in field 2 is applied, taking the revision
                // from field 3 and the bookmarks from field 4.
                String[] split = payload.split("\t\t\t");
                if (type.equals("SYNC_BOOKMARK") && split.length >= 5 && "3".equals(split[2])) {
                    // The stored revision is what the next call sends with the list.
                    app.setBookmarkRevision(Integer.parseInt(split[3]));
                    database.saveBookmarks(split[4]);
                }
            }

            // Errors and failures leave the local bookmarks and revision unchanged.
            @Override
            public void onError(String error, int type) {
            }

            @Override
            public void onFailure(String error) {
            }
        }).requestBookmarkSync(database.getBookmarks(), String.valueOf(app.getBookmarkRevision()));
    }
}
