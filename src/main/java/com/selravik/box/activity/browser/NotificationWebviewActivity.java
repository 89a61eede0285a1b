/*
 * Opens a page whose address arrives in the WebViewUrl extra, fetching it with an HTTP POST and
 * rendering the returned HTML in a WebView. setupWebView reads the URL, finishing at once when it
 * is empty, shows the loading panel and posts a message that reaches handleLoadRequest and then
 * loadUrl 100 ms later. loadUrl installs UrlOverrideClient, enables JavaScript and starts
 * FetchContentTask, whose HTML is loaded with the request URL as base or, on failure, the panel is
 * hidden and an error toast shown. Link taps in the page either close the screen or open the link
 * in another app.
 */
package com.selravik.box.activity.browser;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.movie.encryption.RequestEncrypt;
import com.selravik.box.R;
import com.selravik.box.application.PremiumBoxApplication;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.theme.ThemeColors;

import app.browser2.AppUtils;

public class NotificationWebviewActivity extends Activity {

    private String url = "";
    private RelativeLayout loadingPanel;
    private WebView webView;
    /**
     * Starts the load when the delayed message arrives; it holds the activity weakly, so a pending
     * message does not keep a closed activity alive.
     */
    private final NotificationWebviewActivity.LoadHandler handler = new NotificationWebviewActivity.LoadHandler(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeColors.applyTheme(this, ThemeColors.getTheme(this));
        setContentView(R.layout.activity_notification_webview);
        setupWebView();
    }

    private void setupWebView() {
        url = getIntent().getStringExtra("WebViewUrl");
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        loadingPanel = findViewById(R.id.r_layout_loading_panel_waiting);
        loadingPanel.setVisibility(View.VISIBLE);
        // The message code is not inspected; the 100 ms delay defers the load until after onCreate
        // has returned.
        handler.sendEmptyMessageDelayed(-1, 100);
        webView = (WebView) findViewById(R.id.wv_loading);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The panel hides once progress reaches 75 percent rather than waiting for 100.
                if (progress >= 75) {
                    loadingPanel.setVisibility(View.INVISIBLE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadingPanel.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void handleLoadRequest() {
        if (webView == null)
            return;
        loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadUrl(String url) {
        if (webView == null)
            return;

        // Replaces the client set in setupWebView, so from here on link handling goes through
        // UrlOverrideClient.
        webView.setWebViewClient(new UrlOverrideClient());
        WebSettings webSettings = webView.getSettings();
        if (webSettings != null) {
            webSettings.setJavaScriptEnabled(true);
        }
        // resumeTimers resumes JavaScript timers for WebViews in the process.
        webView.resumeTimers();

        FetchContentTask executor = new FetchContentTask(this);
        AppUtils.executeAsync(executor, new String[]{url});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly instead of navigating back in the WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class UrlOverrideClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("close://about")) {
                finish();
            } else {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Always true, so the WebView never navigates by itself; a URL with no app to handle
            // it is only logged.
            return true;
        }

    }

    private static class FetchContentTask extends AsyncTask<String, Void, Boolean> {
        private final WeakReference<NotificationWebviewActivity> activityRef;
        private String requestUrl = "";
        private String content = "";

        FetchContentTask(NotificationWebviewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            requestUrl = strings[0];

            // Each run creates its own client, and the finally block shuts its connection manager
            // down on success and failure alike.
            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(requestUrl);
            try {

                RequestEncrypt.getInstance().init();
                RequestEncrypt.getInstance().put("para1", PremiumBoxApplication.getInstance().getUserTag());
                RequestEncrypt.getInstance().put("para2", PremiumBoxApplication.getInstance().getSourceUrl());
                RequestEncrypt.getInstance().put("version", PremiumBoxApplication.getInstance().getVersionName());
                List<BasicNameValuePair> params = new ArrayList<>(1);
                // The single form field "param" carries the value RequestEncrypt builds from the
                // three values put above.
                params.add(new BasicNameValuePair("param", RequestEncrypt.getInstance().toJsonParam2()));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
                request.setEntity(entity);

                HttpResponse response = client.execute(request);

                StringBuilder ret = new StringBuilder();
                BufferedReader input = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                String line;
                // Lines are rejoined with "\n", so the response's own line endings are not kept.
                while ((line = input.readLine()) != null) {
                    ret.append(line).append("\n");
                }
                input.close();
                content = ret.toString();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, such as a network error, returns false, which onPostExecute turns
                // into the error toast.
                return false;
            } finally {
                client.getConnectionManager().shutdown();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            NotificationWebviewActivity activity = activityRef.get();
            if (activity != null && Boolean.TRUE.equals(res)) {
                WebView webView = activity.webView;
                // The request URL is the base, so relative links and resources in the HTML resolve
                // against it.
                webView.loadDataWithBaseURL(requestUrl, content, "text/html", "UTF-8", null);
            } else if (activity != null) {
                activity.loadingPanel.setVisibility(View.INVISIBLE);
                Toast.makeText(activity, R.string.title_error, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(res);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private static class LoadHandler extends Handler {

        private final WeakReference<NotificationWebviewActivity> activityRef;

        LoadHandler(NotificationWebviewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(@NonNull Message msg) {
            NotificationWebviewActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleLoadRequest();
            }
        }
    }
}
