/*
 * Callback contract from a web view tab to its controller: page load start, progress and finish,
 * URL and title changes, window creation and closing, custom full-screen views, search bar
 * visibility, favicon and image downloads.
 */
package app.callback;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

/**
 * What a BrowserTab (the WebView) tells its tab controller, BrowserTab2.
 */
public interface BrowserController {
    void onPageStarted();

    void onPageFinished();

    void onProgressChanged(int progress);

    void onUrlChanged(String newUrl);

    void onCreateWindow(boolean isDialog, Message resultMsg);

    View getCustomView();

    void onHideCustomView();

    boolean isSuggestionsEnabled();

    void onCloseWindow();

    void onPageInfoChanged(String title, String url);

    void onWebViewReady(WebView webView);

    void update();

    /**
     * Its answer arrives later through WebViewHandler.
     */
    void requestFocusNode();

    Bitmap getFavicon();

    void onDownloadImage(String imageUrl);

    void showSearchBar();

    void hideSearchBar();

    void onTap();
}
