/*
 * Exposes methods to JavaScript in a WebView so page scripts can report a found media URL,
 * extracted page source, a failed search or a message to show as a toast. Each report except the
 * toast becomes a broadcast limited to one package, and URL reports carry the page index given at
 * construction. extractUrl and showElement share currentUrl, so once either has sent a URL, a
 * later report of that same URL from either method is dropped until setCurrentUrl changes it.
 */
package app.browser3;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import app.browser2.AppUtils;

public class MediaCaptureBridge {
    private final Context context;
    /**
     * Last URL reported or set. It starts empty, so the first non-empty URL always differs from it
     * and gets sent.
     */
    private String currentUrl = "";
    private final int webpageIndex;

    MediaCaptureBridge(Context ctx, final int index) {
        context = ctx;
        webpageIndex = index;
    }

    /**
     * Setting this to a page's URL suppresses later reports for that URL. The value must not be
     * null, because both report methods call equalsIgnoreCase on it.
     */
    public void setCurrentUrl(String url) {
        currentUrl = url;
    }

    @JavascriptInterface
    public void extractUrl(String pageUrl, String source) {
        if (!TextUtils.isEmpty(pageUrl) && !TextUtils.isEmpty(source) && !currentUrl.equalsIgnoreCase(pageUrl)) {
            currentUrl = pageUrl;
            Intent i = new Intent("com.selravik.box.url.extract.start");
            i.setPackage("com.selravik.box");
            i.putExtra("url", currentUrl);
            i.putExtra("content", source);
            i.putExtra("webpage_index", webpageIndex);
            context.sendBroadcast(i);
        }
    }

    @JavascriptInterface
    public void notFoundContent() {
        context.sendBroadcast(new Intent("com.selravik.box.media.capture.failed").setPackage("com.selravik.box"));
    }

    @JavascriptInterface
    public void showElement(String pageUrl, String title) {
        // Only the URL is required. An empty or null title is still sent.
        if (TextUtils.isEmpty(pageUrl)) {
            return;
        }
        if (!currentUrl.equalsIgnoreCase(pageUrl)) {
            currentUrl = pageUrl;
            Intent intent = new Intent("com.selravik.box.media.captured");
            intent.setPackage("com.selravik.box");
            intent.putExtra("url", currentUrl);
            intent.putExtra("title", title);
            intent.putExtra("webpage_index", webpageIndex);
            context.sendBroadcast(intent);
        }
    }

    @JavascriptInterface
    public void showToast(String message) {
        AppUtils.showToast(context, message, Toast.LENGTH_SHORT);
    }
}
