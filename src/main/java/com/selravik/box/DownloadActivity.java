/*
 * Shows the list of download tasks held by the shared download service on FrameTabActivity and
 * keeps each row, the tab badge and the header buttons in step with that service. Broadcasts from
 * elsewhere in the app drive most refreshes: progress, completion, attach, bulk-pause and per-task
 * updates each reach the receiver, which updates the task's stored progress and schedules a redraw
 * of just that row. Tapping a row either toggles its selection (edit mode) or broadcasts a pause
 * or resume request for that task. Row redraws go through updatePositionWithoutSelect, which posts
 * a short-delay job that calls the adapter's getView on the visible child, while a flag set inside
 * getView makes these calls skip while a row is already being bound. The service is read
 * everywhere through a null-or-empty guard, so the screen shows no rows, no badge and no delete
 * button whenever it is missing or has no tasks.
 */
package com.selravik.box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.browser.BrowserUtils;
import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.customize.MessageDialogWith2Buttons;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.customize.StackOverflowExceptionTextView;
import com.selravik.box.customize.progressbar.SaundProgressBar;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.DownloadingGroupEntity;
import com.selravik.box.listener.OnThumbLoaderListener;
import com.selravik.box.navigation.FrameTabActivity;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.NetworkUtils;
import com.selravik.box.utils.PreferenceUtils;
import com.selravik.box.utils.ThumbnailLoader;
import com.selravik.box.utils.UIUtils;
import com.readystatesoftware.viewbadger.BadgeView;

public class DownloadActivity extends BaseActivity implements OnThumbLoaderListener {
    private ListView m_lvDownloading = null;
    private SwipeAdapter m_adapterDownloading = null;
    private boolean m_bEditableState = false;
    /**
     * Cached copy of the thumbnail preference; onResume compares it with the stored preference and
     * redraws every row only when they differ.
     */
    private boolean m_bShowDownloadingVideoThumbnail = true;
    /**
     * True only while SwipeAdapter.getView is binding a row; manual row updates return early while
     * it is set, so they never run inside a bind.
     */
    private boolean m_bGetViewCalling = false;

    /**
     * Registered in init and removed in onDestroy, so updates are only handled while this activity
     * exists.
     */
    private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Each action below reads its own extras; actions that need a bundle return without
            // any UI change when it is missing.
            if (intent == null) {
                return;
            }

            if (intent.getAction() == null) {
                return;
            }

