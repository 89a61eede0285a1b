/*
 * Loads a remote page, whose address comes from the "app_url" config value, into a WebView, and
 * reacts to special links the page opens. onCreate calls loadAppUrl, which keeps the text after
 * the last '?' as a preference key, shows the loading panel, attaches progress and error clients,
 * and posts a message delayed by 100 ms. When the message arrives, the handler calls loadPage,
 * which installs UrlOverrideClient and sends the user tag, source URL and version in a POST body.
 * Links opened by the page can close the screen, toggle a "don't show again" flag stored under
 * that key, or open outside the app.
 */
package com.selravik.box.activity.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.movie.encryption.RequestEncrypt;
import com.selravik.box.R;
import com.selravik.box.application.PremiumBoxApplication;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import app.browser2.AppUtils;
import app.browser2.PrefsUtils;

import cz.msebera.android.httpclient.util.EncodingUtils;

public class AdvertisingWebviewActivity extends Activity {
	private Context context = null;
	private WebView webView = null;
	private LinearLayout loadingPanel = null;

	private String appUrl = "";
	/**
	 * Preference key for the "don't show again" flag. For "…/page?promo" it becomes "promo". It
	 * stays empty when there is no '?' or the '?' is the last character, and then the flag is not
	 * stored.
	 */
	private String query = "";
	/**
	 * Flips on every dontshow link, so a second tap stores false again.
	 */
	private boolean dontShowAgain = false;

	/**
	 * Holds the activity only weakly, so a message delivered after the activity is gone does
	 * nothing.
	 */
	private final ActivityHandler handler = new ActivityHandler(this);

	private static class ActivityHandler extends Handler {
		private final WeakReference<AdvertisingWebviewActivity> activityRef;

		ActivityHandler(AdvertisingWebviewActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(@NonNull Message msg) {
			AdvertisingWebviewActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			activity.loadPageIfReady();
		}
	}

	private void loadAppUrl() {
		appUrl = PremiumBoxApplication.getInstance().getConfigString("app_url", "");
		// With no configured address, nothing is loaded, webView stays null and no message is
		// scheduled.
		if (TextUtils.isEmpty(appUrl)) {
			return;
		}

		if (appUrl.contains("?") && appUrl.lastIndexOf("?") < appUrl.length() - 1) {
			query = appUrl.substring(appUrl.lastIndexOf("?") + 1);
		} else {
			query = "";
		}

		webView = findViewById(R.id.wv_loading);
		loadingPanel = findViewById(R.id.llyt_loading_panel_waiting);
		loadingPanel.setVisibility(View.VISIBLE);

		// The message's what value is not inspected; any delivery leads to loadPage. The handler
		// was created on the main thread, so setupWebClients below runs before the delayed load.
		handler.sendEmptyMessageDelayed(-1, 100);
		setupWebClients();
	}

	private void loadPageIfReady() {
		if (webView == null) return;

		loadPage();
	}

	private void setupWebClients() {
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView webView, int progress) {
				// The loading panel hides once progress reaches 75, before the page has fully
				// loaded.
				if (progress >= 75) {
					loadingPanel.setVisibility(View.INVISIBLE);
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				loadingPanel.setVisibility(View.INVISIBLE);
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadPage() {
		if (webView == null) return;

		webView.setWebViewClient(new UrlOverrideClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.resumeTimers();

		// Values are gathered on the shared RequestEncrypt instance, serialised by toJsonParam2,
		// URL-encoded, and sent as the form field "param".
		RequestEncrypt.getInstance().init();
		RequestEncrypt.getInstance().put("para1", PremiumBoxApplication.getInstance().getUserTag());
		RequestEncrypt.getInstance().put("para2", PremiumBoxApplication.getInstance().getSourceUrl());
		RequestEncrypt.getInstance().put("version", PremiumBoxApplication.getInstance().getVersionName());
		try {
			String param = "param=" + URLEncoder.encode(RequestEncrypt.getInstance().toJsonParam2(), "UTF-8");

			byte[] encode_param = EncodingUtils.getBytes(param, "BASE64");
			webView.postUrl(appUrl, encode_param);
		} catch (Exception e) {}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advertising_webview);
		context = this;

		loadAppUrl();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen at once rather than stepping back through the web page history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class UrlOverrideClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// After finish, the call still falls through to the default handling below.
			if (url.contains("close://about")) {
				finish();
			} else if (url.contains("dontshow://about")) {
				dontShowAgain = !dontShowAgain;
				if (!TextUtils.isEmpty(query)) {
					PrefsUtils.setBoolean(context, "PremiumBox", query, dontShowAgain);
				}
				// Runs on every dontshow link, whether or not the flag was stored.
				PremiumBoxApplication.getInstance().setCacheFlag(true);
			} else if (url.endsWith("target=_external")) {
				AppUtils.openExternalLink(context, url);
				// Returning true stops the WebView from loading a link that has already been
				// handed to an outside app.
				return true;
			}
			// The default WebViewClient returns false, so the WebView loads every other link
			// itself.
			return super.shouldOverrideUrlLoading(view, url);
		}

	}
}
