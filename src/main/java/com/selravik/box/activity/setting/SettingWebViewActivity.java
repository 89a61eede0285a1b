/*
 * Shows one of several settings web pages, chosen by the intent extra "WebViewType", under a
 * toolbar title that matches it. onCreate picks the title and URL, then init binds the views and
 * posts a delayed message to ReloadHandler, whose handler calls refreshPage. For type 1 with no
 * user tag yet, refreshPage keeps re-posting itself until a tag is present; otherwise loadContent
 * runs. Type 1 content is fetched by PageLoadTask with an encrypted POST and shown as HTML, while
 * other types load the URL directly. The loading panel is shown on each refresh and hidden by load
 * progress, an error or a failed fetch.
 */
package com.selravik.box.activity.setting;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.movie.encryption.RequestEncrypt;
import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.application.PremiumBoxApplication;

import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import app.browser2.AppUtils;

import cz.msebera.android.httpclient.client.HttpClient;

import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;

import cz.msebera.android.httpclient.HttpResponse;

import server.ServerConfig;

public class SettingWebViewActivity extends BaseActivity {
    private WebView webView = null;         //! WebView
    private LinearLayout loadingPanel = null;
    private int webViewType = 0;
    private String url = "";
    private final ReloadHandler handler = new ReloadHandler(this);

    /**
     * Returns 1 for Japanese, 2 for Chinese and 0 for any other language; onCreate only tests for
     * 1, so a "zh" device gets index 2 but the same default pages as index 0.
     */
    private int getLanguageIndex() {
        boolean isJP = Locale.getDefault().getLanguage().equals("ja");
        boolean isCN = Locale.getDefault().getLanguage().equals("zh");
        if (isJP) {
            return 1;
        } else if (isCN) {
            return 2;
        } else {
            return 0;
        }
    }

    private void init() {

        webView = (WebView) this.findViewById(R.id.wv_loading);
        loadingPanel = (LinearLayout) this.findViewById(R.id.llyt_loading_panel_waiting);
        // The message's what value is ignored by ReloadHandler; any message triggers refreshPage
        // after 100 ms, once the views above are bound and the clients below are set.
        handler.sendEmptyMessageDelayed(-1, 100);

        /* Set the chrome and client of webview */
        setupWebClients();
    }

    private void onBackClick(View v) {
        this.finish();
    }

    private void refreshPage() {
        if (webView == null) return;
        loadingPanel.setVisibility(View.VISIBLE);

        // Type 1 needs the user tag as "para1", so while it is empty the refresh is re-posted
        // every 2000 ms with no retry limit, and the panel stays visible meanwhile.
        if (TextUtils.isEmpty(PremiumBoxApplication.getInstance().getUserTag()) && webViewType == 1) {       //! FAQ
            /* Retry later while para1 is not yet available */
            handler.sendEmptyMessageDelayed(-1, 2000);
        } else {
            loadContent();
        }
    }

