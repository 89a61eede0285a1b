/*
 * Turns an incoming link into a pending URL on the application object, either from the app's own
 * scheme or from plain http(s), then launches the splash screen and finishes.
 */
package com.selravik.box;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.selravik.box.application.PremiumBoxApplication;

public class SchemeActivity extends Activity {

    /**
     * A null intent or an empty scheme returns before launchSplash, and so does a custom-scheme
     * intent with no data. In those cases the activity neither redirects nor finishes. Any other
     * scheme still launches the splash without storing a URL.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String scheme = intent.getScheme();
        
        if (TextUtils.isEmpty(scheme)) {
            return;
        }

        if ("com.selravik.box".equals(scheme)) {
            Uri uri = intent.getData();
            if (uri == null) {
                return;
            }

            String deeplinkUrl = uri.toString();
            // prefixLength is the scheme plus "://", which is 19 characters here, and the link
            // must be longer than that.
            int prefixLength = (scheme + "://").length();
            if (!TextUtils.isEmpty(deeplinkUrl) && deeplinkUrl.length() > prefixLength) {
                // The "com.selravik.box://" prefix is dropped, and the rest is kept only if it is a
                // valid URL; links with nothing after the prefix are ignored.
                deeplinkUrl = deeplinkUrl.substring(prefixLength);
                if (!TextUtils.isEmpty(deeplinkUrl) && URLUtil.isValidUrl(deeplinkUrl)) {
                    PremiumBoxApplication.getInstance().setPendingUrl(deeplinkUrl);
                }
            }
            
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            
            if (intent.getData() != null) {
                
                String url = intent.getData().toString();
                if (!TextUtils.isEmpty(url) && URLUtil.isValidUrl(url)) {
                    PremiumBoxApplication.getInstance().setPendingUrl(url);
                }
                
            }
        }

        launchSplash();
    }

    private void launchSplash() {
        Intent splash = new Intent(this, SplashActivity.class);
        splash.setAction(Intent.ACTION_MAIN);
        splash.addCategory(Intent.CATEGORY_LAUNCHER);
        // The splash is started like a launcher start, in a new task, and this activity then
        // finishes so it is not left behind.
        splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(splash);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        
        // An already running instance handles each new link the same way onCreate does, storing
        // the URL and relaunching the splash.
        handleIntent(intent);
        
        super.onNewIntent(intent);
    }

}
