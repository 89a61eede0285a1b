/*
 * Shows one playlist's items in a draggable list for searching, playing, renaming, reordering and
 * deleting them. init reads the playlist from the launching intent, registers a receiver for three
 * refresh broadcasts, wires the views and drag listener, then calls setContentItemList, which
 * queries DatabaseManager with the search text and feeds index-tagged pairs to
 * ContentDragItemAdapter. Drag, delete and rename map shown rows to stored playlist positions
 * before writing to the database. mLstPlayingItemData, the list handed to the movie player,
 * decides with the application's play-from string which title is highlighted, and mIsEditState,
 * flipped by edit and refresh, shapes every bound row.
 */
package com.selravik.box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.browser.BrowserUtils;
import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.customize.EllipsizingTextView;
import com.selravik.box.customize.IOSStyleDialog;
import com.selravik.box.customize.IOSStyleEditableDialog;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.customize.StackOverflowExceptionTextView;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.PlaylistData;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.listener.OnIOSStyleDialogButtonClickListener;
import com.selravik.box.listener.OnIOSStyleEditableDialogButtonClickListener;
import com.selravik.box.listener.OnThumbLoaderListener;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.FileUtils;
import com.selravik.box.utils.IntentUtils;
import com.selravik.box.utils.PreferenceUtils;
import com.selravik.box.utils.ThumbnailLoader;
import com.selravik.box.utils.UIUtils;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity for the content list in the playlist
 */
