/*
 * Controls one browser tab: it builds a WebView wrapped in BrowserTab, wires the URL/search field,
 * progress bar and home button around it, and receives the tab's page events through the
 * BrowserController callbacks. Typed text goes through loadUrl, which turns it into a URL or a
 * search query, loads it, starts either a media check or video extraction, and runs UrlCheckTask
 * to refresh the bookmark icon. Media found in the page arrives through onDownloadData, onOpenUrl
 * and extractVideos; extractVideos starts an extraction job whose results land in onVideosFound.
 * These paths share downloadInfo, videoList, videosFound, extractor and loading, and each of the
 * three ignores bundles whose webpage_index differs from tabIndex. The constructor needs a
 * non-null context and view so that setupViews creates the fields the other methods use.
 */
package app.browser3;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.R;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.SearchTextView;
import com.selravik.box.download.DownloadVideoCommonInfo;
import com.selravik.box.download.StreamInfo;
import com.selravik.box.videourlextractor.common.ClaVideoInfo;
import com.selravik.box.videourlextractor.extractors.ClaVideoExtractor;

import app.browser.BrowserFragment;

import app.callback.BrowserController;
import app.listener.ButtonListener;
import com.selravik.box.listener.OnEditTextDrawableClickListener;

import app.browser2.AppUtils;
import app.browser2.PrefsUtils;
import app.browser2.StorageHelper;
import app.browser2.WebUtils;

import app.dialog.ConfirmDialog;

import com.selravik.box.browser.BrowserUtils;
import com.selravik.box.database.DatabaseManager;
import cz.msebera.android.httpclient.Header;
import app.theme.ThemeColors;
import com.selravik.box.videourlextractor.VideoUrlExtractor;

import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

public class BrowserTab2 implements OnEditTextDrawableClickListener, BrowserController {

    /**
     * Compound drawables of the url field: the bookmark icon, plain or active, sits on the left,
     * and the refresh or cancel icon sits on the right, as chosen by updateIcons.
     */
    private Drawable cancelIcon;
    private Drawable bookmarkIcon;
    private Drawable refreshIcon;
    private Drawable bookmarkActiveIcon;
    private SearchTextView urlField = null;
    private ProgressBar progressBar = null;
    /**
     * Wrapper around this tab's WebView, created once in setupViews; some methods check it for
     * null and others use it directly.
     */
    private BrowserTab tabWebView = null;
    private BrowserFragment host;
    private View rootView;
    private Context context;
    private ConfirmDialog downloadDialog;


    /**
     * Target handler for the focus-node message sent in requestFocusNode, which recreates it if it
     * is missing.
     */
    private WebViewHandler webViewHandler = null;
    /**
     * Download description built by saveDownload for files found directly; cleared in onUrlChanged
     * when the page URL changes, and in onDownloadData when a new title does not match or a mime
     * type is given.
     */
    private DownloadVideoCommonInfo downloadInfo = null;
    /**
     * Videos from the latest non-empty extractor result, minus those whose first URL the host
     * prohibits; cleared and refilled on each such result.
     */
    private final ArrayList<ClaVideoInfo> videoList = new ArrayList<ClaVideoInfo>();
    private VideoUrlExtractor videoExtractor = null;
    /**
     * Set once extraction has produced at least one allowed video; cleared again when
     * onDownloadData saves a direct download.
     */
    private boolean videosFound = false;
    /**
     * Mirrors the state last given to the host's download button and is exposed through isLoading.
     */
    private boolean loading = false;
    private boolean bookmarked = false;
    /**
     * The running extraction job; while it is non-null, onOpenUrl ignores sniffed URLs. It is
     * cleared when results arrive and replaced when a new extraction starts.
     */
    private ClaVideoExtractor extractor = null;
    private String initialUrl = "";
    private int tabIndex = 0;

    /**
     * Returns early when context or view is null, so urlField, progressBar and tabWebView stay
     * null; with only a null view, host and context are still stored.
     */
    public BrowserTab2(Context context, BrowserFragment host, View view, int tabIndex, String url){
        if (context == null) {
            return;
        }

        this.host = host;
        this.context = context;
        if(view == null) {
            return;
        }

        rootView = view;
        this.tabIndex = tabIndex;
        this.initialUrl = url;
        setupViews();
    }

