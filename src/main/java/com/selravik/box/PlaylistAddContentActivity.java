/*
 * Lets the user pick content items from the database and add them to the playlist passed in
 * through the launching intent. The list is rebuilt from the database on every resume and after
 * every search text change. It is filtered by the search field's text and ordered by a saved sort
 * preference. Tapping a row toggles that item in the ContentItemUtils selection, enables Done
 * while the selection is non-empty, and redraws only that row. Done writes the selection into the
 * playlist, goes back and broadcasts a refresh action. onDestroy stops the thumbnail loader and
 * clears the selection.
 */
package com.selravik.box;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.selravik.box.browser.BrowserUtils;
import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.customize.EllipsizingTextView;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.customize.StackOverflowExceptionTextView;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.PlaylistData;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.listener.OnThumbLoaderListener;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.ContentItemUtils;
import com.selravik.box.utils.FileUtils;
import com.selravik.box.utils.PreferenceUtils;
import com.selravik.box.utils.ThumbnailLoader;
import com.selravik.box.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Passed as the listener to the ThumbnailLoader built in init; its loadThumb callback has an empty
 * body here.
 */
public class PlaylistAddContentActivity extends BaseActivity implements OnThumbLoaderListener {

    private ListView m_lvContent = null;
    private RelativeLayout m_rlytSearchSymbol = null;
    private EditText m_etSearchContent = null;

    /**
     * Backs the adapter. Each refresh replaces it with a new list from the database rather than
     * changing it in place, so the adapter reads whatever list the field holds at the moment of
     * each call.
     */
    private ArrayList<ContentItemData> m_lstContent = new ArrayList<ContentItemData>();

    /**
     * Created on the first refresh only; later refreshes go through selectContent instead of
     * setting a new adapter.
     */
    private ContentItemDataAdapter m_adapterContentItemData = null;

    /**
     * Target playlist taken from the "PlaylistInfo" extra; stays null if the intent is missing.
     */
    private PlaylistData m_PlaylistData = null;

