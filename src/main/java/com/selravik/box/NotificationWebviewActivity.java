/*
 * Shows a web page for the URL in the "WebViewUrl" extra, fetched by an HTTP POST rather than
 * loaded directly by the WebView. init shows a loading panel and posts a delayed message to
 * MyHandler, which calls loadWebUrlToView. setWebView enables JavaScript, installs
 * NotificationWebClient and starts LoadPostUrlTask, which posts values from RequestEncrypt and the
 * application and hands the response text to the WebView. The loading panel hides once progress
 * reaches 75 or an error is reported. Link taps either finish the activity on the close marker or
 * are passed to other apps with ACTION_VIEW.
 */
package com.selravik.box;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.movie.encryption.RequestEncrypt;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.utils.UIUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class NotificationWebviewActivity extends Activity {

    private RelativeLayout	    m_r_layout_loading 			= null;		// 页面加载状态
    private WebView m_wvNotification = null;

    private String                  m_strUrl = "";
    // Handler that starts loading the page shortly after creation
    private final MyHandler 	    mHandler 					= new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_webview);
        init();
    }

    private void init() {
        // A missing or empty URL finishes the activity before the handler is scheduled, so no
        // request is made.
        m_strUrl = getIntent().getStringExtra("WebViewUrl");
        if (TextUtils.isEmpty(m_strUrl)) {
            finish();
            return;
        }

        m_r_layout_loading = findViewById(R.id.r_layout_loading_panel_waiting);
        m_r_layout_loading.setVisibility(View.VISIBLE);
        // handleMessage ignores the message code; the message runs on the main thread after init
        // returns, so m_wvNotification is already assigned when the load starts.
        mHandler.sendEmptyMessageDelayed(-1, 100);

        m_wvNotification = findViewById(R.id.wv_loading);
        m_wvNotification.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The panel hides at 75% progress rather than waiting for the page to finish.
                if (newProgress >= 75) m_r_layout_loading.setVisibility(View.INVISIBLE);
            }
        });

        // setWebView later replaces this client with NotificationWebClient, so this error handler
        // applies only until the load starts.
        m_wvNotification.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                m_r_layout_loading.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes the activity instead of going back in the WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void loadWebUrlToView() {
        if (m_wvNotification == null) return;

        setWebView(m_strUrl);
    }

    private void setWebView(String strVideoUrl) {
        if (m_wvNotification == null) return;

        m_wvNotification.setWebViewClient(new NotificationWebClient());

        WebSettings setting = m_wvNotification.getSettings();
        if (setting != null) {
            setting.setJavaScriptEnabled(true);
        }
        m_wvNotification.resumeTimers();

        // The URL is passed as the task's only parameter.
        UIUtils.executeAsyncTask(new LoadPostUrlTask(this), new String[]{strVideoUrl});
    }

    /**
     * Holds the activity weakly so a pending request does not keep a finished activity alive; the
     * fields are written in the background and read in onPostExecute.
     */
    private static class LoadPostUrlTask extends AsyncTask<String, Void, Boolean> {
        private final WeakReference<NotificationWebviewActivity> weakReference;
        private String	m_content		= "";
        private String	m_full_url		= "";

        LoadPostUrlTask(NotificationWebviewActivity act) {
            weakReference = new WeakReference<>(act);
        }

        @Override
        protected void onPostExecute(Boolean post_result) {
            NotificationWebviewActivity activity = weakReference.get();
            if (activity != null) {
                // The full URL is the base so relative links resolve against it; the result flag
                // is not checked, so a failed request loads the empty initial content.
                activity.m_wvNotification.loadDataWithBaseURL(m_full_url, m_content, "text/html", "UTF-8", null);
            }
            super.onPostExecute(post_result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            m_full_url = params[0];
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost 	= new HttpPost(m_full_url);

            HttpResponse response;
            try {
                RequestEncrypt.getInstance().init();
                RequestEncrypt.getInstance().put("para1", PremiumBoxApplication.getContext().getHID());
                RequestEncrypt.getInstance().put("para2", PremiumBoxApplication.getContext().getUidHid());
                RequestEncrypt.getInstance().put("version", PremiumBoxApplication.getContext().getVersion());
                List<NameValuePair> param = new ArrayList<>(1);
                // The form body carries a single field, "param", holding RequestEncrypt's JSON
                // output.
                param.add(new BasicNameValuePair("param", RequestEncrypt.getInstance().toJsonParam2()));
                httppost.setEntity(new UrlEncodedFormEntity(param));
                response = httpclient.execute(httppost);
                StringBuilder sb = new StringBuilder();
                BufferedReader bufferedReader =  new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String strLine;

                // Lines are re-joined with "\n", so the original line endings are normalised.
                while ((strLine = bufferedReader.readLine()) != null) {
                    sb.append(strLine);
                    sb.append("\n");
                }
                bufferedReader.close();

                m_content = sb.toString();
            } catch(Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // The connection manager is shut down whether the request succeeds or fails.
                httpclient.getConnectionManager().shutdown();
            }

            return true;
        }
    }

    private class NotificationWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL containing the close marker finishes the activity; returning true stops the
            // WebView from navigating itself to any URL.
            if(url.contains("close://about")) {
                finish();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // When no app can handle the link, the tap is ignored.
                    e.printStackTrace();
                }
            }

            return true;
        }
    }

    /**
     * Holds the activity weakly; a message arriving after it has been collected does nothing.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<NotificationWebviewActivity> mActivity;

        MyHandler(NotificationWebviewActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg){
            NotificationWebviewActivity activity = mActivity.get();
            if(activity != null){
                activity.loadWebUrlToView();
            }
        }
    }
}