    /**
     * Threshold 1 offers suggestions after one typed character, and width -1 (MATCH_PARENT) makes
     * the drop-down as wide as its anchor. The initial URL is loaded here, so the first page
     * starts loading during setupViews. The adapter receives isSuggestionsEnabled(), which returns
     * false in this class.
     */
    private void setupSuggestions(final SearchTextView textView) {
        textView.setThreshold(1);
        textView.setDropDownWidth(-1);
        textView.setOnItemClickListener((adapterView, view, position, id) -> {
            onSuggestionClick(textView, adapterView, view, position, id);
        });
        loadUrl(initialUrl);
        textView.setSelectAllOnFocus(true);
        SuggestionAdapter suggestionAdapter = new SuggestionAdapter(context, textView, isSuggestionsEnabled());
        textView.setAdapter(suggestionAdapter);
        suggestionAdapter.reloadSuggestionSetting();
    }

    /**
     * Reads the home page from the PremiumBox preferences, falling back to the Google home page,
     * puts it in the field and loads what the field then holds.
     */
    private void onHomeClick(View view) {
        String homeUrl = PrefsUtils.getString2(context, "PremiumBox", "DefaultUrl", "http://www.google.com");
        urlField.setText(homeUrl);
        loadUrl(urlField.getText().toString());
    }

