/*
 * Shows the Twitter web "intent/tweet" page in a WebView, prefilled with the message from the
 * intent. TweetWebViewClient shows a progress dialog when session or tweet pages start loading,
 * hides it and reveals the WebView when a page finishes, and closes on load errors. When the page
 * sends a request whose URL contains "CreateTweet", it broadcasts a success action limited to the
 * app's package, shows a toast and finishes. A tap outside the WebView or the back key also closes
 * it, and the pageLoaded flag decides whether cancelling the dialog closes the activity too.
 */
package com.selravik.box.activity.setting;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.selravik.box.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TwitterWebActivity extends AppCompatActivity {

    private boolean pageLoaded = false;
    private WebView webView;
    private ProgressDialog progressDialog;

    /**
     * On each press, the WebView's on-screen rectangle is rebuilt and any touch outside it closes
     * the activity; e.g. a view at (100, 200) of size 800x600 spans (100, 200) to (900, 800), so a
     * tap at (50, 300) finishes. The event is still dispatched afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int positionInWindow[] = new int[2];
            webView.getLocationOnScreen(positionInWindow);
            Rect rect = new Rect(positionInWindow[0], positionInWindow[1], positionInWindow[0] + webView.getWidth(), positionInWindow[1] + webView.getHeight());
            if (!rect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                finish();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_web);
        webView = (WebView) findViewById(R.id.TwitterWebView);
        progressDialog = new ProgressDialog(this);
        WebSettings webSettings = webView.getSettings();

        webSettings.setSupportZoom(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new TweetWebViewClient());

        Intent intent = this.getIntent();
        String message = "";
        try {
            // The message is URL-encoded for the query string, e.g. "hi there" becomes "hi+there";
            // a missing extra makes encode throw, the generic catch logs it, and the page loads
            // with empty text.
            message = URLEncoder.encode(intent.getStringExtra("twitterMessage"), "UTF-8");
            intent.getStringExtra("twitterImagePath");
        } catch (UnsupportedEncodingException e) {
            Log.e("TwitterActivity", "UnsupportedEncodingException " + e.getMessage());
        } catch (Exception e) {
            Log.e("TwitterActivity", "Exception " + e.getMessage());
        }

        webView.loadUrl("https://twitter.com/intent/tweet?text=" + message + "&lang=jp");

        // Prepare ProgressDialog settings
        progressDialog.setMessage("Please waiting");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog before any page has finished closes the activity; after a
                // load it only dismisses the dialog.
                if (isPageLoaded()) { return; }
                else finish();
            }
        });
    }

    private class TweetWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // The flag is set before the dialog is cancelled, so the cancel listener sees a loaded
            // page and does not finish the activity.
            pageLoaded = true;
            // Hide the progress dialog
            // Show the webview
            if (progressDialog.isShowing()) progressDialog.cancel();
            webView.setVisibility(View.VISIBLE);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Display sign in progress dialog
            if (url.contains("twitter.com/intent/session") || url.contains("twitter.com/intent/tweet")) {
                progressDialog.show();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hide progress dialog if any error
            progressDialog.cancel();
            Toast.makeText(TwitterWebActivity.this, "Error has occured. Please retry it.", Toast.LENGTH_LONG).show();
            finish();

        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // WebView calls this off the main thread, so the toast and finish are posted to a
            // main-looper handler; each request that matches posts its own runnable.
            final String url = request.getUrl().toString();
            if (url.contains("CreateTweet")) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        /* Notify the app that the tweet was posted */
                        Intent intent = new Intent("com.selravik.box.tweet.success").setPackage("com.selravik.box");
                        sendBroadcast(intent);
                        Toast.makeText(TwitterWebActivity.this, "Successfully posted!", Toast.LENGTH_LONG).show();

                        finish();
                    }
                };
                mainHandler.post(myRunnable);
            }
            // Returning the default response lets the tweet request continue unchanged; the
            // interception only observes it.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clean up webview resources
        webView.destroy();
    }

    /**
     * Return true when webpage is loaded
     */
    private boolean isPageLoaded() {
        return pageLoaded;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Back closes the activity directly and consumes the event, without going back through
        // WebView history; other keys get default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            this.finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }
}
