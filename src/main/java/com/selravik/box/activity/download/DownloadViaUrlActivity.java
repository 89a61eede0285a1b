/*
 * Lets the user type or paste a URL, checks and normalizes it, and asks WebUtils to probe whether
 * it points at a downloadable file. The Done item and the keyboard action both run normalizeUrl
 * and then submitUrl, which shows a loading panel and starts the probe. The answer arrives as a
 * broadcast handled by downloadableReceiver. That handler hides the panel and either opens
 * DownloadFileSaveActivity through saveLauncher or shows an error. The receiver is registered in
 * init and unregistered in onDestroy, and each resume pastes clipboard text into the field after
 * one second.
 */
package com.selravik.box.activity.download;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;

import app.browser2.WebUtils;

/**
 * Activity for downloading files manually.
 */
public class DownloadViaUrlActivity extends BaseActivity {

    private EditText urlEditText = null;
    private LinearLayout loadingPanel = null;
    /**
     * Launches DownloadFileSaveActivity; its result goes to onSaveResult.
     */
    ActivityResultLauncher<Intent> saveLauncher;

    public DownloadViaUrlActivity() {
        // Registration happens in the constructor, before the activity is created, which is when
        // AndroidX lets registerForActivityResult be called.
        saveLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> DownloadViaUrlActivity.this.onSaveResult(result));
    }

    /**
     * Set up the action bar, form fields
     */
    private void init() {
        setupToolbar();
        registerDownloadableReceiver();
        urlEditText = findViewById(R.id.et_url);
        urlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String val = s.toString();
                updateGoButton(val.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateGoButton(s.toString().length() > 0);
            }
        });
        urlEditText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        loadingPanel = findViewById(R.id.llyt_loading_panel_waiting);

        // Go starts disabled. Like every updateGoButton call, this has no effect until the menu
        // item exists.
        updateGoButton(false);

        (new Handler()).postDelayed(this::tapInputField, 200);

        attachTouchListeners(findViewById(R.id.lyt_root));
    }

    /**
     * Prepend URL with HTTP protocol if not yet present
     */
    private String normalizeUrl(String url) {

        String trimmed = url.trim();

        if (trimmed.startsWith("www.")) {
            trimmed = "http://" + trimmed;
        } else if (trimmed.startsWith("ftp.")) {
            trimmed = "ftp://" + trimmed;
        }

        boolean hasDomain = trimmed.contains(".");
        boolean containsHost = TextUtils.isDigitsOnly(trimmed.replace(".", ""));

        boolean isIP = (containsHost && trimmed.replace(".", "").length() >= 4 && trimmed.contains("."));
        boolean hasAbout = trimmed.contains("about:");
        boolean validSchemes = trimmed.startsWith("ftp://") || trimmed.startsWith("http://") ||
                trimmed.startsWith("file://") || trimmed.startsWith("https://") || isIP;
        boolean unsupported = trimmed.contains(" ") || !hasDomain;

        if (isIP && !(trimmed.startsWith("http://") || trimmed.startsWith("https://"))) {
            trimmed = "http://" + trimmed;
        }
        if (unsupported && !hasAbout) {
            showMessageDialog(getString(R.string.label_notification),
                    getString(R.string.message_download_url_invalid), true);
            return "";
        } else if (!validSchemes) {
            trimmed = "http://" + trimmed;
        }

        if (WebUtils.isInvalidUrl(trimmed)) {
            showMessageDialog(getString(R.string.label_notification),
                    getString(R.string.message_download_url_invalid), true);
            return "";
        }
        // The field is updated to the normalized URL before it is probed.
        urlEditText.setText(trimmed);
        return trimmed;
    }

    /**
     * Handles the probe result. It ignores intents with no action, other actions, or no extras.
     */
    private final BroadcastReceiver downloadableReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (null == intent || intent.getAction() == null)
                return;

            Bundle bundle = intent.getExtras();
            if ((intent.getAction()).equals("com.selravik.box.download.downloadable.url")) {

                if (null == bundle) {
                    return;
                }
                String url = bundle.getString("url");
                String mimeType = bundle.getString("mime-type");
                boolean isDownloadable = bundle.getBoolean("downloadable");
                long fileSize = bundle.getLong("file_size", 0);

                // The panel is hidden before url is checked, so a reply with a null url still ends
                // the waiting state.
                loadingPanel.setVisibility(View.GONE);
                if (url == null) {
                    return;
                } else if (isDownloadable) {
                    Intent i = new Intent(context, DownloadFileSaveActivity.class);
                    i.putExtra("url", url);
                    i.putExtra("mime-type", mimeType);
                    i.putExtra("file_size", fileSize);
                    String filename = WebUtils.fileNameFromUrl(url);
                    // The suggested name comes from the URL, or "unknown" when none can be
                    // derived.
                    i.putExtra("title", TextUtils.isEmpty(filename) ? "unknown" : filename);
                    saveLauncher.launch(i);
                } else {
                    showMessageDialog(getString(R.string.label_notification),
                            getString(R.string.message_download_url_invalid), true);
                }
            }
        }
    };

    private void registerDownloadableReceiver() {
        IntentFilter downloadableIntentFilter = new IntentFilter();
        downloadableIntentFilter.addAction("com.selravik.box.download.downloadable.url");

        // On API 33 and later the receiver is registered as not exported. Earlier versions require
        // senders to hold the app's receiver permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadableReceiver, downloadableIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadableReceiver, downloadableIntentFilter, "com.selravik.box.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NEXT ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {

            // Unlike the Done menu item, this path does not check whether a probe is already
            // running.
            hideSoftKeyboard(view);
            String temp = normalizeUrl(urlEditText.getText().toString());
            submitUrl(temp);

            return true;
        }

        return false;
    }

    /* simulates a tap on the URL field */
    private void tapInputField() {
        // Sends a down then an up touch at (0,0), stamped with the current uptime, to act as a tap
        // on the field 200 ms after init.
        urlEditText.dispatchTouchEvent(MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 0, 0, 0));
        urlEditText.dispatchTouchEvent(MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private void onBackClicked(View v) {
        this.finish();
    }

    private void onSaveResult(ActivityResult result) {
        // Closes this screen only when the save screen reports that the download was queued.
        // Backing out of the save screen returns here.
        if (result.getResultCode() == RESULT_OK) finish();
    }

    private void autoPasteClipboard() {
        pasteClipboardText();
    }

    private void pasteClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        // Does nothing when there is no clipboard service or no primary clip.
        if (clipboard == null || !clipboard.hasPrimaryClip()
                || clipboard.getPrimaryClip() == null) {
            return;
        }

        if (clipboard.getPrimaryClipDescription() != null
                && (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                || clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))) {

            // Only the first clip item is used, and its text replaces whatever is already in the
            // field.
            ClipData.Item clipboardItem = clipboard.getPrimaryClip().getItemAt(0);
            urlEditText.setText(clipboardItem.getText());
        }
    }

    private void updateGoButton(boolean enable) {
        if (null == otherMenuItem)
            return;

        setOtherMenuEnabled(enable);

        setOtherMenuTitleColor(ContextCompat.getColor(appContext, enable ? R.color.dialog_button : R.color.dialog_button_disable));
    }

    private void submitUrl(String s) {
        // Empty input shows an error dialog. Input that WebUtils.isInvalidUrl rejects shows the
        // invalid-URL notice. Either way no probe starts.
        if (TextUtils.isEmpty(s)) {
            showMessageDialog(getString(R.string.label_error), getString(R.string.message_input_download_url), true);
            return;
        }

        if (WebUtils.isInvalidUrl(s)) {
            showMessageDialog(getString(R.string.label_notification),
                    getString(R.string.message_download_url_invalid), true);
            return;
        }

        loadingPanel.setVisibility(View.VISIBLE);
        // The probe's answer comes back later as the downloadable broadcast, whose handler hides
        // the panel again.
        WebUtils.probeDownloadFile(this, s);
    }

    public void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        toolbarTitle.setText(getString(R.string.label_download_from_url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_via_url);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);
        showOtherMenuTitle(getString(R.string.label_done));
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering is wrapped in a try/catch, so an exception such as the receiver not being
        // registered is printed instead of thrown during destroy.
        try {
            if (null != downloadableReceiver) {
                unregisterReceiver(downloadableReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.other_action) {

            // Done is ignored while a probe is running.
            if (loadingPanel != null && loadingPanel.getVisibility() == View.VISIBLE)
                return super.onOptionsItemSelected(item);

            hideSoftKeyboard(urlEditText);
            String temp = normalizeUrl(urlEditText.getText().toString());
            submitUrl(temp);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // One second after every resume, the clipboard is pasted into the field if it holds plain
        // or HTML text, replacing the current input.
        super.onResume();
        (new Handler()).postDelayed(this::autoPasteClipboard, 1000);
    }

}
