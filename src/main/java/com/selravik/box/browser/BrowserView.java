/*
 * Wraps one tab's WebView. It configures the view and applies the user's preferences, then passes
 * WebView callbacks (page start and finish, titles, progress, downloads, HTTP auth, new windows,
 * URL overrides) on to an OnBrowserControllerListener. The main flow is content URL capture.
 * Touches, back and forward, loads and page finishes arm tryCaptureContentURL on a 2-second delay
 * through m_handler. That method either hands a direct audio or video URL to WebAppInterface or
 * runs a per-URL script supplied by the application. Pages that BrowserUtils allows for extraction
 * go through extractUrlCapture instead, which broadcasts an extract-start intent; if that parse
 * fails, the URL is stored on the application and the page falls back to script injection.
 * m_strUrl and m_nRetryCountForURLCapture are shared by these paths, and after onDestroy the
 * methods that check m_WebView for null do nothing.
 */
package com.selravik.box.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.selravik.box.BrowserActivity;
import com.selravik.box.R;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.IOSStyleMessageDialog;
import com.selravik.box.listener.OnBrowserControllerListener;
import com.selravik.box.listener.OnIOSStyleMessageDialogButtonClickListener;
import com.selravik.box.utils.NetworkUtils;
import com.selravik.box.utils.PreferenceUtils;
import com.selravik.box.utils.UIUtils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

public class BrowserView {
    /**
     * A 4x5 ColorMatrix in row order that maps each of red, green and blue to 255 minus itself and
     * leaves alpha unchanged; for example, red 200 becomes -200 + 255 = 55. Render modes 1 and 3
     * use it as the invert filter.
     */
    private static final float[] m_rgfNegativeColorArray = { -1.0f, 0, 0, 0, 255, 0, -1.0f, 0, 0, 255,
            0, 0, -1.0f, 0, 255, 0, 0, 0, 1.0f, 0 };
    /**
     * A cap shared by retryCaptureContentURL and failedExtractUrl on m_nRetryCountForURLCapture;
     * extractUrlCapture sets the counter back to zero.
     */
    private static final int MAX_RETRY_COUNT_FOR_URL_CAPTURE = 5;
    /**
     * The Paint passed to setLayerType; its color filter is what applies the chosen render mode to
     * the whole WebView layer.
     */
    private final Paint m_paint = new Paint();
    private final Activity m_activity;
    private final BrowserActivity m_browserActivity;
    private final GestureDetector m_gestureDetector;
    private final OnBrowserControllerListener m_listenerOnBrowserController;
    private final AdBlock m_adBlock;
    private WebSettings m_webSettings;
    private WebView m_WebView;
    private String m_strTitle;
    /**
     * Holds the last URL reported through extractUrlCapture. It starts empty, so the first
     * non-null page URL seen in onLoadResource differs from it and gets reported.
     */
    private String m_strUrl="";
    private String m_strHomePage;
    private final int m_nTabIndex;
    private final WebAppInterface m_WebAppInterface;
    private int m_nRetryCountForURLCapture=0;
    /**
     * Runs the delayed capture runnable; every scheduling site removes the pending one first, so
     * only the latest request fires.
     */
    private final Handler m_handler = new Handler();
    /**
     * failedExtractUrl posts its lambdas here, and nothing in this class removes them, so each
     * scheduled retry still runs unless m_WebView is null by then.
     */
    private final Handler m_failedHandler = new Handler();
    /**
     * Kept in a field so removeCallbacks gets the same Runnable instance that was posted; a fresh
     * method reference each time would not match, and captures would pile up.
     */
    private final Runnable m_runnableCatchVideoURL = this::tryCaptureContentURL;

    private final Handler m_urlHandler=new Handler();
    /**
     * Posted 200 ms after onLoadResource sees a new page URL. Because extractUrlCapture sets
     * m_strUrl right after the post, this runnable reports only a URL that changed again within
     * those 200 ms, such as a quick redirect.
     */
    private final Runnable m_runnableDetermineURL=new Runnable() {
        @Override
        public void run() {
            if (m_WebView == null) return;
            String url= m_WebView.getUrl();

            if (url==null) return;

            if (!url.equals(m_strUrl)) {
                m_listenerOnBrowserController.updateUrl(url);
            }
        }
    };