    private void setupWebClients() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProg) {
                // The panel is hidden at 75% progress, before the page has fully loaded.
                if (newProg >= 75) {
                    getLoadingPanel(SettingWebViewActivity.this).setVisibility(View.INVISIBLE);
                }
            }
        });
        // loadContent later swaps in ExternalLinkClient, so this error handler only applies until
        // the first load starts.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                getLoadingPanel(SettingWebViewActivity.this).setVisibility(View.INVISIBLE);
            }

        });
    }

    /**
     * Static and holding only a weak reference, so a running request does not keep a closed
     * activity in memory.
     */
    private static class PageLoadTask extends AsyncTask<String, Void, Boolean> {
        private String html = "";
        private String url = "";
        /* All will leak just use weak reference */
        private final WeakReference<SettingWebViewActivity> activityRef;

        PageLoadTask(SettingWebViewActivity act) {
            activityRef = new WeakReference<>(act);
        }

        @Override
        protected Boolean doInBackground(String[] args) {
            // Post the encrypted parameters to the page
            url = args[0];

            HttpClient httpExe = new DefaultHttpClient();
            HttpEntityEnclosingRequestBase httpPost = new HttpPost(url);

            try {
                // The shared RequestEncrypt instance is reset with init before the three keys are
                // added, and toJsonParam2 then serializes them into the single form field "param".
                RequestEncrypt.getInstance().init();
                RequestEncrypt.getInstance().put("para1", PremiumBoxApplication.getInstance().getUserTag());
                RequestEncrypt.getInstance().put("para2", PremiumBoxApplication.getInstance().getSourceUrl());
                RequestEncrypt.getInstance().put("version", PremiumBoxApplication.getInstance().getVersionName());
                List nameValuePairs = new ArrayList<>(1);
                nameValuePairs.add(new BasicNameValuePair("param", RequestEncrypt.getInstance().toJsonParam2()));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpExe.execute(httpPost);
                StringBuilder str = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each line gets "\n" appended, so the HTML ends with a newline even when
                        // the body did not.
                        str.append(line).append("\n");
                    }
                }

                html = str.toString();
            } catch (Exception ignored) {
                // Any failure, network or encoding, yields false and leaves html empty; the
                // finally block still shuts down the connection manager.
                return false;
            } finally {
                httpExe.getConnectionManager().shutdown();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean r) {
            SettingWebViewActivity activity = activityRef.get();
            if (activity != null) {
                if (Boolean.TRUE.equals(r)) {
                    // The request URL is used as the base URL so relative links and resources in
                    // the returned HTML resolve against the posted page.
                    getWebView(activity).loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
                } else {
                    // A failed fetch hides the panel and shows a short error toast; if the
                    // activity has been collected, the result is dropped silently.
                    getLoadingPanel(activity).setVisibility(View.INVISIBLE);
                    Toast.makeText(activity, R.string.title_error, Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(r);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Handle to refresh current activity
     */
    private static class ReloadHandler extends Handler {
        private final WeakReference<SettingWebViewActivity> activityRef;

        ReloadHandler(SettingWebViewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Refreshes only while the activity is still reachable through the weak reference.
            SettingWebViewActivity activity = activityRef.get();
            if (activity != null) {
                handleRefresh(activity);
            }
        }
    }

    /**
     * Every link the user follows is handed to an ACTION_VIEW intent and true is returned, so the
     * WebView itself never navigates away; if no app can handle the link, the exception is printed
     * and nothing happens.
     */
    private class ExternalLinkClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent launchBrowser = new Intent("android.intent.action.VIEW", Uri.parse(url));
            try {
                startActivity(launchBrowser);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            return true;
        }

    }

    /**
     * Static accessors used by the nested task, handler and chrome client to reach the activity's
     * views and refresh.
     */
    private static LinearLayout getLoadingPanel(SettingWebViewActivity activity) {
        return activity.loadingPanel;
    }

    private static WebView getWebView(SettingWebViewActivity activity) {
        return activity.webView;
    }

    private static void handleRefresh(SettingWebViewActivity activity) {
        activity.refreshPage();
    }

    private void loadContent() {
        if (webView == null) return;
        // Replaces the client set in setupWebClients, so links open externally from here on.
        webView.setWebViewClient(new ExternalLinkClient());

        @SuppressLint("SetJavaScriptEnabled") WebSettings settings = webView.getSettings();
        if (settings != null) settings.setJavaScriptEnabled(true);
        // WebView timers are paused and resumed for all WebViews in the process, so this restarts
        // JavaScript timers that may have been paused elsewhere.
        webView.resumeTimers();

        if (webViewType == 1) {     //! Setting FAQ page
            // Only the FAQ type goes through the POST task; every other type, including custom
            // URLs, loads by plain GET.
            AppUtils.executeAsync(new PageLoadTask(this), new String[]{url});
        } else {
            webView.loadUrl(url);
        }
    }

    public void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(v -> onBackClick(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_webview);

        int languageIndex = getLanguageIndex();
        Intent intent = getIntent();
        // With no intent there is no page type or URL to show, so the activity closes before
        // touching the views.
        if (intent == null) {
            finish();
            return;
        }

        // A missing extra defaults to 0, the terms page.
        webViewType = intent.getIntExtra("WebViewType", 0);
        switch (webViewType) {
            case 0: //! MENU_TERMS_OF_SERVICE_ITEM:
                toolbarTitle.setText(getString(R.string.label_setting_terms_of_service));
                url = app.getConfigString("terms_url", "");
                if (TextUtils.isEmpty(url)) {
                    // Falls back to a page under the server base URL when the config has none,
                    // e.g. index 1 gives base + "/user/pb_ja.html" and index 0 or 2 gives base +
                    // "/user/pb.html".
                    url = (ServerConfig.getBaseUrl() + (languageIndex == 1 ? "/user/pb_ja.html" : "/user/pb.html"));
                }
                break;

            case 1: //! MENU_ENQUIRY_ITEM:
                toolbarTitle.setText(getString(R.string.label_setting_question_answer));

                url = app.getConfigString("enquiry_url", "");
                if (TextUtils.isEmpty(url)) {
                    url = (ServerConfig.getBaseUrl() + (languageIndex == 1 ? "/user/bbs_ja.php" : "/user/bbs.php"));
                }
                break;
            case 2: //! MENU_HELP:
                toolbarTitle.setText(getString(R.string.label_setting_help));
                // Help and privacy have no fallback, so an empty config value leaves url empty; a
                // type outside 0 to 4 also keeps the empty url and the default title.
                url = app.getConfigString("help_url", "");
                break;
            case 3: //! MENU_PRIVACY:
                toolbarTitle.setText(getString(R.string.label_setting_privacy));
                url = app.getConfigString("privacy_url", "");
                break;
            case 4:
                // Type 4 takes both URL and title from the intent, with the app name as title when
                // "WebViewTitle" is missing or empty.
                url = intent.getStringExtra("WebViewUrl");
                toolbarTitle.setText(TextUtils.isEmpty(intent.getStringExtra("WebViewTitle")) ? getString(R.string.app_name) : intent.getStringExtra("WebViewTitle"));
                break;
        }

        this.setupToolbar();
        // init must come after the URL is chosen, because its delayed refresh loads the url field.
        this.init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        // The shared extra menu item is turned into a reload button; selecting it runs
        // refreshPage.
        otherMenuItem.setIcon(R.drawable.header_btn_reloading);
        otherMenuItem.setVisible(true);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.other_action) {
            // The event is still passed to the base class after reloading, so its own handling of
            // other items is kept.
            refreshPage();
        }
        return super.onOptionsItemSelected(item);
    }
}