    /**
     * Re-read from the "VideoThumbDisplay" preference on each onResume. When false, getView hides
     * the thumbnail, new badge, video mark and duration views in every row.
     */
    private boolean m_bShowVideoThumbnail = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_add_content);

        // Views and the loader are set up here, before onResume calls refresh, which needs the
        // list view, search field and adapter context.
        init();
    }

    private void init() {
        Intent intent = getIntent();
        if (intent != null)
            m_PlaylistData = intent.getParcelableExtra("PlaylistInfo");
        m_lvContent = (ListView) findViewById(R.id.lv_add_file);
        // The row position goes straight to setChecked, which indexes m_lstContent with it;
        // getItemId also returns the position.
        m_lvContent.setOnItemClickListener((parent, view, position, id) -> PlaylistAddContentActivity.this.setChecked(position));
        m_rlytSearchSymbol = (RelativeLayout) findViewById(R.id.rlyt_search_symbol);
        m_etSearchContent = (EditText) findViewById(R.id.et_search);
        // Both callbacks toggle the search symbol, but only afterTextChanged reloads the list, so
        // each edit triggers one database query.
        m_etSearchContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showSearchSymbol(s.toString().length() <= 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                showSearchSymbol(s.toString().length() <= 0);
                refresh();
            }
        });
        // The loader is used by getView and stopped in onDestroy, so it must exist before the
        // first refresh in onResume.
        m_thumbnailLoader = new ThumbnailLoader(m_Context, R.drawable.ic_file_unknown, this);

        mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        mNavigationBar.mTvRight.setVisibility(View.VISIBLE);
        mNavigationBar.mTvTitle.setText(getString(R.string.label_add_video));
        mNavigationBar.mTvRight.setText(getString(R.string.label_done));
        mNavigationBar.mTvRight.setOnClickListener(v -> PlaylistAddContentActivity.this.done());
        // Done starts disabled and in the disabled color; setChecked switches both when the
        // selection size crosses zero.
        mNavigationBar.mTvRight.setEnabled(false);
        mNavigationBar.mTvRight.setTextColor(ContextCompat.getColor(m_Context, R.color.dialog_button_disable));
        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()), null, null));
        mNavigationBar.mIvLeft1.setOnClickListener(v -> gotoBackActivity(true));
    }

    @Override
    public void loadThumb(String contentUri, View imageView, Bitmap loadedBitmap, boolean bNewFlag) {

    }

    /**
     * Order matters: the list must be reloaded before the adapter step, since the adapter reads
     * m_lstContent directly.
     */
    public void refresh() {
        setContentList();
        setContentAdapter();
    }

    /**
     * INVISIBLE keeps the symbol's layout space, so the surrounding search bar does not shift
     * while typing.
     */
    private void showSearchSymbol(boolean show) {
        if (show) {
            m_rlytSearchSymbol.setVisibility(View.VISIBLE);
        } else {
            m_rlytSearchSymbol.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds every item in the selection to the playlist in one call. The broadcast follows
     * navigation so a listener for that action can reload the playlist detail.
     */
    private void done() {
        DatabaseManager.getInstance(m_Context).addContentToPlaylist(m_PlaylistData, ContentItemUtils.getInstance().getContentItemData());

        gotoBackActivity(true);
        sendBroadcast(new Intent("com.selravik.box.refresh.playlist.detail"));
    }

    private void setContentList() {
        // Sort type falls back to 1 when nothing is stored under "sort" in the "PremiumBox"
        // preferences; the current search text is the filter.
        int nSortType = PreferenceUtils.getIntPref(m_Context, "PremiumBox", "sort", 1);
        m_lstContent = DatabaseManager.getInstance(m_Context).getAllContentDatas(m_etSearchContent.getText().toString(), nSortType);
    }

    /**
     * Binds each content item to a row showing a check mark, a thumbnail with optional badge,
     * video mark and duration, a title with extension, and an info line.
     */
    private class ContentItemDataAdapter extends BaseAdapter {

        private final LayoutInflater m_Inflater;

        ContentItemDataAdapter() {
            m_Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return m_lstContent.size();
        }

        @Override
        public Object getItem(int position) {
            return m_lstContent.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder = null;
            ContentItemData item = null;

            // A null list or an out-of-range position leaves item null; the row is then returned
            // after holder setup with no content bound.
            if (m_lstContent != null && position >= 0 && position < m_lstContent.size()) {
                item = m_lstContent.get(position);
            }

            // A recycled view without a holder tag is treated like no view at all and a fresh row
            // is inflated.
            if (convertView == null || convertView.getTag() == null) {
                holder = new Holder();
                convertView = m_Inflater.inflate(R.layout.layout_playlist_add_content_item, parent, false);
                holder.select = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_select);
                holder.thumb = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_thumb);
                holder.newBadge = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_new_badge);
                holder.videoMark = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_video_mark);
                holder.duration = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_video_duration);
                holder.title = (EllipsizingTextView) convertView.findViewById(R.id.tv_title);
                holder.info = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_info);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            if (item == null)
                return convertView;

            // Set thumbnail
            String adjustImagePath = item.getThumbnailPath();
            // Computed once and reused by both the thumbnail choice and the info line.
            boolean isM3u8 = BrowserUtils.checkM3u8Extension(item);
            // The first sub-file path gives the MIME type that decides whether an existing
            // thumbnail gets a video mark and duration.
            String strOriginPath = item.getSubFilePaths().get(0);
            String fileMimeType = FileUtils.getInstance(m_Context).getContentTypeFromFileName(strOriginPath);
            if (m_bShowVideoThumbnail) {     // Show Video Thumbnail
                holder.thumb.setVisibility(View.VISIBLE);

                boolean bIsNewItem = (item.getIsNew() == 1);
                if (bIsNewItem)     // new badge display
                    holder.newBadge.setVisibility(View.VISIBLE);
                else
                    holder.newBadge.setVisibility(View.INVISIBLE);

                holder.videoMark.setVisibility(View.INVISIBLE);
                holder.duration.setVisibility(View.INVISIBLE);

                // Cases: path empty and m3u8 uses a fixed drawable with duration; path empty and
                // not m3u8 falls to the final else; path pointing to an existing file loads that
                // file; a non-empty path with no file is matched against MIME-like substrings
                // below.
                if (!TextUtils.isEmpty(adjustImagePath) || isM3u8) {
                    if (TextUtils.isEmpty(adjustImagePath) && isM3u8) {   // m3u8
                        m_thumbnailLoader.displayThumbnail("drawable://2131165396", holder.thumb, bIsNewItem);
                        holder.videoMark.setVisibility(View.VISIBLE);
                        holder.duration.setVisibility(View.VISIBLE);

                        holder.duration.setText(UIUtils.makeTimeFormat(m_Context, item.getDuration()));
                    } else {
                        if (new File(adjustImagePath).exists()) {
                            m_thumbnailLoader.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(adjustImagePath), holder.thumb, bIsNewItem);
                            // Example: an original named "clip.mp4" gives a non-image type, so the
                            // mark and duration appear; "photo.jpg" gives an image type, so they
                            // stay hidden.
                            if (TextUtils.isEmpty(fileMimeType) || !fileMimeType.contains("image")) {
                                holder.videoMark.setVisibility(View.VISIBLE);
                                holder.duration.setVisibility(View.VISIBLE);

                                holder.duration.setText(UIUtils.makeTimeFormat(m_Context, item.getDuration()));
                            }
                        } else {
                            // Reached when the thumbnail path is non-empty but no such file
                            // exists; an m3u8 item still gets the fixed drawable and duration.
                            if (BrowserUtils.checkM3u8Extension(item)) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165396", holder.thumb, bIsNewItem);
                                holder.videoMark.setVisibility(View.VISIBLE);
                                holder.duration.setVisibility(View.VISIBLE);

                                holder.duration.setText(UIUtils.makeTimeFormat(m_Context, item.getDuration()));
                            } else if (adjustImagePath.contains("pdf")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165378", holder.thumb, bIsNewItem);
                            } else if (adjustImagePath.contains("audio")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165393", holder.thumb, bIsNewItem);
                            } else if (adjustImagePath.contains("msword")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165376", holder.thumb, bIsNewItem);
                            } else if (adjustImagePath.contains("wordprocessingml.document")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165376", holder.thumb, bIsNewItem);
                            } else if (adjustImagePath.contains("application/rtf")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165376", holder.thumb, bIsNewItem);
                            } else if (adjustImagePath.contains("excel")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165382", holder.thumb, bIsNewItem);
                            } else if (adjustImagePath.contains("spreadsheetml.sheet")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165382", holder.thumb, bIsNewItem);
                            } else if (adjustImagePath.contains("ms-powerpoint")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165379", holder.thumb, bIsNewItem);
                            } else if (adjustImagePath.contains("presentationml.presentation")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165379", holder.thumb, bIsNewItem);
                            } else if (adjustImagePath.contains("text")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165380", holder.thumb, bIsNewItem);
                            } else if (adjustImagePath.contains("image")) {
                                // The media URI is preferred; otherwise the original file path is
                                // wrapped as a file URI for the loader.
                                if (!TextUtils.isEmpty(item.getMediaUri())) {
                                    m_thumbnailLoader.displayThumbnail(item.getMediaUri(), holder.thumb, bIsNewItem);
                                } else {
                                    m_thumbnailLoader.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(strOriginPath), holder.thumb, bIsNewItem);
                                }
                            }
                        }
                    }
                } else {
                    // Reached only when the thumbnail path is empty and the item is not m3u8; the
                    // empty path is handed to the loader unchanged.
                    m_thumbnailLoader.displayThumbnail(adjustImagePath, holder.thumb, bIsNewItem);
                }
            } else {  // Hide video thumbnail
                holder.thumb.setVisibility(View.GONE);
                holder.newBadge.setVisibility(View.GONE);
                holder.videoMark.setVisibility(View.GONE);
                holder.duration.setVisibility(View.GONE);
            }

            // Set check mark
            if (ContentItemUtils.getInstance().isExistItemData(item)) {
                holder.select.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_item_checked));
            } else {
                holder.select.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_item_nochecked));
            }

            // Set title, with the file extension appended
            String createTime = item.getTitle();
            if (item.getSubFilePaths() != null && item.getSubFilePaths().size() > 0) {
                String strSubPath = item.getSubFilePaths().get(0);
                int dot = strSubPath.lastIndexOf('.');
                if (dot > 0) {
                    createTime += strSubPath.substring(dot);
                }
            }
            holder.title.setText(createTime);

            // Set Info
            String strInfo = "";
            // Duration is shown for m3u8 items, for items whose thumbnail file exists, and for
            // missing thumbnails whose path contains "audio". All other rows show only "<size> /
            // <create date>".
            if (isM3u8) {
                strInfo = UIUtils.makeTimeFormat(m_Context, item.getDuration()) + " / " + UIUtils.makeCapacityFormat(item.getContentSize()) + " / " + item.getCreateDate();
            } else if (TextUtils.isEmpty(adjustImagePath)) {
                strInfo = UIUtils.makeCapacityFormat(item.getContentSize()) + " / " + item.getCreateDate();
            } else {
                if (new File(adjustImagePath).exists()) {
                    strInfo = UIUtils.makeTimeFormat(m_Context, item.getDuration()) + " / " + UIUtils.makeCapacityFormat(item.getContentSize()) + " / " + item.getCreateDate();
                } else if (adjustImagePath.contains("audio")) {
                    strInfo = UIUtils.makeTimeFormat(m_Context, item.getDuration()) + " / " + UIUtils.makeCapacityFormat(item.getContentSize()) + " / " + item.getCreateDate();
                } else {
                    strInfo = UIUtils.makeCapacityFormat(item.getContentSize()) + " / " + item.getCreateDate();
                }
            }
            holder.info.setText(strInfo);
            // Every branch sets the title color explicitly, so a recycled row never keeps a
            // highlight from its previous item. Only a row whose hid equals a non-empty hid of the
            // playing item is highlighted.
            ContentItemData playItem = m_Application.getMediaOnPlaying();
            if (playItem == null) {      // nothing playing
                holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.BLACK));
            } else {
                String strHid = playItem.getHid();
                if (TextUtils.isEmpty(strHid)) {
                    holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.BLACK));
                } else {
                    if (strHid.equals(item.getHid())) {       // currently playing
                        holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.COLOR_FF007aff));
                    } else {
                        holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.BLACK));
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Cached as the row view's tag so getView can skip the findViewById lookups when a row is
     * recycled.
     */
    private static class Holder {
        RecycleExceptionImageView select;
        RecycleExceptionImageView thumb;
        RecycleExceptionImageView newBadge;
        RecycleExceptionImageView videoMark;
        StackOverflowExceptionTextView duration;
        EllipsizingTextView title;
        StackOverflowExceptionTextView info;
    }

    /**
     * The first call creates and attaches the adapter; later calls leave the adapter in place and
     * call selectContent.
     */
    private void setContentAdapter() {
        if (m_adapterContentItemData != null) {
            selectContent();
        } else {
            m_adapterContentItemData = new ContentItemDataAdapter();
            m_lvContent.setAdapter(m_adapterContentItemData);
        }
    }

    private void isShowVideoThumbnail() {
        boolean bShowImg = PreferenceUtils.getBoolPref(m_Context, "PremiumBox", "VideoThumbDisplay", true);
        m_bShowVideoThumbnail = bShowImg;
    }

    /**
     * Rebinds one row in place by passing its existing child view back into getView, avoiding a
     * full notifyDataSetChanged. The child index is the position minus the first visible position.
     * For an off-screen row getChildAt returns null, so getView inflates a detached view and
     * nothing on screen changes. Any exception is printed and swallowed.
     */
    private void updateItemAtPosition(int position) {
        try {
            int visiblePosition = m_lvContent.getFirstVisiblePosition();
            View virtual_view = m_lvContent.getChildAt(position - visiblePosition);
            m_lvContent.getAdapter().getView(position, virtual_view, m_lvContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Membership in the selection decides the toggle, and the item's isSelected flag is set to
     * match. Example: a first tap adds the item, size becomes 1 and Done is enabled; a second tap
     * removes it, size becomes 0 and Done is disabled.
     */
    private void setChecked(int position) {
        ContentItemData item = m_lstContent.get(position);
        if (ContentItemUtils.getInstance().isExistItemData(item)) {
            item.setIsSelected(0);
            ContentItemUtils.getInstance().removeSelectItemData(item);
        } else {
            item.setIsSelected(1);
            ContentItemUtils.getInstance().addSelectItemData(item);
        }

        if (ContentItemUtils.getInstance().getContentItemData().size() > 0) {
            mNavigationBar.mTvRight.setEnabled(true);
            mNavigationBar.mTvRight.setTextColor(ContextCompat.getColor(m_Context, R.color.dialog_button));
        } else {
            mNavigationBar.mTvRight.setEnabled(false);
            mNavigationBar.mTvRight.setTextColor(ContextCompat.getColor(m_Context, R.color.dialog_button_disable));
        }

        updateItemAtPosition(position);
    }

    /**
     * ContentItemUtils is reached through getInstance, so clearing here keeps items picked on this
     * screen from remaining selected the next time it opens.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_thumbnailLoader.stop();
        if (ContentItemUtils.getInstance().getContentItemData() != null)
            ContentItemUtils.getInstance().clearAllContents();
    }

    /**
     * The thumbnail preference is re-read before refresh so a setting changed elsewhere applies as
     * soon as the screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isShowVideoThumbnail();
        refresh();
    }
}
