/*
 * Shows a web page whose address comes from the application config value "app_url", and handles
 * special links the page uses to close itself or to toggle a "don't show" flag. onCreate calls
 * init, which reads the URL, takes the app id from it, shows a loading panel, installs progress
 * and error clients and schedules a delayed message. MyHandler gets that message and calls
 * loadWebUrlToView, which swaps in AdvertisingWebClient, enables JavaScript and posts encrypted
 * device parameters to the URL.
 */
package com.selravik.box;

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

import com.movie.encryption.RequestEncrypt;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.utils.PreferenceUtils;
import com.selravik.box.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;

public class AdvertisingWebviewActivity extends Activity {

	private Context m_Context = null;
	private WebView m_wvAdvertising = null;
	private LinearLayout m_llytLoadingPanelWaiting = null;
	private String m_strUrl = "";
	private String m_strAppId = "";
	private boolean m_bDontShowMore = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advertising_webview);
		m_Context = this;
		init();
	}
	
	private void init() {
		m_strUrl = PremiumBoxApplication.getContext().getConfigExtraValue("app_url", "");
		
		// With no configured URL this returns before any view is looked up or any load is
		// scheduled, so the page is never requested.
		if(TextUtils.isEmpty(m_strUrl)) { return; }
		
		// The app id is whatever follows the last '?': "a/b?x1" gives "x1", while "a/b?" or a URL
		// with no '?' gives an empty id.
		if(m_strUrl.contains("?") && (m_strUrl.lastIndexOf("?") < m_strUrl.length() - 1)) {
			m_strAppId = m_strUrl.substring(m_strUrl.lastIndexOf("?") + 1);
		} else {
			m_strAppId = "";
		}
		
		m_wvAdvertising = (WebView) findViewById(R.id.wv_loading);
		
		m_llytLoadingPanelWaiting = (LinearLayout) findViewById(R.id.llyt_loading_panel_waiting);
		m_llytLoadingPanelWaiting.setVisibility(View.VISIBLE);
		
		// The message's what value is not checked by MyHandler, so any message starts the load,
		// here about 100 ms after init.
		mHandler.sendEmptyMessageDelayed(-1, 100);
		
		setWebProgress();
	}


	private void setWebProgress() {
		m_wvAdvertising.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The panel is hidden at 75 percent progress rather than on page finish.
				if(newProgress >= 75) {
					m_llytLoadingPanelWaiting.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		// This client is replaced by AdvertisingWebClient once the delayed load runs, so this
		// error handler only applies until then.
		m_wvAdvertising.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				m_llytLoadingPanelWaiting.setVisibility(View.INVISIBLE);
			}
		});
	}


	private void loadWebUrlToView() {
		if(m_wvAdvertising == null) { return; }
		
		setWebView();
	}

	private void setWebView() {
		if(m_wvAdvertising == null) { return; }
		
		m_wvAdvertising.setWebViewClient(new AdvertisingWebClient());
		m_wvAdvertising.getSettings().setJavaScriptEnabled(true);
		m_wvAdvertising.resumeTimers();
		
		// All four calls use one shared instance, and init runs before the puts that toJsonParam2
		// then reads.
		RequestEncrypt.getInstance().init();
		RequestEncrypt.getInstance().put("para1", PremiumBoxApplication.getContext().getHID());
		RequestEncrypt.getInstance().put("para2", PremiumBoxApplication.getContext().getUidHid());
		RequestEncrypt.getInstance().put("version", PremiumBoxApplication.getContext().getVersion());
		try {
			String param = "";
			// The POST body is the single form field "param" holding the URL-encoded JSON string.
			param += "param=" + URLEncoder.encode(RequestEncrypt.getInstance().toJsonParam2(), "UTF-8");
			m_wvAdvertising.postUrl(m_strUrl, org.apache.http.util.EncodingUtils.getBytes(param, "BASE64"));
		} catch (Exception e) {}
	}

	public class AdvertisingWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Matching uses contains, so these markers are found anywhere in the URL, not only as
			// its scheme.
			if(url.contains("close://about")) {
				finish();
			} else if(url.contains("dontshow://about")) {
				// Each tap flips the flag. It is stored under the app id in "PremiumBox" only when
				// an id exists, but the application flag is set either way.
				m_bDontShowMore = !m_bDontShowMore;
				if(!TextUtils.isEmpty(m_strAppId)) {
					PreferenceUtils.saveBoolPref(m_Context, "PremiumBox",
							m_strAppId, m_bDontShowMore);
				}
				PremiumBoxApplication.getContext().setAdvertisingWebviewShow(true);
			} else if(url.endsWith("target=_external")) {
				UIUtils.startExternWebUrl(m_Context, url);
				
				// Returning true keeps the WebView from also loading the external link.
				return true;
			}
			
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity instead of navigating the WebView's history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * A weak reference lets a pending message skip the load if the activity has already been
	 * collected.
	 */
	private static class MyHandler extends Handler {  
		private final WeakReference<AdvertisingWebviewActivity> mActivity;  

		MyHandler(AdvertisingWebviewActivity activity) {  
			mActivity = new WeakReference<AdvertisingWebviewActivity>(activity);  
		}  

		@Override  
		public void handleMessage(Message msg) {
			AdvertisingWebviewActivity activity = mActivity.get();  
			if(activity != null) {
				activity.loadWebUrlToView(); 
			}
		}
	}
	
	private final MyHandler mHandler = new MyHandler(this);
}
