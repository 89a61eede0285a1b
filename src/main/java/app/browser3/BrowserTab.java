/*
 * Wraps one WebView as a browser tab. It configures the view from stored preferences, sends page,
 * chrome, touch and download events to the controller, blocks ad requests, and runs a delayed
 * media check that either hands a direct audio or video URL to the JS bridge or injects a per-URL
 * script. When a resource load reveals a new URL, startExtraction clears the app-wide session id
 * and broadcasts an extraction request. A later injectScript call stores the URL as the session
 * id. checkMedia injects into pages that need extraction only once that session id equals the page
 * URL. The constructor must call applyPreferences before choosing the start page, because that
 * call fills homePage.
 */
package app.browser3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.selravik.box.R;
import com.selravik.box.application.PremiumBoxApplication;

import app.browser.BrowserFragment;

import app.browser2.AppUtils;
import app.browser2.PrefsUtils;
import app.browser2.WebUtils;

import app.dialog.ConfirmDialog;

import app.callback.BrowserController;
import app.listener.ButtonListener;

import com.selravik.box.browser.BrowserUtils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class BrowserTab {

	/**
	 * A 4x5 color matrix that maps each RGB channel c to 255 - c and leaves alpha alone; for
	 * example, red 200 becomes -200 + 255 = 55.
	 */
	private static final float[] INVERT_MATRIX = new float[]{
			-1, 0, 0, 0, 255,
			0, -1, 0, 0, 255,
			0, 0, -1, 0, 255,
			0, 0, 0, 1, 0
	};
	private final Activity activity;
	private final BrowserController controller;
	private final GestureDetector gestureDetector;
	private final BrowserFragment tabHost;
	private final int webIndex;
	private final AdBlocker adBlocker;
	/**
	 * Carries the render-mode color filter; it is passed to setLayerType so the filter is applied
	 * to the whole WebView layer.
	 */
	private final Paint paint = new Paint();
	private final MediaCaptureBridge jsBridge;
	private WebView webView;
	/**
	 * The URL most recently handed to startExtraction; onLoadResource and urlCheckTask compare the
	 * live WebView URL against it to spot navigation.
	 */
	private String currentUrl = "";
	/**
	 * Caps the 2-second media checks from scheduleMediaCheck and the script injections from
	 * injectScript at 5 each round; only startExtraction resets it to 0.
	 */
	private int retryCount = 0;
	private final Handler handler = new Handler();
	private final Handler jsHandler = new Handler();
	private WebSettings webSettings;
	private String title;
	private String homePage;
	/**
	 * Posted on handler with a 2000 ms delay after taps, back/forward, page finish and loads;
	 * callers remove any pending copy first so only one check is queued.
	 */
	private final Runnable mediaCheckTask = this::checkMedia;
	private final Handler delayHandler = new Handler();
	/**
	 * Posted 200 ms after onLoadResource has already set currentUrl through startExtraction, so it
	 * tells the controller only if the URL changed again within that window.
	 */
	private final Runnable urlCheckTask = new Runnable() {
		@Override
		public void run() {
			String loadUrl = webView.getUrl();
			if(loadUrl == null) {
				return;
			}
			if(!loadUrl.equals(currentUrl)) {
				controller.onUrlChanged(loadUrl);
			}
		}
	};

	@SuppressLint({"ClickableViewAccessibility", "AddJavascriptInterface"})
	BrowserTab(Activity a, BrowserFragment tabHost, BrowserController controller, String url,
			   WebView w, int webIndex) {
		activity = a;
		this.tabHost = tabHost;

		try {
			this.controller = controller;
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new ClassCastException(a + " must implement BrowserView Controller");
		}

		this.webIndex = webIndex;
		webView = w;
		adBlocker = new AdBlocker(a);
		w.setDrawingCacheBackgroundColor(0);
		w.setFocusableInTouchMode(true);
		w.setFocusable(true);
		w.setAnimationCacheEnabled(false);
		w.setDrawingCacheEnabled(true);
		w.setBackgroundColor(ContextCompat.getColor(a, android.R.color.white));
		w.setBackground(null);
		w.getRootView().setBackground(null);
		w.setWillNotCacheDrawing(false);
		w.setAlwaysDrawnWithCacheEnabled(true);
		w.setScrollbarFadingEnabled(true);
		w.setSaveEnabled(true);
		// The activity hosting the dialogs: its parent when it is nested, else itself.
		Activity owner = a.getParent() == null ? a : a.getParent();
		w.setWebChromeClient(new ChromeClient(owner));
		w.setWebViewClient(new PageClient(owner));
		w.setDownloadListener(new DownloadHandler(owner));
		gestureDetector = new GestureDetector(owner, new GestureHandler());
		w.setOnTouchListener(new View.OnTouchListener() {
			// Listener state that persists across events: downY holds the ACTION_DOWN position,
			// and on ACTION_UP the vertical distance picks the action.
			int action;
			float downY;
			float lastY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v != null && !v.hasFocus()) v.requestFocus();
				action = event.getAction();

				lastY = event.getY();
				if (action == MotionEvent.ACTION_DOWN) {
					downY = lastY;
				} else if (action == MotionEvent.ACTION_UP) {
					// A drag of more than 10 pixels down (e.g. down at 100, up at 115, difference
					// 15) shows the search bar, more than 10 up hides it, and anything smaller
					// counts as a tap.
					if (lastY - downY > 10) {
						controller.showSearchBar();
					} else if (lastY - downY < -10) {
						controller.hideSearchBar();
					} else {
						controller.onTap();
					}
					downY = 0;
					// On release the extraction request is resent only when the URL allows
					// extraction and the stored session id is non-empty and equal to it; in every
					// other case the media check is simply re-queued.
					if(!BrowserUtils.isAllowedExtract(webView.getUrl())
							|| TextUtils.isEmpty(PremiumBoxApplication.getInstance().getSessionId())
							|| !webView.getUrl().equals(PremiumBoxApplication.getInstance().getSessionId())) {
						handler.removeCallbacks(mediaCheckTask);
						handler.postDelayed(mediaCheckTask, 2000);
					} else {
						startExtraction(webView.getUrl());
					}
				}

				// The event goes to the gesture detector too, for long press and single tap, and
				// returning false lets the WebView still scroll and click normally.
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});
		// Set before applyPreferences so that call finds settings ready instead of fetching them
		// itself.
		webSettings = w.getSettings();
		applyDefaultSettings(w.getSettings(), a);
		applyPreferences(a);
		jsBridge = new MediaCaptureBridge(a, webIndex);
		// Pages reach the bridge under the global name MB_App; the bridge also knows this tab's
		// webIndex.
		w.addJavascriptInterface(jsBridge, "MB_App");
		// A non-blank explicit URL wins. Otherwise homePage, read by applyPreferences above,
		// selects the configured default URL, the bookmarks view through onWebViewReady, or a
		// literal home URL; an empty homePage loads nothing.
		if (!TextUtils.isEmpty(url)) {
			if (!url.trim().isEmpty()) {
				w.loadUrl(url);
			}
		} else if (homePage.startsWith("about:home")) {
			w.loadUrl(PrefsUtils.getString2(a, "PremiumBox", "DefaultUrl", "http://www.google.com"));
		} else if (homePage.startsWith("about:bookmarks")) {
			controller.onWebViewReady(w);
		} else if (!TextUtils.isEmpty(homePage)) {
			w.loadUrl(homePage);
		}
	}

	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	private synchronized void applyPreferences(Context aContext) {
		homePage = PrefsUtils.getString2(aContext, "PremiumBox", "home", "");
		adBlocker.updatePreference();
		if (webSettings == null && webView != null) {
			webSettings = webView.getSettings();
		} else if (webSettings == null) {
			return;
		}

		try {
			applyRenderMode(PrefsUtils.getInt2(aContext, "PremiumBox", "renderMode", 0));
			webSettings.setGeolocationEnabled(PrefsUtils.getBoolean2(activity, "PremiumBox", "location", false));

			String userAgentString = webSettings.getUserAgentString();
			// Saves the WebView's current user agent back to preferences, so other code can read
			// it.
			PrefsUtils.setString(activity, "PremiumBox", "userAgentString", userAgentString);


			// Form saving and JavaScript are only switched on here, never off, so turning the
			// preference off has no effect on settings already enabled.
			if (PrefsUtils.getBoolean2(activity, "PremiumBox", "passwords", false)) {
				webSettings.setSaveFormData(true);
			}


			if (PrefsUtils.getBoolean2(activity, "PremiumBox", "java", true)) {
				webSettings.setJavaScriptEnabled(true);
				webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			}


			if (PrefsUtils.getBoolean2(activity, "PremiumBox", "textreflow", false)) {
				webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			} else {
				webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
			}
			webSettings.setBlockNetworkImage(PrefsUtils.getBoolean2(activity, "PremiumBox", "blockimages", false));
			webSettings.setSupportMultipleWindows(true);
			webSettings.setUseWideViewPort(PrefsUtils.getBoolean2(activity, "PremiumBox", "wideviewport", true));
			webSettings.setLoadWithOverviewMode(PrefsUtils.getBoolean2(activity, "PremiumBox", "overviewmode", true));

			// setTextZoom is looked up and invoked reflectively. Stored sizes 1 to 5 map to 200,
			// 150, 100, 75 and 50 percent, and any other value leaves the zoom unchanged.
			Method m = WebSettings.class.getDeclaredMethod("setTextZoom", int.class);
			int textSize = PrefsUtils.getInt2(activity, "PremiumBox", "textsize", 3);
			switch (textSize) {
				case 1:
					m.invoke(webSettings, 200);
					break;
				case 2:
					m.invoke(webSettings, 150);
					break;
				case 3:
					m.invoke(webSettings, 100);
					break;
				case 4:
					m.invoke(webSettings, 75);
					break;
				case 5:
					m.invoke(webSettings, 50);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	private void applyDefaultSettings(WebSettings settings, Context c) {
		settings.setMediaPlaybackRequiresUserGesture(true);
		settings.setEnableSmoothTransition(true);

		settings.setDomStorageEnabled(true);
		settings.setCacheMode(-1);
		settings.setGeolocationDatabasePath(c.getFilesDir().toString());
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

	private boolean isViewShown() {
		return webView != null && webView.isShown();
	}

	@SuppressWarnings("unused")
	private static void ignoreJsResult(String j) {

	}

	/**
	 * Runs script in the page and discards whatever value it returns.
	 */
	private void runJavascript(String j) {
		webView.evaluateJavascript(j, BrowserTab::ignoreJsResult);
	}

	@SuppressWarnings("SameParameterValue")
	@SuppressLint({"NewApi", "ObsoleteSdkInt"})
	private void applyRenderMode(int renderMode) {
		switch (renderMode) {
			case 0:
				paint.setColorFilter(null);
				disableLayer();
				break;
			case 1:
				ColorMatrixColorFilter filterInvert =
						new ColorMatrixColorFilter(INVERT_MATRIX);
				paint.setColorFilter(filterInvert);
				enableLayer();
				break;
			case 2:
				ColorMatrix cm = new ColorMatrix();
				cm.setSaturation(0f);
				ColorMatrixColorFilter filterSaturation = new ColorMatrixColorFilter(cm);
				paint.setColorFilter(filterSaturation);
				enableLayer();
				break;
			case 3:
				ColorMatrix invertMatrix = new ColorMatrix();
				invertMatrix.set(INVERT_MATRIX);
				ColorMatrix saturateMatrix = new ColorMatrix();
				saturateMatrix.setSaturation(0f);
				ColorMatrix concatMatrix = new ColorMatrix();
				concatMatrix.setConcat(invertMatrix, saturateMatrix);
				ColorMatrixColorFilter filter =
						new ColorMatrixColorFilter(concatMatrix);
				paint.setColorFilter(filter);
				enableLayer();
				break;
		}
	}

	private void enableLayer() {
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
	}

	private void disableLayer() {
		webView.setLayerType(View.LAYER_TYPE_NONE, paint);
	}

	@SuppressLint("NonConstantResourceId")
	private void showConfirmDialog(String title, String message, ButtonListener bl) {
		Dialog dialog;
		try {
			dialog = new ConfirmDialog(activity.getParent() == null ? activity : activity.getParent(),
					R.style.Theme_Dialog, title, message, "", "", bl);
			dialog.show();
			Window window = dialog.getWindow();
			if (window == null) {
				return;
			}
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = AppUtils.getDialogWidth(activity);
			window.setAttributes(params);
			window.setGravity(Gravity.CENTER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public MediaCaptureBridge getJsBridge() {
		return jsBridge;
	}

	WebView getWebView() {
		return webView;
	}

	/**
	 * Navigation resets the 2-second media check so it runs against the page being returned to.
	 */
	synchronized void goBack() {
		if(webView != null) {
			webView.goBack();
			handler.removeCallbacks(mediaCheckTask);
			handler.postDelayed(mediaCheckTask,2000);
		}
	}

	synchronized void goForward() {
		if(webView != null) {
			webView.goForward();
			handler.removeCallbacks(mediaCheckTask);
			handler.postDelayed(mediaCheckTask,2000);
		}

	}

	/**
	 * Unlike the other entry points, this goes through scheduleMediaCheck and so counts toward the
	 * 5-check limit.
	 */
	public synchronized void loadUrl(String url) {
		if(webView != null) {
			webView.loadUrl(url);
			scheduleMediaCheck();
		}
	}

	synchronized void pause() {
		if(webView != null) {
			webView.onPause();
		}
	}

	public synchronized void resume() {
		if(webView != null) {
			webView.onResume();
		}
	}

	void focusWebView() {
		if (webView != null && !webView.hasFocus()) webView.requestFocus();
	}

	public synchronized void resumeTimers() {
		if(webView != null) {
			webView.resumeTimers();
		}
	}

	/**
	 * Each call queues one check 2 seconds out, replacing any pending one. After 5 calls nothing
	 * is queued until startExtraction resets retryCount.
	 */
	void scheduleMediaCheck() {
		if(retryCount < 5) {
			handler.removeCallbacks(mediaCheckTask);
			handler.postDelayed(mediaCheckTask, 2000);
			retryCount ++;
		}
	}

	synchronized void stopLoading() {
		if(webView != null) {
			webView.stopLoading();
		}
	}

	@SuppressWarnings("unused")
	private static void ignoreMediaJsResult(String result) {

	}

	/**
	 * A URL whose file extension maps to an audio/ or video/ MIME type is direct media and goes to
	 * the bridge with the page title. Other pages get the app's script for the URL unless they
	 * need extraction and their session has not yet been set to this URL.
	 */
	void checkMedia() {
		try {
			if (webView == null) {
				return;
			}
			String mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(webView.getUrl()));

			String script;
			if (mimeType != null
					&& (mimeType.startsWith("video/") || mimeType.startsWith("audio/"))) {
				jsBridge.showElement(webView.getUrl(), getTitle());
			} else {
				// Pages needing extraction only get the script once their extraction session matches
				if(!BrowserUtils.isAllowedExtract(webView.getUrl())
						|| (!TextUtils.isEmpty(PremiumBoxApplication.getInstance().getSessionId())
						&& webView.getUrl().equals(PremiumBoxApplication.getInstance().getSessionId()))) {
					script = PremiumBoxApplication.getInstance().getScriptFor(webView.getUrl());
					webView.evaluateJavascript(script, BrowserTab::ignoreMediaJsResult);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	boolean canGoBack() {
		return webView != null && webView.canGoBack();
	}

	boolean canGoForward() {
		return webView != null && webView.canGoForward();
	}

	/**
	 * Notifies the controller, records the URL and restarts the retry budget. For URLs that allow
	 * extraction it empties the session id, so checkMedia holds back scripts, then broadcasts the
	 * URL and tab index within the app package.
	 */
	void startExtraction(String url) {
		controller.onUrlChanged(url);
		currentUrl = url;
		retryCount = 0;
		if(BrowserUtils.isAllowedExtract(url)) {
			PremiumBoxApplication.getInstance().setSessionId("");
			Intent extractIntent = new Intent("com.selravik.box.url.extract.start");
			extractIntent.setPackage("com.selravik.box");
			extractIntent.putExtra("url", currentUrl);
			extractIntent.putExtra("content", "");
			extractIntent.putExtra("webpage_index", webIndex);
			PremiumBoxApplication.getInstance().sendBroadcast(extractIntent);
		}
	}


	/**
	 * Marks the current URL as the active session, which lets checkMedia inject for it again, then
	 * runs the URL's script after 2 seconds, at most 5 times per round. The script and session id
	 * are recorded even when the limit has been reached.
	 */
	void injectScript() {
		try {
			if (webView == null) {
				return;
			}
			String script = PremiumBoxApplication.getInstance().getScriptFor(webView.getUrl());
			PremiumBoxApplication.getInstance().setSessionId(webView.getUrl());
			if(retryCount >= 5) {
				return;
			}
			retryCount ++;
			jsHandler.postDelayed(() -> runJavascript(script), 2000);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getProgress() {
		// With no view the tab reports 100 so callers treat it as finished loading.
		return webView != null ? webView.getProgress() : 100;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		// Falls back to an empty string with no view; a live WebView may still return null before
		// anything has loaded.
		if (webView != null) {
			return webView.getUrl();
		} else {
			return "";
		}
	}

	public class ChromeClient extends WebChromeClient {
		Context context;

		ChromeClient(Context c) {
			this.context = c;
		}

		/**
		 * Passing true as the last argument asks WebView to remember the choice for this origin,
		 * so the prompt is not repeated.
		 */
		@SuppressWarnings("unused")
		private static void grantLocation(GeolocationPermissions.Callback callback, String origin,
										  DialogInterface dialog, int id) {
			callback.invoke(origin, true, true);
		}

		@SuppressWarnings("unused")
		private static void denyLocation(GeolocationPermissions.Callback callback, String origin,
										 DialogInterface dialog, int id) {
			callback.invoke(origin, false, true);
		}

		@Override
		public Bitmap getDefaultVideoPoster() {
			return controller.getFavicon();
		}

		@Override
		public View getVideoLoadingProgressView() {
			return controller.getCustomView();
		}


		@Override//关闭新窗口
		public void onCloseWindow(WebView view) {
			super.onCloseWindow(view);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Log.d("js-console", consoleMessage.message() + "\n" + consoleMessage.messageLevel() + "\n" + consoleMessage.sourceId());
			return super.onConsoleMessage(consoleMessage);
		}

		@Override//弹出新窗口
		public boolean onCreateWindow(WebView view, boolean isDialog,
									  boolean isUserGesture, Message resultMsg) {
			controller.onCreateWindow(isUserGesture, resultMsg);
			return true;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
													   GeolocationPermissions.Callback callback) {
			// Final copies for the dialog lambdas. Origins longer than 50 characters are cut to
			// their first 50 plus "..." in the message, but the callback always receives the full
			// origin.
			final GeolocationPermissions.Callback Ccallback = callback;
			final String Corigin = origin;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(PremiumBoxApplication.getInstance().getString(R.string.location));
			int length = Corigin.length();
			if (length > 50) {
				length = 50;
				builder.setMessage(origin.subSequence(0, length) + "..." + PremiumBoxApplication.getInstance().getString(R.string.message_location))
						.setCancelable(true)
						.setPositiveButton(PremiumBoxApplication.getInstance().getString(R.string.action_allow), (dialog, id) -> grantLocation(Ccallback, Corigin, dialog, id))
						.setNegativeButton(PremiumBoxApplication.getInstance().getString(R.string.action_dont_allow),
								(dialog, id) -> denyLocation(Ccallback, Corigin, dialog, id));

			} else {
				builder.setMessage(origin + PremiumBoxApplication.getInstance().getString(R.string.message_location))
						.setCancelable(true)
						.setPositiveButton(PremiumBoxApplication.getInstance().getString(R.string.action_allow), (dialog, id) -> grantLocation(Ccallback, Corigin, dialog, id))
						.setNegativeButton(PremiumBoxApplication.getInstance().getString(R.string.action_dont_allow),
								(dialog, id) -> denyLocation(Ccallback, Corigin, dialog, id));
			}
			AlertDialog alert = builder.create();
			alert.show();
		}

		@Override
		public void onHideCustomView() {
			controller.onHideCustomView();
			super.onHideCustomView();
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Progress is forwarded only while this tab's view is on screen, so background tabs do
			// not move the shared progress display.
			if (isViewShown()) {
				controller.onProgressChanged(newProgress);
			}
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			controller.update();
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			controller.update();
			controller.onPageInfoChanged(title, view.getUrl());
		}
	}

	private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

		@Override
		public void onLongPress(MotionEvent e) {
			controller.requestFocusNode();
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			handler.removeCallbacks(mediaCheckTask);
			handler.postDelayed(mediaCheckTask, 2000);
			return super.onSingleTapUp(e);
		}
	}

	public class PageClient extends WebViewClient {
		Context context;

		PageClient(Context c) {
			this.context = c;
		}

		/**
		 * Both fields are trimmed before the credentials are sent, so leading or trailing spaces
		 * in a password are dropped.
		 */
		private static void proceedAuth(EditText username, EditText password, HttpAuthHandler handler,
										DialogInterface dialog, int id) {
			String user = username.getText().toString();
			String pass = password.getText().toString();

			handler.proceed(user.trim(), pass.trim());
		}

		private static void cancelAuth(HttpAuthHandler handler, DialogInterface dialog, int id) {
			handler.cancel();
		}

		private void loadWithUserAgent(String userAgent, String url) {
			webSettings.setUserAgentString(userAgent);
			webView.loadUrl(url);
		}

		/**
		 * Reloads the URL with the user agent WebUtils picks for it. Because that load starts with
		 * the matching agent already set, the equality check returns early on the second pass and
		 * the reload does not repeat. An empty or null choice keeps the current agent.
		 */
		private void switchUserAgent(String url) {
			String userAgent = WebUtils.userAgentFor(url);
			if (webSettings.getUserAgentString().equals(userAgent)) {
				return;
			}
			if (TextUtils.isEmpty(userAgent)) {
				return;
			}
			webView.stopLoading();
			// The reload is posted 100 ms later, after stopLoading has cancelled the current
			// request.
			webView.postDelayed(() -> loadWithUserAgent(userAgent, url), 100);
		}

		@Override//表单重复提交
		public void onFormResubmission(WebView view, final Message dontResend,
									   final Message resend) {

			// Exactly one of the two WebView messages is sent: confirm resends the form data,
			// cancel does not.
			ButtonListener bl = new ButtonListener() {
				@Override
				public void onConfirm() {
					resend.sendToTarget();
				}

				@Override
				public void onCancel() {
					dontResend.sendToTarget();
				}
			};
			Dialog dialog = new ConfirmDialog(activity.getParent() == null ? activity : activity.getParent(), R.style.Theme_Dialog,
					PremiumBoxApplication.getInstance().getString(R.string.title_form_resubmission),
					PremiumBoxApplication.getInstance().getString(R.string.message_form_resubmission),
					PremiumBoxApplication.getInstance().getString(R.string.action_yes),
					PremiumBoxApplication.getInstance().getString(R.string.action_no), bl);
			dialog.show();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Each resource load checks whether the top-level URL has moved on from currentUrl; if
			// so it starts extraction for the new URL and queues urlCheckTask to catch a further
			// change.
			if (view != null) {
				try {
					String loadUrl = view.getUrl();
					if(loadUrl == null) {
						return;
					}
					if(!loadUrl.equals(currentUrl)) {
						delayHandler.removeCallbacks(urlCheckTask);
						delayHandler.postDelayed(urlCheckTask,200);
						startExtraction(loadUrl);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (view.isShown()) {
				view.invalidate();
			}

			// Pages without a title are shown as the localized "untitled" string.
			if (view.getTitle() == null || view.getTitle().isEmpty()) {
				title = PremiumBoxApplication.getInstance().getString(R.string.string_untitled);
			} else {
				title = view.getTitle();
			}
			controller.update();
			handler.removeCallbacks(mediaCheckTask);
			handler.postDelayed(mediaCheckTask, 2000);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// User agent switching and showing the search bar happen only for the visible tab;
			// every tab still updates the controller.
			if (isViewShown()) {
				switchUserAgent(url);
				controller.showSearchBar();
			}
			controller.update();
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
											  String host, String realm) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			EditText usernameBox = new EditText(context);
			EditText passwordBox = new EditText(context);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(usernameBox);
			layout.addView(passwordBox);

			passwordBox.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordBox.setTransformationMethod(new PasswordTransformationMethod());
			builder.setView(layout);

			builder.setCancelable(true)
					.setPositiveButton(PremiumBoxApplication.getInstance().getString(R.string.title_sign_in),
							(dialog, id) -> proceedAuth(usernameBox, passwordBox, handler, dialog, id))
					.setNegativeButton(PremiumBoxApplication.getInstance().getString(R.string.label_cancel),
							(dialog, id) -> cancelAuth(handler, dialog, id));
			AlertDialog alert = builder.create();
			alert.show();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling stops any page whose certificate fails validation, and the user gets no
			// prompt.
			handler.cancel();
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			if (view.isShown()) {
				view.invalidate();
			}
		}

		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Matching requests get an empty text/plain body instead of going to the network;
			// returning null lets WebView fetch everything else normally.
			if (adBlocker.isAd(url)) {
				ByteArrayInputStream EMPTY = new ByteArrayInputStream("".getBytes());
				return new WebResourceResponse("text/plain", "utf-8", EMPTY);
			}
			return null;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if (controller.isSuggestionsEnabled()) {
					return super.shouldOverrideUrlLoading(view, url);
				}
				//分析与过滤
				if (url.startsWith("about:")) {
					return super.shouldOverrideUrlLoading(view, url);
				}
				// Any URL containing mailto: is consumed and the current page reloads; no mail app
				// is opened.
				if (url.contains("mailto:")) {
					view.reload();
					return true;
				}
				if (url.startsWith("market://")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
					return true;
				}
				if (url.startsWith("intent://")) {//处理intent协议
					tabHost.openIntentUrl(url);
					return true;
				}
				if (url.startsWith("bilibili://")) {//其他协议在此扩展
					return true;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	public class DownloadHandler implements DownloadListener {

		private final Activity activity;

		DownloadHandler(Activity a) {
			this.activity = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
									String contentDisposition, String mimetype, long contentLength) {
			// Downloads with MIME types that BrowserUtils rejects are ignored without a dialog.
			if (!BrowserUtils.isAllowedMimeType(mimetype)) {
				return;
			}
			ButtonListener bl = new ButtonListener() {
				@Override
				public void onCancel() {

				}

				@Override
				public void onConfirm() {
					BrowserUtils.downloadFile(DownloadHandler.this.activity, url, contentDisposition,
							mimetype, webIndex);
				}
			};
			showConfirmDialog(PremiumBoxApplication.getInstance().getResources().getString(R.string.label_download),
					PremiumBoxApplication.getInstance().getResources().getString(R.string.dialog_download), bl);

		}
	}
}
