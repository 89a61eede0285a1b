/*
 * Shows a "save as" screen for a pending download passed in the launching intent, lets the user
 * edit the file name, and on the Save menu action records and starts the download. init reads the
 * download_info extra and closes the screen at once when it is absent, then fills the name field,
 * a type-and-size label and a type icon from that object. Typing keeps the Save menu item enabled
 * only while the name is non-empty. Saving shows the loading panel, which also blocks a second
 * save, then startDownload stores the task, queues it in a running download service, broadcasts a
 * badge update and finishes.
 */
package com.selravik.box.activity.browser;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.activity.MainActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.DownloadingGroupEntity;

import app.browser2.AppUtils;
import app.browser2.StorageHelper;

import com.selravik.box.database.DatabaseManager;

public class BrowserFileSaveActivity extends BaseActivity {

    private EditText fileNameInput = null;
    private LinearLayout loadingPanel = null;
    /**
     * Read from the "download_info" extra; every later step reads or updates it, so init finishes
     * the activity before touching any view when it is null.
     */
    private DownloadingGroupEntity downloadInfo = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_file_save);
        init();
    }

    private void init() {
        setupToolbar();
        final Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            downloadInfo = intent.getParcelableExtra("download_info");
        }
        if (downloadInfo == null) {
            finish();
            return;
        }
        fileNameInput = (EditText) findViewById(R.id.et_filename);
        // Both text callbacks recompute the same flag from the current text, so the Save item
        // follows every edit; deleting the last character gives length 0 and disables it.
        fileNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String textValue = s.toString();
                updateSaveButton(textValue.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String textValue = s.toString();
                updateSaveButton(textValue.length() > 0);
            }
        });
        fileNameInput.setOnEditorActionListener((v, actionId, event) -> {
            // These keyboard actions, or a hardware Enter key, only hide the keyboard; returning
            // true consumes the action, while other actions return false and keep their default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                // hide virtual keyboard
                hideSoftKeyboard(v);
                return true;
            }
            return false;
        });
        fileNameInput.setText(downloadInfo.getFileName());
        boolean isEnabled = !TextUtils.isEmpty(fileNameInput.getText().toString());
        updateSaveButton(isEnabled);
        TextView informationLabel = (TextView) findViewById(R.id.tv_information);
        String mimeType = "";
        // An empty MIME type is displayed as video/mp4, matching the video thumbnail that
        // loadThumbnail picks for the same case.
        if (TextUtils.isEmpty(downloadInfo.getMimeType())) {
            mimeType = "video/mp4";
        } else {
            mimeType = downloadInfo.getMimeType();
        }
        String informationText = "";
        // The size is appended after two spaces only when positive, so a zero or unknown size
        // shows just the type, e.g. "audio/mpeg".
        if (downloadInfo.getFileSize() > 0) {
            informationText = mimeType + "  " + AppUtils.formatFileSize(downloadInfo.getFileSize());
        } else {
            informationText = mimeType;
        }
        informationLabel.setText(informationText);
        loadingPanel = (LinearLayout) findViewById(R.id.llyt_loading_panel_waiting);
        attachTouchListeners(findViewById(R.id.lyt_root));
        // Runs 200 ms later on this thread's looper and moves the cursor to index 0, so a long
        // name shows its start rather than its end.
        new Handler().postDelayed(this::resetSelection, 200);
        loadThumbnail();
    }

    /**
     *  Move cursor to first index
     */
    private void resetSelection() {
        fileNameInput.setSelection(0);
    }

    /**
     * Does nothing while otherMenuItem is null; otherwise enables or disables that item and
     * recolors its title to the matching dialog button color.
     */
    private void updateSaveButton(boolean isEnabled) {
        if (otherMenuItem == null) return;

        setOtherMenuEnabled(isEnabled);
        int textColor = isEnabled ? R.color.dialog_button : R.color.dialog_button_disable;
        setOtherMenuTitleColor(ContextCompat.getColor(appContext, textColor));
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void startDownload() {
        // The typed name is sanitized by StorageHelper, then passed with 0 through
        // DatabaseManager.getTitle, and that result is stored as the file path.
        String fileName = fileNameInput.getText().toString();
        String filePath = StorageHelper.getInstance(appContext).sanitizeFileName(fileName);
        filePath = DatabaseManager.getInstance(appContext).getTitle(0, filePath);
        // The path is set before addDownloadingTask so the stored record and the task handed to
        // the service both carry it.
        downloadInfo.setFilePath(filePath);
        AppUtils.showToast(PremiumBoxApplication.getInstance().getMainActivity(), getString(R.string.message_starting_download), 0);
        DatabaseManager contentDatabase = DatabaseManager.getInstance(appContext);
        contentDatabase.addDownloadingTask(downloadInfo);

        // The service is a static field that may be null; the task is then still saved in the
        // database, only not queued in a running service.
        if (MainActivity.downloadService != null) {
            MainActivity.downloadService.addTask(downloadInfo);
        }
        // Setting the package limits delivery of the badge broadcast to receivers in this app's
        // package.
        Intent badgeIntent = new Intent("com.selravik.box.media.download.setbadge");
        badgeIntent.setPackage("com.selravik.box");
        sendBroadcast(badgeIntent);
        PremiumBoxApplication.getInstance().logUrlEvent("download_url", downloadInfo.getUrl());
        finish();
    }

    /**
     * First match wins in this chain of substring checks: "text/rtf" lacks "application/rtf" and
     * gets the text icon, while a wordprocessingml.document type gets the doc icon. Empty types
     * and unmatched ones such as "video/mp4" use the video thumbnail.
     */
    private void loadThumbnail() {
        ImageView thumbnail = (ImageView) findViewById(R.id.iv_thumb);
        String contentType = downloadInfo.getMimeType();
        if (TextUtils.isEmpty(contentType)) {
            thumbnail.setImageResource(R.drawable.img_video_thumbnail);
            return;
        }
        if (contentType.contains("pdf")) {
            thumbnail.setImageResource(R.drawable.ic_file_pdf);
        } else if (contentType.contains("audio")) {
            thumbnail.setImageResource(R.drawable.img_audio_thumbnail);
        } else if (contentType.contains("msword")) {
            thumbnail.setImageResource(R.drawable.ic_file_doc);
        } else if (contentType.contains("wordprocessingml.document")) {
            thumbnail.setImageResource(R.drawable.ic_file_doc);
        } else if (contentType.contains("application/rtf")) {
            thumbnail.setImageResource(R.drawable.ic_file_doc);
        } else if (contentType.contains("excel")) {
            thumbnail.setImageResource(R.drawable.ic_file_xls);
        } else if (contentType.contains("spreadsheetml.sheet")) {
            thumbnail.setImageResource(R.drawable.ic_file_xls);
        } else if (contentType.contains("ms-powerpoint")) {
            thumbnail.setImageResource(R.drawable.ic_file_ppt);
        } else if (contentType.contains("presentationml.presentation")) {
            thumbnail.setImageResource(R.drawable.ic_file_ppt);
        } else if (contentType.contains("text")) {
            thumbnail.setImageResource(R.drawable.ic_file_txt);
        } else if (contentType.contains("image")) {
            thumbnail.setImageResource(R.drawable.ic_file_unknown);
        } else {
            thumbnail.setImageResource(R.drawable.img_video_thumbnail);
        }
    }

    public void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        toolbarTitle.setText(getString(R.string.label_save_as));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        setOtherMenuTitle(getString(R.string.label_save));
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.other_action) {

            // A visible loading panel means a save has already started, so a repeated tap falls
            // through to super without starting a second download.
            if (loadingPanel != null && loadingPanel.getVisibility() == View.VISIBLE) {
                return super.onOptionsItemSelected(item);
            }

            hideSoftKeyboard(fileNameInput);
            if (loadingPanel != null) {
                loadingPanel.setVisibility(View.VISIBLE);
            }

            startDownload();
        }
        return super.onOptionsItemSelected(item);
    }
}