    /**
     * The WebView is passed in and set up here, not created. The clients, download listener and
     * gesture detector all use activity.getParent() as their context. A non-blank url is loaded
     * directly; otherwise the home-page preference decides what loads.
     */
    BrowserView(Activity activity, BrowserActivity browserActivity, OnBrowserControllerListener listener, String url, WebView webview, int tabIndex) {
        m_activity = activity;
        m_browserActivity = browserActivity;
        try {
            m_listenerOnBrowserController = listener;
        } catch (
                ClassCastException e) {
            e.printStackTrace();
            throw new ClassCastException(activity + " must implement BrowserView Controller");
        }

        {
            m_nTabIndex = tabIndex;
            m_WebView = webview;

            // Created before initializePreferences, which calls updatePreference on it, and before
            // any request can reach shouldInterceptRequest.
            m_adBlock = new AdBlock(activity);
            m_WebView.setDrawingCacheBackgroundColor(0x00000000);
            m_WebView.setFocusableInTouchMode(true);
            m_WebView.setFocusable(true);
            m_WebView.setAnimationCacheEnabled(false);
            //noinspection deprecation
            m_WebView.setDrawingCacheEnabled(true);
            m_WebView.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.white));
            m_WebView.setBackground(null);
            m_WebView.getRootView().setBackground(null);
            m_WebView.setWillNotCacheDrawing(false);
            m_WebView.setAlwaysDrawnWithCacheEnabled(true);
            m_WebView.setScrollbarFadingEnabled(true);
            m_WebView.setSaveEnabled(true);

            m_WebView.setWebChromeClient(new BrowserChromeClient(activity.getParent()));
            m_WebView.setWebViewClient(new BrowserWebClient(activity.getParent()));
            m_WebView.setDownloadListener(new BrowserDownloadListener(activity.getParent()));




            m_gestureDetector = new GestureDetector(activity.getParent(), new BrowserGestureListener());
            // Compares the y position at ACTION_UP with the one at ACTION_DOWN. A drag down of
            // more than 10 px shows the action bar, a drag up of more than 10 px hides it, and
            // anything smaller counts as a page touch. For example, down at 300 and up at 320
            // gives +20, so showActionBar is called.
            m_WebView.setOnTouchListener(new View.OnTouchListener() {
                float m_fLocation;
                float m_fY;
                int m_nAction;

                @Override
                public boolean onTouch(View view, MotionEvent arg1) {
                    if (view != null && !view.hasFocus())
                        view.requestFocus();

                    m_nAction = arg1.getAction();
                    m_fY = arg1.getY();
                    if (m_nAction == MotionEvent.ACTION_DOWN) {
                        m_fLocation = m_fY;
                    } else if (m_nAction == MotionEvent.ACTION_UP) {
                        if (m_fY - m_fLocation > 10) {
                            m_listenerOnBrowserController.showActionBar();
                        } else if (m_fY - m_fLocation < -10) {
                            m_listenerOnBrowserController.hideActionBar();
                        } else {
                            m_listenerOnBrowserController.onTouchPage();
                        }

                        m_fLocation = 0;

                        // Only an extract-allowed page that matches the stored failed-parse URL is
                        // broadcast again at once. Every other case, allowed or not, restarts the
                        // 2-second capture timer.
                        if (BrowserUtils.isAllowedExtract(m_WebView.getUrl())) {
                            if (!TextUtils.isEmpty(PremiumBoxApplication.getContext().getParseFailedUrl()) && m_WebView.getUrl().equals(PremiumBoxApplication.getContext().getParseFailedUrl())) {
                                extractUrlCapture(m_WebView.getUrl());
                            } else {
                                m_handler.removeCallbacks(m_runnableCatchVideoURL);
                                m_handler.postDelayed(m_runnableCatchVideoURL, 2000);
                            }
                        } else {
                            m_handler.removeCallbacks(m_runnableCatchVideoURL);
                            m_handler.postDelayed(m_runnableCatchVideoURL, 2000);
                        }
                    }

                    // The detector sees every event. Returning false lets the WebView still handle
                    // scrolling and clicks itself.
                    m_gestureDetector.onTouchEvent(arg1);
                    return false;
                }

            });

