package app.browser3;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Receives the focused node's link that BrowserTab2.requestFocusNode asks the WebView for, and
 * hands its "src" to the tab's image download.
 */
class WebViewHandler extends Handler {
    private final WeakReference<BrowserTab2> tabRef;

    WebViewHandler(BrowserTab2 tab) {
        super(Looper.getMainLooper());
        tabRef = new WeakReference<>(tab);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        BrowserTab2 tab = tabRef.get();
        if (tab != null) {
            tab.onDownloadImage(msg.getData().getString("src"));
        }
    }
}