            Bundle bundle = intent.getExtras();
            switch (intent.getAction()) {
                // Badge update
                case "com.selravik.box.media.download.setbadge":
                    // The task count may have changed, so both the tab badge and the delete
                    // button's visibility are recomputed.
                    setBadge();
                    showHeaderButton();
                    break;

                // Download Complete
                case "com.selravik.box.downloadtask.complete":
                    if (bundle == null) {
                        return;
                    }

                    ContentItemData contentItemData = bundle.getParcelable("ContentData");
                    if (contentItemData != null) {
                        downloadFinished(contentItemData);
                    }
                    break;

                // Download attach
                case "com.selravik.box.download.attach":
                    // A new task was added; the adapter is created on first use, otherwise told
                    // its data changed.
                    setDownloadingListAdapter();
                    break;
                case "com.selravik.box.download.progress.update":
                    if (bundle == null) {
                        return;
                    }

                    // The "TaskPercent" extra is passed on as the saved-size argument, and
                    // updateDownloadingProgress turns it into a percentage only when a non-zero
                    // size is present.
                    String strHid = bundle.getString("TaskHid");
                    long percentValue = bundle.getLong("TaskPercent");
                    long sizeValue = bundle.getLong("TaskSize");
                    updateDownloadingProgress(strHid, percentValue, sizeValue);
                    break;
                case "com.selravik.box.downloadtask.all.pause":
                    cancelAllDownloadTasks();
                    break;
                case "com.selravik.box.download.task.update":
                    if (bundle == null) {
                        return;
                    }

                    String taskHid = bundle.getString("DownloadTaskHid", "");
                    // An unknown hid gives -1, which updatePositionWithoutSelect treats as a
                    // request to refresh the whole list.
                    int nTaskIndex = getContentIdxFromTag(taskHid);
                    updatePositionWithoutSelect(nTaskIndex);
                    break;
            }
        }
    };
    /**
     * Created while the activity is constructed on the main thread, so posted row updates run on
     * the UI thread.
     */
    private final Handler m_hDownloading = new Handler();
    private BadgeView m_bvDownloadCount = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        init();
    }

    private void init() {
        initBroadcastReceiver();

        //------------------------------------
        // Thumbnail Loader
        //------------------------------------
        m_thumbnailLoader = new ThumbnailLoader(m_Context, R.drawable.ic_file_unknown, this);

        //------------------------------------
        // initialize listview
        //------------------------------------
        m_lvDownloading = (ListView) findViewById(R.id.lv_downloading);
        // The row position is used directly as the service's task index, which holds because the
        // adapter lists tasks in service order.
        m_lvDownloading.setOnItemClickListener((adapterView, view, i, l) -> setChecked(i));

        //---------------------------------------------------
        // Header
        //---------------------------------------------------
        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_add, getTheme()), null, null));
        // The request code passed here is used only by gotoActivity and is not interpreted in this
        // class.
        mNavigationBar.mIvLeft1.setOnClickListener(v -> gotoActivity(28689, null, true));

        mNavigationBar.mTvLeft.setVisibility(View.GONE);
        mNavigationBar.mTvRight.setVisibility(View.VISIBLE);
        mNavigationBar.mTvTitle.setText(getString(R.string.label_download));
        // The right header text doubles as the edit toggle; edit() switches its label between
        // delete and done.
        mNavigationBar.mTvRight.setOnClickListener(v -> edit());

        // The adapter must exist before setBadge and the receiver's handlers call
        // notifyDataSetChanged on it.
        setDownloadingListAdapter();
        setBadge();
    }

    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selravik.box.media.download.setbadge");
        intentFilter.addAction("com.selravik.box.download.attach");
        intentFilter.addAction("com.selravik.box.downloadtask.complete");
        intentFilter.addAction("com.selravik.box.download.progress.update");
        intentFilter.addAction("com.selravik.box.downloadtask.all.pause");
        intentFilter.addAction("com.selravik.box.download.task.update");
        // Not exported, so only broadcasts from inside this app reach the receiver.
        ContextCompat.registerReceiver(this, _broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Shows a one-time toast when the user has turned off cellular downloading, the device is on
     * 3G and at least one task is not paused.
     */
    private void checkIf3GDownloading() {
        // Check current network status
        if (NetworkUtils.hasntNetworkConnection(m_Context)) {
            return;
        }

        // The preference defaults to true; while it stays true no warning is shown at all.
        boolean bCheckingState = PreferenceUtils.getBoolPref(m_Context, "PremiumBox", "3GDownload", true);
        if (bCheckingState) {
            return;
        }

        // Check network status is 3G/3G+
        if (NetworkUtils.is3G(m_Context) && (FrameTabActivity.downloadService != null) && (FrameTabActivity.downloadService.getTaskCount() >= 1)) {
            int nCount = FrameTabActivity.downloadService.getTaskCount();
            // Returns after the first task that is not paused, so the toast appears at most once
            // per call.
            for (int i = 0; i < nCount; i++) {
                // 2: paused
                if (FrameTabActivity.downloadService.getGroupEntity(i).getDownloadStatus() != 2) {
                    UIUtils.showToast(m_Context, m_Context.getResources().getString(R.string.message_allow_3g_downloading), Toast.LENGTH_SHORT);
                    return;
                }
            }
        }
    }

    /**
     * Does nothing without tasks, so the toggle cannot enter edit mode on an empty list.
     */
    private void edit() {
        if ((FrameTabActivity.downloadService == null) || FrameTabActivity.downloadService.isEmpty()) {
            return;
        }

        m_bEditableState = !m_bEditableState;
        if (m_bEditableState) {
            mNavigationBar.mTvRight.setText(R.string.label_done);
        } else {
            mNavigationBar.mTvRight.setText(R.string.label_delete);
            // Leaving edit mode hands the current task set to detachTasks, then refreshes the
            // badge and header from whatever the service then holds.
            FrameTabActivity.downloadService.detachTasks();
            setBadge();
            showHeaderButton();
        }

        // Rebinding all rows shows or hides the selection icons to match the new mode.
        setDownloadingListAdapter();
    }

    private void showHeaderButton() {
        if ((FrameTabActivity.downloadService == null) || FrameTabActivity.downloadService.isEmpty()) {
            mNavigationBar.mTvRight.setVisibility(View.GONE);
        } else {
            mNavigationBar.mTvRight.setVisibility(View.VISIBLE);
        }

        // showPlaying comes from the base class and is called after every header refresh.
        showPlaying();
    }

    private void setDownloadingListAdapter() {
        if (m_adapterDownloading == null) {
            m_adapterDownloading = new SwipeAdapter();
            m_lvDownloading.setAdapter(m_adapterDownloading);
        } else {
            m_adapterDownloading.notifyDataSetChanged();
        }
    }

    /**
     * Only redraws when the thumbnail preference actually changed since the last check, which
     * avoids a full redraw on every resume.
     */
    private void forceRefreshDownloadingList() {
        boolean bRet = checkIfChangeShowDownloadingVideoThumbnail();
        if (bRet) {
            forceRefreshAll();
        }
    }

    private void forceRefreshAll() {
        if ((FrameTabActivity.downloadService == null) || FrameTabActivity.downloadService.isEmpty()) {
            return;
        }
        int nCount = FrameTabActivity.downloadService.getTaskCount();
        for (int i = 0; i < nCount; i++) {
            // Each call posts its own delayed single-row update, one per task.
            updatePositionWithoutSelect(i);
        }
    }

    /**
     * Shows the task count on the tab widget, creating the badge view once and reusing it
     * afterwards.
     */
    private void setBadge() {
        if ((FrameTabActivity.downloadService == null) || FrameTabActivity.downloadService.isEmpty()) {
            hideBadgeView();
            return;
        }

        int taskCount = FrameTabActivity.downloadService.getTaskCount();

        if (taskCount > 0) {
            if (m_bvDownloadCount == null) {
                // Attached to the tab widget owned by the application's tab activity, so the count
                // is visible from other tabs too.
                m_bvDownloadCount = new BadgeView(this, m_Application.getTabActivity().tabWidget, 1);
                m_bvDownloadCount.setBadgeBackgroundColor(ContextCompat.getColor(m_Context, R.color.holo_red_light));
                m_bvDownloadCount.setTextColor(ContextCompat.getColor(m_Context, R.color.WHITE));
                m_bvDownloadCount.setBadgeMargin(0, 0);
            }
            m_bvDownloadCount.setText(String.valueOf(taskCount));
            m_bvDownloadCount.show();
        } else {
            hideBadgeView();
        }
    }

    /**
     * For every task that is not paused, broadcasts a change request carrying status 7 and redraws
     * that row; paused tasks are left untouched.
     */
    private void cancelAllDownloadTasks() {
        if ((FrameTabActivity.downloadService == null) || FrameTabActivity.downloadService.isEmpty()) {
            return;
        }
        // The count is re-read on each pass, so the loop follows the service's current size.
        for (int i = 0; i < FrameTabActivity.downloadService.getTaskCount(); i++) {
            Intent intent = new Intent();

            DownloadingGroupEntity groupEntity = FrameTabActivity.downloadService.getGroupEntity(i);
            int nStatus = groupEntity.getDownloadStatus();
            intent.setAction("com.selravik.box.download.request.change");
            intent.putExtra("DownloadTaskHid", groupEntity.getHid());
            if (nStatus != 2) {
                intent.putExtra("DownloadStatus", 7);
                sendBroadcast(intent);
                // The stored percentage is turned back into bytes before the call: 40 percent of a
                // 2000-byte task gives 800, which updateDownloadingProgress divides by 2000 to
                // store 40 again.
                updateDownloadingProgress(groupEntity.getHid(), (long) (groupEntity.getDownloadProgress() * groupEntity.getContentSize() / 100.f), groupEntity.getContentSize());
            }
        }
    }

    /**
     * Out-of-range indexes and a missing or empty service are ignored silently.
     */
    private void pauseResumeDownload(int nIndex) {
        if ((FrameTabActivity.downloadService == null) || FrameTabActivity.downloadService.isEmpty() || (nIndex < 0) || (nIndex >= FrameTabActivity.downloadService.getTaskCount())) {
            return;
        }
        Intent intent = new Intent();
        final DownloadingGroupEntity groupEntity = FrameTabActivity.downloadService.getGroupEntity(nIndex);
        int nStatus = groupEntity.getDownloadStatus();
        intent.setAction("com.selravik.box.download.request.change");
        intent.putExtra("DownloadTaskHid", groupEntity.getHid());
        // 2: paused, request resume (3); otherwise request pause (2)
        if (nStatus == 2) {
            intent.putExtra("DownloadStatus", 3);
            sendBroadcast(intent);
            updateDownloadingProgress(groupEntity.getHid(), (long) (groupEntity.getDownloadProgress() * groupEntity.getContentSize() / 100.f), groupEntity.getContentSize());
        } else {
            // When the service does not allow pausing this task, the user must confirm in a dialog
            // before the pause request is sent.
            if (FrameTabActivity.downloadService.isAllowPauseResume(nIndex)) {
                intent.putExtra("DownloadStatus", 2);
                sendBroadcast(intent);
                updateDownloadingProgress(groupEntity.getHid(), (long) (groupEntity.getDownloadProgress() * groupEntity.getContentSize() / 100.f), groupEntity.getContentSize());
            } else {
                showMessageDialogWith2Buttons(getString(R.string.title_warning), getString(R.string.warning_download_task_resume), getString(R.string.label_ok), getString(R.string.label_cancel), new MessageDialogWith2Buttons.OnMessageDialogWith2ButtonClickListener() {
                    @Override
                    public void onButton1Click(int nDialogID) {
                        // The listener captures the same intent built above, so confirming sends
                        // the pause request for this task's hid.
                        intent.putExtra("DownloadStatus", 2);
                        sendBroadcast(intent);
                        updateDownloadingProgress(groupEntity.getHid(), (long) (groupEntity.getDownloadProgress() * groupEntity.getContentSize() / 100.f), groupEntity.getContentSize());
                        hideMessageDialogWith2Buttons();
                    }

                    @Override
                    public void onButton2Click(int nDialogID) {
                        hideMessageDialogWith2Buttons();
                    }
                }, -2);
            }
        }
    }

    /**
     * Stores new progress on the matching task and redraws its row; tasks whose hid is not found
     * are ignored.
     */
    private void updateDownloadingProgress(String strTaskHid, long nSavedSize, long sizeValue) {
        int nIndex = getContentIdxFromTag(strTaskHid);

        if ((FrameTabActivity.downloadService == null) || FrameTabActivity.downloadService.isEmpty() || (nIndex < 0) || (nIndex >= FrameTabActivity.downloadService.getTaskCount())) {
            return;
        }

        DownloadingGroupEntity downloadingGroupEntity = FrameTabActivity.downloadService.getGroupEntity(nIndex);
        if (BrowserUtils.checkM3U8MimeType(downloadingGroupEntity.getContentType())) {
            // M3U8 tasks store the raw value given, with no percentage conversion.
            downloadingGroupEntity.setDownloadProgress(nSavedSize);
        } else {
            // Without a content size, store the received bytes as progress
            if (sizeValue == 0) {
                downloadingGroupEntity.setDownloadProgress(nSavedSize);
            } else {
                // For example 250 saved of 1000 gives 25.0; a value outside 0 to 100 leaves the
                // previous progress unchanged.
                float fPercent = (float) nSavedSize / (float) sizeValue * 100.f;
                if ((fPercent <= 100.f) && (fPercent >= 0.0f)) {
                    downloadingGroupEntity.setDownloadProgress(fPercent);
                }
            }
        }
        // The size is always stored, even when the percentage was rejected, and a zero size marks
        // the progress as a byte count for getView.
        downloadingGroupEntity.setContentSize(sizeValue);
        updatePositionWithoutSelect(nIndex);
    }

    /**
     * Maps a task hid to its index in the service, or -1 when the service is missing or empty.
     */
    private int getContentIdxFromTag(String strTag) {
        if ((FrameTabActivity.downloadService == null) || FrameTabActivity.downloadService.isEmpty()) {
            return -1;
        }

        return FrameTabActivity.downloadService.getTaskIndex(strTag);
    }

    /**
     * Rebinds one row in place by handing its current child view to getView as the view to reuse.
     */
    private void updateItemAtPosition(int nPosition) {
        try {
            if (m_bGetViewCalling) {
                return;
            }

            int nFirstVisiblePos = m_lvDownloading.getFirstVisiblePosition();
            // Child indexes count only visible rows, so the first visible position is subtracted;
            // for a row that is off screen getChildAt returns null and getView inflates a
            // throwaway view, leaving the screen unchanged.
            View target = m_lvDownloading.getChildAt(nPosition - nFirstVisiblePos);
            m_lvDownloading.getAdapter().getView(nPosition, target, m_lvDownloading);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updatePositionWithoutSelect(final int nPosition) {
        // The 10 ms delay runs the update on a later main-loop pass, outside the receiver or click
        // handler that asked for it.
        m_hDownloading.postDelayed(() -> {
            try {
                if (m_bGetViewCalling) {
                    return;
                }

                // A missing service, an empty list or an unknown position (-1) falls back to a
                // full notifyDataSetChanged.
                if ((FrameTabActivity.downloadService == null) || FrameTabActivity.downloadService.isEmpty() || (nPosition == -1)) {
                    m_adapterDownloading.notifyDataSetChanged();
                } else {
                    updateItemAtPosition(nPosition);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, 10L);
    }

    @Override
    public void loadThumb(String strUri, View view, Bitmap bitmap, boolean isNewUrl) {
    }

    /**
     * Returns true exactly when the stored preference (default true) differs from the cached flag,
     * updating the cache as it does.
     */
    private boolean checkIfChangeShowDownloadingVideoThumbnail() {
        boolean bThumbnailShow = PreferenceUtils.getBoolPref(m_Context, "PremiumBox", "ThumbDisplayOnDownloading", true);
        if (m_bShowDownloadingVideoThumbnail == bThumbnailShow) {
            return false;
        }
        m_bShowDownloadingVideoThumbnail = bThumbnailShow;
        return true;
    }

    /**
     * In edit mode a tap toggles selection and redraws that row only; otherwise it pauses or
     * resumes the task.
     */
    private void setChecked(int i) {
        if ((FrameTabActivity.downloadService == null) || FrameTabActivity.downloadService.isEmpty()) {
            return;
        }

        if (m_bEditableState) {
            FrameTabActivity.downloadService.selectTask(i);
            updateItemAtPosition(i);
        } else {
            pauseResumeDownload(i);
        }
    }

    // Back
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In edit mode Back only leaves edit mode and is consumed; otherwise normal handling
        // applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && m_bEditableState) {
            hideCheck();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The order runs the network warning first, then redraws for a thumbnail change, then the
        // badge and header, which may have changed while the activity was paused.
        checkIf3GDownloading();
        forceRefreshDownloadingList();
        setBadge();
        showHeaderButton();
    }

    @Override
    protected void onDestroy() {
        // Task status is saved before the base class tears down the activity.
        saveDownloadStatus();

        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered, so the failure is caught
        // and logged instead of crashing destruction.
        try {
            if (_broadcastReceiver != null) {
                unregisterReceiver(_broadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Persists the download task status
    private void saveDownloadStatus() {
        if ((FrameTabActivity.downloadService == null) || FrameTabActivity.downloadService.isEmpty()) {
            return;
        }

        FrameTabActivity.downloadService.updateDownloadTaskStatus();
    }

    /**
     * Shows a completion toast and refreshes list, badge and header after a task finishes.
     */
    private void downloadFinished(ContentItemData contentItemData) {
        String strThumb = contentItemData.getThumbnailPath();
        String strContentType = contentItemData.getContentType();

        // For image content the first downloaded file itself is used as the toast thumbnail in
        // place of the stored thumbnail path.
        if (!TextUtils.isEmpty(strContentType) && strContentType.contains("image")) {
            strThumb = contentItemData.getSubFilePaths().get(0);
        }

        UIUtils.showDownloadCompleteToast(m_Context, contentItemData.getTitle(), strThumb, strContentType, m_thumbnailLoader);

        // Check and set UI
        if ((FrameTabActivity.downloadService != null) && FrameTabActivity.downloadService.isEmpty()) {
            m_bEditableState = false;
            mNavigationBar.mTvRight.setText(R.string.label_delete);
        }
        setDownloadingListAdapter();
        setBadge();
        showHeaderButton();
    }

    /**
     * Leaves edit mode and clears every task's selection; the mode and label reset even when there
     * are no tasks.
     */
    private void hideCheck() {
        m_bEditableState = false;
        mNavigationBar.mTvRight.setText(R.string.label_delete);
        // unselect all items
        if ((FrameTabActivity.downloadService == null) || FrameTabActivity.downloadService.isEmpty()) {
            return;
        }

        FrameTabActivity.downloadService.setAllSelected(false);
        setBadge();
        showHeaderButton();
        setDownloadingListAdapter();
    }

    private void hideBadgeView() {
        if (m_bvDownloadCount != null) {
            m_bvDownloadCount.hide();
        }
    }

    /**
     * Caches a row's child views so a recycled row skips repeated findViewById lookups; hid
     * records which task the row last showed.
     */
    private static class Holder {
        ImageView select;
        ImageView thumb;
        StackOverflowExceptionTextView title;
        SaundProgressBar progress;
        StackOverflowExceptionTextView size;
        StackOverflowExceptionTextView percent;
        RecycleExceptionImageView resume;
        RecycleExceptionImageView pause;
        View dividerBottom;
        String hid;
    }

    /**
     * Reads every value straight from the shared download service, so any change to the service
     * shows after notifyDataSetChanged or a single-row rebind.
     */
    private class SwipeAdapter extends BaseAdapter {
        private final LayoutInflater mInflater = (LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            // Zero rows while the service is missing or empty, matching the guards used by the
            // rest of the class.
            if ((FrameTabActivity.downloadService == null) || FrameTabActivity.downloadService.isEmpty()) {
                return 0;
            }

            return FrameTabActivity.downloadService.getTaskCount();
        }

        @Override
        public Object getItem(int position) {
            if ((FrameTabActivity.downloadService == null) || FrameTabActivity.downloadService.isEmpty()) {
                return null;
            }
            return FrameTabActivity.downloadService.getTaskObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, since rows follow the service's task order.
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Returns null when there is no service or no task at this position, which only
            // happens if the list and service disagree.
            if ((FrameTabActivity.downloadService == null) || FrameTabActivity.downloadService.isEmpty()) {
                return null;
            }

            DownloadingGroupEntity item = FrameTabActivity.downloadService.getGroupEntity(position);

            if (item == null) {
                return null;
            }
            // Raised before any binding so that row updates requested during this call return
            // early.
            m_bGetViewCalling = true;

            Holder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_downloading_item, parent, false);
                holder = new Holder();
                holder.select = (ImageView) convertView.findViewById(R.id.iv_select);
                holder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
                holder.title = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_title);
                holder.progress = (SaundProgressBar) convertView.findViewById(R.id.progress_download_percent);
                holder.size = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_size);
                holder.percent = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_percent);
                holder.resume = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_download_resume);
                holder.pause = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_download_pause);
                holder.dividerBottom = convertView.findViewById(R.id.v_divider_bottom);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // A reused view with no holder is returned as it is, and the flag is cleared first so
            // later updates are not blocked.
            if(holder == null){
                m_bGetViewCalling = false;
                return convertView;
            }

            // Edit mode indents the bottom divider and shows the selection icon; normal mode
            // removes both.
            if (m_bEditableState) {
                holder.dividerBottom.setPadding(20, 0, 0, 0);
                holder.select.setVisibility(View.VISIBLE);
            } else {
                holder.dividerBottom.setPadding(0, 0, 0, 0);
                holder.select.setVisibility(View.GONE);
            }

            if (FrameTabActivity.downloadService.isSelectedTask(position)) {
                holder.select.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_item_checked_red));
            } else {
                holder.select.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_item_nochecked));
            }

            holder.title.setText(item.getTitle());
            // A recycled row may have shown another task, whose progress says nothing of this one.
            boolean sameTask = item.getHid().equals(holder.hid);
            holder.hid = item.getHid();
            // The size is read as a float once and reused by both the M3U8 and the plain-file
            // branches.
            float fContentSize = item.getContentSize();
            if (BrowserUtils.checkM3U8MimeType(item.getContentType())) {
                if (fContentSize > 0) {
                    // For M3U8 tasks the service computes both the size text and the percentage
                    // from the content size and the task position.
                    String strText = FrameTabActivity.downloadService.getM3u8TaskSizeValue(fContentSize, position);
                    if (!TextUtils.isEmpty(strText)) {
                        holder.size.setText(strText);
                    }

                    float fNowPercent = FrameTabActivity.downloadService.getM3u8TaskProgressValue(fContentSize, position);
                    if (fNowPercent > 0) {
                        // M3U8 progress only moves forward: a lower value for the same task leaves
                        // both the bar and the percent text as they are.
                        if (fNowPercent > holder.progress.getProgress() || !sameTask) {
                            holder.progress.setProgress((int) fNowPercent);
                            holder.percent.setText(String.format("%.1f", fNowPercent) + "%");
                        }
                    }
                } else {
                    // An M3U8 task with no size yet shows placeholders and an empty bar.
                    holder.size.setText("-- / --");
                    holder.progress.setProgress(0);
                    holder.percent.setText("0.0%");
                }
            } else {
                if (fContentSize > 0) {
                    // Progress is a percentage here, so 40.0 of a 2,000,000-byte file shows
                    // 800,000 bytes, formatted, over 2,000,000.
                    String size1 = UIUtils.makeCapacityFormat((item.getDownloadProgress() / 100.f) * fContentSize);
                    String size2 = UIUtils.makeCapacityFormat(fContentSize);
                    holder.size.setText(size1 + " / " + size2);
                    // The bar takes the whole-number part (25.7 becomes 25) while the text keeps
                    // one decimal.
                    holder.progress.setProgress((int) item.getDownloadProgress());
                    holder.percent.setText(String.format("%.1f", item.getDownloadProgress()) + "%");
                } else {
                    // Without a size, progress holds a byte count stored by
                    // updateDownloadingProgress, so it is shown as a size and the percent stays
                    // unknown.
                    if (item.getDownloadProgress() > 0) {
                        String size1 = UIUtils.makeCapacityFormat(item.getDownloadProgress());
                        holder.size.setText(size1);
                        holder.progress.setProgress(0);
                        holder.percent.setText("--");
                    } else {
                        holder.size.setText("-- / --");
                        holder.progress.setProgress(0);
                        holder.percent.setText("0.0%");
                    }
                }
            }

            int nStatus = item.getDownloadStatus();
            // Paused tasks (status 2) show the resume icon and others show the pause icon;
            // INVISIBLE keeps the layout from shifting between the two.
            if (nStatus == 2) {
                holder.pause.setVisibility(View.INVISIBLE);
                holder.resume.setVisibility(View.VISIBLE);
            } else {
                holder.pause.setVisibility(View.VISIBLE);
                holder.resume.setVisibility(View.INVISIBLE);
            }

            // For the listed statuses a status label replaces the size text set above; other
            // statuses keep the size text.
            switch (nStatus) {
                case 0:
                    holder.size.setText(getString(R.string.label_ready));
                    break;

                case 1:
                    holder.size.setText(getString(R.string.label_starting));
                    break;

                case 2:
                    holder.size.setText(getString(R.string.label_pause));
                    break;

                case 6:
                    holder.size.setText(getString(R.string.label_download_failed));
                    // A failed task also clears the bar and the percent text.
                    holder.progress.setProgress(0);
                    holder.percent.setText("");
                    break;

                case 9:
                    holder.size.setText(getString(R.string.menu_string_converting));
                    break;

                default:
                    break;

            }

            // The first content-type substring that matches decides the icon, so the order of
            // these checks matters; types matching none of them, and empty types, get the same
            // default icon.
            if (m_bShowDownloadingVideoThumbnail) {
                holder.thumb.setVisibility(View.VISIBLE);
                String strContentType = item.getContentType();
                if (TextUtils.isEmpty(strContentType)) {
                    m_thumbnailLoader.displayThumbnail("drawable://2131165395", holder.thumb, false);
                } else if (strContentType.contains("pdf")) {
                    m_thumbnailLoader.displayThumbnail("drawable://2131165378", holder.thumb, false);
                } else if (strContentType.contains("audio")) {
                    m_thumbnailLoader.displayThumbnail("drawable://2131165392", holder.thumb, false);
                } else if (strContentType.contains("msword")) {
                    m_thumbnailLoader.displayThumbnail("drawable://2131165376", holder.thumb, false);
                } else if (strContentType.contains("wordprocessingml.document")) {
                    m_thumbnailLoader.displayThumbnail("drawable://2131165376", holder.thumb, false);
                } else if (strContentType.contains("application/rtf")) {
                    m_thumbnailLoader.displayThumbnail("drawable://2131165376", holder.thumb, false);
                } else if (strContentType.contains("excel")) {
                    m_thumbnailLoader.displayThumbnail("drawable://2131165382", holder.thumb, false);
                } else if (strContentType.contains("spreadsheetml.sheet")) {
                    m_thumbnailLoader.displayThumbnail("drawable://2131165382", holder.thumb, false);
                } else if (strContentType.contains("ms-powerpoint")) {
                    m_thumbnailLoader.displayThumbnail("drawable://2131165379", holder.thumb, false);
                } else if (strContentType.contains("presentationml.presentation")) {
                    m_thumbnailLoader.displayThumbnail("drawable://2131165379", holder.thumb, false);
                } else if (strContentType.contains("text")) {
                    m_thumbnailLoader.displayThumbnail("drawable://2131165380", holder.thumb, false);
                } else if (strContentType.contains("image")) {
                    m_thumbnailLoader.displayThumbnail("drawable://2131165381", holder.thumb, false);
                } else {
                    m_thumbnailLoader.displayThumbnail("drawable://2131165395", holder.thumb, false);
                }
            } else {
                // With thumbnails turned off the image takes no space in the row.
                holder.thumb.setVisibility(View.GONE);
            }
            // Cleared only on this path and the missing-holder path above; the early null returns
            // happen before the flag is raised.
            m_bGetViewCalling = false;
            return convertView;
        }
    }
}
