/*
 * Lets the user name a file found at a URL and queue it for download. init reads the "title",
 * "url", "mime-type" and "file_size" extras, fills the name field, an info line and a thumbnail,
 * and enables the Save header button only while the name is non-empty. The Save button and the
 * keyboard action both call createDownloadTask. It runs its gates in order: trial status,
 * prohibited-URL rules, duplicates in the database, and the mobile-data setting. Then it builds a
 * one-item download group, stores it, hands it to the download service, broadcasts badge and ad
 * requests and pops back to the root screen.
 */
package com.selravik.box;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.data.DownloadingGroupEntity;
import com.selravik.box.data.DownloadingItemEntity;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.navigation.FrameTabActivity;
import com.selravik.box.utils.FileUtils;
import com.selravik.box.utils.NetworkUtils;
import com.selravik.box.utils.PreferenceUtils;
import com.selravik.box.utils.UIUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadFileSaveActivity extends BaseActivity {

    /**
     * The name typed here becomes the task title when the task is created; an empty field falls
     * back to "unknown".
     */
    private EditText m_etName = null;
    /**
     * The Save click handler returns early while this panel is visible, so a tap during loading
     * queues nothing.
     */
    private LinearLayout m_llytLoadingPanelWaiting = null;

    /**
     * Comes from the "url" extra and can be null if that extra is absent; checkIfProhibitDomain
     * treats a null or empty URL as prohibited, so createDownloadTask then stops.
     */
    private String m_strUrl = "";
    /**
     * Drives the info line and the thumbnail choice, and is stored as the content type on both the
     * group and its item.
     */
    private String m_strMimeType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because init looks up views with findViewById.
        setContentView(R.layout.activity_download_file_save);

        init();
    }

    private void init() {
        initNavigationBar();

        Intent receivedIntent = getIntent();
        final String strTitle = receivedIntent.getStringExtra("title");
        m_strUrl = receivedIntent.getStringExtra("url");
        m_strMimeType = receivedIntent.getStringExtra("mime-type");
        // Defaults to 0 when the extra is missing; the size is only displayed, and the queued task
        // is stored with size 0.
        long lFileSize = receivedIntent.getLongExtra("file_size", 0);

        m_etName = findViewById(R.id.et_filename);
        // Both callbacks recompute the same flag, so the Save button tracks whether the name is
        // empty after every edit.
        m_etName.addTextChangedListener(new TextWatcher() {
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

        m_etName.setOnEditorActionListener((view, actionId, event) -> {
            // Any of these IME actions, or a hardware Enter key-down, counts as a submit.
            if ((actionId == EditorInfo.IME_ACTION_GO) ||
                    (actionId == EditorInfo.IME_ACTION_DONE) ||
                    (actionId == EditorInfo.IME_ACTION_SEARCH) ||
                    (actionId == EditorInfo.IME_ACTION_SEND) ||
                    (actionId == EditorInfo.IME_ACTION_NEXT) ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                hideSoftKeyboard(view);
                // With an empty name the keyboard is still hidden, but false leaves the event
                // unconsumed and nothing is queued.
                if (TextUtils.isEmpty(m_etName.getText().toString()))
                    return false;

                createDownloadTask(m_strUrl, m_strMimeType);
                return true;
            }
            return false;
        });
        // The watcher is attached first, so this setText already updates the button; the explicit
        // call below also covers a null title, which leaves the field empty.
        m_etName.setText(strTitle);
        showRightButtonOnHeader(!TextUtils.isEmpty(strTitle));

        TextView tvInformation = findViewById(R.id.tv_information);
        String strMimeType = m_strMimeType;
        String strFileSize = UIUtils.makeCapacityFormat(lFileSize);
        tvInformation.setText(strMimeType + " , " + strFileSize);

        m_llytLoadingPanelWaiting = findViewById(R.id.llyt_loading_panel_waiting);

        Handler handler = new Handler();
        // After 200 ms the cursor moves to position 0, which keeps the start of a long prefilled
        // name in view.
        handler.postDelayed(() -> m_etName.setSelection(0), 200);

        hideSoftKeyboardOutsideOfEditText(findViewById(R.id.lyt_root));

        showThumbImage();
    }

    private void initNavigationBar() {
        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        Drawable drawable = new ClickedEffectDrawable(
                ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()),
                null,
                null);
        mNavigationBar.mIvLeft1.setImageDrawable(drawable);
        mNavigationBar.mIvLeft1.setOnClickListener(view -> gotoBackActivity(true));

        mNavigationBar.mTvLeft.setVisibility(View.GONE);

        mNavigationBar.mTvRight.setVisibility(View.VISIBLE);
        mNavigationBar.mTvTitle.setText(getString(R.string.label_save_as));
        mNavigationBar.mTvRight.setText(getString(R.string.label_save));

        // Shares createDownloadTask with the keyboard action, but this path does not recheck for
        // an empty name, because the button is disabled while the field is empty.
        mNavigationBar.mTvRight.setOnClickListener(view -> {
            if (m_llytLoadingPanelWaiting != null && m_llytLoadingPanelWaiting.getVisibility() == View.VISIBLE)
                return;

            hideSoftKeyboard(m_etName);
            createDownloadTask(m_strUrl, m_strMimeType);
        });
    }

    private void showRightButtonOnHeader(boolean bShow) {
        // Enabled state and colour change together, so a greyed button never accepts taps.
        mNavigationBar.mTvRight.setEnabled(bShow);
        mNavigationBar.mTvRight.setTextColor(ContextCompat.getColor(m_Context, bShow ? R.color.dialog_button : R.color.dialog_button_disable));
    }

    /**
     * This method is to check if task already exists
     */
    private boolean checkIfAlreadyExistData(String url) {
        // Check if task already exists
        boolean bResult = DatabaseManager.getInstance(m_Context).checkIfExistDownloading(url);
        // The dialog is shown here, so the caller only has to return when the result is true.
        if (bResult) {// Show dialog that it already exists in queue
            showIOSStyleInformationMessageDialogWithTitle(getString(R.string.label_notification), getString(R.string.message_already_exist_queue), false);
        }
        return bResult;
    }

    /**
     * This method is to start download
     */
    private void createDownloadTask(String strUrl, String strMimeType) {
        // A trial build without the product flag goes to the purchase screen with argument 0, and
        // nothing is queued.
        if (!m_Application.isProduct() && m_Application.isTrial()) {
            startPurchaseActivity(0);
            return;
        }

        // check prohibit url
        if (checkIfProhibitDomain(strUrl))
            return;

        // check already exists
        if (checkIfAlreadyExistData(strUrl)) {
            return;
        }

        // check option of allowing when downloading on mobile
        final boolean isAllowed3G = PreferenceUtils.getBoolPref(m_Context, "PremiumBox", "3GDownload", true);
        // The preference defaults to true, so mobile downloads are blocked only after the user
        // turns the option off, and then only when mobile is the sole connection.
        if (!isAllowed3G) {
            if (NetworkUtils.hasOnlyMobileConnection(m_Context)) {
                UIUtils.showToast(m_Context, m_Context.getResources().getString(R.string.message_allow_3g_downloading), Toast.LENGTH_SHORT);
                return;
            }
        }

        // The group model holds a list of URLs; this screen always supplies exactly one, so the
        // loop below builds one item.
        ArrayList<String> arrURLs = new ArrayList<>();
        arrURLs.add(strUrl);

        // The toast is shown before the task is saved or attached.
        UIUtils.showToast(m_Context, getString(R.string.message_starting_download), Toast.LENGTH_SHORT);

        String strInputFileName = m_etName.getText().toString();
        if (TextUtils.isEmpty(strInputFileName)) {
            strInputFileName = "unknown";
        }
        // The typed name is made file-safe first; the title that DatabaseManager.getTitle returns
        // for it is the one stored.
        String strValidFileName = FileUtils.getInstance(m_Context).getValidFileName(strInputFileName);
        String strChangedTitle = DatabaseManager.getInstance(m_Context).getTitle(0, strValidFileName);
        DownloadingGroupEntity downloadingGroupEntity = new DownloadingGroupEntity();
        downloadingGroupEntity.setTitle(strChangedTitle);
        downloadingGroupEntity.setContentType(strMimeType);
        downloadingGroupEntity.setWebURL(strUrl);
        // A new task starts with zero status, progress and size and an empty thumbnail path.
        downloadingGroupEntity.setDownloadStatus(0);
        downloadingGroupEntity.setDownloadProgress(0);
        downloadingGroupEntity.setThumbnailPath("");
        downloadingGroupEntity.setContentURLs(arrURLs);
        downloadingGroupEntity.setContentSize(0);

        ArrayList<DownloadingItemEntity> arrDownloadingItems = new ArrayList<>();
        for (int i = 0; i < arrURLs.size(); i++) {
            DownloadingItemEntity downloadingItemEntity = new DownloadingItemEntity();
            downloadingItemEntity.setContentType(strMimeType);
            downloadingItemEntity.setStatus(0);
            // Item order is 1-based: the item for arrURLs index 0 gets order 1.
            downloadingItemEntity.setOrder(i + 1);
            downloadingItemEntity.setDuration(0);
            downloadingItemEntity.setContentSize(0);
            downloadingItemEntity.setDestFilePath("");
            downloadingItemEntity.setDestThumbPath("");
            downloadingItemEntity.setDownloadProgress(0);
            downloadingItemEntity.setExtension("");
            downloadingItemEntity.setFileURL(arrURLs.get(i));
            downloadingItemEntity.setSubSequentInfo(new ArrayList<>());
            downloadingItemEntity.setThumbURL("");
            downloadingItemEntity.setTmpDownloadPath("");
            arrDownloadingItems.add(downloadingItemEntity);
        }
        // The task is written to the database before it is attached to the static download
        // service, so the service receives an entity that is already stored.
        downloadingGroupEntity.setDownloadItems(arrDownloadingItems);
        // Add item in downloading queue
        DatabaseManager.getInstance(m_Context).addDownloadingTask(downloadingGroupEntity);
        // Start download
        FrameTabActivity.downloadService.attachTaskWithTaskInfo(downloadingGroupEntity);

        // Update badge
        Intent intent = new Intent();
        // The badge broadcast goes out only after the task is stored and attached.
        intent.setAction("com.selravik.box.media.download.setbadge");
        sendBroadcast(intent);

        // Show Full Screen Ad
        if (!m_Application.isAdOff()) {
            Intent fullScreenAdIntent = new Intent();
            fullScreenAdIntent.setAction("com.selravik.box.show.full.screen.ad");
            // Sent with force-show false and only when ads are not turned off.
            fullScreenAdIntent.putExtra("FullScreenAdForceShow", false);
            sendBroadcast(fullScreenAdIntent);
        }

        // Returns to the root of the navigation stack, leaving this screen once the task is
        // queued.
        m_baseNavActivity.popToRootActivityAnimated();
    }

    public boolean checkIfProhibitDomain(String strUrl) {
        if (TextUtils.isEmpty(strUrl))
            return true;

        String strProhibitDomains = m_Application.getProhibitDomains();
        if (m_Application.isInReview()) {
            if (TextUtils.isEmpty(strProhibitDomains)) strProhibitDomains = "(youtube)";
            else strProhibitDomains += "\t(youtube)";
        }

        if (TextUtils.isEmpty(strProhibitDomains))
            return false;

        String[] rules = strProhibitDomains.split("\t");
        // split drops trailing empty strings, so a rule string made only of tabs yields zero rules
        // and no URL is blocked.
        if (rules.length <= 0)
            return false;

        if (!URLUtil.isValidUrl(strUrl))
            return true;

        for (String rule : rules) {
            Pattern pattern = Pattern.compile(rule);
            Matcher matcher = pattern.matcher(strUrl);
            if (matcher.find()) {
                // Notify user
                showIOSStyleInformationMessageDialogWithTitle(getString(R.string.label_sorry), getString(R.string.message_prohibit_sites), false);
                return true;
            }
        }

        return false;
    }

    /**
     * Substring tests run top to bottom, and the first hit wins. For example, "audio/mpeg" gets
     * the audio image. A null or empty type, or one that matches none of the tests, gets the video
     * thumbnail, and "image" types get the generic file icon.
     */
    private void showThumbImage() {
        ImageView ivThumb = findViewById(R.id.iv_thumb);
        // Show thumbnail
        if (TextUtils.isEmpty(m_strMimeType))
            ivThumb.setImageResource(R.drawable.img_video_thumbnail);
        else if (m_strMimeType.contains("pdf"))
            ivThumb.setImageResource(R.drawable.ic_file_pdf);
        else if (m_strMimeType.contains("audio"))
            ivThumb.setImageResource(R.drawable.img_audio_thumbnail);
        else if (m_strMimeType.contains("msword"))
            ivThumb.setImageResource(R.drawable.ic_file_doc);
        else if (m_strMimeType.contains("wordprocessingml.document"))
            ivThumb.setImageResource(R.drawable.ic_file_doc);
        else if (m_strMimeType.contains("application/rtf"))
            ivThumb.setImageResource(R.drawable.ic_file_doc);
        else if (m_strMimeType.contains("excel"))
            ivThumb.setImageResource(R.drawable.ic_file_xls);
        else if (m_strMimeType.contains("spreadsheetml.sheet"))
            ivThumb.setImageResource(R.drawable.ic_file_xls);
        else if (m_strMimeType.contains("ms-powerpoint"))
            ivThumb.setImageResource(R.drawable.ic_file_ppt);
        else if (m_strMimeType.contains("presentationml.presentation"))
            ivThumb.setImageResource(R.drawable.ic_file_ppt);
        else if (m_strMimeType.contains("text"))
            ivThumb.setImageResource(R.drawable.ic_file_txt);
        else if (m_strMimeType.contains("image"))
            ivThumb.setImageResource(R.drawable.ic_file_unknown);
        else
            ivThumb.setImageResource(R.drawable.img_video_thumbnail);
    }
}