            // Cached before initializePreferences runs, so that method takes its first branch and
            // uses these settings.
            m_webSettings = m_WebView.getSettings();
            initializeSettings(m_WebView.getSettings(), activity);
            initializePreferences(activity);

            m_WebAppInterface = new WebAppInterface(activity, tabIndex);
            // Exposes WebAppInterface to page JavaScript as a global object named MB_App.
            m_WebView.addJavascriptInterface(m_WebAppInterface, "MB_App");

            // A null or empty url falls through to the home page. A url made only of whitespace
            // loads nothing at all.
            if (!TextUtils.isEmpty(url)) {
                if(!url.trim().isEmpty())
                    m_WebView.loadUrl(url);
            }
            else {
                // m_strHomePage was set by initializePreferences just above; without that call it
                // would be null here. "about:home" loads the DefaultUrl preference, with a string
                // resource as fallback. "about:bookmarks" lets the listener show bookmarks in this
                // WebView. An empty value loads nothing.
                if (m_strHomePage.startsWith("about:home")) {
                    m_WebView.loadUrl(PreferenceUtils.getStringPref(activity,
                            "PremiumBox", "DefaultUrl", activity.getString(R.string.label_default_url)));
                } else if (m_strHomePage.startsWith("about:bookmarks")) {
                    listener.openBookmarkPage(m_WebView);
                } else if (!TextUtils.isEmpty(m_strHomePage)) {
                    m_WebView.loadUrl(m_strHomePage);
                }
            }
        }
    }
    /**
     * Any exception, including one from the reflection call below, is caught and printed. When
     * that happens, the settings after the failing step are not applied.
     */
    private synchronized void initializePreferences(Context context) {
        m_strHomePage = PreferenceUtils.getStringPref(context, "PremiumBox", "home", "");
        m_adBlock.updatePreference();

        WebSettings settings;
        if (m_webSettings != null) {
            settings = m_webSettings;
        } else if (m_WebView != null) {
            m_webSettings = m_WebView.getSettings();
            settings = m_webSettings;
        } else {
            return;
        }
        try {
            setColorMode(PreferenceUtils.getIntPref(context, "PremiumBox", "renderMode", 0));
            settings.setGeolocationEnabled(PreferenceUtils.getBoolPref(m_activity,
                    "PremiumBox", "location", false));

            // Stores the WebView's current user agent under userAgentString in the PremiumBox
            // preferences.
            String ua = settings.getUserAgentString();

            PreferenceUtils.saveStringPref(m_activity,
                    "PremiumBox", "userAgentString", ua);

            // These two preferences can only switch features on. A false value leaves the
            // WebView's own setting as it was.
            if (PreferenceUtils.getBoolPref(m_activity,
                    "PremiumBox", "passwords", false))
                settings.setSaveFormData(true);
            if (PreferenceUtils.getBoolPref(m_activity,
                    "PremiumBox", "java", true)) {
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
            }

            if (PreferenceUtils.getBoolPref(m_activity,
                    "PremiumBox", "textreflow", false))
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            else
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

            settings.setBlockNetworkImage(PreferenceUtils.getBoolPref(m_activity,
                    "PremiumBox", "blockimages", false));
            settings.setSupportMultipleWindows(true);
            settings.setUseWideViewPort(PreferenceUtils.getBoolPref(m_activity,
                    "PremiumBox", "wideviewport", true));
            settings.setLoadWithOverviewMode(PreferenceUtils.getBoolPref(m_activity,
                    "PremiumBox", "overviewmode", true));

            // setTextZoom is looked up by reflection; if the lookup throws, the catch below skips
            // only the zoom step. The textsize preference maps 1 to 200%, 2 to 150%, 3 (the
            // default) to 100%, 4 to 75% and 5 to 50%; any other value leaves zoom unchanged.
            Class class1 = WebSettings.class;
            Method dynamicMethod = class1.getDeclaredMethod("setTextZoom", int.class);

            int textsize =PreferenceUtils.getIntPref(m_activity,
                    "PremiumBox", "textsize", 3);

            switch (textsize)
            {
                case 1:
                    dynamicMethod.invoke(settings, 200);
                    break;
                case 2:
                    dynamicMethod.invoke(settings, 150);
                    break;
                case 3:
                    dynamicMethod.invoke(settings, 100);
                    break;
                case 4:
                    dynamicMethod.invoke(settings, 75);
                    break;
                case 5:
                    dynamicMethod.invoke(settings, 50);
                    break;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fixed defaults that preferences do not change. The app cache lives in the cache directory
     * and the geolocation database in the files directory. Pinch zoom works without on-screen
     * controls, and scripts in file URLs cannot reach other files or origins.
     */
    private void initializeSettings(WebSettings settings, Context context) {

        settings.setEnableSmoothTransition(true);
        settings.setMediaPlaybackRequiresUserGesture(true);

        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(context.getCacheDir().toString());
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setGeolocationDatabasePath(context.getFilesDir().toString());
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowContentAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
    }


    /**
     * True only while the WebView exists and is visible. It limits progress reports and user-agent
     * switching to the tab on screen.
     */
    private boolean isShown() {
        return m_WebView != null && m_WebView.isShown();
    }


    synchronized void onPause() {
        if(m_WebView!=null) {
            m_WebView.onPause();
        }
    }


    public synchronized void onResume() {
        if(m_WebView!=null)
            m_WebView.onResume();

    }


    /**
     * Returns 100 once the WebView is gone, so callers see a destroyed tab as fully loaded.
     */
    public int getProgress(){
        if(m_WebView!=null)
            return m_WebView.getProgress();
        return 100;
    }


    synchronized void stopLoading() {
        if(m_WebView!=null)
            m_WebView.stopLoading();
    }

    private void setHardwareRendering() {
        m_WebView.setLayerType(View.LAYER_TYPE_HARDWARE, m_paint);
    }

    private void setNormalRendering() {
        m_WebView.setLayerType(View.LAYER_TYPE_NONE, m_paint);
    }
    /**
     * Mode 0 clears the filter and drops the layer. Mode 1 inverts, mode 2 turns the page gray and
     * mode 3 does both. Modes 1 to 3 need a hardware layer so the paint's filter is applied; any
     * other value leaves the paint and layer as they were.
     */
    private void setColorMode(int mode) {
        switch (mode) {
            case 1:
                ColorMatrixColorFilter filterInvert = new ColorMatrixColorFilter(
                        m_rgfNegativeColorArray);
                m_paint.setColorFilter(filterInvert);
                setHardwareRendering();
                break;
            case 2:
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0);
                ColorMatrixColorFilter filterGray = new ColorMatrixColorFilter(cm);
                m_paint.setColorFilter(filterGray);
                setHardwareRendering();
                break;
            case 3:
                ColorMatrix matrixNegative = new ColorMatrix();
                matrixNegative.set(m_rgfNegativeColorArray);
                ColorMatrix matrixGrayscale = new ColorMatrix();
                matrixGrayscale.setSaturation(0);
                ColorMatrix matrixMerge = new ColorMatrix();
                // setConcat(a, b) forms a times b, so colors are grayed first and then inverted.
                matrixMerge.setConcat(matrixNegative, matrixGrayscale);
                ColorMatrixColorFilter filterInvertGray = new ColorMatrixColorFilter(
                        matrixMerge);
                m_paint.setColorFilter(filterInvertGray);
                setHardwareRendering();
                break;
            case 0:
                m_paint.setColorFilter(null);
                setNormalRendering();
                break;
        }
    }


    synchronized void pauseTimers() {
        if(m_WebView!=null)
            m_WebView.pauseTimers();
    }

    public synchronized void resumeTimers() {
        if(m_WebView!=null)
            m_WebView.resumeTimers();
    }


    void requestFocus() {
        if(m_WebView!=null) {
            if (!m_WebView.hasFocus())
                m_WebView.requestFocus();
        }
    }


    public void setVisibility(int visible) {
        if(m_WebView!=null)
            m_WebView.setVisibility(visible);
    }


    public synchronized void find(String text) {
        if(m_WebView!=null)
            m_WebView.findAllAsync(text);
    }


    public Activity getActivity() {
        return m_activity;
    }


    /**
     * Tears the view down in order: stop loading, pause, clear history, hide, drop child views and
     * the drawing cache. Setting the field to null afterwards turns the null-checked methods into
     * no-ops.
     */
    public synchronized void onDestroy() {
        if (m_WebView != null) {
            m_WebView.stopLoading();
            m_WebView.onPause();
            m_WebView.clearHistory();
            m_WebView.setVisibility(View.GONE);
            m_WebView.removeAllViews();
            m_WebView.destroyDrawingCache();

            m_WebView=null;
        }
    }


    /**
     * The 2-second capture timer is restarted so the page reached by the navigation gets checked
     * once it has settled.
     */
    synchronized void goBack() {
        if(m_WebView!=null) {

            m_WebView.goBack();

            m_handler.removeCallbacks(m_runnableCatchVideoURL);
            m_handler.postDelayed(m_runnableCatchVideoURL, 2000);
        }
    }


    synchronized void goForward() {
        if(m_WebView!=null) {

            m_WebView.goForward();

            m_handler.removeCallbacks(m_runnableCatchVideoURL);
            m_handler.postDelayed(m_runnableCatchVideoURL, 2000);
        }
    }


    boolean canGoBack() {
        return m_WebView != null && m_WebView.canGoBack();
    }


    boolean canGoForward() {
        return m_WebView != null && m_WebView.canGoForward();
    }



    public String getTitle(){
        return m_strTitle;
    }

    WebView getWebView(){
        return m_WebView;
    }

    /**
     * Also schedules a capture through retryCaptureContentURL, which counts toward the
     * five-attempt cap. Once five loads have happened without extractUrlCapture resetting the
     * counter, further loads schedule no capture.
     */
    public synchronized void loadUrl(String strUrl)
    {

        if(m_WebView!=null) {
            m_WebView.loadUrl(strUrl);

            retryCaptureContentURL();
        }
    }


    public String getUrl(){
        if(m_WebView!=null)
            return m_WebView.getUrl();
        return "";
    }

    /**
     * Each call replaces any pending capture with one due in 2 seconds and then raises the
     * counter. For example, at count 4 it schedules and the count becomes 5; after that it does
     * nothing until extractUrlCapture resets the count.
     */
    void retryCaptureContentURL() {
        if (m_nRetryCountForURLCapture < MAX_RETRY_COUNT_FOR_URL_CAPTURE) {
            m_handler.removeCallbacks(m_runnableCatchVideoURL);
            m_handler.postDelayed(m_runnableCatchVideoURL, 2000);

            // increase counter
            ++m_nRetryCountForURLCapture;
        }
    }

    /**
     * The extension comes from the page URL; for example, ".../clip.mp4" gives "mp4", which maps
     * to "video/mp4", so showElement is called with the URL and the title. Extract-allowed pages
     * that are not the stored failed URL are left to the broadcast path. Every other page gets the
     * application's script for its URL, and the script's result is ignored.
     */
    void tryCaptureContentURL() {
        try {
            if (m_WebView != null) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String extension = MimeTypeMap.getFileExtensionFromUrl(m_WebView.getUrl());
                String type = mime.getMimeTypeFromExtension(extension);
                if (type != null && (type.startsWith("video/") || type.startsWith("audio/"))) {
                    m_WebAppInterface.showElement(m_WebView.getUrl(),getTitle());
                }
                else {
                    // Skip pages that are extracted through the broadcast, unless their last parse failed
                    if (BrowserUtils.isAllowedExtract(m_WebView.getUrl())
                            && (TextUtils.isEmpty(PremiumBoxApplication.getContext().getParseFailedUrl())
                            || !m_WebView.getUrl().equals(PremiumBoxApplication.getContext().getParseFailedUrl()))) {
                        return;
                    }

                    String strScript = PremiumBoxApplication.getContext().getJavaScript(m_WebView.getUrl());

                    m_WebView.evaluateJavascript(strScript, returnObj -> {
                    });

                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Marks the current URL as failed, which sends later touches and captures for it down the
     * script path. The mark is set even when the cap is already reached; below the cap, the script
     * runs 2 seconds later.
     */
    void failedExtractUrl() {
        try {
            if (m_WebView != null) {
                String strScript = PremiumBoxApplication.getContext().getJavaScript(m_WebView.getUrl());
                PremiumBoxApplication.getContext().setParseFailedUrl(m_WebView.getUrl());

                if (m_nRetryCountForURLCapture >= MAX_RETRY_COUNT_FOR_URL_CAPTURE) return;

                ++m_nRetryCountForURLCapture;

                m_failedHandler.postDelayed(() -> {
                    if (m_WebView != null)
                        m_WebView.evaluateJavascript(strScript, returnObj -> {
                        });
                }, 2000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Long press goes to the listener, and a single tap restarts the capture timer, in addition to
     * the handling done in the touch listener.
     */
    private class BrowserGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            m_listenerOnBrowserController.onLongPress();
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            m_handler.removeCallbacks(m_runnableCatchVideoURL);
            m_handler.postDelayed(m_runnableCatchVideoURL, 2000);

            return super.onSingleTapUp(e);
        }
    }


    /**
     * Downloads whose MIME type BrowserUtils does not allow are dropped without a prompt. The rest
     * ask for confirmation, and OK starts the download tagged with this tab's index.
     */
    public class BrowserDownloadListener implements DownloadListener {
        private final Activity mActivity;

        BrowserDownloadListener(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onDownloadStart(final String url, final String userAgent,
                                    final String contentDisposition, final String mimetype, long contentLength) {

            if(!BrowserUtils.isAllowedMimeType(mimetype))
                return;


            OnIOSStyleMessageDialogButtonClickListener listener=new OnIOSStyleMessageDialogButtonClickListener() {
                @Override
                public void onOk() {
                    BrowserUtils.downloadFile(mActivity, url, contentDisposition, mimetype,m_nTabIndex);
                }

                @Override
                public void onCancel() {

                }
            };

            showIOSStyleMessageDialog(mActivity.getResources().getString(R.string.label_download),
                    mActivity.getResources().getString(R.string.dialog_download),listener);
        }

    }


    public  class BrowserChromeClient extends WebChromeClient {
        Context mActivity;

        BrowserChromeClient(Context activity) {
            mActivity = activity;
        }


        /**
         * Only the visible tab reports progress, so a background tab does not move the shared
         * progress display.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (isShown())
                m_listenerOnBrowserController.updateProgress(newProgress);
        }


        public void onReceivedIcon(WebView view, Bitmap icon) {
            m_listenerOnBrowserController.update();
        }


        /**
         * Records the new title with the page's current URL, not the URL the load started with.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            m_listenerOnBrowserController.update();
            m_listenerOnBrowserController.updateHistory(title, view.getUrl());
        }


        /**
         * An origin longer than 50 characters shows only its first 50 followed by "..."; for
         * example, a 60-character origin is cut short. Either answer is passed with retain set to
         * true, so the WebView keeps the choice for that origin.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(mActivity.getString(R.string.location));
            String org;
            if (origin.length() > 50) {
                org = origin.subSequence(0, 50) + "...";
            } else {
                org = origin;
            }
            builder.setMessage(org + mActivity.getString(R.string.message_location))
                    .setCancelable(true)
                    .setPositiveButton(mActivity.getString(R.string.action_allow),
                            (dialog, id) -> callback.invoke(origin, true, true))
                    .setNegativeButton(mActivity.getString(R.string.action_dont_allow),
                            (dialog, id) -> callback.invoke(origin, false, true));
            AlertDialog alert = builder.create();
            alert.show();
        }


        /**
         * Returning true tells the WebView the host will supply the new window. The listener has
         * to deliver a WebView through resultMsg.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            m_listenerOnBrowserController.onCreateWindow(isUserGesture, resultMsg);
            return true;
        }


        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }


        @Override
        public Bitmap getDefaultVideoPoster() {
            return m_listenerOnBrowserController.getDefaultVideoPoster();
        }


        @Override
        public View getVideoLoadingProgressView() {
            return m_listenerOnBrowserController.getVideoLoadingProgressView();
        }


        @Override
        public void onHideCustomView() {
            m_listenerOnBrowserController.onHideCustomView();
            super.onHideCustomView();
        }


        /**
         * Writes the message, its level and its source on separate lines under the js-console tag.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d("js-console", consoleMessage.message() + "\n" +
                    consoleMessage.messageLevel() + "\n" +
                    consoleMessage.sourceId()
            );
            return super.onConsoleMessage(consoleMessage);
        }
    }

    public  class BrowserWebClient extends WebViewClient {
        Context m_Activity;

        BrowserWebClient(Context activity) {
            m_Activity = activity;
        }


        /**
         * Runs for every resource but checks the page URL from view.getUrl(), not the resource
         * url. The first resource after the page URL changes reports it through extractUrlCapture,
         * which updates m_strUrl, so later resources of the same page are skipped.
         */
        public void onLoadResource(WebView view, String url) {
            if (view != null) {
                try {
                    String currentUrl = view.getUrl();
                    if (currentUrl == null) return;

                    if (!currentUrl.equals(m_strUrl))
                    {
                        m_urlHandler.removeCallbacks(m_runnableDetermineURL);
                        m_urlHandler.postDelayed(m_runnableDetermineURL,200);

                        extractUrlCapture(currentUrl);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // An ad request gets an empty text/plain response in place of the real one. Returning
            // null lets the WebView load the request as usual.
            if (m_adBlock.isAd(url)) {
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
            }
            return null;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            if (view.isShown()) {
                view.invalidate();
            }

            // A missing or empty page title falls back to the untitled string, which getTitle then
            // returns.
            if (view.getTitle() != null && !view.getTitle().isEmpty()) {
                m_strTitle = view.getTitle();
            } else {
                m_strTitle = m_activity.getString(R.string.untitled);
            }

            m_listenerOnBrowserController.update();

            m_handler.removeCallbacks(m_runnableCatchVideoURL);
            m_handler.postDelayed(m_runnableCatchVideoURL, 2000);


        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only the visible tab applies a per-URL user agent and brings back the action bar;
            // every tab still calls update.
            if (isShown()) {
                setUserAgentString(url);
                m_listenerOnBrowserController.showActionBar();
            }

            m_listenerOnBrowserController.update();
        }

        /**
         * If NetworkUtils returns a non-empty agent that differs from the current one, the load is
         * stopped, and 100 ms later it is restarted with that agent. On the reload, onPageStarted
         * finds the agents equal, so it does not loop.
         */
        private void setUserAgentString(final String url){
            final String ua = NetworkUtils.getUserAgentString(url);
            if(!m_webSettings.getUserAgentString().equals(ua) && !TextUtils.isEmpty(ua)){
                m_WebView.stopLoading();
                m_WebView.postDelayed(()->{
                    m_webSettings.setUserAgentString(ua);
                    m_WebView.loadUrl(url);
                },100);
            }
        }


        /**
         * Builds a two-field dialog with the second field masked. Sign in passes both values
         * trimmed to proceed, and Cancel calls cancel on the handler.
         */
        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler,
                                              final String host, final String realm) {
            AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);

            EditText user = new EditText(m_Activity);
            EditText password = new EditText(m_Activity);

            LinearLayout layout = new LinearLayout(m_Activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(user);
            layout.addView(password);
            password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setTransformationMethod(new PasswordTransformationMethod());
            builder.setView(layout);

            builder.setCancelable(true)
                    .setPositiveButton(m_Activity.getString(R.string.title_sign_in),
                            (dialog, id) -> {
                                String username = user.getText().toString();
                                String passwordText = password.getText().toString();
                                handler.proceed(username.trim(), passwordText.trim());
                            })
                    .setNegativeButton(m_Activity.getString(R.string.label_cancel),
                            (dialog, id) -> handler.cancel());

            AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (view.isShown()) {
                view.invalidate();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

            // Every certificate error cancels the load, so such pages are not shown.
            handler.cancel();
        }

        @Override
        public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {

            // Yes resends the form data through resend, and No sends dontResend, so the WebView
            // gets exactly one of the two messages.
            OnIOSStyleMessageDialogButtonClickListener listener=new OnIOSStyleMessageDialogButtonClickListener() {
                @Override
                public void onOk() {
                    resend.sendToTarget();
                }

                @Override
                public void onCancel() {
                    dontResend.sendToTarget();
                }
            };

            IOSStyleMessageDialog dialog = new IOSStyleMessageDialog(m_activity.getParent(), R.style.Theme_Dialog,
                    m_Activity.getString(R.string.title_form_resubmission),
                    m_Activity.getString(R.string.message_form_resubmission),
                    m_Activity.getString(R.string.action_yes),
                    m_Activity.getString(R.string.action_no)
                    ,listener);

            dialog.show();
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {

                // Incognito tabs and about: URLs skip the custom schemes below and get the default
                // handling.
                if (m_listenerOnBrowserController.isIncognito()) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                if (url.startsWith("about:"))return super.shouldOverrideUrlLoading(view, url);

                // Hyperlink mail・・・
                if (url.contains("mailto:")) {
                    view.reload();
                    return true;
                } else if (url.startsWith("market://")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    m_Activity.startActivity(intent);
                    return true;
                } else if (url.startsWith("intent://")) {
                    m_browserActivity.addNewWebPage(url);
                    return true;
                } else if (url.startsWith("bilibili://")) {
                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Uses the parent activity when there is one and this activity otherwise, and passes empty
     * button labels. The width is set after show, once getWindow can return the dialog's window; a
     * null window keeps the default size.
     */
    private void showIOSStyleMessageDialog(String title,String message, OnIOSStyleMessageDialogButtonClickListener listener) {

        try {

            IOSStyleMessageDialog dialog = new IOSStyleMessageDialog(m_activity.getParent() == null ?  m_activity : m_activity.getParent(), R.style.Theme_Dialog, title,message,
                    "","",
                    listener);
            dialog.show();

            Window window = dialog.getWindow();
            if(window==null) return;

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = UIUtils.getDialogSize(m_activity);
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.CENTER);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    public WebAppInterface getWebAppInterface(){
        return  m_WebAppInterface;
    }

    /**
     * Always reports the URL, records it in m_strUrl and resets the retry counter. Only
     * extract-allowed URLs clear the failed-parse mark and broadcast the start intent with the
     * URL, empty content and this tab's index.
     */
    void extractUrlCapture(String strUrl){
        m_listenerOnBrowserController.updateUrl(strUrl);
        m_strUrl = strUrl;
        m_nRetryCountForURLCapture = 0;

        if (!BrowserUtils.isAllowedExtract(strUrl)) return;

        PremiumBoxApplication.getContext().setParseFailedUrl("");
        Intent intent = new Intent();
        intent.setAction("com.selravik.box.url.extract.start");
        intent.putExtra("url", m_strUrl);
        intent.putExtra("content", "");
        intent.putExtra("webpage_index", m_nTabIndex);
        PremiumBoxApplication.getContext().sendBroadcast(intent);
    }
}
