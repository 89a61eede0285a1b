/*
 * Shows the name, type and size of a file about to be downloaded, lets the user edit the name, and
 * on Save queues the file as a download task. init reads the url, mime-type, title and file_size
 * extras from the launching intent and fills the form. The toolbar Save item and the keyboard
 * action both go through saveWithAdCheck, which may ask for a rewarded ad before calling
 * startDownload. startDownload checks the URL against blocked patterns and the existing queue,
 * stores a one-item download group, hands it to the download service when one is running, and
 * finishes with RESULT_OK.
 */
package com.selravik.box.activity.download;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.activity.MainActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.DownloadingGroupEntity;
import com.selravik.box.data.DownloadingItemEntity;

import app.listener.ButtonListener;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.browser2.AppUtils;
import app.browser2.PrefsUtils;
import app.browser2.StorageHelper;
import app.browser2.WebUtils;
import com.selravik.box.database.DatabaseManager;

/**
 * Activity that shows info about the file to be downloaded, and lets
 * user modify the file name.
 */
public class DownloadFileSaveActivity extends BaseActivity {

    /**
     * Holds the editable file name; startDownload reads it at save time, so the stored name is
     * whatever the field contains when Save fires, not the original title extra.
     */
    private EditText fileNameEditText = null;
    private LinearLayout loadingPanel = null;
    /**
     * url and mimeType are set once from the launching intent in init and passed unchanged to
     * saveWithAdCheck; mimeType also picks the thumbnail and fills the info line.
     */
    private String url = "";
    private String mimeType = "";


