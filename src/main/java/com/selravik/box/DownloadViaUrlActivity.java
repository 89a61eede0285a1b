/*
 * Lets the user type or paste a URL and checks whether it can be downloaded. init registers a
 * broadcast receiver, pre-fills the field from a plain-text or HTML clipboard clip and taps the
 * field after 200 ms. The Done button and the keyboard action both run getValidUrl and then
 * startDownloadViaURL. That shows the loading panel and asks
 * NetworkUtils.guessDownloadableInputUrl to probe the URL. The answer comes back as the
 * "com.selravik.box.download.downloadable.url" broadcast. The receiver hides the panel and either
 * forwards url, mime type, size and title to the next screen or shows an invalid-URL dialog.
 * onDestroy unregisters the receiver.
 */
package com.selravik.box;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.utils.NetworkUtils;

public class DownloadViaUrlActivity extends BaseActivity {

    private EditText m_etURL = null;
    /**
     * The loading panel is visible from the start of a probe until its reply broadcast arrives,
     * and the Done handler ignores taps meanwhile.
     */
    private LinearLayout m_llytLoadingPanelWaiting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_via_url);

        init();
    }
    
    private void init() {
        initNavigationBar();
        // The receiver is registered before any probe can start, so a reply cannot arrive unheard.
        initBroadcastReceiver();

        m_etURL = findViewById(R.id.et_url);
        m_etURL.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strUrl = s.toString();
                showRightButtonOnHeader(strUrl.length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                showRightButtonOnHeader(s.toString().length() > 0);
            }
        });

        m_etURL.setOnEditorActionListener((view, actionId, event) -> {
            if ((actionId == EditorInfo.IME_ACTION_GO) ||
                    (actionId == EditorInfo.IME_ACTION_DONE) ||
                    (actionId == EditorInfo.IME_ACTION_SEARCH) ||
                    (actionId == EditorInfo.IME_ACTION_SEND) ||
                    (actionId == EditorInfo.IME_ACTION_NEXT) ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) ) {
                hideSoftKeyboard(view);
                // If getValidUrl rejects the text it shows a dialog and returns "". That empty
                // string then hits startDownloadViaURL's empty check, which returns before any
                // probe.
                String strReformedURL = getValidUrl(m_etURL.getText().toString());
                startDownloadViaURL(strReformedURL);
                return true;
            }
            return false;
        });

        m_llytLoadingPanelWaiting = findViewById(R.id.llyt_loading_panel_waiting);

        // The button starts disabled; a clipboard paste below fires the watcher and enables it.
        showRightButtonOnHeader(false);
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            // A synthetic down/up pair at (0,0), 200 ms after setup, acts as a tap on the field so
            // that it takes focus.
            m_etURL.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
            m_etURL.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
        }, 200);

        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if ((clipboardManager != null) && clipboardManager.hasPrimaryClip() && (clipboardManager.getPrimaryClip() != null) && (clipboardManager.getPrimaryClipDescription() != null) &&
                (clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) || clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))) {
            // Only the first clip item is used, and any plain-text clip is pasted as is; URL
            // checks happen only on submit.
            ClipData.Item clipData = clipboardManager.getPrimaryClip().getItemAt(0);
            m_etURL.setText(clipData.getText());
        }

        hideSoftKeyboardOutsideOfEditText(findViewById(R.id.lyt_root));
    }

    private void initNavigationBar() {
        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(
                ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()),
                null,
                null));
        mNavigationBar.mIvLeft1.setOnClickListener(view -> {
            gotoBackActivity(true);
        });

        mNavigationBar.mTvLeft.setVisibility(View.GONE);

        mNavigationBar.mTvRight.setVisibility(View.VISIBLE);
        mNavigationBar.mTvTitle.setText(getString(R.string.label_download_from_url));
        mNavigationBar.mTvRight.setText(getString(R.string.label_done));

        mNavigationBar.mTvRight.setOnClickListener(view -> {
            if (m_llytLoadingPanelWaiting != null && m_llytLoadingPanelWaiting.getVisibility() == View.VISIBLE)
                return;

            hideSoftKeyboard(m_etURL);
            String strReformedURL = getValidUrl(m_etURL.getText().toString());
            startDownloadViaURL(strReformedURL);
        });
    }

    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selravik.box.download.downloadable.url");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, _broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void startDownloadViaURL(String strURL) {
        if (TextUtils.isEmpty(strURL)) {
            showIOSStyleInformationMessageDialogWithTitle(getString(R.string.label_error), getString(R.string.message_input_download_url), true);
            return;
        } else {
            // Empty input and an invalid URL get different messages; both return before the
            // loading panel appears.
            if (NetworkUtils.isInvalidURL(strURL)) {
                showIOSStyleInformationMessageDialogWithTitle(getString(R.string.label_notification), getString(R.string.message_download_url_invalid), true);
                return;
            }
        }

        m_llytLoadingPanelWaiting.setVisibility(View.VISIBLE);
        // The result is not returned here; it arrives later through _broadcastReceiver.
        NetworkUtils.guessDownloadableInputUrl(this, strURL);
    }

    private void showRightButtonOnHeader(boolean bShow) {
        mNavigationBar.mTvRight.setEnabled(bShow);
        mNavigationBar.mTvRight.setTextColor(ContextCompat.getColor(m_Context, bShow ? R.color.dialog_button : R.color.dialog_button_disable));
    }

    private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;
            Bundle extras = intent.getExtras();

            if (intent.getAction().equals("com.selravik.box.download.downloadable.url")) {
                // A reply without extras returns before the panel is hidden; a reply with extras
                // but no URL hides the panel first.
                if (extras == null) return;
                String strUrl = extras.getString("url");
                String strMimeType = extras.getString("mime-type");
                boolean bDownloadable = extras.getBoolean("downloadable");
                long lFileSize = extras.getLong("file_size", 0);

                m_llytLoadingPanelWaiting.setVisibility(View.GONE);
                if (strUrl == null)
                    return;

                if (bDownloadable) {
                    Intent saveIntent = new Intent();
                    saveIntent.putExtra("url", strUrl);
                    saveIntent.putExtra("mime-type", strMimeType);
                    saveIntent.putExtra("file_size", lFileSize);
                    String strFilename = NetworkUtils.extractTitleFromUrl(strUrl);
                    // Falls back to "unknown" when no title can be extracted from the URL.
                    saveIntent.putExtra("title", TextUtils.isEmpty(strFilename) ? "unknown" : strFilename);
                    // The extras use the same keys that DownloadFileSaveActivity.init reads: url,
                    // mime-type, file_size and title.
                    gotoActivity(28690, saveIntent, true);
                } else {
                    showIOSStyleInformationMessageDialogWithTitle(getString(R.string.label_notification), getString(R.string.message_download_url_invalid), true);
                }

            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws if the receiver is not registered, so any exception is only
        // printed and teardown continues.
        try {
            if (_broadcastReceiver != null)
                unregisterReceiver(_broadcastReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String getValidUrl(String strURLText) {
        String strCompleteURL = strURLText.trim();
        if (strCompleteURL.startsWith("www."))
            strCompleteURL = "http://" + strCompleteURL;
        else if (strCompleteURL.startsWith("ftp."))
            strCompleteURL = "ftp://" + strCompleteURL;

        boolean bHasDot = strCompleteURL.contains(".");
        boolean bIsNumber = TextUtils.isDigitsOnly(strCompleteURL.replace(".", ""));
        boolean bContainsIpAddress = bIsNumber && (strCompleteURL.replace(".", "").length() >= 4) && (strCompleteURL.contains("."));
        boolean bContainsAboutDomain = strCompleteURL.contains("about:");
        boolean bMissingProtocol = !strCompleteURL.startsWith("ftp://") && !strCompleteURL.startsWith("http://") && !strCompleteURL.startsWith("file://") && !strCompleteURL.startsWith("https://") && !bContainsIpAddress;

        boolean bContainsSpace = strCompleteURL.contains(" ");
        boolean isInvalidURL = (bContainsSpace || (!bHasDot)) && (!bContainsAboutDomain);
        if (bContainsIpAddress)
            if (!strCompleteURL.startsWith("http://") || !strCompleteURL.startsWith("https://"))
                strCompleteURL = "http://" + strCompleteURL;

        if (isInvalidURL) {
            showIOSStyleInformationMessageDialogWithTitle(getString(R.string.label_notification), getString(R.string.message_download_url_invalid), true);
            return "";
        }
        if (bMissingProtocol)
            strCompleteURL = "http://" + strCompleteURL;

        // The fully prefixed URL gets a final check through NetworkUtils before it is accepted.
        if (NetworkUtils.isInvalidURL(strCompleteURL)) {
            showIOSStyleInformationMessageDialogWithTitle(getString(R.string.label_notification), getString(R.string.message_download_url_invalid), true);
            return "";
        }

        // Writing the normalised URL back shows the user what will be probed; the watcher then
        // re-enables the button.
        m_etURL.setText(strCompleteURL);

        return strCompleteURL;
    }
}