public class PlaylistDetailActivity extends BaseActivity implements
        OnThumbLoaderListener,
        OnIOSStyleDialogButtonClickListener {
    /**
     * The playlist being shown, first taken from the "PlaylistInfo" intent extra. Each
     * setContentItemList reloads it by hid through getPlaylistInfo, and a finished drag replaces
     * it with what mergePlaylistDetailInfo returns. Its hid keys every query and database write in
     * this activity.
     */
    private PlaylistData mPlaylistData = null;

    // The content list in the playlist
    private ArrayList<ContentItemData> mLstContentlist = new ArrayList<ContentItemData>();
    /**
     * Created on the first setContentItemList call; later reloads hand the new pairs to the same
     * instance through setItemList instead of building a new adapter.
     */
    private ContentDragItemAdapter mAdapterContentlist = null;

    // The media playlist except the image format
    private ArrayList<ContentItemData> mLstPlayingItemData = new ArrayList<ContentItemData>();

    /**
     * The row whose operation dialog was opened last. onButtonClick's play, rename and delete all
     * act on it, and the rename dialog's cancel sets it back to null.
     */
    private ContentItemData mContentItemData = null;

    // Controls
    private RelativeLayout mRltySearchSymbol = null;
    /**
     * The two bars are swapped as a pair: edit shows the editing bar and hides this one, while the
     * cancel button, the back key and deleteCheckedContents swap them back.
     */
    private LinearLayout mLltyButtonBar = null;
    private LinearLayout mLltyButtonBarEditing = null;
    /**
     * Its text is passed as the filter to every content query in setContentItemList, so while it
     * is non-empty the list holds only the matching rows.
     */
    private EditText mEtSearchContentlist = null;
    private TextView mTvEdit = null;
    private TextView mTvDelete = null;
    private DragListView mLvContent = null;

    // The flag for the mode to edit the content list
    private boolean mIsEditState = false;

    // The flag for the display of the video thumbnail
    private boolean m_bShowVideoThumbnail = true;

    // Broadcast Receiver instance to receive the custom broadcasts
    private final BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
        // Receives only the three actions registered in init; each one either reloads the whole
        // list or patches the new flag of some rows in place.
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent carries no action, so it is dropped without touching the list.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();

            // The content-list and playlist-detail actions both trigger a full reload with the
            // current search text, while the new-flag action only clears the flag of the rows
            // whose hid arrives in the "ContentHid" extra.
            if ("com.selravik.box.refresh.content.list".equals(action)) {
                setContentItemList();
            } else if ("com.selravik.box.refresh.playlist.detail".equals(action)) {
                setContentItemList();
            } else if ("com.selravik.box.refresh.new.flag".equals(action)) {
                String hid = intent.getStringExtra("ContentHid");
                refreshNewFlag(hid);
            }
        }
    };

    private IOSStyleEditableDialog m_editableDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before init, since init looks up its views with findViewById.
        setContentView(R.layout.activity_playlist_detail);

        init();
    }

    /**
     * Initialize the components
     */
    private void init() {
        // Register the custom broadcasts
        IntentFilter filter = new IntentFilter();
        // The receiver is registered before the intent checks below, so it is also registered when
        // init returns early; onDestroy unregisters it inside a try block either way.
        filter.addAction("com.selravik.box.refresh.content.list");
        filter.addAction("com.selravik.box.refresh.playlist.detail");
        filter.addAction("com.selravik.box.refresh.new.flag");
        registerReceiver(m_broadcastReceiver, filter);

        // The loader is created before any early return, so onDestroy can stop it on every path
        // through init. Its listener callback, loadThumb, has an empty body here.
        m_thumbnailLoader = new ThumbnailLoader(m_Context, R.drawable.ic_file_unknown, this);

        Intent intent = getIntent();
        // Without an intent or a playlist, init calls gotoBackActivity(false) and returns before
        // any view is looked up, so the view fields and their listeners stay unset.
        if (intent == null) {
            gotoBackActivity(false);
            return;
        }

        // Get the playlist information(hid, name)
        mPlaylistData = (PlaylistData) intent.getParcelableExtra("PlaylistInfo");
        if (mPlaylistData == null) {
            gotoBackActivity(false);
            return;
        }

        mRltySearchSymbol = (RelativeLayout) findViewById(R.id.rlyt_search_symbol);
        mLltyButtonBar = (LinearLayout) findViewById(R.id.llyt_button_bar);
        mLltyButtonBarEditing = (LinearLayout) findViewById(R.id.llyt_button_bar_edit);

        // EditText to search the contents in the playlist
        mEtSearchContentlist = (EditText) findViewById(R.id.et_search);
        // Both onTextChanged and afterTextChanged hide the search symbol while there is text and
        // show it when the box is empty. Only afterTextChanged reloads, so each edit re-queries
        // the database with the whole current text.
        mEtSearchContentlist.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 0) {
                    mRltySearchSymbol.setVisibility(View.INVISIBLE);
                } else {
                    mRltySearchSymbol.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    mRltySearchSymbol.setVisibility(View.INVISIBLE);
                } else {
                    mRltySearchSymbol.setVisibility(View.VISIBLE);
                }

                setContentItemList();
            }
        });

        // TextView to switch to the edit mode
        mTvEdit = (TextView) findViewById(R.id.tv_edit);
        // The edit button is enabled only when the last load returned at least one row, so an
        // empty list cannot enter edit mode from here.
        mTvEdit.setOnClickListener((view) -> {
            if (view.isEnabled()) {
                edit();
            }
        });

        // TextView to cancel
        TextView tvCancel = (TextView) findViewById(R.id.tv_cancel);
        // Cancel swaps the bars back and calls refresh, which flips mIsEditState to end the edit
        // state entered by edit and clears every selection mark before rebinding all rows.
        tvCancel.setOnClickListener((view) -> {
            // Hide the button bar for the edit mode
            mLltyButtonBarEditing.setVisibility(View.INVISIBLE);

            // Show the normal button bar
            mLltyButtonBar.setVisibility(View.VISIBLE);

            // Cancel the edit state
            refresh();
        });

        // TextView for deleting the selected content
        mTvDelete = (TextView) findViewById(R.id.tv_delete);
        // setChecked enables delete only while at least one row is selected, and each reload
        // disables it again, so a click here has a non-empty selection to work on.
        mTvDelete.setOnClickListener((view) -> {
            if (view.isEnabled()) {
                deleteCheckedContents();
            }
        });

        // Rows of this list are dragged by their sort handle; the listener below persists the new
        // order when a drag ends.
        mLvContent = (DragListView) findViewById(R.id.lv_playlistdetail);

        // Set the scrollbar for the ListView
        mLvContent.getRecyclerView().setVerticalScrollBarEnabled(true);

        // Set the listener for the drag-drop of the list items
        mLvContent.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                if (fromPosition != toPosition) {
                    // The new order is persisted immediately, and mPlaylistData is replaced by
                    // what mergePlaylistDetailInfo returns. Equal positions skip both the list
                    // change and the database write. Under a search the shown rows trade places
                    // among the slots they hold in the playlist, and the hidden entries stay.
                    ArrayList<ContentItemData> lstStored = DatabaseManager.getInstance(m_Context)
                                                                          .getContentDatas(mPlaylistData.getHid(), "");
                    // lstStored is the whole playlist, queried with an empty search text, while
                    // lstSlots gives the stored slot of each shown row; both are read before the
                    // rows move. The loop below reads mLstContentlist.get(i) for each slot, so it
                    // expects lstSlots to have no more entries than there are shown rows.
                    ArrayList<Integer> lstSlots = DatabaseManager.getInstance(m_Context)
                                                                 .getPlaylistPositions(mPlaylistData.getHid(), mLstContentlist, null);
                    // The moved item is inserted at its target and its old entry removed; when
                    // moving up, the insert shifts the old entry one place down. Example with
                    // [A,B,C,D] from 3 to 1: add(1, D) gives [A,D,B,C,D], then remove(4) gives
                    // [A,D,B,C].
                    ContentItemData itemData = mLstContentlist.get(fromPosition);

                    if (fromPosition > toPosition) {
                        mLstContentlist.add(toPosition, itemData);
                        mLstContentlist.remove(fromPosition + 1);
                    } else {
                        // Moving down inserts one past the target so that removing the earlier
                        // original lands the item on toPosition. Example with [A,B,C,D] from 0 to
                        // 2: add(3, A) gives [A,B,C,A,D], then remove(0) gives [B,C,A,D].
                        mLstContentlist.add(toPosition + 1, itemData);
                        mLstContentlist.remove(fromPosition);
                    }

                    // Writes the reordered shown rows back into the slots they occupied, leaving
                    // hidden rows where they were. Example: stored [A,X,B,Y,C] with the search
                    // showing [A,B,C] at slots [0,2,4]; dragging C to the top gives [C,A,B], so
                    // lstStored becomes [C,X,A,Y,B].
                    for (int i = 0; i < lstSlots.size(); i++) {
                        // A slot at or past the end of lstStored is skipped rather than written.
                        if (lstSlots.get(i) < lstStored.size()) {
                            lstStored.set(lstSlots.get(i), mLstContentlist.get(i));
                        }
                    }

                    // Update the playlist
                    mPlaylistData = DatabaseManager.getInstance(m_Context)
                                                   .mergePlaylistDetailInfo(mPlaylistData,
                                                                            lstStored);
                }
            }
        });

        // Set the layout manager for the ListView
        mLvContent.setLayoutManager(new LinearLayoutManager(m_Context));
        // Rows can only move vertically, which keeps the drag a pure reorder of one list.
        mLvContent.setCanDragHorizontally(false);
        // The floating copy shown while dragging inflates the same row layout and is filled by
        // ContentDragItem.onBindDragView from the tag of the touched row.
        mLvContent.setCustomDragItem(new ContentDragItem(m_Context,
                                                         R.layout.layout_content_in_playlist_item));

        // ImageView to add the contents into the playlist
        RecycleExceptionImageView ivAddPlaylist = findViewById(R.id.iv_add_playlist);
        // The add button wraps its drawable in ClickedEffectDrawable and opens the selection
        // screen through addPlaylist.
        final Drawable drawableAdd = ResourcesCompat.getDrawable(getResources(),
                                                                 R.drawable.header_btn_add,
                                                                 getTheme());
        ivAddPlaylist.setImageDrawable(new ClickedEffectDrawable(drawableAdd, null, null));
        ivAddPlaylist.setOnClickListener((view) -> addPlaylist());

        // The title starts as the plain name; setContentItemList, called a few steps later,
        // replaces it with the "Name(count)" form.
        mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        mNavigationBar.mTvRight.setVisibility(View.GONE);
        mNavigationBar.setTitle(mPlaylistData.getName());

        // ImageView to go back to the previous activity
        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        final Drawable drawableBack = ResourcesCompat.getDrawable(getResources(),
                                                                  R.drawable.header_btn_back,
                                                                  getTheme());
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(drawableBack, null, null));
        // The back button calls gotoBackActivity with true, unlike the early-return paths in init
        // that pass false.
        mNavigationBar.mIvLeft1.setOnClickListener((view) -> gotoBackActivity(true));

        // Set the list for the contents in the playlist
        setContentItemList();

        // The play-from string written in setPlayDataFromContent has three "####"-separated parts:
        // a source tag, the playlist hid and an index into the playing list. For example
        // "FromPlayList####abc####2" splits into ["FromPlayList", "abc", "2"].
        String strCurrentPlayFrom = PremiumBoxApplication.getContext().getCurrentPlayFrom();
        String[] strPlayFrom = strCurrentPlayFrom.split("####");
        // Any other number of parts, including an empty string that splits into one part, leaves
        // mLstPlayingItemData as it is.
        if (strPlayFrom.length == 3) {
            // The rebuild for this playlist uses the same rules as the video branch of
            // setPlayDataFromContent, so the stored index can be looked up in mLstPlayingItemData
            // when rows are bound.
            if (strPlayFrom[1].equals(mPlaylistData.getHid())) {
                if (mLstPlayingItemData == null) {
                    mLstPlayingItemData = new ArrayList<ContentItemData>();
                } else {
                    mLstPlayingItemData.clear();
                }

                // Set the playlist of the playable media only
                for (int i = 0; i < mLstContentlist.size(); i++) {
                    // The rows scanned here are the ones setContentItemList has just loaded with
                    // the current search text.
                    ContentItemData data = mLstContentlist.get(i);

                    // The thumbnail path field carries either a file path or a content type
                    // string. When it is empty, a row with a media uri takes its stored content
                    // type, and any other row derives it from its first sub file path. The type is
                    // then written back into the item.
                    String strContentType = data.getThumbnailPath();

                    if (TextUtils.isEmpty(strContentType)) {
                        if (!TextUtils.isEmpty(data.getMediaUri())) {
                            strContentType = data.getContentType();
                        } else {
                            // With no media uri the type comes from the first sub file path, so
                            // such rows need at least one entry in getSubFilePaths.
                            strContentType = FileUtils.getInstance(m_Context)
                                                      .getContentTypeFromFileName(data.getSubFilePaths()
                                                                                      .get(0));
                        }
                        // Rows whose type still cannot be found are left out of the playing list
                        // and keep their empty thumbnail path.
                        if (TextUtils.isEmpty(strContentType)) {
                            continue;
                        }

                        data.setThumbnailPath(strContentType);
                    }

                    // bIsOnServer is true only when the thumbnail path names something that exists
                    // on the local file system.
                    boolean bIsOnServer = false;

                    // Check if the file exists
                    File fileData = new File(strContentType);
                    if (fileData.exists()) {
                        bIsOnServer = true;
                    }

                    // The play mode is worked out only for rows backed by an existing file, using
                    // the stored content type when there is one and the first sub file path
                    // otherwise.
                    int nPlayMode = -1;
                    if (bIsOnServer) {
                        if (!TextUtils.isEmpty(data.getContentType())) {
                            nPlayMode = FileUtils.getInstance(m_Context)
                                                 .getPlayModeFromContentType(data.getContentType());
                        } else {
                            nPlayMode = FileUtils.getInstance(m_Context)
                                                 .getPlayModeFromPath(data.getSubFilePaths()
                                                                          .get(0),
                                                                      strContentType);
                        }
                    }

                    // Rows without a file are kept when their type text mentions audio or video;
                    // rows with a file are kept unless their play mode is 4, which the code marks
                    // as image.
                    if (!bIsOnServer) {
                        // The audio and video formats can be played in online mode
                        if (strContentType.contains("audio") || strContentType.contains("video")) {
                            mLstPlayingItemData.add(data);
                            continue;
                        }
                    } else if (nPlayMode != 4) {
                        // Skip the images
                        mLstPlayingItemData.add(data);
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the editing bar is showing, Back leaves edit mode and returns true so the activity
        // stays open; otherwise the key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back
            if (mLltyButtonBarEditing.getVisibility() == View.VISIBLE) {
                // Hide the button bar for the edit mode
                mLltyButtonBarEditing.setVisibility(View.INVISIBLE);

                // Show the normal button bar
                mLltyButtonBar.setVisibility(View.VISIBLE);

                refresh();

                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Broadcast to show the full screen ads
        if (!m_Application.isAdOff()) {
            // Unless ads are turned off, each resume broadcasts a full screen ad request with
            // "FullScreenAdForceShow" set to false.
            Intent intent = new Intent();
            intent.setAction("com.selravik.box.show.full.screen.ad");
            intent.putExtra("FullScreenAdForceShow", false);
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The thumbnail loader stops before the receiver is dropped; an exception from
        // unregisterReceiver, such as the IllegalArgumentException for a receiver that is not
        // registered, is printed instead of ending onDestroy.
        m_thumbnailLoader.stop();

        try {
            if (m_broadcastReceiver != null) {
                unregisterReceiver(m_broadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the list for the contents in the playlist
     */
    private void setContentItemList() {
        // The old list object is emptied before the field is pointed at the fresh query result, so
        // any reference to it still held elsewhere sees an empty list.
        if (mLstContentlist != null) {
            mLstContentlist.clear();
        }

        // Read on every reload with a default of true, so a change to "VideoThumbDisplay" shows at
        // the next reload.
        m_bShowVideoThumbnail = PreferenceUtils.getBoolPref(m_Context,
                                                            "PremiumBox",
                                                            "VideoThumbDisplay",
                                                            true);

        // Without a playlist the list stays empty and the adapter and title are left as they were.
        if (mPlaylistData == null) {
            return;
        }

        // The query is filtered by the current search text, so with search text the list holds
        // only matching items. Delete, rename and drag turn its positions into playlist positions.
        ArrayList<ContentItemData> lstContentData = DatabaseManager.getInstance(m_Context)
                                                                   .getContentDatas(mPlaylistData.getHid(),
                                                                                    mEtSearchContentlist.getText()
                                                                                                        .toString());
        // The query result replaces the list object; edit, delete, rename and drag all read their
        // positions from it.
        mLstContentlist = lstContentData;

        // The edit button follows the result: disabled for a null or empty result, enabled
        // otherwise.
        if (lstContentData == null || lstContentData.size() <= 0) {
            mTvEdit.setEnabled(false);
        } else {
            mTvEdit.setEnabled(true);
        }

        // Display the playlist information in the "Title(Count)" format
        mNavigationBar.setTitle(mPlaylistData.getName() +
                                "(" +
                                mLstContentlist.size() +
                                ")");

        // Refresh the playlist
        mPlaylistData = DatabaseManager.getInstance(m_Context)
                                       .getPlaylistInfo(mPlaylistData.getHid());

        // Each pair's first value is the row's index in this load, 0 to n-1, which the adapter
        // returns as the row's unique id; the second is the row object itself, the same one held
        // in mLstContentlist.
        ArrayList<Pair<Integer, ContentItemData>> pair = new ArrayList<Pair<Integer, ContentItemData>>();

        for (int i = 0; i < mLstContentlist.size(); i++) {
            pair.add(new Pair<Integer, ContentItemData>(i, mLstContentlist.get(i)));
        }

        // Reloads reuse the adapter; the first load creates it with the row layout, R.id.iv_sort
        // as the grab handle and drag-on-long-press off, so drags start from the handle view.
        if (mAdapterContentlist != null) {
            mAdapterContentlist.setItemList(pair);
        } else {
            mAdapterContentlist = new ContentDragItemAdapter(pair,
                                                             R.layout.layout_content_in_playlist_item,
                                                             R.id.iv_sort,
                                                             false);

            mLvContent.setAdapter(mAdapterContentlist, true);
        }

        // Disable "Delete"
        mTvDelete.setEnabled(false);
    }

    /**
     * Cancel the edit state
     */
    private void refresh() {
        // The flag is toggled rather than set, so this ends edit mode only when called once after
        // each edit(). The selection flags are cleared before all rows rebind, which hides every
        // check mark.
        mIsEditState = !mIsEditState;

        if (mAdapterContentlist != null) {
            mAdapterContentlist.cancelSelected();
            mAdapterContentlist.notifyDataSetChanged();
        }
    }

    /**
     * Delete the selected contents from the playlist
     */
    private void deleteCheckedContents() {
        // A null or empty list does nothing, leaving edit mode and the bars as they are.
        if (mLstContentlist == null || mLstContentlist.size() <= 0) {
            return;
        }

        // The item now playing is matched by sub hid and skipped, so it stays in the playlist even
        // when selected.
        ContentItemData mediaOnPlaying = m_Application.getMediaOnPlaying();

        ArrayList<Integer> lstItemIndex = new ArrayList<Integer>();
        ArrayList<ContentItemData> lstContentData = new ArrayList<ContentItemData>();

        // Indices are gathered in ascending order together with their items; the items go into the
        // broadcast below.
        for (int i = 0; i < mLstContentlist.size(); i++) {
            ContentItemData data = mLstContentlist.get(i);

            // Only rows with the selection flag 1 are considered; setChecked sets that flag and
            // cancelSelected clears it.
            if (data.getIsSelected() == 1) {
                // Doesn't purge the currently playing content data
                if (mediaOnPlaying != null &&
                    !TextUtils.isEmpty(mediaOnPlaying.getSubHid()) &&
                    !TextUtils.isEmpty(data.getSubHid()) &&
                    mediaOnPlaying.getSubHid().equals(data.getSubHid())) {
                    continue;
                }

                lstItemIndex.add(i);
                lstContentData.add(data);
            }
        }

        // Passing lstItemIndex limits the mapping to the chosen rows; the result goes to
        // deleteContentFromPlaylist once the local removals are done.
        ArrayList<Integer> lstStoredIndex = DatabaseManager.getInstance(m_Context)
                                                           .getPlaylistPositions(mPlaylistData.getHid(), mLstContentlist, lstItemIndex);

        // Rows are removed from the highest index down so the lower indices still point at the
        // right rows. Example: selected [1,3] in [A,B,C,D] removes D then B, leaving [A,C]; going
        // upward would remove B first and then ask for index 3 of [A,C,D].
        for (int i = lstItemIndex.size() - 1; i >= 0; i--) {
            int nIdx = lstItemIndex.get(i);
            ContentItemData removedData = mLstContentlist.remove(nIdx);

            // The removed item itself is dropped from the playing list, if that list holds it.
            if (mLstPlayingItemData != null) {
                // ArrayList.remove(Object) drops only the first element equal to the removed item.
                mLstPlayingItemData.remove(removedData);
            }

            // The database receives the playlist positions of these rows, captured before any
            // removal.
            mAdapterContentlist.removeItem(nIdx);
        }

        // Delete the selected contents from the playlist
        DatabaseManager.getInstance(m_Context)
                       .deleteContentFromPlaylist(mPlaylistData, lstStoredIndex);

        // Broadcast to delete the movies in the player list, if the current player list contains the deleted movies
        Intent intent = new Intent("com.selravik.box.contents.deleted");
        // The broadcast goes out even when every selected row was the playing one, with an empty
        // list.
        intent.putParcelableArrayListExtra("PlayData", lstContentData);
        sendBroadcast(intent);

        // Cancel the edit state
        refresh();

        // Display the playlist information in the "Title(Count)" format
        mNavigationBar.setTitle(mPlaylistData.getName() +
                                "(" +
                                mLstContentlist.size() +
                                ")");

        // Hide the button bar for the edit mode
        mLltyButtonBarEditing.setVisibility(View.INVISIBLE);

        // Show the normal button bar
        mLltyButtonBar.setVisibility(View.VISIBLE);
    }

    /**
     * Play the selected content
     *
     * @param itemData - The content data
     */
    private void play(ContentItemData itemData) {
        // A null item is ignored.
        if (itemData == null) {
            return;
        }

        // A row marked new has its flag cleared in the database and in every shown row with the
        // same hid before playback starts.
        if (itemData.getIsNew() == 1) {
            refreshNewFlag(itemData.getHid());
        }

        // Play the content according to the content type
        setPlayDataFromContent(itemData);
    }

    /**
     * Play the selected content according to the content type
     *
     * @param itemData - The selected content
     */
    private void setPlayDataFromContent(ContentItemData itemData) {
        // strSubFilePath becomes the first sub file path or stays empty, and strPlayPath is the
        // stored media uri; the document branches below prefer the uri and fall back to the file.
        String strSubFilePath = "";
        String strPlayPath = itemData.getMediaUri();
        int nPlayMode = -1;

        if (itemData.getSubFilePaths() != null && itemData.getSubFilePaths().size() > 0) {
            strSubFilePath = itemData.getSubFilePaths().get(0);
        }

        String strContentType = "";
        // A stored content type decides the play mode directly; without one, a sub file path is
        // required and the mode comes from that path together with the thumbnail path.
        if (!TextUtils.isEmpty(itemData.getContentType())) {
            strContentType = itemData.getContentType();

            // Get the play mode from the content type
            nPlayMode = FileUtils.getInstance(m_Context)
                                 .getPlayModeFromContentType(strContentType);
        } else {
            // Without a content type and without a sub file path nothing can yield a mode, so the
            // method returns.
            if (TextUtils.isEmpty(strSubFilePath)) {
                return;
            }

            // Get the play mode from the sub file path
            nPlayMode = FileUtils.getInstance(m_Context)
                                 .getPlayModeFromPath(strSubFilePath,
                                                      itemData.getThumbnailPath());
            // Set the play mode
            if (nPlayMode == -1) {
                // When the path alone gives -1, a type derived from the file name is written into
                // the item's thumbnail path and the mode is looked up again with it.
                strContentType = FileUtils.getInstance(m_Context)
                                          .getContentTypeFromFileName(strSubFilePath);
                itemData.setThumbnailPath(strContentType);

                nPlayMode = FileUtils.getInstance(m_Context)
                                     .getPlayModeFromPath(strSubFilePath,
                                                          itemData.getThumbnailPath());
            }
        }

        // A mode that is still -1 means nothing is opened.
        if (nPlayMode == -1) {
            return;
        }

        // Mode 7 skips both the row scan and every branch below, so such an item opens nothing
        // here.
        if (nPlayMode != 7) {
            // Reset the movie playlist
            if (nPlayMode == 0 ||
                nPlayMode == 4) {
                // Video and image clicks start from an empty mLstPlayingItemData; for other modes
                // it keeps its contents, since only the video case in the loop adds to it.
                if (mLstPlayingItemData == null) {
                    mLstPlayingItemData = new ArrayList<ContentItemData>();
                } else {
                    mLstPlayingItemData.clear();
                }
            }

            // lstPlayingData collects rows for every non-video mode. nLastIdx counts rows added to
            // either list, starting at -1 so the first added row gets 0, and nMovieIdx takes the
            // current count when the loop reaches the clicked sub hid. Example for a video click
            // on [image, v1, v2] where the image has a file: the image is skipped, v1 gets 0, v2
            // gets 1, so clicking v2 yields index 1.
            ArrayList<ContentItemData> lstPlayingData = new ArrayList<ContentItemData>();
            int nMovieIdx = 0;
            int nLastIdx = -1;

            // The scan walks the shown list, so under a search only matching rows can reach the
            // viewer or player.
            for (int i = 0; i < mLstContentlist.size(); i++) {
                ContentItemData data = mLstContentlist.get(i);
                strContentType = data.getThumbnailPath();

                // Same type derivation as in init: an empty thumbnail path is filled from the
                // media uri's content type or the first sub file path, and rows with no type are
                // skipped.
                if (TextUtils.isEmpty(strContentType)) {
                    if (!TextUtils.isEmpty(data.getMediaUri())) {
                        strContentType = data.getContentType();
                    } else {
                        strContentType = FileUtils.getInstance(m_Context)
                                                  .getContentTypeFromFileName(data.getSubFilePaths()
                                                                                  .get(0));
                    }

                    if (TextUtils.isEmpty(strContentType)) {
                        continue;
                    }

                    data.setThumbnailPath(strContentType);
                }

                // As in init, a row's own play mode is found only when its thumbnail path is an
                // existing file.
                boolean bIsOnServer = false;
                int nItemPlayMode = -1;

                // Check if the file exists
                File fileData = new File(strContentType);
                if (fileData.exists()) {
                    bIsOnServer = true;
                }

                if (bIsOnServer) {
                    if (!TextUtils.isEmpty(data.getContentType())) {
                        nItemPlayMode = FileUtils.getInstance(m_Context)
                                                 .getPlayModeFromContentType(data.getContentType());
                    } else {
                        nItemPlayMode = FileUtils.getInstance(m_Context)
                                                 .getPlayModeFromPath(data.getSubFilePaths().get(0),
                                                                      strContentType);
                    }
                }

                // The clicked mode picks the filter: each branch decides, from the file flag, the
                // row's own mode and substrings of its type text, whether the row joins the list
                // passed on.
                switch (nPlayMode) {
                    // Video
                    case 0: {
                        // The video filter matches the one in init: file-less rows need "audio" or
                        // "video" in their type text, rows with a file are kept unless their mode
                        // is 4.
                        if (!bIsOnServer) {
                            // The audio and video formats can be played in online mode
                            if (strContentType.contains("audio") ||
                                strContentType.contains("video")) {
                                mLstPlayingItemData.add(data);
                                nLastIdx += 1;
                            }
                        } else {
                            if (nItemPlayMode != 4) {
                                mLstPlayingItemData.add(data);
                                nLastIdx += 1;
                            }
                        }
                    }
                    break;

                    // Image
                    case 4: {
                        // Image clicks keep rows with a file unless their mode is 0 or 7, and
                        // file-less rows whose type text contains "image".
                        if (bIsOnServer) {
                            if (nItemPlayMode != 0 &&
                                nItemPlayMode != 7) {
                                lstPlayingData.add(data);
                                nLastIdx += 1;
                            }
                        } else {
                            if (strContentType.contains("image")) {
                                lstPlayingData.add(data);
                                nLastIdx += 1;
                            }
                        }
                    }
                    break;

                    // PDF
                    case 3: {
                        // For document modes a row with a file hits continue, which moves straight
                        // to the next row and so also skips the sub hid check below; file-less
                        // rows are kept when their type text has the matching substring.
                        if (bIsOnServer) {
                            continue;
                        } else {
                            if (strContentType.contains("pdf")) {
                                lstPlayingData.add(data);
                                nLastIdx += 1;
                            }
                        }
                    }
                    break;

                    // Word
                    case 2: {
                        // Same shape as the PDF branch, matching the substrings "msword",
                        // "wordprocessingml.document" and "application/rtf".
                        if (bIsOnServer) {
                            continue;
                        } else {
                            if (strContentType.contains("msword") ||
                                strContentType.contains("wordprocessingml.document") ||
                                strContentType.contains("application/rtf")) {
                                lstPlayingData.add(data);
                                nLastIdx += 1;
                            }
                        }
                    }
                    break;

                    // Excel
                    case 1: {
                        if (bIsOnServer) {
                            continue;
                        } else {
                            if (strContentType.contains("excel") ||
                                strContentType.contains("spreadsheetml.sheet")) {
                                lstPlayingData.add(data);
                                nLastIdx += 1;
                            }
                        }
                    }
                    break;

                    // PowerPoint
                    case 5: {
                        if (bIsOnServer) {
                            continue;
                        } else {
                            if (strContentType.contains("ms-powerpoint") ||
                                strContentType.contains("presentationml.presentation")) {
                                lstPlayingData.add(data);
                                nLastIdx += 1;
                            }
                        }
                    }
                    break;

                    // Text
                    case 6: {
                        if (bIsOnServer) {
                            continue;
                        } else {
                            if (strContentType.contains("text")) {
                                lstPlayingData.add(data);
                                nLastIdx += 1;
                            }
                        }
                    }
                    break;

                    default: {
                    }
                    break;
                }

                // Compares sub hids, so each scanned row needs a non-null sub hid. If the clicked
                // row itself was not added, nMovieIdx holds the index of the last row added before
                // it, or -1 when none was.
                if (data.getSubHid().equals(itemData.getSubHid())) {
                    nMovieIdx = nLastIdx;
                }
            }

            // The video branch marks itemData as playing, passes mLstPlayingItemData and the index
            // to MoviePlayerActivity, then records the three-part play-from string that init and
            // onBindViewHolder parse. Example: hid "abc" and index 1 give
            // "FromPlayList####abc####1".
            switch (nPlayMode) {
                // Video
                case 0: {
                    // Set the currently playing movie data
                    PremiumBoxApplication.getContext()
                                         .setMediaOnPlaying(itemData);

                    // Start the MoviePlayerActivity
                    Intent intent = new Intent(PlaylistDetailActivity.this,
                                               MoviePlayerActivity.class);
                    intent.putParcelableArrayListExtra("PlayData",
                                                       mLstPlayingItemData);
                    intent.putExtra("PlayIdx", nMovieIdx);
                    intent.putExtra("PlayFrom",
                                    "FromPlayList" + "####" + mPlaylistData.getHid());
                    startActivity(intent);

                    PremiumBoxApplication.getContext()
                                         .setCurrentPlayFrom("FromPlayList" +
                                                             "####" +
                                                             mPlaylistData.getHid() +
                                                             "####" +
                                                             nMovieIdx);

                    // Rebinding all rows recolors the titles against the new play-from string.
                    if (mAdapterContentlist != null) {
                        mAdapterContentlist.notifyDataSetChanged();
                    }
                }
                break;

                // Image
                case 4: {
                    // Show the images
                    Intent intent = new Intent();
                    // The image branch passes only the image rows and the index within them to the
                    // screen that gotoActivity opens with first argument 28708.
                    intent.putParcelableArrayListExtra("PlayData", lstPlayingData);
                    intent.putExtra("PlayIdx", nMovieIdx);
                    gotoActivity(28708, intent, false);
                }
                break;

                // PDF
                case 3: {
                    Uri uri;

                    // A stored media uri is used as is. Otherwise the local sub file is exposed
                    // through FileProvider with authority "<package>.provider", e.g.
                    // "com.selravik.box.provider". getUriForFile throws IllegalArgumentException
                    // for a file outside the provider's configured paths.
                    if (!TextUtils.isEmpty(strPlayPath)) {
                        uri = Uri.parse(strPlayPath);
                    } else {
                        uri = FileProvider.getUriForFile(m_Context,
                                                         m_Context.getApplicationContext().getPackageName() +
                                                         ".provider",
                                                         new File(strSubFilePath));
                    }

                    // Open the PDF file
                    IntentUtils.openPdfFile(m_Context, uri);
                }
                break;

                // Word
                case 2: {
                    // Same uri choice as the PDF branch, handed to the Word opener.
                    Uri uri;

                    if (!TextUtils.isEmpty(strPlayPath)) {
                        uri = Uri.parse(strPlayPath);
                    } else {
                        uri = FileProvider.getUriForFile(m_Context,
                                                         m_Context.getApplicationContext().getPackageName() +
                                                         ".provider",
                                                         new File(strSubFilePath));
                    }

                    // Open the Word file
                    IntentUtils.openWordFile(m_Context, uri);
                }
                break;

                // Excel
                case 1: {
                    // Same uri choice as the PDF branch, handed to the Excel opener.
                    Uri uri;

                    if (!TextUtils.isEmpty(strPlayPath)) {
                        uri = Uri.parse(strPlayPath);
                    } else {
                        uri = FileProvider.getUriForFile(m_Context,
                                                         m_Context.getApplicationContext().getPackageName() +
                                                         ".provider",
                                                         new File(strSubFilePath));
                    }

                    // Open the Excel file
                    IntentUtils.openExcelFile(m_Context, uri);
                }
                break;

                // PowerPoint
                case 5: {
                    // Same uri choice as the PDF branch, handed to the PowerPoint opener.
                    Uri uri;

                    if (!TextUtils.isEmpty(strPlayPath)) {
                        uri = Uri.parse(strPlayPath);
                    } else {
                        uri = FileProvider.getUriForFile(m_Context,
                                                         m_Context.getApplicationContext().getPackageName() +
                                                         ".provider",
                                                         new File(strSubFilePath));
                    }

                    // Open the PowerPoint file
                    IntentUtils.openPptFile(m_Context, uri);
                }
                break;

                // Text
                case 6: {
                    // Same uri choice as the PDF branch, handed to the text opener.
                    Uri uri;

                    if (!TextUtils.isEmpty(strPlayPath)) {
                        uri = Uri.parse(strPlayPath);
                    } else {
                        uri = FileProvider.getUriForFile(m_Context,
                                                         m_Context.getApplicationContext().getPackageName() +
                                                         ".provider",
                                                         new File(strSubFilePath));
                    }

                    // Open the text file
                    IntentUtils.openTxtFile(m_Context, uri);
                }
                break;

                default: {
                }
            }
        }
    }

    /**
     * Open the screen to select the contents for the playlist
     */
    private void addPlaylist() {
        // Passes the current playlist under "PlaylistInfo", the same key init reads when this
        // activity starts.
        Intent intent = new Intent();
        intent.putExtra("PlaylistInfo", mPlaylistData);
        gotoActivity(28723, intent, true);
    }

    /**
     * Switch into the edit state
     */
    private void edit() {
        // Show the button bar for the edit mode
        mLltyButtonBarEditing.setVisibility(View.VISIBLE);

        // Hide the normal button bar
        mLltyButtonBar.setVisibility(View.INVISIBLE);

        // From the normal state this turns edit mode on; the rebind then shows check marks and
        // sort handles in place of info buttons.
        mIsEditState = !mIsEditState;

        if (mAdapterContentlist != null) {
            mAdapterContentlist.notifyDataSetChanged();
        }
    }

    /**
     * Show the dialog for the selected content item
     *
     * @param itemData The content data
     */
    private void showIOSStylePlaylistOperationDialog(ContentItemData itemData) {
        try {
            // Only one operation dialog is kept: an open one is dismissed and dropped before the
            // new one is built.
            if (m_dialogIOSStyle != null) {
                m_dialogIOSStyle.dismiss();
                m_dialogIOSStyle = null;
            }

            // The item is stored first because the dialog's button clicks come back through
            // onButtonClick, which reads mContentItemData.
            mContentItemData = itemData;

            // The dialog uses the parent activity as context, R.style.Theme_Dialog as style and
            // this activity as button listener; it is then widened to UIUtils.getDialogSize and
            // pinned to the bottom center. Any exception is printed.
            m_dialogIOSStyle = new IOSStyleDialog(getParent(),
                                                  R.style.Theme_Dialog,
                                                  10,
                                                  itemData.getTitle(),
                                                  this);
            m_dialogIOSStyle.show();

            // Initialize the style
            Window window = m_dialogIOSStyle.getWindow();
            // Without a window the dialog stays shown with its default layout.
            if (window == null) {
                return;
            }

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = UIUtils.getDialogSize(this);
            window.setAttributes(lp);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete the new flag(badge) from the selected content data
     *
     * @param hid The selected content hid
     */
    private void refreshNewFlag(String hid) {
        // The flag is deleted in the database first, then every shown row with that hid is set to
        // 0 and rebound; the loop does not stop at the first match. An exception is printed and
        // leaves the remaining rows unchanged.
        try {
            DatabaseManager.getInstance(m_Context).deleteNewFlagAtContent(hid);

            for (int i = 0; i < mLstContentlist.size(); i++) {
                if (mLstContentlist.get(i).getHid().equals(hid)) {
                    mLstContentlist.get(i).setIsNew(0);
                    mAdapterContentlist.updateItemChanged(i, mLstContentlist.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Play / Rename / Delete the content according to the user's selection
     *
     * @param nBtnType    Button type
     * @param strBtnTitle Button title
     */
    @Override
    public void onButtonClick(int nBtnType, String strBtnTitle) {
        // The dialog is hidden before any action, and a missing playlist aborts. Types 0, 1 and 2
        // play, rename and delete mContentItemData; any other value does nothing.
        hideIOSStyleDialog();

        if (mPlaylistData == null) {
            return;
        }

        switch (nBtnType) {
            // Play
            case 0: {
                play(mContentItemData);
            }
            break;

            // Rename
            case 1: {
                rename();
            }
            break;

            // Delete
            case 2: {
                deleteContent();
            }
            break;
        }
    }

    /**
     * Delete the selected content from the playlist
     */
    private void deleteContent() {
        // Deletes the one row matching both hid and sub hid of mContentItemData. If that row is
        // playing, the method returns before touching the list, the database or the broadcast.
        ContentItemData mediaOnPlaying = m_Application.getMediaOnPlaying();

        ArrayList<Integer> lstItemIndex = new ArrayList<Integer>();
        ArrayList<ContentItemData> lstContentData = new ArrayList<ContentItemData>();

        // The loop stops at the first match, so at most one index is collected. When nothing
        // matches, the lookup, the database call and the broadcast still run with empty lists.
        for (int i = 0; i < mLstContentlist.size(); i++) {
            ContentItemData data = mLstContentlist.get(i);

            if (data.getHid().equals(mContentItemData.getHid()) && data.getSubHid()
                    .equals(mContentItemData.getSubHid())) {
                // Doesn't purge the currently playing content data
                if (mediaOnPlaying != null &&
                    !TextUtils.isEmpty(mediaOnPlaying.getSubHid()) &&
                    !TextUtils.isEmpty(data.getSubHid()) &&
                    mediaOnPlaying.getSubHid().equals(data.getSubHid())) {
                    return;
                }

                lstItemIndex.add(i);
                lstContentData.add(data);

                break;
            }
        }

        // Maps the single shown index to its stored playlist position while the row is still in
        // mLstContentlist.
        ArrayList<Integer> lstStoredIndex = DatabaseManager.getInstance(m_Context)
                                                           .getPlaylistPositions(mPlaylistData.getHid(), mLstContentlist, lstItemIndex);

        // Runs at most once; the downward order mirrors deleteCheckedContents.
        for (int i = lstItemIndex.size() - 1; i >= 0; i--) {
            int nIdx = lstItemIndex.get(i);
            ContentItemData removedData = mLstContentlist.remove(nIdx);

            if (mLstPlayingItemData != null) {
                mLstPlayingItemData.remove(removedData);
            }

            mAdapterContentlist.removeItem(nIdx);
        }

        // Delete the selected contents from the playlist
        DatabaseManager.getInstance(m_Context)
                       .deleteContentFromPlaylist(mPlaylistData, lstStoredIndex);

        // Broadcast to delete the movies in the player list, if the current player list contains the deleted movies
        Intent intent = new Intent("com.selravik.box.contents.deleted");
        intent.putParcelableArrayListExtra("PlayData", lstContentData);
        sendBroadcast(intent);

        // Unlike deleteCheckedContents, edit state and bars are left as they are; all rows rebind
        // and the title count drops.
        if (mAdapterContentlist != null) {
            mAdapterContentlist.notifyDataSetChanged();
        }

        // Display the playlist information in the "Title(Count)" format
        mNavigationBar.setTitle(mPlaylistData.getName() +
                                "(" +
                                mLstContentlist.size() +
                                ")");
    }

    /**
     * Rename the selected content in the playlist
     */
    private void rename() {
        try {
            // An open rename dialog is dismissed before a new one is made, so only one is kept.
            if (m_editableDialog != null) {
                m_editableDialog.dismiss();
                m_editableDialog = null;
            }

            // Renaming is refused with a toast when the playing item has the same hid as
            // mContentItemData; this check compares hids, while renameContent later compares sub
            // hids.
            ContentItemData mediaOnPlaying = m_Application.getMediaOnPlaying();
            if (mediaOnPlaying != null) {
                String strPrevOnPlayingHid = mediaOnPlaying.getHid();
                if (!TextUtils.isEmpty(strPrevOnPlayingHid)) {
                    if (strPrevOnPlayingHid.equals(mContentItemData.getHid())) {
                        UIUtils.showToast(m_Context,
                                          m_Context.getResources()
                                                   .getString(R.string.message_name_cannot_change_during_play),
                                          Toast.LENGTH_SHORT);
                        return;
                    }
                }
            }

            // Falls back to this activity as the dialog context when there is no parent activity;
            // the dialog gets the current title and a listener for its two buttons.
            m_editableDialog = new IOSStyleEditableDialog(getParent() == null ?
                                                                  PlaylistDetailActivity.this :
                                                                  getParent(),
                                                          R.style.Theme_EditDialog,
                                                          getString(R.string.label_rename),
                                                          mContentItemData.getTitle(),
                                                          new OnIOSStyleEditableDialogButtonClickListener() {
                // Cancel closes the dialog and clears mContentItemData, so the selection must be
                // made again through the operation dialog.
                @Override
                public void onCancel() {
                    if (m_editableDialog != null) {
                        m_editableDialog.dismiss();
                        m_editableDialog = null;
                    }

                    mContentItemData = null;
                }

                @Override
                public void onOk(String strName) {
                    // An empty name returns without dismissing the dialog here; otherwise the
                    // dialog closes before renameContent runs.
                    if (TextUtils.isEmpty(strName)) {
                        return;
                    }

                    if (m_editableDialog != null) {
                        m_editableDialog.dismiss();
                        m_editableDialog = null;
                    }

                    renameContent(strName);
                }
            });

            m_editableDialog.show();
            Window window = m_editableDialog.getWindow();
            if (window == null) {
                return;
            }

            // The window gets the same width rule as the operation dialog but is centered instead
            // of bottom-aligned.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = UIUtils.getDialogSize(this);
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rename the selected content in the playlist
     */
    private void renameContent(String strName) {
        // nPos starts at 0, so when no row matches mContentItemData, row 0 is the one compared and
        // renamed; a match on the playing sub hid returns without any change.
        ContentItemData mediaOnPlaying = m_Application.getMediaOnPlaying();

        ArrayList<ContentItemData> lstContentData = new ArrayList<ContentItemData>();

        int nPos = 0;

        for (int i = 0; i < mLstContentlist.size(); i++) {
            ContentItemData data = mLstContentlist.get(i);

            if (data.getHid().equals(mContentItemData.getHid()) && data.getSubHid()
                    .equals(mContentItemData.getSubHid())) {
                // Doesn't change a name of the currently playing content data
                if (mediaOnPlaying != null &&
                    !TextUtils.isEmpty(mediaOnPlaying.getSubHid()) &&
                    !TextUtils.isEmpty(data.getSubHid()) &&
                    mediaOnPlaying.getSubHid().equals(data.getSubHid())) {
                    return;
                }

                nPos = i;

                break;
            }
        }

        // An unchanged title ends here; the check runs before getValidFileName is applied, so it
        // compares the name as typed.
        String strDest = mLstContentlist.get(nPos).getTitle();

        if (strDest.equals(strName)) {
            return;
        }

        // The database gets the stored position of row nPos, looked up over the whole shown list,
        // so the rename lands on the stored entry behind the shown row even while a search filters
        // the list.
        strName = FileUtils.getInstance(m_Context).getValidFileName(strName);

        // Change the name of the selected content in the playlist
        DatabaseManager.getInstance(m_Context)
                       .renameContentInPlaylist(mPlaylistData, strName, DatabaseManager.getInstance(m_Context)
                                                                                       .getPlaylistPositions(mPlaylistData.getHid(), mLstContentlist, null)
                                                                                       .get(nPos));

        // Broadcast that the playlist contents have changed
        Intent intent = new Intent("com.selravik.box.contents.deleted");
        // lstContentData is never filled in this method, so the broadcast carries an empty
        // "PlayData" list.
        intent.putParcelableArrayListExtra("PlayData", lstContentData);
        sendBroadcast(intent);

        // The local row and its adapter entry take the name returned by getValidFileName, so the
        // list shows it without a reload.
        mLstContentlist.get(nPos).setTitle(strName);
        mAdapterContentlist.updateItemChanged(nPos, mLstContentlist.get(nPos));
    }

    /**
     * Toggle the selection of the content in the edit state, otherwise play the content
     *
     * @param itemData The clicked content data
     */
    private void setChecked(ContentItemData itemData) {
        // A null item is ignored.
        if (itemData == null) {
            return;
        }

        // In edit mode a click toggles the selection between 0 and 1, recounts all selections and
        // finds the row's position by sub hid, where the last row with that sub hid wins. Example:
        // with one row already selected, selecting another gives a count of 2 and keeps Delete
        // enabled. Outside edit mode the click plays the item.
        if (mIsEditState) {
            if (itemData.getIsSelected() == 0) {
                itemData.setIsSelected(1);
            } else {
                itemData.setIsSelected(0);
            }

            int nSelectedCount = 0;
            int nPos = 0;

            for (int i = 0; i < mLstContentlist.size(); i++) {
                ContentItemData data = mLstContentlist.get(i);

                if (data.getSubHid().equals(itemData.getSubHid())) {
                    nPos = i;
                }

                if (data.getIsSelected() == 1) {
                    nSelectedCount++;
                }
            }

            // Enable "Delete" only when any content is selected
            mTvDelete.setEnabled(nSelectedCount > 0);
            mAdapterContentlist.updateItemChanged(nPos, itemData);
        } else {
            play(itemData);
        }
    }

    /**
     * Required by OnThumbLoaderListener; finished thumbnails need no extra handling here.
     */
    @Override
    public void loadThumb(String imageUri,
                          View view,
                          Bitmap loadedImage,
                          boolean isCompletedDownload) {}

    /**
     * The adapter for content item of the content playlist
     */
    class ContentDragItemAdapter
            extends DragItemAdapter<Pair<Integer, ContentItemData>,
            ContentDragItemAdapter.ViewHolder> {
        /**
         * The grab handle id and long-press flag are fixed at construction and handed to every
         * ViewHolder.
         */
        private final int mLayoutId;
        private final int mGrabHandleId;
        private final boolean mDragOnLongPress;

        ContentDragItemAdapter(ArrayList<Pair<Integer, ContentItemData>> list,
                               int layoutId,
                               int grabHandleId,
                               boolean dragOnLongPress) {
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;
            setItemList(list);
        }

        @Override
        public long getUniqueItemId(int position) {
            // Ids come from the index stored in each pair at load time, not from the current
            // position, so a row keeps its id while a drag reorders the adapter's list.
            return mItemList.get(position).first;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout params but not attached, since
            // RecyclerView attaches the holder's view itself.
            final View view = LayoutInflater.from(parent.getContext())
                                            .inflate(mLayoutId, parent, false);
            return new ContentDragItemAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The base call runs first so DragItemAdapter can set up the holder before the row is
            // filled.
            super.onBindViewHolder(holder, position);

            final ContentItemData itemData = mItemList.get(position).second;
            // A null item returns early, leaving the recycled view as it was last bound.
            if (itemData == null) {
                return;
            }

            // Edit mode shows the check mark, hides the info button and insets the divider by 20
            // dp; the normal state does the reverse and hides the sort handle.
            if (mIsEditState) {
                // Set the "Edit" state
                holder.selectedMark.setVisibility(View.VISIBLE);
                holder.info.setVisibility(View.INVISIBLE);

                String currentPlayFrom = m_Application.getCurrentPlayFrom();
                // The sort handle is hidden while the play-from string contains "FromPlayList" and
                // this playlist's hid anywhere in it, so rows of a playing playlist cannot be
                // dragged from the handle.
                holder.sort.setVisibility(currentPlayFrom.contains("FromPlayList") &&
                                          currentPlayFrom.contains(mPlaylistData.getHid()) ?
                                                  View.GONE :
                                                  View.VISIBLE);

                // Separate lines
                holder.bottomLine.setPadding(UIUtils.dip2px(m_Context, 20), 0, 0, 0);
            } else {
                // Set the general state
                holder.selectedMark.setVisibility(View.GONE);
                holder.info.setVisibility(View.VISIBLE);
                holder.sort.setVisibility(View.GONE);

                // Separate lines
                holder.bottomLine.setPadding(0, 0, 0, 0);
            }

            // Set the file information
            holder.info.setOnClickListener((view) -> {
                // Show the information view(popup menu) for the selected content item
                showIOSStylePlaylistOperationDialog(itemData);
            });

            // Set the "Check" button display (For "Edit" mode)
            if (itemData.getIsSelected() == 1) {
                // The check image is chosen on every bind from the selection flag, since a
                // recycled holder may still show another row's state.
                holder.selectedMark.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context,
                                                                                      R.drawable.btn_item_checked_red));
            } else {
                holder.selectedMark.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context,
                                                                                      R.drawable.btn_item_nochecked));
            }

            // Set the content type
            String strIconUri = FileUtils.getInstance(m_Context)
                                         .getContentTypeFromData(itemData);
            String strContentType = itemData.getThumbnailPath();
            // The m3u8 check steers both the thumbnail choice and the subtitle format below.
            boolean isM3u8Content = BrowserUtils.checkM3u8Extension(itemData);

            // With the video thumbnail preference off, the thumbnail, badge, mark and duration are
            // all removed from layout with GONE.
            if (m_bShowVideoThumbnail) {
                // Display the thumbnail
                holder.thumb.setVisibility(View.VISIBLE);

                // Set the "New" badge
                boolean isNew = (itemData.getIsNew() == 1);
                if (isNew) {
                    holder.newBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.newBadge.setVisibility(View.INVISIBLE);
                }

                holder.videoMark.setVisibility(View.INVISIBLE);
                holder.duration.setVisibility(View.INVISIBLE);

                // Thumbnail choice: an empty path without m3u8 passes the empty string to the
                // loader; an empty path with m3u8 uses a fixed drawable plus video mark and
                // duration; otherwise an existing file is shown through a file uri and a missing
                // one picks an icon by type text.
                if (TextUtils.isEmpty(strContentType) && !isM3u8Content) {
                    // Display the thumbnail according to the content type
                    m_thumbnailLoader.displayThumbnail(strContentType, holder.thumb, isNew);
                } else {
                    if (TextUtils.isEmpty(strContentType) && isM3u8Content) {
                        // Display the thumbnail for the HLS streaming
                        m_thumbnailLoader.displayThumbnail("drawable://2131165396",
                                                           holder.thumb,
                                                           isNew);

                        // Display the video mark
                        holder.videoMark.setVisibility(View.VISIBLE);

                        // Display the video duration
                        holder.duration.setVisibility(View.VISIBLE);
                        holder.duration.setText(UIUtils.makeTimeFormat(m_Context,
                                                                       itemData.getDuration()));
                    } else {
                        // Check if the file exists
                        File file = new File(strContentType);
                        if (file.exists()) {
                            // Display the thumbnail when the file exists
                            m_thumbnailLoader.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(
                                    strContentType), holder.thumb, isNew);

                            // Display the video mark unless the file is an image
                            if (TextUtils.isEmpty(strIconUri) ||
                                !strIconUri.contains("image")) {
                                // Display the video mark
                                holder.videoMark.setVisibility(View.VISIBLE);

                                // Display the video duration
                                holder.duration.setVisibility(View.VISIBLE);
                                holder.duration.setText(UIUtils.makeTimeFormat(m_Context,
                                                                               itemData.getDuration()));
                            }
                        } else {
                            // m3u8 rows whose path is not a file still get the stream drawable,
                            // mark and duration.
                            if (isM3u8Content) {
                                // Display the thumbnail for the HLS streaming
                                m_thumbnailLoader.displayThumbnail("drawable://2131165396",
                                                                   holder.thumb, isNew);

                                // Display the video mark
                                holder.videoMark.setVisibility(View.VISIBLE);

                                // Display the video duration
                                holder.duration.setVisibility(View.VISIBLE);
                                holder.duration.setText(UIUtils.makeTimeFormat(m_Context,
                                                                               itemData.getDuration()));
                            } else {
                                // Substrings are tested in order and the first match wins; a type
                                // matching none of them, such as "video/mp4", makes no
                                // displayThumbnail call, so the view keeps the image from its
                                // previous bind.
                                if (strContentType.contains("pdf")) {
                                    m_thumbnailLoader.displayThumbnail(
                                            "drawable://2131165378", holder.thumb,
                                            isNew);
                                } else if (strContentType.contains("audio")) {
                                    m_thumbnailLoader.displayThumbnail(
                                            "drawable://2131165393", holder.thumb,
                                            isNew);
                                } else if (strContentType.contains("msword")) {
                                    m_thumbnailLoader.displayThumbnail(
                                            "drawable://2131165376", holder.thumb,
                                            isNew);
                                } else if (strContentType.contains("wordprocessingml.document")) {
                                    m_thumbnailLoader.displayThumbnail(
                                            "drawable://2131165376", holder.thumb,
                                            isNew);
                                } else if (strContentType.contains("application/rtf")) {
                                    m_thumbnailLoader.displayThumbnail(
                                            "drawable://2131165376", holder.thumb,
                                            isNew);
                                } else if (strContentType.contains("excel")) {
                                    m_thumbnailLoader.displayThumbnail(
                                            "drawable://2131165382", holder.thumb,
                                            isNew);
                                } else if (strContentType.contains("spreadsheetml.sheet")) {
                                    m_thumbnailLoader.displayThumbnail(
                                            "drawable://2131165382", holder.thumb,
                                            isNew);
                                } else if (strContentType.contains("ms-powerpoint")) {
                                    m_thumbnailLoader.displayThumbnail(
                                            "drawable://2131165379", holder.thumb,
                                            isNew);
                                } else if (strContentType.contains("presentationml.presentation")) {
                                    m_thumbnailLoader.displayThumbnail(
                                            "drawable://2131165379", holder.thumb,
                                            isNew);
                                } else if (strContentType.contains("text")) {
                                    m_thumbnailLoader.displayThumbnail("drawable://2131165380",
                                                                       holder.thumb, isNew);
                                } else if (strContentType.contains("image")) {
                                    // The uri of the image can contain "content://"
                                    if (!TextUtils.isEmpty(itemData.getMediaUri())) {
                                        m_thumbnailLoader.displayThumbnail(itemData.getMediaUri(),
                                                                           holder.thumb,
                                                                           isNew);
                                    } else {
                                        m_thumbnailLoader.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(
                                                itemData.getSubFilePaths().get(0)), holder.thumb,
                                                                           isNew);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Do not display the thumbnail
                holder.thumb.setVisibility(View.GONE);

                // Do not display the "New" badge
                holder.newBadge.setVisibility(View.GONE);

                // Do not display the video mark
                holder.videoMark.setVisibility(View.GONE);

                // Do not display the video duration
                holder.duration.setVisibility(View.GONE);
            }

            // Set the rest of the visual components
            String strContentTitle = itemData.getTitle();

            // The extension of the first sub file path is appended when its last dot is past index
            // 0, e.g. title "Holiday" with path "/media/clip.mp4" shows "Holiday.mp4".
            if (itemData.getSubFilePaths() != null && itemData.getSubFilePaths().size() > 0) {
                String strPath = itemData.getSubFilePaths().get(0);
                int nDotIndex = strPath.lastIndexOf('.');
                if (nDotIndex > 0) {
                    strContentTitle += strPath.substring(nDotIndex);
                }
            }

            holder.title.setText(strContentTitle);
            String strDesc = "";

            // Subtitle parts are joined with " / ": m3u8 rows, rows with an existing non-image
            // file and file-less audio rows show duration, size and date; the rest show size and
            // date.
            if (isM3u8Content) {
                strDesc = UIUtils.makeTimeFormat(m_Context, itemData.getDuration()) + " / " +
                          UIUtils.makeCapacityFormat(itemData.getContentSize()) +
                          " / " + itemData.getCreateDate();
            } else {
                if (TextUtils.isEmpty(strContentType)) {
                    strDesc = UIUtils.makeCapacityFormat(itemData.getContentSize()) +
                              " / " +
                              itemData.getCreateDate();
                } else {
                    File fileData = new File(strContentType);
                    // An existing file counts as an image only by the stored content type, which
                    // then drops the duration.
                    if (fileData.exists()) {
                        if (!TextUtils.isEmpty(itemData.getContentType()) &&
                            itemData.getContentType().contains("image")) {
                            strDesc = UIUtils.makeCapacityFormat(itemData.getContentSize()) +
                                      " / " +
                                      itemData.getCreateDate();
                        } else {
                            strDesc = UIUtils.makeTimeFormat(m_Context, itemData.getDuration()) +
                                      " / " +
                                      UIUtils.makeCapacityFormat(itemData.getContentSize()) +
                                      " / " +
                                      itemData.getCreateDate();
                        }
                    } else {
                        if (strContentType.contains("audio")) {
                            strDesc = UIUtils.makeTimeFormat(m_Context, itemData.getDuration()) +
                                      " / " +
                                      UIUtils.makeCapacityFormat(itemData.getContentSize()) +
                                      " / " +
                                      itemData.getCreateDate();
                        } else {
                            strDesc = UIUtils.makeCapacityFormat(itemData.getContentSize()) +
                                      " / " +
                                      itemData.getCreateDate();
                        }
                    }
                }
            }

            holder.subTitle.setText(strDesc);

            // Set the color of the currently playing content in the content list
            ContentItemData mediaOnPlaying = m_Application.getMediaOnPlaying();
            // Titles are black unless a playing item with a hid exists and the play-from index
            // points at this row.
            if (mediaOnPlaying == null) {
                holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.BLACK));
            } else {
                String strPrevOnPlayingHid = mediaOnPlaying.getHid();
                if (TextUtils.isEmpty(strPrevOnPlayingHid)) {
                    holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.BLACK));
                } else {
                    String strCurrentPlayFrom = PremiumBoxApplication.getContext()
                                                                     .getCurrentPlayFrom();
                    // Example: "FromPlayList####abc####1" for playlist "abc" with
                    // mLstPlayingItemData [v1, v2] colors only rows whose sub hid equals v2's.
                    String[] strPlayFrom = strCurrentPlayFrom.split("####");
                    // Highlighting requires a three-part play-from for this playlist, an index
                    // within mLstPlayingItemData, and the item at that index having this row's
                    // sub hid. The third part must be a decimal integer, since Integer.parseInt
                    // throws otherwise.
                    if (strPlayFrom.length == 3 &&
                        strPlayFrom[1].equals(mPlaylistData.getHid()) &&
                        Integer.parseInt(strPlayFrom[2]) >= 0 &&
                        mLstPlayingItemData.size() >= 1 &&
                        mLstPlayingItemData.size() > Integer.parseInt(strPlayFrom[2]) &&
                        itemData.getSubHid().equals(mLstPlayingItemData.get(Integer.parseInt(strPlayFrom[2])).getSubHid())) {
                        holder.title.setTextColor(ContextCompat.getColor(m_Context,
                                                                         R.color.COLOR_FF007aff));
                    } else {
                        holder.title.setTextColor(ContextCompat.getColor(m_Context,
                                                                         R.color.BLACK));
                    }
                }
            }

            // Add the data into the view tag
            holder.itemView.setTag(mItemList.get(position));
        }

        /**
         * Update the selected item
         *
         * @param item The selected idx
         * @param data The selected contentdata
         */
        void updateItemChanged(int item, ContentItemData data) {
            // Keeps the pair's id so the row's unique id stays stable, swaps in the new data and
            // notifies only that position through the activity's adapter field.
            mItemList.set(item, new Pair<>(mItemList.get(item).first, data));
            mAdapterContentlist.notifyItemChanged(item);
        }

        /**
         * Set the "Non-selected" state for the content items
         */
        void cancelSelected() {
            // Only clears the flags; callers such as refresh call notifyDataSetChanged afterwards
            // so the marks disappear.
            for (int i = 0; i < mItemList.size(); i++) {
                ContentItemData data = mItemList.get(i).second;
                if (data != null) {
                    data.setIsSelected(0);
                }
            }
        }

        /**
         * Holds one row's views; the fixed icons are decoded once per holder, while the check
         * image and visibilities are set on each bind.
         */
        class ViewHolder extends DragItemAdapter.ViewHolder {
            RecycleExceptionImageView selectedMark;
            RecycleExceptionImageView thumb;
            RecycleExceptionImageView newBadge;
            RecycleExceptionImageView videoMark;
            StackOverflowExceptionTextView duration;
            EllipsizingTextView title;
            StackOverflowExceptionTextView subTitle;
            RecycleExceptionImageView info;
            RecycleExceptionImageView sort;
            View bottomLine;

            ViewHolder(final View itemView) {
                // Passes the grab handle id and long-press flag to DragItemAdapter.ViewHolder,
                // which starts drags from that handle.
                super(itemView, mGrabHandleId, mDragOnLongPress);
                selectedMark = (RecycleExceptionImageView) itemView.findViewById(R.id.iv_select);
                thumb = (RecycleExceptionImageView) itemView.findViewById(R.id.iv_thumb);
                newBadge = (RecycleExceptionImageView) itemView.findViewById(R.id.iv_new_badge);
                newBadge.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context,
                                                                           R.drawable.ic_new_video));
                videoMark = (RecycleExceptionImageView) itemView.findViewById(R.id.iv_video_mark);
                videoMark.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context,
                                                                            R.drawable.video_mark));
                duration = (StackOverflowExceptionTextView) itemView.findViewById(R.id.tv_video_duration);
                title = (EllipsizingTextView) itemView.findViewById(R.id.tv_title);
                subTitle = (StackOverflowExceptionTextView) itemView.findViewById(R.id.tv_info);
                info = (RecycleExceptionImageView) itemView.findViewById(R.id.iv_info);
                info.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context,
                                                                       R.drawable.btn_info));
                sort = (RecycleExceptionImageView) itemView.findViewById(R.id.iv_sort);
                sort.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context,
                                                                       R.drawable.ic_playlist_sort));
                bottomLine = itemView.findViewById(R.id.v_divider_bottom);
            }

            /**
             * The tag set in onBindViewHolder is the row's pair; its second value goes to
             * setChecked, which toggles selection in edit mode and plays otherwise.
             */
            @Override
            public void onItemClicked(View view) {
                // Select the clicked content item
                setChecked((ContentItemData) ((Pair)view.getTag()).second);
            }

            @Override
            public boolean onItemLongClicked(View view) {
                // Returning true marks the long press as handled; no action is tied to it.
                return true;
            }
        }

    }

    /**
     * Fills the floating view shown while a row is dragged, copying the row's look from the
     * touched view's tag.
     */
    class ContentDragItem extends DragItem {
        ContentDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // The touched view's tag is the Pair set in onBindViewHolder, so the cast relies on
            // the row having been bound.
            ContentItemData itemData = (ContentItemData) ((Pair)clickedView.getTag()).second;

            // Set the "Check" button display (For "Edit" mode)
            RecycleExceptionImageView selectedMark = (RecycleExceptionImageView) dragView.findViewById(R.id.iv_select);
            if (itemData.getIsSelected() == 1) {
                selectedMark.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context,
                        R.drawable.btn_item_checked_red));
            } else {
                selectedMark.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context,
                        R.drawable.btn_item_nochecked));
            }

            // Set the views of the dragged item
            RecycleExceptionImageView thumb = (RecycleExceptionImageView) dragView.findViewById(
                    R.id.iv_thumb);
            RecycleExceptionImageView newBadge = (RecycleExceptionImageView) dragView.findViewById(
                    R.id.iv_new_badge);
            newBadge.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context,
                    R.drawable.ic_new_video));

            RecycleExceptionImageView videoMark = (RecycleExceptionImageView) dragView.findViewById(
                    R.id.iv_video_mark);
            videoMark.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context,
                    R.drawable.video_mark));

            StackOverflowExceptionTextView duration = (StackOverflowExceptionTextView) dragView.findViewById(
                    R.id.tv_video_duration);
            EllipsizingTextView title = (EllipsizingTextView) dragView.findViewById(R.id.tv_title);
            StackOverflowExceptionTextView subTitle = (StackOverflowExceptionTextView) dragView.findViewById(
                    R.id.tv_info);
            RecycleExceptionImageView sort = (RecycleExceptionImageView) dragView.findViewById(R.id.iv_sort);
            // The floating copy sets the sort icon as a resource rather than a decoded bitmap.
            sort.setImageResource(R.drawable.ic_playlist_sort);

            View bottomLine = dragView.findViewById(R.id.v_divider_bottom);
            // The divider is hidden on the floating copy; unlike a bound row, the copy gets no
            // title color and no edit-mode visibility changes.
            bottomLine.setVisibility(View.GONE);

            // Set the content type
            String strIconUri = FileUtils.getInstance(m_Context)
                                         .getContentTypeFromData(itemData);
            // Same inputs as the row binder: the thumbnail path, the type from
            // getContentTypeFromData and the m3u8 check.
            String strContentType = itemData.getThumbnailPath();
            boolean isM3u8Content = BrowserUtils.checkM3u8Extension(itemData);

            if (m_bShowVideoThumbnail) {
                // Display the thumbnail
                thumb.setVisibility(View.VISIBLE);

                // Set the "New" badge
                boolean isNew = (itemData.getIsNew() == 1);
                if (isNew) {
                    newBadge.setVisibility(View.VISIBLE);
                } else {
                    newBadge.setVisibility(View.INVISIBLE);
                }

                videoMark.setVisibility(View.INVISIBLE);
                duration.setVisibility(View.INVISIBLE);

                // The thumbnail tree matches onBindViewHolder, with the same fixed drawables for
                // streams and documents and the same outcome when no substring matches.
                if (TextUtils.isEmpty(strContentType) && !isM3u8Content) {
                    // Display the thumbnail according to the content type
                    m_thumbnailLoader.displayThumbnail(strContentType, thumb, isNew);
                } else if (TextUtils.isEmpty(strContentType) && isM3u8Content) {
                    // Display the thumbnail for the HLS streaming
                    m_thumbnailLoader.displayThumbnail("drawable://2131165396",
                                                       thumb, isNew);

                    // Display the video mark
                    videoMark.setVisibility(View.VISIBLE);

                    // Display the video duration
                    duration.setVisibility(View.VISIBLE);
                    duration.setText(UIUtils.makeTimeFormat(m_Context, itemData.getDuration()));
                } else {
                    // Check if the file exists
                    File file = new File(strContentType);
                    if (file.exists()) {
                        // Display the thumbnail when the file exists
                        m_thumbnailLoader.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(
                                strContentType), thumb, isNew);

                        // Display the video mark unless the file is an image
                        if (TextUtils.isEmpty(strIconUri) || !strIconUri.contains("image")) {
                            // Display the video mark
                            videoMark.setVisibility(View.VISIBLE);

                            // Display the video info
                            duration.setVisibility(View.VISIBLE);
                            duration.setText(UIUtils.makeTimeFormat(m_Context,
                                                                    itemData.getDuration()));
                        }
                    } else {
                        // Runs the m3u8 test on itemData again, which gives the same result as
                        // isM3u8Content.
                        if (BrowserUtils.checkM3u8Extension(itemData)) {
                            // Display the thumbnail for the HLS streaming
                            m_thumbnailLoader.displayThumbnail(
                                    "drawable://2131165396", thumb, isNew);

                            // Display the video mark
                            videoMark.setVisibility(View.VISIBLE);

                            // Display the video duration
                            duration.setVisibility(View.VISIBLE);
                            duration.setText(UIUtils.makeTimeFormat(m_Context,
                                                                    itemData.getDuration()));
                        } else {
                            if (strContentType.contains("pdf")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165378",
                                                                   thumb, isNew);
                            } else if (strContentType.contains("audio")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165393",
                                                                   thumb, isNew);
                            } else if (strContentType.contains("msword")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165376",
                                                                   thumb, isNew);
                            } else if (strContentType.contains("wordprocessingml.document")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165376",
                                                                   thumb, isNew);
                            } else if (strContentType.contains("application/rtf")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165376",
                                                                   thumb, isNew);
                            } else if (strContentType.contains("excel")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165382",
                                                                   thumb, isNew);
                            } else if (strContentType.contains("spreadsheetml.sheet")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165382",
                                                                   thumb, isNew);
                            } else if (strContentType.contains("ms-powerpoint")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165379",
                                                                   thumb, isNew);
                            } else if (strContentType.contains("presentationml.presentation")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165379",
                                                                   thumb, isNew);
                            } else if (strContentType.contains("text")) {
                                m_thumbnailLoader.displayThumbnail("drawable://2131165380",
                                                                   thumb, isNew);
                            } else if (strContentType.contains("image")) {
                                // The uri of the image can contain "content://"
                                if (!TextUtils.isEmpty(itemData.getMediaUri())) {
                                    m_thumbnailLoader.displayThumbnail(itemData.getMediaUri(),
                                                                       thumb, isNew);
                                } else {
                                    m_thumbnailLoader.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(
                                            itemData.getSubFilePaths().get(0)), thumb, isNew);
                                }
                            }
                        }
                    }
                }
            } else {
                // Do not display the thumbnail
                thumb.setVisibility(View.GONE);

                // Do not display the "New" badge
                newBadge.setVisibility(View.GONE);

                // Do not display "Video Mark"
                videoMark.setVisibility(View.GONE);

                // Do not display the video duration
                duration.setVisibility(View.GONE);
            }

            // Title and subtitle follow the same rules as a bound row, with the creation date read
            // once into strContentDate.
            String strContentTitle = itemData.getTitle();

            if (itemData.getSubFilePaths() != null && itemData.getSubFilePaths().size() > 0) {
                String strPath = itemData.getSubFilePaths().get(0);
                int nDotIndex = strPath.lastIndexOf('.');
                if (nDotIndex > 0) {
                    strContentTitle += strPath.substring(nDotIndex);
                }
            }

            title.setText(strContentTitle);
            String strDesc = "";

            String strContentDate = itemData.getCreateDate();

            if (isM3u8Content) {
                strDesc = UIUtils.makeTimeFormat(m_Context, itemData.getDuration()) +
                          " / " +
                          UIUtils.makeCapacityFormat(itemData.getContentSize()) +
                          " / " +
                          strContentDate;
            } else {
                if (TextUtils.isEmpty(strContentType)) {
                    strDesc = UIUtils.makeCapacityFormat(itemData.getContentSize()) +
                              " / " +
                              strContentDate;
                } else {
                    File fileData = new File(strContentType);
                    if (fileData.exists()) {
                        if (!TextUtils.isEmpty(itemData.getContentType()) &&
                            itemData.getContentType().contains("image")) {
                            strDesc = UIUtils.makeCapacityFormat(itemData.getContentSize()) +
                                      " / " +
                                      strContentDate;
                        } else {
                            strDesc = UIUtils.makeTimeFormat(m_Context, itemData.getDuration()) +
                                      " / " +
                                      UIUtils.makeCapacityFormat(itemData.getContentSize()) +
                                      " / " +
                                      strContentDate;
                        }
                    } else {
                        if (strContentType.contains("audio")) {
                            strDesc = UIUtils.makeTimeFormat(m_Context, itemData.getDuration()) +
                                      " / " +
                                      UIUtils.makeCapacityFormat(itemData.getContentSize()) +
                                      " / " +
                                      strContentDate;
                        } else {
                            strDesc = UIUtils.makeCapacityFormat(itemData.getContentSize()) +
                                      " / " +
                                      strContentDate;
                        }
                    }
                }
            }

            // After the subtitle is set, the floating row's item_layout gets the
            // R.color.playlist_list_item_selected background.
            subTitle.setText(strDesc);

            // Set the content list item layout
            dragView.findViewById(R.id.item_layout)
                    .setBackgroundColor(dragView.getResources()
                                                .getColor(R.color.playlist_list_item_selected));
        }
    }

}