    /**
     * Only Enter is handled. The key-up half is consumed without action so it does not reach the
     * field, and only key-down loads, so one press loads once.
     */
    private boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        host.activity.hideSoftKeyboard(urlField);
        loadUrl(urlField.getText().toString());
        if (tabWebView != null) {
            tabWebView.focusWebView();
        }
        return true;
    }

    /**
     * When focus is lost and a WebView exists, the icons follow the page: web mode with the cancel
     * icon while progress is below 100, search mode with the refresh icon after that. Both mode
     * methods act only while the field is unfocused.
     */
    private void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            if (tabWebView != null) {
                if (tabWebView.getProgress() < 100) {
                    showWebMode();
                    return;
                } else {
                    showSearchMode();
                    return;
                }
            }
        }
        if (hasFocus) {
            showSearchMode();
        }
    }

    /**
     * Any of the GO, DONE, SEARCH, SEND or NEXT actions, or a hardware Enter key-down, submits the
     * field: the keyboard is hidden, the text is loaded and focus moves to the page. keyEvent can
     * be null for IME actions, hence the null check.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NEXT ||
                (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
            host.activity.hideSoftKeyboard(textView);
            loadUrl(urlField.getText().toString());
            if (tabWebView != null) {
                tabWebView.focusWebView();
            }
            return true;
        }
        return false;
    }

    /**
     * A row whose url text starts with the suggestion label is a search suggestion, so its title
     * is loaded and the field keeps the typed text; any other row puts its URL into the field. The
     * catch covers rows that lack either TextView.
     */
    private void onSuggestionClick(SearchTextView searchTextView, AdapterView adapterView, View view, int position, long id) {
        try {
            String url = ((TextView) view.findViewById(R.id.url)).getText().toString();
            if (TextUtils.isEmpty(url)) {
                return;
            }
            if (url.startsWith(context.getString(R.string.suggestion))) {
                url = ((TextView) view.findViewById(R.id.title)).getText().toString();
            } else {
                searchTextView.setText(url);
            }
            loadUrl(url);
            host.activity.hideSoftKeyboard(searchTextView);
            if (tabWebView != null) {
                tabWebView.focusWebView();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback from the extraction job started in extractVideos, with the videos found and a done
     * flag.
     */
    private void onVideosFound(ArrayList list, boolean done) {
        // extractVideos skips a URL equal to the extractor's current input, so clearing the input
        // lets the same page be extracted again.
        videoExtractor.setInputUrl("");
        // Once a direct download has filled downloadInfo and extraction has found nothing yet,
        // extractor results are ignored while downloads are enabled, and the extractor no longer
        // holds back sniffed URLs. onDownloadData resets videosFound to false for this reason.
        if (!videosFound && downloadInfo != null && host.isDownloadEnabled()) {
            this.extractor = null;
            return;
        }
        // Nothing found: the page script is injected only when done is false, and the job is
        // dropped so onOpenUrl accepts sniffed URLs again.
        if (list == null || list.size() <= 0) {
            if (!done) {
                tabWebView.injectScript();
            }
            this.extractor = null;
        } else {
            videoList.clear();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ClaVideoInfo claVideoInfo = (ClaVideoInfo) it.next();
                // Each video is judged by its first URL only, and prohibited videos are dropped.
                if (!host.isProhibitedUrl(claVideoInfo.getVideoUrls().get(0))) {
                    videoList.add(claVideoInfo);
                }
            }
            if (videoList.size() > 0) {
                // Several videos, several URLs for one video, or a YouTube page are offered
                // through the host's download button and badge. One video with one URL on any
                // other page is sniffed directly instead. isYoutube is reached only when the list
                // is non-empty.
                if (videoList.size() != 1 || videoList.get(0).getVideoUrls().size() != 1 || isYoutube()) {
                    // With an empty session id, the next loadUrl runs checkMedia rather than
                    // startExtraction unless the id is set again.
                    PremiumBoxApplication.getInstance().setSessionId("");
                    host.updateDownloadButton(tabIndex, true);
                    setLoading(true);
                    host.showDownloadBadge(tabIndex);
                } else {
                    ClaVideoInfo claVideoInfo2 = this.videoList.get(0);
                    // The download button is reset before the single URL is handed to
                    // WebUtils.sniffDownloadableUrl.
                    host.updateDownloadButton(tabIndex, false);
                    setLoading(false);
                    // On pages where the application allows extraction, a Referer header holding
                    // the page URL is added, and a header list is created if the video has none.
                    if (PremiumBoxApplication.getInstance().isExtractorAllowed(urlField.getText().toString())) {
                        if (claVideoInfo2.getHeaders() == null) {
                            ArrayList<Header> array = new ArrayList<>();
                            array.add(new BasicHeader("Referer", urlField.getText().toString()));
                            claVideoInfo2.setHeaders(array);
                        } else {
                            claVideoInfo2.getHeaders().add(new BasicHeader("Referer", urlField.getText().toString()));
                        }
                    }
                    WebUtils.sniffDownloadableUrl(context, claVideoInfo2.getVideoUrls().get(0), urlField.getText().toString(), claVideoInfo2.getTitle(), tabIndex, claVideoInfo2.getHeaders());

                }
                // Marks extraction as the owner of the current result; onDownloadData and
                // onOpenUrl then ignore URLs that are extract-allowed while downloads are enabled.
                videosFound = true;
            } else {
                if (tabWebView != null) {
                    tabWebView.injectScript();
                }
                this.extractor = null;
            }
            // Every non-empty result ends the job, whether or not any video survived the filter.
            this.extractor = null;
        }
    }

    /**
     * Runs 200 ms after progress reaches 100; it hides the bar and shows the refresh icon unless
     * the field is focused.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
        showSearchMode();
    }

    /**
     * Adds one stream for a directly found file to downloadInfo, creating downloadInfo if needed.
     * Bitrate 0 marks streams added here, so earlier ones are removed and quality drops once per
     * removal, then rises by one for the new stream. For example, quality 3 with one bitrate-0
     * stream becomes 2 and then 3.
     */
    private void saveDownload(String title, String url, String mimeType, long fileSize, ArrayList<Header> headers) {
        ArrayList streams;
        String cleanTitle = title;
        // Strips one trailing .mp4 or .mp3, so "clip.mp4" becomes "clip".
        if (cleanTitle.endsWith(".mp4")) {
            cleanTitle = cleanTitle.substring(0, cleanTitle.lastIndexOf(".mp4"));
        } else if (cleanTitle.endsWith(".mp3")) {
            cleanTitle = cleanTitle.substring(0, cleanTitle.lastIndexOf(".mp3"));
        }
        if (this.downloadInfo == null) {
            this.downloadInfo = new DownloadVideoCommonInfo();
            this.downloadInfo.setTitle(cleanTitle);
            this.downloadInfo.setReferer(mimeType);
            this.downloadInfo.setQuality(1);
            streams = new ArrayList();
        } else {
            if (!TextUtils.isEmpty(cleanTitle)) {
                this.downloadInfo.setTitle(cleanTitle);
            }
            this.downloadInfo.setReferer(mimeType);
            streams = this.downloadInfo.getStreams();
            int quality = this.downloadInfo.getQuality();
            for (int size = streams.size() - 1; size >= 0; size--) {
                if (((StreamInfo) streams.get(size)).getBitrate() == 0) {
                    streams.remove(size);
                    quality--;
                }
            }
            this.downloadInfo.setQuality(quality + 1);
        }
        this.downloadInfo.setHeaders(headers);
        StreamInfo streamInfo = new StreamInfo();
        streamInfo.setBitrate(0);
        // The file size is stored as text in the container field.
        streamInfo.setContainer(String.valueOf(fileSize));
        ArrayList urls = new ArrayList();
        // The stream takes all URLs only when extraction found a YouTube video with more than one
        // URL; otherwise it holds just the downloaded URL. isYoutube is reached only after the
        // size checks pass.
        if (!this.videosFound || this.videoList.size() <= 0 || this.videoList.get(0).getVideoUrls().size() <= 1 || !isYoutube()) {
            urls.add(url);
        } else {
            urls.addAll(this.videoList.get(0).getVideoUrls());
        }
        streamInfo.setCodecs(urls);
        streams.add(streamInfo);
        this.downloadInfo.setStreams(streams);
    }

    /**
     * Pairs the refresh icon with field type 0; it does nothing while the field has focus, so the
     * icons change only when the user is not editing.
     */
    private void showSearchMode() {
        if (!urlField.hasFocus()) {
            updateIcons(true);
            urlField.setType(0);
        }
    }

    /**
     * Pairs the cancel icon with field type 1 while a page loads, under the same focus rule as
     * showSearchMode.
     */
    private void showWebMode() {
        if (!urlField.hasFocus()) {
            updateIcons(false);
            urlField.setType(1);
        }
    }

    /**
     * Builds a new confirm dialog only when none exists or the last one is closed, so at most one
     * is shown at a time. The dialog is attached to the activity's parent when there is one, is
     * not cancelable, gets the app's dialog width and is centred (gravity 17 is Gravity.CENTER).
     * The context is cast to Activity, and any failure is only logged.
     */
    private void showDownloadDialog(String title, String message, ButtonListener buttonListener) {
        try {
            if (this.downloadDialog == null || !this.downloadDialog.isShowing()) {
                this.downloadDialog = new ConfirmDialog(((Activity)context).getParent() == null ? context : ((Activity)context).getParent(), R.style.Theme_Dialog, title, message, "", "", buttonListener);
                this.downloadDialog.setCancelable(false);
                this.downloadDialog.show();
                Window window = this.downloadDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.width = AppUtils.getDialogWidth(context);
                    window.setAttributes(attributes);
                    window.setGravity(17);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The left icon follows the bookmarked flag; the right icon is refresh when the argument is
     * true and cancel when it is false.
     */
    private void updateIcons(boolean refresh) {
        urlField.setCompoundDrawablesWithIntrinsicBounds(bookmarked ? bookmarkActiveIcon : bookmarkIcon, null, refresh ? refreshIcon : cancelIcon, null);
    }

    public boolean canGoBack() {
        return tabWebView != null && tabWebView.canGoBack();
    }

    public boolean canGoForward() {
        return tabWebView != null && tabWebView.canGoForward();
    }

    public BrowserTab getWebView() {
        return tabWebView;
    }

    public DownloadVideoCommonInfo getDownloadInfo() {
        return this.downloadInfo;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Returns the live list itself, which changes on the next extractor result.
     */
    public ArrayList<ClaVideoInfo> getVideos() {
        return videoList;
    }

    /**
     * Returns the field text, which can differ from the loaded page while the user types.
     */
    public String getUrl() {
        return urlField.getText().toString();
    }

    public void goBack() {
        tabWebView.goBack();
    }

    public void goForward() {
        tabWebView.goForward();

    }

    @Override
    public void hideSearchBar() {
        RelativeLayout relativeLayout = rootView.findViewById(R.id.rlyt_search_bar);
        relativeLayout.setVisibility(View.GONE);
    }

    /**
     * Adds a new WebView that fills llyt_webview, creates the BrowserTab wrapper if there is none,
     * tints the refresh and cancel icons with the theme accent, and attaches the field listeners.
     * The progress bar's side margins are set to the field's drawable widths so the bar spans only
     * the text area. setupSuggestions calls loadUrl, so tabWebView must be set before it runs.
     */
    @SuppressLint("ResourceAsColor")
    public void setupViews() {
        WebView webView = new WebView(context);
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout linearLayout = rootView.findViewById(R.id.llyt_webview);
        linearLayout.addView(webView);

        if (tabWebView == null) {
            tabWebView = new BrowserTab((Activity) context, host, this, null, webView, tabIndex);
        }
        progressBar = rootView.findViewById(R.id.progress_loading_state);

        ImageView home = rootView.findViewById(R.id.iv_home);
        home.setImageResource(R.drawable.ic_browser_tool_home);
        home.setOnClickListener(this::onHomeClick);

        cancelIcon = context.getResources().getDrawable(R.drawable.ic_browser_tool_cancel);
        refreshIcon = context.getResources().getDrawable(R.drawable.ic_browser_tool_refresh);
        refreshIcon.setTint(context.getResources().getColor(ThemeColors.getAccentColor()));
        cancelIcon.setTint(context.getResources().getColor(ThemeColors.getAccentColor()));
        bookmarkIcon = ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.add_bookmark_large, context.getTheme());
        bookmarkActiveIcon = ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.add_bookmark_active, context.getTheme());
        urlField = rootView.findViewById(R.id.stv_web_url);
        urlField.setOnEditTextDrawableClickListener(this);

        // The field starts with the plain bookmark and the cancel icon until a bookmark check or a
        // progress update changes them.
        urlField.setCompoundDrawablesWithIntrinsicBounds(bookmarkIcon, null,
                cancelIcon, null);

        urlField.setOnKeyListener(this::onKey);
        urlField.setOnFocusChangeListener(this::onFocusChange);
        urlField.setOnEditorActionListener(this::onEditorAction);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
        layoutParams.leftMargin = urlField.getLeftDrawableWidth();
        layoutParams.rightMargin = urlField.getRightDrawableWidth();

        setupSuggestions(urlField);
        webViewHandler = new WebViewHandler(this);
    }

    public boolean hasVideos() {
        return videosFound;
    }

    /**
     * Matches youtube.com or youtu.be anywhere in the first video's referer, or in the field text
     * when the referer is empty. videoList must be non-empty, because get(0) throws otherwise.
     */
    public boolean isYoutube() {
        String referer = this.videoList.get(0).getReferer();
        if (TextUtils.isEmpty(referer)) {
            referer = getUrl();
        }
        return referer.contains("youtube.com") || referer.contains("youtu.be");
    }

    /**
     * Handles a bundle describing a URL that was checked for being downloadable. It is ignored
     * when it belongs to another tab, and also when extraction already holds videos, downloads are
     * enabled and the URL is extract-allowed. A missing title falls back to the page title and
     * then to the untitled string.
     */
    public void onDownloadData(Bundle bundle) {
        boolean isVideo = bundle.getBoolean("downloadable");
        String url = bundle.getString("url");
        String title = bundle.getString("title");
        String mimeType = bundle.getString("mime-type");
        int id = bundle.getInt("webpage_index");
        long fileSize = bundle.getLong("file_size");
        ArrayList<Header> headers = WebUtils.parseHeaders(bundle.getString("original_headers"));

        if (id != tabIndex) {
            return;
        }
        if (this.videosFound && this.videoList.size() > 0 && host.isDownloadEnabled() && BrowserUtils.isAllowedExtract(url)) {
            return;
        }

        if (TextUtils.isEmpty(title)) {
            title = TextUtils.isEmpty(tabWebView.getTitle()) ? context.getString(R.string.string_untitled)
                    : tabWebView.getTitle();
        }

        // A file whose sanitized title neither contains nor is contained in the stored title
        // starts a new downloadInfo. With stored title "Clip", "Clip HD" keeps it and "Other"
        // discards it.
        if (isVideo) {
            String invalidCharReplacement = StorageHelper
                    .getInstance(context).sanitizeFileName(title);
            if (!TextUtils.isEmpty(invalidCharReplacement) && downloadInfo != null
                    && !TextUtils.isEmpty(downloadInfo.getTitle())) {
                String title1 = downloadInfo.getTitle();
                if (invalidCharReplacement.length() > title1.length()) {
                    if (!invalidCharReplacement.contains(title1)) {
                        downloadInfo = null;
                    }
                } else if (!title1.contains(invalidCharReplacement)) {
                    downloadInfo = null;
                }
            }
            // A given mime type always discards the old info. Only files without one, which
            // default to video/mp4, build up as several streams of one download.
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = "video/mp4";
            } else {
                downloadInfo = null;
            }

            saveDownload(invalidCharReplacement, url, mimeType, fileSize, headers);
            host.showDownloadBadge(tabIndex);
            // Hands the result to the direct download; onVideosFound then ignores extractor
            // results while downloads are enabled.
            videosFound = false;
            PremiumBoxApplication.getInstance().setSessionId("");
        } else {
            // When the URL is not downloadable, the page script is injected and the job reference
            // is dropped so sniffed URLs are accepted again.
            tabWebView.injectScript();
            extractor = null;
        }
        // The download button and loading flag become true only for a downloadable file.
        host.updateDownloadButton(tabIndex, isVideo);
        setLoading(isVideo);
    }

    /**
     * Offers an image download only when the WebView's last hit test is an image or an image link.
     * With an explicit URL, confirming calls BrowserUtils.checkImageDownload; without one, the URL
     * comes from the hit test's extra and confirming calls BrowserUtils.downloadFile. Cancelling
     * does nothing.
     */
    @Override
    public void onDownloadImage(String imageUrl) {
        WebView.HitTestResult result = null;
        if (tabWebView.getWebView() != null) {
            result = tabWebView.getWebView().getHitTestResult();
        }

        if (imageUrl != null) {
            if (result != null && (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                    || result.getType() == WebView.HitTestResult.IMAGE_TYPE)) {
                ButtonListener downloadListener = new ButtonListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        BrowserUtils.checkImageDownload(context, imageUrl, "attachment", "image/jpg", tabIndex);
                    }
                };
                showDownloadDialog(this.context.getResources().getString(R.string.label_download),
                        this.context.getResources().getString(R.string.dialog_download), downloadListener);

            }
        } else if (result != null && result.getExtra() != null) {
            String imageUrl1 = result.getExtra();
            if (result.getType()
                    == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || result.getType()
                    == WebView.HitTestResult.IMAGE_TYPE) {
                ButtonListener downloadListener = new ButtonListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        BrowserUtils.downloadFile((Activity) context, imageUrl1,
                                "attachment", "image/jpg", tabIndex);
                    }
                };
                showDownloadDialog(this.context.getResources().getString(R.string.label_download),
                        this.context.getResources().getString(R.string.dialog_download), downloadListener);

            }
        }
    }


    /**
     * Receives a media URL seen in the page. It is dropped when it belongs to another tab, while
     * an extraction job runs, when extraction holds videos and downloads are enabled on an
     * extract-allowed URL, or when the host prohibits it. Otherwise the extractor is cancelled,
     * the button is reset and the URL is sniffed together with the field's page URL and no extra
     * headers.
     */
    public void onOpenUrl(Bundle urlBundle) {
        String mediaUrl = urlBundle.getString("url");
        String title = urlBundle.getString("title");
        int id = urlBundle.getInt("webpage_index");


        if (id != tabIndex || extractor != null) {
            return;
        }
        if (this.videosFound && this.videoList.size() > 0 && host.isDownloadEnabled() && BrowserUtils.isAllowedExtract(mediaUrl)) {
            return;
        }
        if (host.isProhibitedUrl(mediaUrl)) {
            return;
        }
        if (this.videoExtractor != null) {
            this.videoExtractor.cancel();
        }
        host.updateDownloadButton(tabIndex, false);
        setLoading(false);

        WebUtils.sniffDownloadableUrl(context, mediaUrl, urlField.getText().toString(), title, tabIndex, null);


    }

    /**
     * The WebView fills the message data with the focused node's href and sends it to
     * WebViewHandler. The handler is recreated first so the message always has a target.
     */
    @Override
    public void requestFocusNode() {
        if (webViewHandler == null) {
            webViewHandler = new WebViewHandler(this);
        }
        Message obtainMessage = webViewHandler.obtainMessage();
        obtainMessage.setTarget(webViewHandler);
        tabWebView.getWebView().requestFocusNodeHref(obtainMessage);
    }

    public void requestMediaCheck() {
        tabWebView.scheduleMediaCheck();
    }

    @Override
    public Bitmap getFavicon() {
        return null;
    }

    /**
     * Starts extraction for a page URL of this tab. An empty URL, or one equal to the extractor's
     * current input, is ignored so repeated requests for the same page do not restart the job. A
     * running job is stopped first: its videos are cleared, it is finished and the shared
     * extractor is cancelled.
     */
    public void extractVideos(Bundle urlBundle) {
        String url = urlBundle.getString("url");
        int id = urlBundle.getInt("webpage_index");

        if (id != tabIndex) {
            return;
        }

        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (this.videoExtractor != null && url.equals(this.videoExtractor.getInputUrl())) {
            return;
        }
        if (this.extractor != null) {
            extractor.setVideos(null);
            this.extractor.finish();
            this.extractor = null;
            this.videoExtractor.cancel();
        }
        if (this.videoExtractor == null) {
            // The VideoUrlExtractor singleton is fetched once and reused for later pages.
            this.videoExtractor = VideoUrlExtractor.getInstance();
        }
        host.updateDownloadButton(tabIndex, false);
        setLoading(false);

        this.extractor = this.videoExtractor.getVideoWithUrl(url,
                (videos, done) -> onVideosFound(videos, done));
        // A null job means nothing starts for this URL; otherwise its results arrive in
        // onVideosFound.
        if (this.extractor == null) {
            return;
        }
        this.extractor.start();
    }

    @Override
    public void onPageStarted() {

    }

    /**
     * Reloads only while the user is editing the field, using the field text as the address or
     * query.
     */
    public void reloadIfFocused() {
        if (this.urlField.hasFocus()) {
            String url = this.urlField.getText().toString();
            loadUrl(url);
        }
    }

    /**
     * Animates the bar over 200 ms toward the new value. A drop, such as a new page after a
     * finished one, animates up from 0 instead of backwards, and an equal value is not animated.
     * Below 100 the bar is shown and the field switches to the cancel icon.
     */
    @Override
    public void onProgressChanged(int progress) {
        if (progress > progressBar.getProgress()) {
            final ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
            animation.setDuration(200);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        } else if (progress < progressBar.getProgress()) {
            final ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, progress);
            animation.setDuration(200);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        }

        if (progress >= 100) {
            // The hide is posted on the calling thread's looper and runs after the 200 ms
            // animation ends.
            new Handler().postDelayed(() -> {
                hideProgress();
            }, 200);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            showWebMode();
        }
    }

    public void pauseWebView() {
        if (tabWebView != null) {
            tabWebView.pause();
        }
    }

    @Override
    public void onUrlChanged(String newUrl) {
        if (TextUtils.isEmpty(newUrl)) {
            return;
        }

        if (newUrl.startsWith("file://")) {
            newUrl = "";
        }

        if (!urlField.isInEditMode() && !urlField.isFocused() && !urlField.getText().toString().equals(newUrl)) {
            downloadInfo = null;
            urlField.setText(newUrl);
            host.updateDownloadButton(tabIndex, false);
            setLoading(false);
            AppUtils.executeAsync(new UrlCheckTask(this), new String[]{newUrl});
        }
    }

    public void resumeWebView() {
        if (tabWebView != null) {
            tabWebView.resume();
        }
    }

    @Override
    public void onPageFinished() {

    }

    public void loadUrl(String checkedUrl) {
        if (TextUtils.isEmpty(checkedUrl)) {
            return;
        }

        String trimmedUrl = checkedUrl.trim();
        tabWebView.stopLoading();

        if (trimmedUrl.startsWith("www.")) {
            trimmedUrl = "http://" + trimmedUrl;
        } else if (trimmedUrl.startsWith("ftp.")) {
            trimmedUrl = "ftp://" + trimmedUrl;
        }

        boolean containsWhitespace = trimmedUrl.contains(" ");
        boolean containsDot = trimmedUrl.contains(".");
        boolean isValidIP = TextUtils.isDigitsOnly(trimmedUrl.replace(".", ""))
                && trimmedUrl.replace(".", "").length() >= 4 && trimmedUrl.contains(".");
        boolean isAboutPage = trimmedUrl.contains("about:");
        boolean hasScheme = trimmedUrl.startsWith("ftp://") || trimmedUrl.startsWith("http://")
                || trimmedUrl.startsWith("file://") || trimmedUrl.startsWith("https://") || isValidIP;
        // Text without a dot, with spaces and not an about: page goes to the search engine
        boolean isSearch = !(!containsWhitespace && containsDot || isAboutPage);

        if (isValidIP && (!trimmedUrl.startsWith("http://") || !trimmedUrl.startsWith("https://"))) {
            trimmedUrl = "http://" + trimmedUrl;
        }
        if (isSearch) {
            try {
                trimmedUrl = URLEncoder.encode(trimmedUrl, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
            trimmedUrl = PrefsUtils.getString2(context, "PremiumBox", "searchurl", "https://www.google.com/search?q=")
                    + trimmedUrl;
        } else if (!hasScheme && !isAboutPage) {
            trimmedUrl = "http://" + trimmedUrl;
        }
        tabWebView.loadUrl(trimmedUrl);
        // Extraction starts directly only when the URL is extract-allowed and equals the session
        // id stored in the application; every other load runs the media check instead.
        if (!BrowserUtils.isAllowedExtract(trimmedUrl) || TextUtils.isEmpty(PremiumBoxApplication.getInstance().getSessionId()) || !PremiumBoxApplication.getInstance().getSessionId().equals(trimmedUrl)) {
            tabWebView.checkMedia();
        } else {
            tabWebView.startExtraction(trimmedUrl);
        }
        // Checks in the background whether the final URL is bookmarked, to update the icon.
        AppUtils.executeAsync(new UrlCheckTask(this), new String[]{trimmedUrl});

    }

    /**
     * The refresh icon loads whatever the field holds, so edited text is loaded rather than the
     * current page.
     */
    @Override
    public void onRefresh() {
        String sanitizeUrl = urlField.getText().toString();
        loadUrl(sanitizeUrl);
    }

    /**
     * A popup gets a new WebView returned through the transport message. Its first navigation
     * opens a new host tab instead, and the WebView is destroyed on a later loop pass, after
     * shouldOverrideUrlLoading has returned.
     */
    @Override
    public void onCreateWindow(boolean isDialog, Message resultMsg) {
        if (resultMsg == null) {
            return;
        }

        WebView newTabWebView = new WebView(context);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newTabWebView);
        resultMsg.sendToTarget();

        newTabWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                host.addTab(url);
                new Handler().post(view::destroy);
                return true;
            }
        });
    }

    public void setDownloadInfo(DownloadVideoCommonInfo info) {
        this.downloadInfo = info;
    }

    @Override
    public View getCustomView() {
        return null;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Saves the WebView's current URL and title, skipping empty URLs and file pages. A result
     * below 0 counts as failure and leaves the icon unchanged. On success the bookmark revision is
     * increased, host.fetchUserIdAsync is called and the active icon is shown.
     */
    @Override
    public void onBookmarkClick() {
        String url = this.tabWebView.getUrl();
        if (TextUtils.isEmpty(url) || url.startsWith("file://")) {
            return;
        }
        final int cursor = DatabaseManager.getInstance(context).addBookmark(url, this.tabWebView.getTitle());
        if (cursor > -1) {
            PremiumBoxApplication.getInstance().incrementBookmarkRevision();
            host.fetchUserIdAsync();
            this.bookmarked = true;
            updateIcons(true);
        }
    }

    /**
     * Tapping the page stops loading and shows the refresh icon if the field is not focused.
     */
    @Override
    public void onContentClick() {
        onStopLoading();
    }

    @Override
    public void onHideCustomView() {

    }

    public void setUrlText(String text) {
        this.urlField.setText(text);
    }

    /**
     * Always false here; setupSuggestions passes this value to the adapter.
     */
    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }

    @Override
    public void onCloseWindow() {

    }

    @Override
    public void showSearchBar() {
        RelativeLayout relativeLayout = rootView.findViewById(R.id.rlyt_search_bar);
        relativeLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopLoading() {
        if (tabWebView != null) {
            tabWebView.stopLoading();
            showSearchMode();
        }
    }

    /**
     * Forwards the page title and URL to the host's entry for this tab.
     */
    @Override
    public void onPageInfoChanged(String title, String url) {
        host.updateTab(tabIndex, title, url);
    }

    @Override
    public void onWebViewReady(WebView webView) {

    }

    @Override
    public void onTap() {
    }

    @Override
    public void update() {
        host.updateBackButton();
        host.updateForwardButton();
    }

    /**
     * Looks up on a background thread whether a URL is bookmarked, then sets the tab's flag and
     * icons on the main thread. The weak reference does not keep the tab alive while the query
     * runs, and the result is dropped if the tab is gone.
     */
    private static class UrlCheckTask extends AsyncTask<String, Void, Boolean> {
        private final WeakReference<BrowserTab2> tabRef;

        UrlCheckTask(BrowserTab2 tab) {
            tabRef = new WeakReference<>(tab);
        }

        @Override
        protected Boolean doInBackground(String[] url) {
            String newUrl = url[0];
            return DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).checkIfBookmarkExist(newUrl);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (tabRef.get() != null) {
                tabRef.get().bookmarked = aBoolean;
                tabRef.get().updateIcons(true);
            }

            super.onPostExecute(aBoolean);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
