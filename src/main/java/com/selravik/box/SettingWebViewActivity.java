/*
 * Shows one web page in a WebView, chosen by the integer WebViewType extra: four page kinds whose
 * URLs come from app config (two with a server fallback), plus type 4 with a URL and title
 * supplied by the caller. onCreate fixes the URL and title, then init posts a delayed message to
 * MyHandler, which calls loadWebUrlToView. That method shows the spinner and either re-posts
 * itself every 2 s while the HID is empty on type 1, or calls setWebView. Type 1 is fetched by an
 * HTTP POST in LoadPostUrlTask and rendered from the returned HTML; other types load their URL
 * directly, and links tapped inside any page open in an external app.
 */
package com.selravik.box;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import com.movie.encryption.RequestEncrypt;
import com.selravik.box.application.Constant;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.utils.UIUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SettingWebViewActivity extends BaseActivity {
	private WebView m_wvLoading = null;
	private LinearLayout m_llytLoadingPanelWaiting = null;
	/**
	 * Page kind from the WebViewType extra; type 1 also switches loading to the POST path.
	 */
	private int m_nType = 0;
	/**
	 * Stays "" for an unknown type, and types 2 and 3 have no fallback when their config key is
	 * missing.
	 */
	private String m_strUrl = "";
	
	/**
	 * Holds the activity only weakly, so delayed load messages do not keep a finished activity
	 * alive.
	 */
	private final MyHandler mHandler = new MyHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_webview);

		// 0 default, 1 Japanese, 2 Chinese; only the value 1 changes a fallback path.
		int localeIndex = getCurrentLanguageLocale();

		Intent intent = getIntent();
		if( intent == null ){
			gotoBackActivity(false);
			return;
		}

		m_nType = intent.getIntExtra("WebViewType", 0);
		switch (m_nType) {
			case 0:
				mNavigationBar.setTitle(getString(R.string.label_setting_terms_of_service));
				// The config value wins; the fallback is the server URL plus a locale path, e.g. a
				// Japanese device gets "/user/pb_ja.html".
				m_strUrl = m_Application.getConfigExtraValue("terms_url", "");
				if( TextUtils.isEmpty(m_strUrl) ){
					m_strUrl = Constant.getServerUrl() + (localeIndex == 1 ? "/user/pb_ja.html" : "/user/pb.html");
				}
				break;
			case 1:
				mNavigationBar.setTitle(getString(R.string.label_setting_question_answer));
				m_strUrl = m_Application.getConfigExtraValue("enquiry_url", "");
				if( TextUtils.isEmpty(m_strUrl) ){
					m_strUrl = Constant.getServerUrl() + (localeIndex == 1 ? "/user/bbs_ja.php" : "/user/bbs.php");
				}
				break;
			case 2:
				mNavigationBar.setTitle(getString(R.string.label_setting_help));
				m_strUrl = m_Application.getConfigExtraValue("help_url", "");
				break;
			case 3:
				mNavigationBar.setTitle(getString(R.string.label_setting_privacy));
				m_strUrl = m_Application.getConfigExtraValue("privacy_url", "");
				break;
			case 4:
				m_strUrl = intent.getStringExtra("WebViewUrl");
				// Uses the WebViewTitle extra, or the app name when it is missing or empty.
				mNavigationBar.setTitle( TextUtils.isEmpty(intent.getStringExtra("WebViewTitle")) ? getString(R.string.app_name) : intent.getStringExtra("WebViewTitle"));
				break;
		}
		
		mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
		mNavigationBar.mTvRight.setVisibility(View.GONE);
		mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
		mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(
				ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()), null, null));
		mNavigationBar.mIvLeft1.setOnClickListener(v -> gotoBackActivity(true));

		mNavigationBar.mIvLeft2.setVisibility(View.VISIBLE);
		mNavigationBar.mIvLeft2.setImageDrawable(new ClickedEffectDrawable(
				ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_reload, getTheme()), null, null));
		// Reload reruns the whole load path, including the spinner and the HID wait for type 1.
		mNavigationBar.mIvLeft2.setOnClickListener(v -> loadWebUrlToView());

		init();
	}

	private void init(){
		m_wvLoading = findViewById(R.id.wv_loading);
		m_llytLoadingPanelWaiting = findViewById(R.id.llyt_loading_panel_waiting);

		// handleMessage ignores msg.what, so any message triggers a load; this first one fires
		// after 100 ms.
		mHandler.sendEmptyMessageDelayed(-1, 100);
		
		setWebProgress();
	}
	
	private void setWebProgress(){
		m_wvLoading.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int progress){
				// The spinner is hidden at 75 % progress, before the page finishes loading.
				if( progress >= 75 ){
					m_llytLoadingPanelWaiting.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		m_wvLoading.setWebViewClient(new WebViewClient(){
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
				m_llytLoadingPanelWaiting.setVisibility(View.INVISIBLE);
			}
		});
		
	}

	private void loadWebUrlToView(){
		if(m_wvLoading == null)
			return;

		m_llytLoadingPanelWaiting.setVisibility(View.VISIBLE);
		String strHid = PremiumBoxApplication.getContext().getHID();
		// The Q&A page is posted with the HID, so wait until it is available
		if( TextUtils.isEmpty(strHid) && (m_nType == 1) ){
			// No retry limit: while the HID stays empty this re-posts every 2000 ms and the
			// spinner stays visible.
			mHandler.sendEmptyMessageDelayed(-1, 2000);
		}else{
			setWebView();
		}
	}

	private void setWebView(){
		if(m_wvLoading == null)
			return;

		// Replaces the client installed by setWebProgress, so from here onReceivedError no longer
		// hides the spinner; the chrome client's 75 % rule still does.
		m_wvLoading.setWebViewClient(new PremiumBoxWebClient());

		WebSettings webSetting = m_wvLoading.getSettings();
		if( webSetting != null ){
			webSetting.setJavaScriptEnabled(true);
		}

		// resumeTimers acts on JavaScript timers for all WebViews in the process, not only this
		// one.
		m_wvLoading.resumeTimers();

		if( m_nType == 1 ){
			// The POST runs off the main thread; the WebView is filled only in onPostExecute.
			UIUtils.executeAsyncTask(new LoadPostUrlTask(this), new String[]{m_strUrl});
		}else{
			m_wvLoading.loadUrl(m_strUrl);
		}
	}

	/**
	 * doInBackground posts the encrypted device values and keeps the response body in m_Content;
	 * onPostExecute loads it into the activity's WebView if the activity is still reachable. The
	 * Boolean result is not checked, so after a failure m_Content is still "" and an empty
	 * document is loaded.
	 */
	private static class LoadPostUrlTask extends AsyncTask<String, Void, Boolean> {
		private String m_Content = "";
		private final WeakReference<SettingWebViewActivity> weakReference;
		private String m_Url = "";

		LoadPostUrlTask(SettingWebViewActivity parent){
			this.weakReference = new WeakReference<>(parent);
		}

	    protected void onPostExecute(Boolean result) {
	    	if(weakReference.get() != null){
				// Using the posted URL as base URL lets relative links and resources in the
				// returned HTML resolve against it.
				weakReference.get().m_wvLoading.loadDataWithBaseURL(m_Url, m_Content, "text/html", "UTF-8", null);
	    	}
	    	super.onPostExecute(result);
	    }

	    protected void onCancelled() {
	    	super.onCancelled();
	    } 

	    protected Boolean doInBackground(String... args) {
	    	m_Url = args[0];

	    	HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(m_Url);
			try{
			    String strInfo = "";
			    // init resets the shared RequestEncrypt instance before the three values are added
			    // and serialized into one string.
			    RequestEncrypt.getInstance().init();
			    RequestEncrypt.getInstance().put("para1", PremiumBoxApplication.getContext().getHID());
			    RequestEncrypt.getInstance().put("para2", PremiumBoxApplication.getContext().getUidHid());
			    RequestEncrypt.getInstance().put("version", PremiumBoxApplication.getContext().getVersion());
			    strInfo = RequestEncrypt.getInstance().toJsonParam2();
			    
			    List<NameValuePair> nameValuePairs =  new ArrayList<>(1);
			    // The whole serialized payload travels as a single form field named param.
			    nameValuePairs.add(new BasicNameValuePair("param", strInfo));
			    post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute(post);
				
			    StringBuilder stringBuilder = new StringBuilder();
	        	BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        	
	        	String line = "";
				// readLine drops line terminators, so each line is rejoined with "\n"; the reader
				// uses the platform default charset.
				while ((line = reader.readLine()) != null)
				{
					stringBuilder.append(line);
					stringBuilder.append("\n");
				} 
				m_Content = stringBuilder.toString();
			}catch(Exception e){
				return Boolean.valueOf(false);
			}finally{
				// Runs on success and on failure, releasing the connection either way.
				httpClient.getConnectionManager().shutdown();
			}
	        return Boolean.valueOf(true);
	    }
	}

	private class PremiumBoxWebClient extends WebViewClient {
		/**
		 * Every navigation inside the page goes to ACTION_VIEW; returning true stops the WebView
		 * loading it itself, even when no app could open it.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try{
				startActivity(intent);
			}catch(ActivityNotFoundException e){
				// no installed app handles this link
			}
			return true;
		}
	}
	
	/**
	 * Only the language codes "ja" and "zh" are recognized; every other locale gives 0.
	 */
	private int getCurrentLanguageLocale(){
		int localeLanguageIndex = 0;

		boolean isJapanese = Locale.getDefault().getLanguage().equals("ja");
		boolean isChina = Locale.getDefault().getLanguage().equals("zh");

		if (isJapanese) {
			localeLanguageIndex = 1;
		} else {
			if (isChina)
				localeLanguageIndex = 2;
		}
		return localeLanguageIndex;
	}
	
	/**
	 * Any message it receives calls loadWebUrlToView; once the activity is collected, messages do
	 * nothing.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<SettingWebViewActivity> mActivity;

		MyHandler(SettingWebViewActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SettingWebViewActivity baseBoxActivity = mActivity.get();
			if (baseBoxActivity != null) {
				baseBoxActivity.loadWebUrlToView();
			}
		}
	}

}