    private void init() {
        setupToolbar();
        Intent i = getIntent();
        String title = i.getStringExtra("title");

        url = i.getStringExtra("url");
        mimeType = i.getStringExtra("mime-type");
        // A missing file_size extra yields 0, which is formatted into the info line like any other
        // size.
        long fileSize = i.getLongExtra("file_size", 0);

        fileNameEditText = findViewById(R.id.et_filename);
        fileNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save is enabled only while the name is non-empty; afterTextChanged repeats the
                // same check after every edit.
                String val = s.toString();
                DownloadFileSaveActivity.this.updateSaveState(val.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
                DownloadFileSaveActivity.this.updateSaveState(s.toString().length() > 0);
            }
        });
        fileNameEditText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        // setText fires the watcher above, and updateSaveState is also called directly so the Save
        // state follows the prefilled title, including a null or empty one.
        fileNameEditText.setText(title);
        updateSaveState(!TextUtils.isEmpty(title));

        TextView tvInformation = findViewById(R.id.tv_information);
        tvInformation.setText(mimeType + " , " + AppUtils.formatFileSize(fileSize));

        // onOptionsItemSelected ignores Save while this panel is visible.
        loadingPanel = findViewById(R.id.llyt_loading_panel_waiting);

        (new Handler()).postDelayed(this::moveCursorToStart, 200);

        attachTouchListeners(findViewById(R.id.lyt_root));

        setThumbnail();
    }

    /**
     * Asks the database whether this URL already has a download task; if so it shows a notice and
     * returns true, so startDownload stops before writing a duplicate row.
     */
    private boolean isAlreadyQueued(String url) {
        boolean alreadyQueued = DatabaseManager.getInstance(appContext)
                .checkIfExistDownloading(url);
        if (alreadyQueued) {
            showMessageDialog(getString(R.string.label_notification),
                    getString(R.string.message_already_exist_queue), false);
            return true;
        }
        return false;
    }


    private void startDownload(String addr, String mimeType) {
        // Guards run in this order: blocked URL, already queued, network preference. Any of them
        // ends the method before anything is stored or the screen is closed.
        if (isUrlProhibited(addr)) return;
        if (isAlreadyQueued(addr)) return;

        // With the 3GDownload preference (default true) switched off and WebUtils.hasDualNetwork
        // returning true, the download is refused with a toast and nothing is queued.
        if (!PrefsUtils.getBoolean2(appContext, "PremiumBox", "3GDownload", true)
                && WebUtils.hasDualNetwork(appContext)) {
            AppUtils.showToast(appContext, appContext.getResources().getString(R.string.message_allow_3g_downloading), Toast.LENGTH_SHORT);
            return;
        }

        ArrayList<String> mUrls = new ArrayList<>();
        mUrls.add(addr);
        AppUtils.showToast(appContext, getString(R.string.message_starting_download), Toast.LENGTH_SHORT);

        String filenameInput = fileNameEditText.getText().toString();

        // An empty name falls back to "unknown" before sanitizing, so sanitizeFileName always
        // receives a non-empty string.
        if (TextUtils.isEmpty(filenameInput))
            filenameInput = "unknown";
        String group_name = StorageHelper.getInstance(appContext).sanitizeFileName(filenameInput);
        // The sanitized name is passed to DatabaseManager.getTitle with 0, and whatever that
        // returns becomes the stored group name.
        String safe = DatabaseManager.getInstance(appContext).getTitle(0, group_name);

        final DownloadingGroupEntity downloadEntity = new DownloadingGroupEntity();
        downloadEntity.setName(safe);
        downloadEntity.setMimeType(mimeType);
        downloadEntity.setUrl(addr);
        downloadEntity.setStatus(0);
        downloadEntity.setProgress(0);
        downloadEntity.setMessage("");
        downloadEntity.setUrls(mUrls);
        downloadEntity.setTotalSize(0);

        // One item is built per URL; mUrls holds only addr, so exactly one item is created, with
        // index 1 (indices count from 1) and empty path, name, headers, cookies and referer.
        ArrayList<DownloadingItemEntity> items = new ArrayList<>();
        for (int i = 0; i < mUrls.size(); i++) {
            DownloadingItemEntity item = new DownloadingItemEntity();
            item.setMimeType(mimeType);
            item.setItemStatus(0);
            item.setIndex(i + 1);
            item.setItemProgress(0f);
            item.setItemSize(0);
            item.setItemPath("");
            item.setItemName("");
            item.setItemSpeed(0f);
            item.setItemMessage("");
            item.setItemUrl(mUrls.get(i));
            item.setItemHeaders(new ArrayList<>());
            item.setItemCookies("");
            item.setItemReferer("");
            items.add(item);
        }

        downloadEntity.setItems(items);

        // The task is written to the database before enqueueing, so it is stored even when
        // MainActivity.downloadService is null and nothing is enqueued at this point.
        DatabaseManager.getInstance(appContext).addDownloadingTask(downloadEntity);

        if (null != MainActivity.downloadService) {
            MainActivity.downloadService.enqueue(downloadEntity);
        }
        // Broadcasts the setbadge action; setPackage limits delivery to this app's own package.
        Intent intent = new Intent("com.selravik.box.media.download.setbadge");
        intent.setPackage("com.selravik.box");
        sendBroadcast(intent);

        // The logged id is read from the entity after addDownloadingTask has run.
        PremiumBoxApplication.getInstance().logUrlEvent("download_url", downloadEntity.getId());

        // RESULT_OK tells the caller the download was queued; DownloadViaUrlActivity finishes
        // itself when it receives this result.
        DownloadFileSaveActivity.this.setResult(RESULT_OK);
        finish();
    }

    /**
     * Unlicensed users whose trial has expired get a dialog offering a rewarded ad or a paid plan;
     * everyone else goes straight to startDownload.
     */
    private void saveWithAdCheck(String addr, String mimeType) {
        if (!app.isLicensed() && app.isTrialExpired()) {
            showConfirmDialogWithOptions(getString(R.string.string_view_ad),
                    getString(R.string.string_view_ad_for_download),
                    getString(R.string.string_paid_plan),
                    getString(R.string.label_ok),
                    ResourcesCompat.getColor(getResources(), R.color.holo_red_light, PremiumBoxApplication.getInstance().getTheme()),
                    ResourcesCompat.getColor(getResources(), R.color.blue_theme_color, PremiumBoxApplication.getInstance().getTheme()),
                    true,
                    app.adHelper.isRewardReady(),
                    new ButtonListener() {
                        private void download(String addr, String mimeType) {
                            startDownload(addr, mimeType);
                        }

                        @Override
                        public void onConfirm() {
                            // Confirm does nothing unless a rewarded ad is ready. The download
                            // starts only from the ad's completion callback, and the next ad is
                            // preloaded right after this one is shown.
                            if (app.adHelper.isRewardReady()) {
                                app.adHelper.showRewardAd(() -> download(addr, mimeType));
                                PremiumBoxApplication.getInstance().adHelper.preloadAd();
                            }
                        }

                        @Override
                        public void onCancel() {
                            // Cancel opens the purchase screen with argument 0, posted to the UI
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    openPurchaseScreen(0);
                                }
                            });
                        }
                    });
        } else {
            startDownload(addr, mimeType);
        }
    }


    /**
     * Any of the listed IME actions, or an Enter key-down, hides the keyboard and takes the same
     * save path as the toolbar button.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN)) {

            hideSoftKeyboard(view);
            String temp = fileNameEditText.getText().toString();
            // An empty name returns false, so the action is not consumed and nothing is saved.
            if (TextUtils.isEmpty(temp))
                return false;
            saveWithAdCheck(url, mimeType);

            return true;
        }

        return false;
    }


    /**
     * Runs 200 ms after init on the main looper, after setText has placed the cursor, and moves it
     * to index 0 so the beginning of the name shows first.
     */
    private void moveCursorToStart() {
        fileNameEditText.setSelection(0);
    }

    private void onBackClicked(View v) {
        this.finish();
    }

    /**
     * If the menu item does not exist yet, the call does nothing. Otherwise it toggles the Save
     * item and recolours its title to match.
     */
    private void updateSaveState(boolean enable) {
        if (null == otherMenuItem)
            return;

        setOtherMenuEnabled(enable);

        setOtherMenuTitleColor(ContextCompat.getColor(appContext, enable ? R.color.dialog_button : R.color.dialog_button_disable));
    }

    private void setThumbnail() {

        ImageView imageView = findViewById(R.id.iv_thumb);

        // Checks are substring tests taken in order, and the first match wins: "application/pdf"
        // hits the pdf check, "audio/mpeg" gets the audio thumbnail, and a null or empty type, or
        // one matching nothing, gets the video thumbnail.
        if (TextUtils.isEmpty(mimeType))
            imageView.setImageResource(R.drawable.img_video_thumbnail);
        else if (mimeType.contains("pdf"))
            imageView.setImageResource(R.drawable.ic_file_pdf);
        else if (mimeType.contains("audio"))
            imageView.setImageResource(R.drawable.img_audio_thumbnail);
        else if (mimeType.contains("msword"))
            imageView.setImageResource(R.drawable.ic_file_doc);
        else if (mimeType.contains("wordprocessingml.document"))
            imageView.setImageResource(R.drawable.ic_file_doc);
        else if (mimeType.contains("application/rtf"))
            imageView.setImageResource(R.drawable.ic_file_doc);
        else if (mimeType.contains("excel"))
            imageView.setImageResource(R.drawable.ic_file_xls);
        else if (mimeType.contains("spreadsheetml.sheet"))
            imageView.setImageResource(R.drawable.ic_file_xls);
        else if (mimeType.contains("ms-powerpoint"))
            imageView.setImageResource(R.drawable.ic_file_ppt);
        else if (mimeType.contains("presentationml.presentation"))
            imageView.setImageResource(R.drawable.ic_file_ppt);
        else if (mimeType.contains("text"))
            imageView.setImageResource(R.drawable.ic_file_txt);
        else if (mimeType.contains("image"))
            imageView.setImageResource(R.drawable.ic_file_unknown);
        else
            imageView.setImageResource(R.drawable.img_video_thumbnail);
    }

    /**
     * Returns true to block the download. An empty URL is blocked without a dialog; a pattern
     * match shows the prohibited-site dialog.
     */
    public boolean isUrlProhibited(String inputUrl) {
        if (TextUtils.isEmpty(inputUrl))
            return true;

        // Patterns come from app.getDefaultExtractor as one tab-separated string. When
        // isShowBookmarks is true, the regex "(youtube)" is appended, or used alone when that
        // string is empty.
        String missingClips = app.getDefaultExtractor();
        if (app.isShowBookmarks()) {
            if (TextUtils.isEmpty(missingClips))
                missingClips = "(youtube)";
            else
                missingClips += "\t(youtube)";
        }

        // With no patterns at all, every non-empty URL passes, even one URLUtil would reject.
        if (TextUtils.isEmpty(missingClips))
            return false;

        String[] patterns = missingClips.split("\t");
        if (patterns.length <= 0)
            return false;

        // A URL that URLUtil rejects is blocked silently, without a dialog.
        if (!URLUtil.isValidUrl(inputUrl))
            return true;

        for (String pattern : patterns) {
            if (Pattern.compile(pattern).matcher(inputUrl).find()) {
                showMessageDialog(getString(R.string.label_sorry),
                        getString(R.string.message_prohibit_sites), false);
                return true;
            }
        }
        return false;
    }

    public void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        toolbarTitle.setText(getString(R.string.label_save_as));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_file_save);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);
        showOtherMenuTitle(getString(R.string.label_save));
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.other_action) {

            // Save is ignored while the loading panel is visible.
            if (loadingPanel != null && loadingPanel.getVisibility() == View.VISIBLE)
                return super.onOptionsItemSelected(item);

            hideSoftKeyboard(fileNameEditText);
            saveWithAdCheck(url, mimeType);
        }

        return super.onOptionsItemSelected(item);
    }
}
