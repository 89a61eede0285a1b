/*
 * Shows a "save as" screen for one download passed in the "download_info" intent extra, where the
 * user can edit the file name before the download is queued. A DownloadingGroupEntity is read in
 * init, the name field and info label are prefilled from it, and showThumbImage picks an icon from
 * its content type. The header Save button is enabled only while the name field holds text.
 * Pressing it shows the loading panel, hides the keyboard and runs createDownloadTask, which
 * stores the cleaned name as the title, records and starts the task, and returns to the root
 * screen.
 */
package com.selravik.box;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.data.DownloadingGroupEntity;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.navigation.FrameTabActivity;
import com.selravik.box.utils.FileUtils;
import com.selravik.box.utils.UIUtils;

public class BrowserFileSaveActivity extends BaseActivity
{
    /**
     * Editable file name, prefilled with the entity title; its text is cleaned and written back as
     * the title when saving.
     */
    private EditText m_etName = null;
    /**
     * Waiting overlay whose visibility also serves as a busy flag: once shown, further Save taps
     * return early.
     */
    private LinearLayout m_llytLoadingPanelWaiting = null;

    /**
     * Download described by the intent; init closes the screen before any view is wired when it is
     * absent.
     */
    private DownloadingGroupEntity groupEntity = null;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_download_file_save);
        this.init();
    }

    /**
     * The navigation bar is set up before the entity check, so the header exists even when the
     * screen closes right away.
     */
    private void init()
    {
        this.initNavigationBar();

        Intent intent = this.getIntent();
        // getExtras is checked first so an intent without extras never reaches getParcelableExtra.
        if (intent != null && intent.getExtras() != null)
        {
            groupEntity = intent.getParcelableExtra("download_info");
        }
        if (groupEntity == null)
        {
            this.gotoBackActivity(false);
            return;
        }

        this.m_etName = this.findViewById(R.id.et_filename);
        // Both callbacks apply the same rule, so the Save button follows the text: typing "a"
        // enables it and deleting the last character disables it.
        this.m_etName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String value = s.toString();
                if (value.length() > 0)
                {
                    showRightButtonOnHeader(true);
                }
                else
                {
                    showRightButtonOnHeader(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String value = s.toString();
                if (value.length() > 0)
                {
                    showRightButtonOnHeader(true);
                }
                else
                {
                    showRightButtonOnHeader(false);
                }
            }
        });

        // Any of these IME actions, or a hardware Enter key, only hides the keyboard and consumes
        // the event; it never starts the save.
        this.m_etName.setOnEditorActionListener((v, actionId, event) -> {
            if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                    || (actionId == EditorInfo.IME_ACTION_DONE)
                    || (actionId == EditorInfo.IME_ACTION_GO)
                    || (actionId == EditorInfo.IME_ACTION_SEND)
                    || (actionId == EditorInfo.IME_ACTION_NEXT)
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            {
                hideSoftKeyboard(v);
                return true;
            }
            else
            {
                return false;
            }
        });

        this.m_etName.setText(groupEntity.getTitle());
        // Sets the button state directly from the prefilled text, so an empty title leaves Save
        // disabled from the start.
        this.showRightButtonOnHeader(!TextUtils.isEmpty(this.m_etName.getText().toString()));
        TextView tvInformation = this.findViewById(R.id.tv_information);
        // A missing type is shown as "video/mp4"; when the size is positive it is appended after
        // two spaces, e.g. "audio/mpeg  " plus the formatted size, while a size of 0 shows the
        // type alone.
        String contentType = TextUtils.isEmpty(groupEntity.getContentType()) ? "video/mp4" : groupEntity.getContentType();
        String contentSize = groupEntity.getContentSize() > 0 ? contentType + "  " + UIUtils.makeCapacityFormat(groupEntity.getContentSize()) : contentType;
        tvInformation.setText(contentSize);

        this.m_llytLoadingPanelWaiting = this.findViewById(R.id.llyt_loading_panel_waiting);
        this.hideSoftKeyboardOutsideOfEditText(this.findViewById(R.id.lyt_root));

        // Posted to the main looper with a 200 ms delay; it moves the cursor to the start of the
        // prefilled name.
        new Handler().postDelayed(() -> {
            BrowserFileSaveActivity.this.m_etName.setSelection(0);
        }, 200);

        this.showThumbImage();
    }

    /**
     * Back arrow leaves with the animated flag set; the right text button is the Save action.
     */
    private void initNavigationBar()
    {
        this.mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        this.mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.header_btn_back, this.getTheme()), null, null));
        this.mNavigationBar.mIvLeft1.setOnClickListener(v -> BrowserFileSaveActivity.this.gotoBackActivity(true));

        this.mNavigationBar.mTvLeft.setVisibility(View.GONE);
        this.mNavigationBar.mTvRight.setVisibility(View.VISIBLE);

        this.mNavigationBar.mTvTitle.setText(this.getString(R.string.label_save_as));
        this.mNavigationBar.mTvRight.setText(this.getString(R.string.label_save));
        this.mNavigationBar.mTvRight.setOnClickListener(v -> {
            // The panel is null only if init stopped early; otherwise a visible panel means a save
            // is already running, so the tap is dropped.
            if (BrowserFileSaveActivity.this.m_llytLoadingPanelWaiting != null)
            {
                if (BrowserFileSaveActivity.this.m_llytLoadingPanelWaiting.getVisibility() == View.VISIBLE)
                {
                    return;
                }
                BrowserFileSaveActivity.this.m_llytLoadingPanelWaiting.setVisibility(View.VISIBLE);
            }
            BrowserFileSaveActivity.this.hideSoftKeyboard(BrowserFileSaveActivity.this.m_etName);
            BrowserFileSaveActivity.this.createDownloadTask();
        });
    }

    /**
     * Enabling and recolouring always go together, using dialog_button for enabled and
     * dialog_button_disable for disabled.
     */
    private void showRightButtonOnHeader(boolean aShow)
    {
        this.mNavigationBar.mTvRight.setEnabled(aShow);
        this.mNavigationBar.mTvRight.setTextColor(ContextCompat.getColor(this.m_Context, aShow ? R.color.dialog_button : R.color.dialog_button_disable));
    }

    /**
     * Steps run in this order: clean the typed name, let DatabaseManager derive the final title
     * from it, store the task in the database, hand it to the download service, broadcast a badge
     * update, schedule the ad request, then pop back to the root screen.
     */
    private void createDownloadTask()
    {
        String fileName = this.m_etName.getText().toString();
        String validName = FileUtils.getInstance(this.m_Context).getValidFileName(fileName);
        String aTitle = DatabaseManager.getInstance(this.m_Context).getTitle(0, validName);
        groupEntity.setTitle(aTitle);

        UIUtils.showToast(PremiumBoxApplication.getContext().getTabActivity(), this.getString(R.string.message_starting_download), 0);

        DatabaseManager.getInstance(this.m_Context).addDownloadingTask(groupEntity);

        FrameTabActivity.downloadService.attachTaskWithTaskInfo(groupEntity);

        Intent intent = new Intent();
        // Broadcast action that receivers use to refresh the download badge after the new task is
        // added.
        intent.setAction("com.selravik.box.media.download.setbadge");
        this.sendBroadcast(intent);

        // 전체화면 광고 요청
        if (!this.m_Application.isAdOff())
        {
            // Sent two seconds later, with the force flag false, and only when ads are not
            // switched off.
            new Handler().postDelayed(() -> {
                Intent intent1 = new Intent();
                intent1.setAction("com.selravik.box.show.full.screen.ad");
                intent1.putExtra("FullScreenAdForceShow", false);
                BrowserFileSaveActivity.this.sendBroadcast(intent1);
            }, 2000);
        }

        m_baseNavActivity.popToRootActivityAnimated();
    }

    /**
     * Substring checks run top to bottom and the first match wins, so order matters:
     * "application/pdf" gives the PDF icon, "text/plain" the text icon, "image/png" the
     * unknown-file icon, and "video/mp4" or an empty type the video thumbnail.
     */
    private void showThumbImage()
    {
        ImageView ivThumb = this.findViewById(R.id.iv_thumb);
        String contentType = groupEntity.getContentType();
        if (TextUtils.isEmpty(contentType))
        {
            ivThumb.setImageResource(R.drawable.img_video_thumbnail);
        }
        else if (contentType.contains("pdf"))
        {
            ivThumb.setImageResource(R.drawable.ic_file_pdf);
        }
        else if (contentType.contains("audio"))
        {
            ivThumb.setImageResource(R.drawable.img_audio_thumbnail);
        }
        else if (contentType.contains("msword"))
        {
            ivThumb.setImageResource(R.drawable.ic_file_doc);
        }
        else if (contentType.contains("wordprocessingml.document"))
        {
            ivThumb.setImageResource(R.drawable.ic_file_doc);
        }
        else if (contentType.contains("application/rtf"))
        {
            ivThumb.setImageResource(R.drawable.ic_file_doc);
        }
        else if (contentType.contains("excel"))
        {
            ivThumb.setImageResource(R.drawable.ic_file_xls);
        }
        else if (contentType.contains("spreadsheetml.sheet"))
        {
            ivThumb.setImageResource(R.drawable.ic_file_xls);
        }
        else if (contentType.contains("ms-powerpoint"))
        {
            ivThumb.setImageResource(R.drawable.ic_file_ppt);
        }
        else if (contentType.contains("presentationml.presentation"))
        {
            ivThumb.setImageResource(R.drawable.ic_file_ppt);
        }
        else if (contentType.contains("text"))
        {
            ivThumb.setImageResource(R.drawable.ic_file_txt);
        }
        else if (contentType.contains("image"))
        {
            ivThumb.setImageResource(R.drawable.ic_file_unknown);
        }
        else
        {
            ivThumb.setImageResource(R.drawable.img_video_thumbnail);
        }
    }
}
