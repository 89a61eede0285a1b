/*
 * Shows the content items of one playlist, received as the "PlaylistInfo" extra, in a
 * drag-sortable list. Rows are loaded from DatabaseManager, filtered by the search text, and kept
 * in contentItems. The adapter holds (load index, item) pairs that point at those same item
 * objects. Tapping a row opens it by file-type code: office, pdf and text files go to
 * FileOpenUtils, media goes to MediaPlayerActivity with playableItems, and images go to
 * ImageViewerActivity. The action menu, edit mode and drag end rename, remove and reorder entries
 * in the DB. init must run after setContentView: it registers the refresh receiver, reads the
 * intent, binds views and loads the list, and onDestroy unregisters the receiver.
 */
package com.selravik.box.activity.album;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.browser2.AppUtils;
import app.browser2.FileOpenUtils;
import app.browser2.PrefsUtils;
import app.browser2.StorageHelper;
import app.browser2.ThumbnailLoader;
import app.dialog.ActionListDialog;
import app.dialog.EditTextDialog;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.activity.file.ImageViewerActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.browser.BrowserUtils;
import com.selravik.box.customize.EllipsizingTextView;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.customize.StackOverflowExceptionTextView;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.PlaylistData;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.exoplayer.MediaPlayerActivity;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.ContentItemUtils;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import app.listener.DialogCallback;
import app.listener.EditDialogListener;
import app.listener.ImageLoadListener;

import java.io.File;
import java.util.ArrayList;

import app.theme.ThemeColors;

/**
 * The ImageLoadListener callback is a no-op. The DialogCallback is the ActionListDialog result,
 * handled in onItemSelected against selectedItem.
 */
public class PlaylistDetailActivity extends BaseActivity implements ImageLoadListener, DialogCallback {
    // 콘텐츠 리스트
    private ArrayList<ContentItemData> contentItems = new ArrayList<ContentItemData>();
    /**
     * Comes from the intent, then is replaced by getPlaylistInfo on each reload and by
     * mergePlaylistDetailInfo after a drag. Its id keys every DB call and the "####" source
     * strings.
     */
    private PlaylistData playlist = null;

    /**
     * Created by the first reloadContents and reused after that. Later reloads only swap its list
     * through setItemList.
     */
    private PlaylistAdapter adapter = null;

    /**
     * Built in openFile when a media or image item is opened, or in init when the current play
     * source is this playlist. onBindViewHolder looks up the playing row by the index stored in
     * the current source, so this list must follow the same filter as openFile case 0.
     */
    private ArrayList<ContentItemData> playableItems = new ArrayList<ContentItemData>();

    /**
     * Set by showContentMenu and read by rename and remove. Cancelling the rename dialog sets it
     * back to null.
     */
    private ContentItemData selectedItem = null;

    private RelativeLayout searchLayout = null;
    private LinearLayout buttonBar = null;
    private LinearLayout buttonBarEdit = null;
    private EditText searchEdit = null;
    private TextView editView = null;
    private TextView deleteView = null;
    private DragListView dragListView = null;

    /**
     * Read by onBindViewHolder to pick which row buttons are visible, and by onItemClicked to
     * choose between toggling the check and opening the item.
     */
    private boolean editMode = false;
    /**
     * Read again from prefs on every reloadContents, so a changed setting shows after the next
     * reload.
     */
    private boolean thumbDisplay = true;

    /**
     * Registered in init for the three actions below and unregistered in onDestroy.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored, so only intents with one of the known actions have any
            // effect.
            if (intent == null) return;

            String action = intent.getAction();

            // The content-list refresh and the playlist-detail refresh both rebuild the rows from
            // the DB with the current search text.
            if ("com.selravik.box.refresh.content.list".equals(action)) {
                reloadContents();
            }  else if ("com.selravik.box.refresh.playlist.detail".equals(action)) {
                reloadContents();
            } else if ("com.selravik.box.refresh.new.flag".equals(action)) {
                // Only the new flag of the matching rows is cleared; the list is not reloaded.
                String contentHid = intent.getStringExtra("ContentHid");
                markContentSeen(contentHid);
            }
        }
    };

    // 이름변경 대화창...
    private EditTextDialog renameDialog = null;

    /**
     * 플레이리스트에 콘텐츠를 추가하기 위한 선택화면을 펼친다.
     */
    private void openAddContent() {
        // The playlist goes back out under the same "PlaylistInfo" key that init reads.
        Intent intent = new Intent(appContext, PlaylistAddContentActivity.class);

        intent.putExtra("PlaylistInfo", playlist);

        startActivity(intent);
    }
    /**
     * 선택된 콘텐츠들을 플레이리스트로부터 제거한다.
     */
    private void deleteSelectedItems() {
        // An empty list ends here before any DB or broadcast work.
        if (contentItems == null ||
                contentItems.size() <= 0)
            return;

        // 재생되고 있는 콘텐츠는 지울수 없게 한다.
        ContentItemData playItem = app.getCurrentItem();

        // deletes holds the row indices in ascending order, and cis holds the matching items at
        // the same positions. A checked row that is now playing is skipped and stays in the list.
        ArrayList<Integer> deletes = new ArrayList<Integer>();
        ArrayList<ContentItemData> cis = new ArrayList<ContentItemData>();
        for (int i = 0; i < contentItems.size(); i++) {
            ContentItemData item = contentItems.get(i);

            if (item.getCheckState() == 1) {
                // 재생중인 콘텐츠는 지울수 없게 한다.
                if (playItem != null &&
                        !TextUtils.isEmpty(playItem.getUniqueKey()) &&
                        !TextUtils.isEmpty(item.getUniqueKey()) &&
                        playItem.getUniqueKey().equals(item.getUniqueKey()))
                    continue;

                deletes.add(i);
                cis.add(item);
            }
        }

        // The DB positions are resolved while contentItems still has its current order, because
        // deletes indexes that order.
        ArrayList<Integer> stored = DatabaseManager.getInstance(appContext).getPlaylistPositions(playlist.getId(), contentItems, deletes);

        // Removes from the highest index down, so earlier indices stay valid. With deletes [1, 3],
        // row 3 goes first and then row 1; going forward would shift the old row 3 to index 2.
        for (int i = deletes.size() - 1; i >= 0; i--) {
            int idx = deletes.get(i);

            contentItems.remove(idx);

            // Removes the same item from playableItems, if that list holds it.
            if (playableItems != null) {
                // The row is removed from playableItems by object, not by index, because the two
                // lists have different orders.
                playableItems.remove(cis.get(i));
            }

            // Keeps the adapter's pair list the same length as contentItems, so positions still
            // match for updateItem and onItemClicked.
            adapter.removeItem(idx);
        }

        // DB에 플레이리스트 정보를 갱신한다.
        DatabaseManager.getInstance(appContext).deleteContentFromPlaylist(playlist, stored);

        // The broadcast is limited to this package and carries every removed item under
        // "PlayData".
        Intent intent = new Intent("com.selravik.box.contents.deleted");
        intent.setPackage("com.selravik.box");
        intent.putParcelableArrayListExtra("PlayData", cis);

        sendBroadcast(intent);

        // Flips editMode and clears every check state through the adapter. The delete button is
        // only enabled in edit mode, so this leaves edit mode.
        refreshEditState();

        // The title count follows the rows left after the removal.
        toolbarTitle.setText(playlist.getName() + "(" + contentItems.size() + ")");

        buttonBarEdit.setVisibility(View.INVISIBLE);
        buttonBar.setVisibility(View.VISIBLE);
    }

    /**
     * 선택된 콘텐츠를 플레이리스트로부터 제거한다.
     */
    private void removeDuplicateItem() {
        // 재생되고 있는 콘텐츠는 지울수 없게 한다.
        ContentItemData playItem = app.getCurrentItem();

        // Targets only the first row whose content hid and unique key both match selectedItem. If
        // that row is playing, the method returns before any DB change or broadcast.
        ArrayList<Integer> deletes = new ArrayList<Integer>();
        ArrayList<ContentItemData> cis = new ArrayList<ContentItemData>();

        ContentItemData item = null;
        for (int i = 0; i < contentItems.size(); i++) {
            item = contentItems.get(i);

            if (item.getContentHid().equals(selectedItem.getContentHid()) &&
                    item.getUniqueKey().equals(selectedItem.getUniqueKey())) {
                // 재생중인 콘텐츠는 지울수 없게 한다.
                if (playItem != null &&
                        !TextUtils.isEmpty(playItem.getUniqueKey()) &&
                        !TextUtils.isEmpty(item.getUniqueKey()) &&
                        playItem.getUniqueKey().equals(item.getUniqueKey()))
                    return;

                deletes.add(i);
                cis.add(item);

                break;
            }
        }


        // The positions are taken before removal, for the same reason as in deleteSelectedItems.
        ArrayList<Integer> stored = DatabaseManager.getInstance(appContext).getPlaylistPositions(playlist.getId(), contentItems, deletes);

        for (int i = deletes.size() - 1; i >= 0; i--) {
            int idx = deletes.get(i);

            contentItems.remove(idx);

            // playableItems is changed only when it has an entry at that index.
            if (playableItems != null &&
                    playableItems.size() > idx) {
                playableItems.remove(idx);
            }

            // notifyDataSetChanged below redraws every row after the single removal.
            adapter.removeItem(idx);
        }

        // DB에 플레이리스트 정보를 갱신한다.
        DatabaseManager.getInstance(appContext).deleteContentFromPlaylist(playlist, stored);

        Intent intent = new Intent("com.selravik.box.contents.deleted");
        intent.setPackage("com.selravik.box");
        intent.putParcelableArrayListExtra("PlayData", cis);

        sendBroadcast(intent);

        // Redraws all rows so their bindings match the shortened list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Updates the count shown in the title.
        toolbarTitle.setText(playlist.getName() + "(" + contentItems.size() + ")");
    }

    /**
     * 편집화면을 펼친다.
     */
    private void toggleEditMode() {
        // 버튼바들을 전환시킨다.
        buttonBarEdit.setVisibility(View.VISIBLE);
        // The edit bar is shown each time this runs, even though editMode flips.
        buttonBar.setVisibility(View.INVISIBLE);

        // 편집상태를 설정한다.
        editMode = !editMode;

        // UI 갱신
        if (adapter != null) {
            // Rebinds all rows so the check boxes and sort handles appear or disappear with
            // editMode.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * editView is disabled by reloadContents when the list is empty, so edit mode cannot start on
     * an empty playlist.
     */
    private void onEditClick(View view) {
        if (!view.isEnabled()) return;

        // Flips editMode and shows the edit bar.
        toggleEditMode();
    }

    /**
     * Swaps the bars back and leaves edit mode through refreshEditState, which also clears all
     * checks.
     */
    private void onCancelEditClick(View view) {
        // 버튼바들을 전환시킨다.
        buttonBarEdit.setVisibility(View.INVISIBLE);
        buttonBar.setVisibility(View.VISIBLE);

        // Flips editMode and clears every check state through the adapter.
        refreshEditState();
    }

    /**
     * deleteView is enabled only while at least one row is checked; onItemClicked keeps it in step
     * and reloadContents disables it.
     */
    private void onDeleteClick(View view) {
        if (!view.isEnabled()) return;

        // 선택된 콘텐츠들을 리스트에서 제거한다.
        deleteSelectedItems();
    }

    /**
     * Opens the screen for adding content to this playlist.
     */
    private void onAddClick(View view) {
        openAddContent();
    }

    /**
     * Closes this screen from the toolbar back button.
     */
    private void onNavigateBack(View view) {
        finish();
    }

    /**
     * 플레이리스트에 편입된 콘텐츠를 연다.
     *
     * @param item
     */
    private void openContent(ContentItemData item) {
        // Null is ignored, because the menu path passes selectedItem, which may have been cleared.
        if (item == null) return;

        // A new-flag value of 1 is cleared in the DB and in every row with the same hid before the
        // file opens, so the badge is gone on return.
        if (item.getNewFlag() == 1) {
            // DB에 콘텐츠를 열었다고 표식한다.
            String contentHid = item.getContentHid();

            markContentSeen(contentHid);
        }

        // 콘텐츠를 연다.
        openFile(item);
    }

    /**
     * 콘텐츠를 열었다고 표식한다.
     *
     * @param contentHid String
     */
    private void markContentSeen(String contentHid) {
        // Any failure is caught and printed. A row with a null hid would throw here and stop the
        // loop, leaving later rows unchanged.
        try {
            // The flag is cleared by content hid, so every entry for that content loses it, not
            // just one row.
            DatabaseManager.getInstance(appContext).deleteNewFlagAtContent(contentHid);

            // Every row with that hid is updated, because the same content can appear more than
            // once in the list.
            for (int i = 0; i < contentItems.size(); i++) {
                if (contentItems.get(i).getContentHid().equals(contentHid)) {
                    // new 알림표를 삭제한다.
                    contentItems.get(i).setNewFlag(0);
                    // Replaces the adapter pair and keeps its original id, so the row's stable id
                    // survives the rebind.
                    adapter.updateItem(i, contentItems.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 콘텐츠 이름을 변경하기 위한 대화창을 펼친다.
     */
    private void showRenameDialog() {
        // Any failure while building or showing the dialog is caught and printed, and no rename
        // happens.
        try {
            // 이전 대화창이 열려져있으면 닫는다.
            if (renameDialog != null) {
                // Closes any rename dialog already open so only one is active.
                renameDialog.dismiss();

                renameDialog = null;
            }

            // 재생중인 콘텐츠의 이름은 변경할수 없게 한다.
            ContentItemData playItem = app.getCurrentItem();
            // The block here compares content hids, while renameContent compares unique keys.
            // Either match stops the rename.
            if (playItem != null) {
                String contentHid = playItem.getContentHid();
                if (!TextUtils.isEmpty(contentHid)) {
                    if (contentHid.equals(selectedItem.getContentHid())) {
                        // Tells the user the name cannot change while the item plays, then returns
                        // without opening the dialog.
                        AppUtils.showToast(appContext, appContext.getResources().getString(R.string.message_name_cannot_change_during_play), Toast.LENGTH_SHORT);
                        return;
                    }
                }
            }

            // 대화창을 펼친다.
            renameDialog = new EditTextDialog((getParent() == null ? this : getParent()),
                    R.style.Theme_EditDialog,
                    getString(R.string.label_rename),
                    selectedItem.getName(),
                    new EditDialogListener() {
                        // Cancel closes the dialog and clears selectedItem, so later actions
                        // cannot use a stale row.
                        @Override
                        public void onCancel() {
                            if (renameDialog != null) {
                                renameDialog.dismiss();

                                renameDialog = null;
                            }

                            selectedItem = null;
                        }

                        @Override
                        public void onConfirm(String text) {
                            // Empty input is ignored and the dialog stays open.
                            if (TextUtils.isEmpty(text)) return;

                            if (renameDialog != null) {
                                renameDialog.dismiss();

                                renameDialog = null;
                            }

                            // selectedItem is still set here, and renameContent looks up its row.
                            renameContent(text);
                        }
                    });
            // The window is resized only after show, when the dialog has its window attributes.
            renameDialog.show();

            // Dialog의 폭과 높이를 보정한다.
            Window window = renameDialog.getWindow();
            // Without a window the dialog stays at its default size.
            if (window == null) return;

            WindowManager.LayoutParams lp = window.getAttributes();
            // The dialog takes the app's standard dialog width and is centered.
            lp.width = AppUtils.getDialogWidth(this);

            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 콘텐츠 이름을 변경한다.
     *
     * @param value
     */
    private void renameContent(String value) {
        // idx stays -1 when no row matches, and the method then returns with no change.
        int idx = -1;
        ArrayList<ContentItemData> contents = new ArrayList<ContentItemData>();

        ContentItemData playItem = app.getCurrentItem();

        for (int i = 0; i < contentItems.size(); i++) {
            ContentItemData ci = contentItems.get(i);
            // The row must match selectedItem on both content hid and unique key.
            if (ci.getContentHid().equals(selectedItem.getContentHid()) &&
                    ci.getUniqueKey().equals(selectedItem.getUniqueKey())) {
                // 재생중인 콘텐츠는 이름을 변경할수 없게 한다.
                if (playItem != null &&
                        !TextUtils.isEmpty(playItem.getUniqueKey()) &&
                        !TextUtils.isEmpty(ci.getUniqueKey()) &&
                        playItem.getUniqueKey().equals(ci.getUniqueKey()))
                    return;

                idx = i;
                break;
            }
        }

        // Stops here when no row matched, or when the matching row is playing.
        if (idx < 0) return;

        // An unchanged name causes no DB write or broadcast.
        if (contentItems.get(idx).getName().equals(value)) return;

        // The cleaned name is stored in the DB, at the row's playlist position, and in the row
        // itself, so both stay the same.
        String enc = StorageHelper.getInstance(appContext).sanitizeFileName(value);

        // db에서 갱신한다.
        DatabaseManager.getInstance(appContext).renameContentInPlaylist(playlist, enc, DatabaseManager.getInstance(appContext).getPlaylistPositions(playlist.getId(), contentItems, null).get(idx));

        // The broadcast is limited to this package and carries the contents list under "PlayData".
        Intent intent = new Intent("com.selravik.box.contents.deleted");
        intent.setPackage("com.selravik.box");
        intent.putParcelableArrayListExtra("PlayData", contents);
        sendBroadcast(intent);

        // UI갱신
        contentItems.get(idx).setName(enc);

        // Rebinds only the renamed row, keeping its stable id.
        adapter.updateItem(idx, contentItems.get(idx));
    }

    // 콘텐츠클릭시 처리
    private void onItemClicked(ContentItemData item) {
        // Rows with no item in their tag are ignored.
        if (item == null) return;

        // In edit mode a tap flips the check state between 0 and 1 instead of opening the item.
        if (editMode) {
            // 콘텐츠선택상태를 교대시킨다.
            if (item.getCheckState() == 0) {
                item.setCheckState(1);
            } else {
                item.setCheckState(0);
            }

            // The loop counts checked rows in the whole list. idx ends at the last row with the
            // tapped item's unique key, or 0 if none matches.
            int sel_cnt = 0;
            int idx = 0;
            for (int i = 0; i < contentItems.size(); i++) {
                ContentItemData it = contentItems.get(i);
                if (it.getUniqueKey().equals(item.getUniqueKey())) {
                    idx = i;
                }
                if (it.getCheckState() == 1) {
                    sel_cnt++;
                }
            }

            // 콘텐츠삭제버튼가능결정
            deleteView.setEnabled(sel_cnt > 0);

            // UI 갱신
            adapter.updateItem(idx, item);
        } else {
            // Outside edit mode the tap clears any new flag and opens the file.
            openContent(item);
        }
    }

    /**
     * UI란의 콘텐츠들을 다시 읽어들인다.
     */
    private void reloadContents() {
        // The old list is emptied before the DB returns a new one, so a null playlist leaves the
        // screen's data empty.
        if (contentItems != null)
            contentItems.clear();

        // 환경설정을 읽는다.
        thumbDisplay = PrefsUtils.getBoolean2(appContext, "PremiumBox", "VideoThumbDisplay", true);

        // Without a playlist there is nothing to query; the adapter keeps its old pairs.
        if (playlist == null) return;

        // The search box text is the filter, and an empty box returns the whole playlist.
        contentItems = DatabaseManager.getInstance(appContext).getContentDatas(playlist.getId(), searchEdit.getText().toString());

        // 콘텐츠들에 대한 편집가능여부 설정
        editView.setEnabled(contentItems != null && contentItems.size() > 0);

        // 타이틀에 해당 목록에 있는 콘텐츠수를 붙인다.
        toolbarTitle.setText(playlist.getName() + "(" + contentItems.size() + ")");

        // PlaylistData 데이터 갱신
        playlist = DatabaseManager.getInstance(appContext).getPlaylistInfo(playlist.getId());

        // Each pair's first value is the row's index at load time and becomes its stable id in
        // getUniqueItemId. The ids stay fixed through drags and deletes until the next reload.
        ArrayList<Pair<Integer,ContentItemData>> ciInfos = new ArrayList<>();
        for (int i = 0; i < contentItems.size(); i++) {
            ciInfos.add(new Pair<Integer, ContentItemData>(i, contentItems.get(i)));
        }

        // The adapter is built once, with R.id.iv_sort as the drag handle and dragOnLongPress
        // false, so rows move only by that handle.
        if (adapter != null) adapter.setItemList(ciInfos);
        else {
            adapter = new PlaylistAdapter(ciInfos, R.layout.layout_content_in_playlist_item, R.id.iv_sort, false);
            // The second argument to setAdapter is true.
            dragListView.setAdapter(adapter, true);
        }

        // 콘텐츠삭제버튼가능결정
        deleteView.setEnabled(false);
    }

    /**
     * 콘텐츠를 연다.
     *
     * @param item ContentItemData
     */
    private void openFile(ContentItemData item) {
        // fileUrl is used for remote items, and local falls back to "" when the item has no paths.
        String fileUrl = item.getUrl();
        String local = (item.getPaths() != null && item.getPaths().size() > 0 ? item.getPaths().get(0) : "");

        // 파일분류코드를 얻는다.
        int fcode = -1;
        // A MIME type decides the code directly. Otherwise the first path and thumbnail decide it,
        // and when that gives -1 the thumbnail is replaced by the path's MIME category and the
        // lookup runs again.
        if (!TextUtils.isEmpty(item.getMimeType())) fcode = StorageHelper.getInstance(appContext).getMediaTypeCode(item.getMimeType());
        else {
            // An item with neither a MIME type nor a local path cannot be classified, so nothing
            // opens.
            if (TextUtils.isEmpty(local)) return;

            fcode = StorageHelper.getInstance(appContext).getFileTypeCode(local, item.getThumbnail());
            // The retry also stores the category in the thumbnail, which later bindings and loops
            // read as a type string.
            if (fcode == -1) {
                item.setThumbnail(StorageHelper.getInstance(appContext).getMimeCategory(local));
                fcode = StorageHelper.getInstance(appContext).getFileTypeCode(local, item.getThumbnail());
            }
        }

        // 분류코드가 -1이나 7이면 열수 없다...
        if (fcode == -1 || fcode == 7) return;

        // 0: 동영상/음성, 4: 이미지
        if (fcode == 0 ||
                fcode == 4) {
            // Only media and images reset playableItems; opening a document leaves it as the last
            // player list.
            if (playableItems == null) playableItems = new ArrayList<ContentItemData>();
            else playableItems.clear();
        }

        // imgItems collects rows for the image viewer, and itemIdx counts every row added to
        // either list. playIdx takes itemIdx at the opened row. For example, opening local video C
        // from [video A, local image B, video C] adds A as 0, skips B and adds C as 1, so playIdx
        // is 1.
        ArrayList<ContentItemData> imgItems = new ArrayList<ContentItemData>();
        int playIdx = 0;
        int itemIdx = -1;
        for (int i = 0; i < contentItems.size(); i++) {
            ContentItemData ci = contentItems.get(i);
            // The thumbnail holds either a file path or a type string. When it is empty, streamed
            // items use their MIME type and local ones use the MIME category of the first path,
            // and the result is stored back on the item.
            String path = ci.getThumbnail();
            if (TextUtils.isEmpty(path)) {
                if (!TextUtils.isEmpty(ci.getUrl())) path = ci.getMimeType();
                else path = StorageHelper.getInstance(appContext).getMimeCategory(ci.getPaths().get(0));
                // Rows with no type information are skipped and do not advance itemIdx.
                if (TextUtils.isEmpty(path)) continue;

                ci.setThumbnail(path);
            }

            boolean local_c = false;
            int item_fcode = -1;
            // An existing file at the thumbnail path marks the row as local, and its own type code
            // comes from the MIME type or from the first path.
            File file = new File(path);
            if (file.exists()) {
                local_c = true;

                if (!TextUtils.isEmpty(ci.getMimeType())) item_fcode = StorageHelper.getInstance(appContext).getMediaTypeCode(ci.getMimeType());
                else item_fcode = StorageHelper.getInstance(appContext).getFileTypeCode(ci.getPaths().get(0), path);
            }

            // Only rows of the same kind as the opened file are collected. Remote rows are
            // recognised by substrings of their type string.
            switch (fcode) {
                case 0:     // 동영상, 음성
                    if (local_c) {
                        // 이미지파일은 배제한다.
                        if (item_fcode == 4)
                            break;

                        playableItems.add(ci);
                        itemIdx++;
                    } else {
                        if ((path.contains("audio") ||
                                path.contains("video"))) {
                            playableItems.add(ci);
                            itemIdx++;
                        }
                    }
                    break;

                case 2:     // 워드
                    // For document types, local rows are skipped entirely, including the playIdx
                    // check below; documents open directly from uri, so playIdx is not used for
                    // them.
                    if (local_c) continue;
                    else {
                        if ((path.contains("msword") ||
                                path.contains("wordprocessingml.document") ||
                                path.contains("application/rtf"))) {
                            imgItems.add(ci);
                            itemIdx++;
                        }
                    }
                    break;

                case 1:     // 엑셀
                    if (local_c) continue;
                    else {
                        if ((path.contains("excel") ||
                                path.contains("spreadsheetml.sheet"))) {
                            imgItems.add(ci);
                            itemIdx++;
                        }
                    }
                    break;

                case 3:     // PDF
                    if (local_c) continue;
                    else {
                        if (path.contains("pdf")) {
                            imgItems.add(ci);
                            itemIdx++;
                        }
                    }
                    break;

                case 5:     // 파워포인트
                    if (local_c) continue;
                    else {
                        if ((path.contains("ms-powerpoint") ||
                                path.contains("presentationml.presentation"))) {
                            imgItems.add(ci);
                            itemIdx++;
                        }
                    }
                    break;

                case 6:     // 텍스트
                    if (local_c) continue;
                    else {
                        if (path.contains("text")) {
                            imgItems.add(ci);
                            itemIdx++;
                        }
                    }
                    break;

                case 4:     // 이미지
                    // For images, local rows that are media (code 0) or unopenable (code 7) are
                    // left out.
                    if (local_c) {
                        // 동영상이나 음성파일, 열수 없는 파일을 배제한다.
                        if (item_fcode != 0 &&
                                item_fcode != 7) {
                            imgItems.add(ci);
                            itemIdx++;
                        }
                    } else {
                        // Remote rows count as images when their type string contains "image".
                        if (path.contains("image")) {
                            imgItems.add(ci);
                            itemIdx++;
                        }
                    }
                    break;
            }

            // 재생콘텐츠의 idx를 얻는다.
            if (ci.getUniqueKey().equals(item.getUniqueKey()))
                playIdx = itemIdx;
        }

        // The document cases 2, 1, 5, 3 and 6 build one uri and hand it to the matching
        // FileOpenUtils opener. Media and images use the lists built above.
        switch (fcode) {
            case 2: {
                // In each document case a non-empty URL is parsed as is; otherwise the local file
                // is wrapped by the FileProvider whose authority is the package name plus
                // ".provider".
                Uri uri = null;

                if (!TextUtils.isEmpty(fileUrl))
                    uri = Uri.parse(fileUrl);
                else
                    uri = FileProvider.getUriForFile(appContext, appContext.getApplicationContext().getPackageName() + ".provider", new File(local));

                FileOpenUtils.openWord(appContext, uri);
            }
            break;
            case 1: {
                Uri uri = null;

                if (!TextUtils.isEmpty(fileUrl))
                    uri = Uri.parse(fileUrl);
                else
                    uri = FileProvider.getUriForFile(appContext, appContext.getApplicationContext().getPackageName() + ".provider", new File(local));

                FileOpenUtils.openExcel(appContext, uri);
            }
            break;
            case 5: {
                Uri uri = null;

                if (!TextUtils.isEmpty(fileUrl))
                    uri = Uri.parse(fileUrl);
                else
                    uri = FileProvider.getUriForFile(appContext, appContext.getApplicationContext().getPackageName() + ".provider", new File(local));

                FileOpenUtils.openPowerPoint(appContext, uri);
            }
            break;
            case 3: {
                Uri uri = null;

                if (!TextUtils.isEmpty(fileUrl))
                    uri = Uri.parse(fileUrl);
                else
                    uri = FileProvider.getUriForFile(appContext, appContext.getApplicationContext().getPackageName() + ".provider", new File(local));

                FileOpenUtils.openPdf(appContext, uri);
            }
            break;
            case 6: {
                Uri uri = null;

                if (!TextUtils.isEmpty(fileUrl))
                    uri = Uri.parse(fileUrl);
                else
                    uri = FileProvider.getUriForFile(appContext, appContext.getApplicationContext().getPackageName() + ".provider", new File(local));

                FileOpenUtils.openText(appContext, uri);
            }
            break;
            // The opened item must sit at playIdx in playableItems, by content hid, or a format
            // error is shown. For example, if the opened row was skipped for having no type,
            // playIdx points elsewhere and fails the check.
            case 0:
                // load된 파일이 플레이어가 지원되는 형식인지 검사한다.
                if (playIdx < 0 ||
                        playIdx >= playableItems.size() ||
                        !item.getContentHid().equals(playableItems.get(playIdx).getContentHid())) {
                    showMessageDialog(PremiumBoxApplication.getInstance().getString(R.string.label_error),
                            PremiumBoxApplication.getInstance().getString(R.string.message_invalid_format_video),
                            true);
                    break;
                } else {
                    // The current item and list are stored app-wide before the player starts, so
                    // the player and the row highlight can read them.
                    PremiumBoxApplication.getInstance().setCurrentItem(item);

                    // The player reads its list from ContentItemUtils.
                    ContentItemUtils.getInstance().setItems(playableItems);

                    Intent intent = new Intent(this, MediaPlayerActivity.class);
                    intent.putExtra("PlayIdx", playIdx);
                    // PlayFrom has two parts, "FromPlayList" and the playlist id.
                    intent.putExtra("PlayFrom", "FromPlayList" + "####" + playlist.getId());
                    startActivity(intent);

                    // The current source has three "####" parts: the origin, the playlist id and
                    // the play index. init and onBindViewHolder split it and expect exactly three
                    // parts to match this playlist.
                    PremiumBoxApplication.getInstance().setCurrentSource("FromPlayList" + "####" + playlist.getId() + "####" + playIdx);
                }
                break;
            case 4: {
                // The viewer gets imgItems and starts at playIdx; unlike the media case, playIdx
                // is not checked here.
                ContentItemUtils.getInstance().setItems(imgItems);

                Intent intent = new Intent(appContext, ImageViewerActivity.class);
                intent.putExtra("PlayIdx", playIdx);
                startActivity(intent);
            }
            break;
        }
    }

    /**
     * Any failure while building or showing the menu is caught and printed.
     */
    private void showContentMenu(ContentItemData item) {
        try {
            // 이전에 열린 대화창이 있으면 닫는다.
            if (playerDialog != null) {
                // Closes any earlier action dialog so only one menu is open.
                playerDialog.dismiss();

                playerDialog = null;
            }

            // selectedItem is stored before the menu opens. Every action in onItemSelected works
            // on it.
            selectedItem = item;

            // Type 10 selects this screen's action list. Its actions come back through
            // onItemSelected as 0 = open, 1 = rename, 2 = remove.
            playerDialog = new ActionListDialog(this, R.style.Theme_Dialog, 10, item.getName(), this);

            // The window is adjusted only after show, as with the rename dialog.
            playerDialog.show();

            // Dialog의 폭과 높이를 보정한다.
            Window window = playerDialog.getWindow();
            // Without a window the menu keeps its default placement.
            if (window == null) return;

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = AppUtils.getDialogWidth(this);

            window.setAttributes(lp);
            // The menu sits at the bottom, centered, at the standard dialog width.
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void init() {
        // The same three actions that refreshReceiver handles.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.selravik.box.refresh.content.list");
        intentFilter.addAction("com.selravik.box.refresh.playlist.detail");
        intentFilter.addAction("com.selravik.box.refresh.new.flag");

        // From TIRAMISU the registration takes an export flag, and here the receiver is registered
        // as exported; older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(refreshReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(refreshReceiver, intentFilter);

        // The thumbnail loader is shared by the row binder and the drag item. It uses the
        // unknown-file icon as its placeholder and is stopped in onDestroy.
        sessionState = new ThumbnailLoader(appContext, R.drawable.ic_file_unknown, this);

        // 인테트정보 얻기
        Intent intent = getIntent();
        // A missing intent or playlist closes the screen. The receiver is already registered at
        // that point, and onDestroy unregisters it.
        if (intent == null) {
            finish();
            return;
        }

        // The playlist arrives as a parcelable under the same key openAddContent uses.
        playlist = (PlaylistData)intent.getParcelableExtra("PlaylistInfo");
        if (playlist == null) {
            finish();
            return;
        }

        //// UI초기화

        // 검색기호
        searchLayout = (RelativeLayout)findViewById(R.id.rlyt_search_symbol);

        // 버튼바(삭제+추가, 편집)
        buttonBar = (LinearLayout)findViewById(R.id.llyt_button_bar);
        buttonBarEdit = (LinearLayout)findViewById(R.id.llyt_button_bar_edit);

        // 검색창
        searchEdit = (EditText)findViewById(R.id.et_search);
        // The search symbol hides while there is text. Every text change reloads the rows from the
        // DB with the new filter.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 0)
                    searchLayout.setVisibility(View.INVISIBLE);
                else
                    searchLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0)
                    searchLayout.setVisibility(View.INVISIBLE);
                else
                    searchLayout.setVisibility(View.VISIBLE);

                // Each keystroke runs a fresh DB query and swaps the adapter list.
                reloadContents();
            }
        });

        // 편집단추
        editView = (TextView)findViewById(R.id.tv_edit);
        // Edit, cancel and delete go through handlers that check the view's enabled state where it
        // matters.
        editView.setOnClickListener(v -> onEditClick(v));

        //취소단추
        TextView cancelView = (TextView)findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener(v -> onCancelEditClick(v));

        // 삭제단추
        deleteView = (TextView)findViewById(R.id.tv_delete);
        deleteView.setOnClickListener(v -> onDeleteClick(v));

        // 콘텐츠목록
        dragListView = (DragListView)findViewById(R.id.lv_playlistdetail);
        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        // On drag end the new order is written back to the DB, including when a search hides part
        // of the playlist.
        dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A drop on the start position writes nothing.
                if (fromPosition != toPosition) {
                    // A search shows only some of the playlist: the shown rows trade places among
                    // the slots they hold in it, and the hidden entries stay where they are.
                    ArrayList<ContentItemData> stored = DatabaseManager.getInstance(appContext).getContentDatas(playlist.getId(), "");
                    // slots holds the full-playlist position of each shown row, taken in the order
                    // before the move.
                    ArrayList<Integer> slots = DatabaseManager.getInstance(appContext).getPlaylistPositions(playlist.getId(), contentItems, null);
                    ContentItemData ci = contentItems.get(fromPosition);

                    // Moves ci within contentItems. From 3 to 1, it is inserted at 1, which shifts
                    // the old copy to 4, and then 4 is removed. From 1 to 3, it is inserted at 4
                    // and then 1 is removed.
                    if (fromPosition > toPosition) {
                        contentItems.add(toPosition, ci);
                        contentItems.remove(fromPosition + 1);
                    } else {
                        contentItems.add(toPosition + 1, ci);
                        contentItems.remove(fromPosition);
                    }

                    // Writes the shown rows back into their slots; slots past the end of the full
                    // list are skipped. For full list [A,B,C,D] with search result [B,D] in slots
                    // [1,3], dragging D above B gives [A,D,C,B], which mergePlaylistDetailInfo
                    // stores.
                    for (int row = 0; row < slots.size(); row++) {
                        if (slots.get(row) < stored.size()) stored.set(slots.get(row), contentItems.get(row));
                    }

                    // DB업데이트
                    playlist = DatabaseManager.getInstance(appContext).mergePlaylistDetailInfo(playlist, stored);
                }
            }

            @Override
            public void onItemDragStarted(int position) {
            }
        });
        // Rows stack vertically and can only be dragged up or down.
        dragListView.setLayoutManager(new LinearLayoutManager(appContext));
        dragListView.setCanDragHorizontally(false);
        // The floating view shown during a drag is filled by PlaylistDragItem.
        dragListView.setCustomDragItem(new PlaylistDragItem(appContext, R.layout.layout_content_in_playlist_item));

        // 추가단추
        RecycleExceptionImageView addView = (RecycleExceptionImageView)findViewById(R.id.iv_add_playlist);
        // The add button opens the screen for choosing content to add.
        addView.setImageResource(R.drawable.header_btn_add);
        addView.setOnClickListener(v -> onAddClick(v));

        // 기정타이틀바 펼치기
        setupToolbar();

        // Runs after setupToolbar, because it overwrites the bare title with the name plus count.
        reloadContents();

        // 현재 재생중인 목록이 이 플레이리스트이면 재생목록을 다시 만든다.
        String[] vals = PremiumBoxApplication.getInstance().getCurrentSource().split("####");
        // Only when this playlist is the current play source is playableItems rebuilt, so the row
        // highlight in onBindViewHolder can find the playing index. The first part of the source
        // is not checked here.
        if (vals.length != 3 ||
                !vals[1].equals(playlist.getId())) return;

        // The list is cleared and refilled with the same rules openFile uses for media.
        if (playableItems == null) playableItems = new ArrayList<ContentItemData>();
        else playableItems.clear();

        // Every row is checked the same way as in openFile case 0, so the indices match the list
        // handed to the player.
        for (int i = 0; i < contentItems.size(); i++) {
            ContentItemData ci = contentItems.get(i);
            String path = ci.getThumbnail();
            // As in openFile, an empty thumbnail falls back to the mime type for streamed items
            // and to the mime category of the first path otherwise.
            if (TextUtils.isEmpty(path)) {
                if (!TextUtils.isEmpty(ci.getUrl())) path = ci.getMimeType();
                else path = StorageHelper.getInstance(appContext).getMimeCategory(ci.getPaths().get(0));
                if (TextUtils.isEmpty(path)) continue;

                ci.setThumbnail(path);
            }

            boolean local_c = false;
            int item_fcode = -1;
            File file = new File(path);
            // An existing file at the thumbnail path marks the row as local; its own code then
            // comes from the MIME type or from the first path.
            if (file.exists()) {
                local_c = true;

                if (!TextUtils.isEmpty(ci.getMimeType())) item_fcode = StorageHelper.getInstance(appContext).getMediaTypeCode(ci.getMimeType());
                else item_fcode = StorageHelper.getInstance(appContext).getFileTypeCode(ci.getPaths().get(0), path);
            }

            // Local images are skipped, and remote rows count only when their type string names
            // audio or video.
            if (local_c) {
                // 이미지파일은 배제한다.
                if (item_fcode == 4)
                    continue;

                playableItems.add(ci);
            } else {
                if ((path.contains("audio") ||
                        path.contains("video"))) {
                    playableItems.add(ci);
                }
            }
        }
    }

    /**
     * 기정적타이틀바타이틀을 UI에 올린다.
     */
    public void setupToolbar() {
        // 타이틀 붙이기
        toolbarTitle.setText(playlist.getName());

        //좌측뒤면단추 펼치기
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        // The back arrow closes the screen.
        toolbar.setNavigationOnClickListener(v -> onNavigateBack(v));
    }

    /**
     * Holds one row's views. The badge, video mark, info icon and sort handle images are set once
     * per holder, not on each bind.
     */
    class PlaylistViewHolder extends DragItemAdapter.ViewHolder {
        RecycleExceptionImageView ivSelect;
        RecycleExceptionImageView ivThumb;
        RecycleExceptionImageView ivNewBadge;
        RecycleExceptionImageView ivVideoMark;
        StackOverflowExceptionTextView tvVideoDuration;
        EllipsizingTextView tvTitle;
        StackOverflowExceptionTextView tvInfo;
        RecycleExceptionImageView ivInfo;
        RecycleExceptionImageView ivSort;

        PlaylistViewHolder(View itemView, int handleResId, boolean dragOnLongPress) {
            // handleResId and dragOnLongPress come from the adapter, so drags start from the sort
            // handle.
            super(itemView, handleResId, dragOnLongPress);

            ivSelect = (RecycleExceptionImageView)itemView.findViewById(R.id.iv_select);

            ivThumb = (RecycleExceptionImageView)itemView.findViewById(R.id.iv_thumb);

            ivNewBadge = (RecycleExceptionImageView)itemView.findViewById(R.id.iv_new_badge);
            ivNewBadge.setImageBitmap(BitmapUtils.readBitmapFromResource(appContext, R.drawable.ic_new_video));

            ivVideoMark = (RecycleExceptionImageView)itemView.findViewById(R.id.iv_video_mark);
            ivVideoMark.setImageBitmap(BitmapUtils.readBitmapFromResource(appContext, R.drawable.video_mark));

            tvVideoDuration = (StackOverflowExceptionTextView)itemView.findViewById(R.id.tv_video_duration);

            tvTitle = (EllipsizingTextView)itemView.findViewById(R.id.tv_title);

            tvInfo = (StackOverflowExceptionTextView)itemView.findViewById(R.id.tv_info);

            ivInfo = (RecycleExceptionImageView)itemView.findViewById(R.id.iv_info);
            ivInfo.setImageResource(R.drawable.ic_content_item_info);

            ivSort = (RecycleExceptionImageView)itemView.findViewById(R.id.iv_sort);
            ivSort.setImageBitmap(BitmapUtils.readBitmapFromResource(appContext, R.drawable.ic_playlist_sort));
        }

        @Override
        public void onItemClicked(View view) {
            // The tag is the (id, item) pair set at the end of onBindViewHolder.
            Pair pair = (Pair) view.getTag();

            ContentItemData ci = (ContentItemData)pair.second;

            PlaylistDetailActivity.this.onItemClicked(ci);
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Long clicks are consumed and do nothing.
            return true;
        }
    }

    /**
     * Items are (load index, item) pairs. The index is the stable id, and the item is the same
     * object held in contentItems.
     */
    class PlaylistAdapter extends DragItemAdapter<Pair<Integer, ContentItemData>, PlaylistViewHolder> {

        private final int itemLayoutRes;
        private final int sortHandleId;
        private final boolean dragEnabled;

        PlaylistAdapter(ArrayList<Pair<Integer, ContentItemData>> list, int itemLayoutRes, int sortHandleId, boolean dragEnabled) {
            super();

            this.itemLayoutRes = itemLayoutRes;
            this.sortHandleId = sortHandleId;
            this.dragEnabled = dragEnabled;

            // The initial list is handed to the library adapter.
            setItemList(list);
        }

        /**
         * The info icon opens the action menu for that row's item.
         */
        private void onInfoClick(ContentItemData ci, View view) {
            showContentMenu(ci);
        }

        @NonNull
        @Override
        public PlaylistDetailActivity.PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row is inflated from the layout given to the constructor.
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);

            return new PlaylistViewHolder(view, sortHandleId, dragEnabled);
        }

        @Override
        public long getUniqueItemId(int position) {
            // The stable id is the row's index from the last reload, not its current position.
            long result = mItemList.get(position).first;
            return result;
        }

        @Override
        public void onBindViewHolder(@NonNull PlaylistViewHolder holder, final int position) {
            // The super call runs before the row's own views are set.
            super.onBindViewHolder(holder, position);

            ContentItemData item = mItemList.get(position).second;
            // A pair without an item leaves the row as it is.
            if (item == null) {
                return;
            }
            
            // 편집방식상태에 따라 단추들의 가시화정도를 설정한다.
            if (editMode) {
                // In edit mode the check box shows and the info button hides.
                holder.ivSelect.setVisibility(View.VISIBLE);

                holder.ivInfo.setVisibility(View.INVISIBLE);

                // The sort handle hides when this playlist is the playing source, that is, when
                // the first part contains "FromPlayList" and the second part equals this
                // playlist's id. The playing list then cannot be reordered by hand.
                String curSrc = app.getCurrentSource();
                String[] srcVals = curSrc.split("####");
                holder.ivSort.setVisibility(
                        srcVals.length >= 2 && srcVals[0].contains("FromPlayList") &&
                                srcVals[1].equals(playlist.getId()) ? View.GONE : View.VISIBLE);
            } else {
                holder.ivSelect.setVisibility(View.GONE);

                holder.ivInfo.setVisibility(View.VISIBLE);

                holder.ivSort.setVisibility(View.GONE);
            }
            // The listener captures the bound item, so the menu acts on this row's current data.
            holder.ivInfo.setOnClickListener(v -> onInfoClick(item, v));

            // A check state of 1 draws the red check mark, and any other value draws the empty
            // box.
            if (item.getCheckState() == 1) holder.ivSelect.setImageResource(R.drawable.ic_item_checked_red);
            else holder.ivSelect.setImageResource(R.drawable.ic_item_unchecked);

            // local holds either a thumbnail file path or a stored type string.
            String category = StorageHelper.getInstance(appContext).getMediaCategory(item);
            String local = item.getThumbnail();
            // remote marks items that pass BrowserUtils.checkM3u8Extension.
            boolean remote = BrowserUtils.checkM3u8Extension(item);
            // With thumbnails off, the thumbnail, badge, mark and duration are all removed from
            // the layout.
            if (thumbDisplay) {
                holder.ivThumb.setVisibility(View.VISIBLE);

                boolean newFlag = item.getNewFlag() == 1;
                if (newFlag) holder.ivNewBadge.setVisibility(View.VISIBLE);
                else holder.ivNewBadge.setVisibility(View.INVISIBLE);

                // The video mark and duration start hidden, and only video-like branches show
                // them.
                holder.ivVideoMark.setVisibility(View.INVISIBLE);
                holder.tvVideoDuration.setVisibility(View.INVISIBLE);
                // Without a thumbnail or an m3u8 item, the loader gets the empty string.
                if (TextUtils.isEmpty(local) && !remote) {
                    sessionState.displayThumbnail(local, holder.ivThumb, newFlag);
                } else if (TextUtils.isEmpty(local) && remote) {
                    sessionState.displayThumbnail("drawable://" + R.drawable.img_video_thumbnail, holder.ivThumb, newFlag);

                    holder.ivVideoMark.setVisibility(View.VISIBLE);
                    holder.tvVideoDuration.setVisibility(View.VISIBLE);
                    holder.tvVideoDuration.setText(AppUtils.formatElapsedTime(appContext, (long) item.getDuration()));
                } else {
                    // When the thumbnail file exists it is loaded directly, and the video mark and
                    // duration show unless the category names an image.
                    File file = new File(local);
                    if (file.exists()) {
                        sessionState.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(local), holder.ivThumb, newFlag);
                        if (TextUtils.isEmpty(category) || !category.contains("image")) {
                            holder.ivVideoMark.setVisibility(View.VISIBLE);
                            holder.tvVideoDuration.setVisibility(View.VISIBLE);
                            holder.tvVideoDuration.setText(AppUtils.formatElapsedTime(appContext, (long) item.getDuration()));
                        }
                    } else {
                        // When no file exists, the thumbnail is treated as a type string, and the
                        // first matching substring picks the icon. For example, "application/pdf"
                        // stops at the pdf branch.
                        if (remote) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.img_video_thumbnail, holder.ivThumb, newFlag);

                            holder.ivVideoMark.setVisibility(View.VISIBLE);
                            holder.tvVideoDuration.setVisibility(View.VISIBLE);
                            holder.tvVideoDuration.setText(AppUtils.formatElapsedTime(appContext, (long) item.getDuration()));
                        } else if (local.contains("pdf")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_pdf, holder.ivThumb, newFlag);
                        } else if (local.contains("audio")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.img_audio_thumbnail, holder.ivThumb, newFlag);
                        } else if (local.contains("msword")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_doc, holder.ivThumb, newFlag);
                        } else if (local.contains("wordprocessingml.document")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_doc, holder.ivThumb, newFlag);
                        } else if (local.contains("application/rtf")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_doc, holder.ivThumb, newFlag);
                        } else if (local.contains("excel")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_xls, holder.ivThumb, newFlag);
                        } else if (local.contains("spreadsheetml.sheet")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_xls, holder.ivThumb, newFlag);
                        } else if (local.contains("ms-powerpoint")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_ppt, holder.ivThumb, newFlag);
                        } else if (local.contains("presentationml.presentation")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_ppt, holder.ivThumb, newFlag);
                        } else if (local.contains("text")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_txt, holder.ivThumb, newFlag);
                        } else if (local.contains("image")) {
                            // For images, the URL is loaded when present; otherwise the first
                            // local path is loaded as a file URI.
                            if (!TextUtils.isEmpty(item.getUrl()))
                                sessionState.displayThumbnail(item.getUrl(), holder.ivThumb, newFlag);
                            else
                                sessionState.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(item.getPaths().get(0)), holder.ivThumb, newFlag);
                        } else {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_unknown, holder.ivThumb, newFlag);
                        }
                    }
                }
            } else {
                holder.ivThumb.setVisibility(View.GONE);
                holder.ivNewBadge.setVisibility(View.GONE);
                holder.ivVideoMark.setVisibility(View.GONE);
                holder.tvVideoDuration.setVisibility(View.GONE);
            }

            // 콘텐츠이름현시
            String displayName = item.getName();
            // Adds the first path's extension to the shown name. For "/sd/Movies/clip.mp4" with
            // the name "My clip", the title becomes "My clip.mp4".
            if (item.getPaths() != null &&
                    item.getPaths().size() > 0) {
                String origin = item.getPaths().get(0);
                // 46 is the character code of '.'. The dot must come after the last '/', so a
                // folder like "/a.b/file" adds nothing.
                int dotPos = origin.lastIndexOf(46);
                if (dotPos > 0 && dotPos > origin.lastIndexOf('/')) {
                    String ext = origin.substring(dotPos);

                    displayName += ext;
                }
            }

            holder.tvTitle.setText(displayName);

            // The info line always has size and detail. Duration is added for remote items, for
            // local non-image files, and for type strings containing "audio".
            String desc = "";
            if (remote) desc = AppUtils.formatElapsedTime(appContext, (long) item.getDuration()) + " / " + AppUtils.formatFileSize(item.getFileSize()) + " / " + item.getDetail();
            else {
                if (TextUtils.isEmpty(local)) desc = AppUtils.formatFileSize(item.getFileSize()) + " / " + item.getDetail();
                else {
                    File file = new File(local);
                    if (file.exists()) {
                        // For an existing thumbnail file, the MIME type decides: any value that is
                        // not an image, or an empty one, includes the duration.
                        if (TextUtils.isEmpty(item.getMimeType()) ||
                                !item.getMimeType().contains("image"))
                            desc = AppUtils.formatElapsedTime(appContext, (long) item.getDuration()) + " / " + AppUtils.formatFileSize(item.getFileSize()) + " / " + item.getDetail();
                        else
                            desc = AppUtils.formatFileSize(item.getFileSize()) + " / " + item.getDetail();
                    } else {
                        if (local.contains("audio"))
                            desc = AppUtils.formatElapsedTime(appContext, (long) item.getDuration()) + " / " + AppUtils.formatFileSize(item.getFileSize()) + " / " + item.getDetail();
                        else
                            desc = AppUtils.formatFileSize(item.getFileSize()) + " / " + item.getDetail();
                    }
                }
            }
            holder.tvInfo.setText(desc);

            // 지금재생중인 콘텐츠인가를 검사한다.
            ContentItemData playItem = app.getCurrentItem();
            // The title is black unless this row is the one playing from this playlist.
            if (playItem == null) {
                holder.tvTitle.setTextColor(ContextCompat.getColor(appContext, R.color.BLACK));
            } else {
                String contentHid = playItem.getContentHid();
                if (TextUtils.isEmpty(contentHid)) {
                    holder.tvTitle.setTextColor(ContextCompat.getColor(appContext, R.color.BLACK));
                } else {
                    // 현재 재생중인 목록이 이 플레이리스트이고 재생위치가 이 항목이면 강조색으로 표시한다.
                    String[] vals = PremiumBoxApplication.getInstance().getCurrentSource().split("####");
                    // The title gets the accent color only when the source is this playlist, the
                    // stored index is within playableItems, and the playable item at that index
                    // has this row's content hid.
                    if (vals.length == 3 &&
                            vals[1].equals(playlist.getId())) {
                        // The third part of the current source is the play index stored by
                        // openFile.
                        int idx = Integer.parseInt(vals[2]);
                        // That index must fall inside playableItems, and the entry there must have
                        // this row's content hid, before the accent color is used.
                        if (idx >= 0 &&
                                playableItems.size() >= 1 &&
                                playableItems.size() > idx &&
                                TextUtils.equals(playableItems.get(idx).getContentHid(), item.getContentHid())) {
                            holder.tvTitle.setTextColor(ContextCompat.getColor(appContext, ThemeColors.getAccentColor()));
                        } else holder.tvTitle.setTextColor(ContextCompat.getColor(appContext, R.color.BLACK));
                    } else holder.tvTitle.setTextColor(ContextCompat.getColor(appContext, R.color.BLACK));
                }
            }

            // The tag is read back by the holder's click handler and by PlaylistDragItem.
            holder.itemView.setTag(mItemList.get(position));
        }

        /**
         * The pairs share item objects with contentItems, so this clears the check states the rest
         * of the activity reads.
         */
        void resetItemStates() {
            for (int i = 0; i < mItemList.size(); i++) {
                ContentItemData ci = mItemList.get(i).second;
                if (ci == null)
                    continue;

                ci.setCheckState(0);
            }
        }

        /**
         * Keeps the pair's stable id, swaps in the item and redraws only that position.
         */
        void updateItem(int idx, ContentItemData ci) {
            mItemList.set(idx, new Pair<>(mItemList.get(idx).first, ci));

            notifyItemChanged(idx);
        }
    }

    /**
     * Fills the floating drag copy with the same thumbnail, title and info rules as
     * onBindViewHolder, then gives it the selected background.
     */
    class PlaylistDragItem extends DragItem {

        PlaylistDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View view, View dragView) {
            // The dragged row's tag holds the pair set in onBindViewHolder.
            Pair pair = (Pair) view.getTag();
            ContentItemData ci = (ContentItemData)pair.second;

            RecycleExceptionImageView ivSelect = (RecycleExceptionImageView)dragView.findViewById(R.id.iv_select);
            if (ci.getCheckState() == 1)
                ivSelect.setImageResource(R.drawable.ic_item_checked_red);
            else
                ivSelect.setImageResource(R.drawable.ic_item_unchecked);

            RecycleExceptionImageView ivThumb = (RecycleExceptionImageView)dragView.findViewById(R.id.iv_thumb);
            RecycleExceptionImageView ivNewBadge = (RecycleExceptionImageView)dragView.findViewById(R.id.iv_new_badge);
            // The drag view is a fresh inflation, so these images are set here rather than being
            // carried over from the holder.
            ivNewBadge.setImageBitmap(BitmapUtils.readBitmapFromResource(appContext, R.drawable.ic_new_video));
            RecycleExceptionImageView ivVideoMark = (RecycleExceptionImageView)dragView.findViewById(R.id.iv_video_mark);
            ivVideoMark.setImageBitmap(BitmapUtils.readBitmapFromResource(appContext, R.drawable.video_mark));
            StackOverflowExceptionTextView tvVideoDuration = (StackOverflowExceptionTextView)dragView.findViewById(R.id.tv_video_duration);
            TextView tvTitle = (EllipsizingTextView)dragView.findViewById(R.id.tv_title);
            TextView tvInfo = (StackOverflowExceptionTextView)dragView.findViewById(R.id.tv_info);
            RecycleExceptionImageView ivSort = (RecycleExceptionImageView)dragView.findViewById(R.id.iv_sort);
            ivSort.setImageBitmap(BitmapUtils.readBitmapFromResource(appContext, R.drawable.ic_playlist_sort));

            String category = StorageHelper.getInstance(appContext).getMediaCategory(ci);
            String local = ci.getThumbnail();
            boolean remote = BrowserUtils.checkM3u8Extension(ci);
            if (thumbDisplay) {
                ivThumb.setVisibility(View.VISIBLE);

                boolean newFlag = ci.getNewFlag() == 1;
                if (newFlag) ivNewBadge.setVisibility(View.VISIBLE);
                else ivNewBadge.setVisibility(View.INVISIBLE);

                ivVideoMark.setVisibility(View.INVISIBLE);
                tvVideoDuration.setVisibility(View.INVISIBLE);
                if (TextUtils.isEmpty(local) && !remote) {
                    sessionState.displayThumbnail(local, ivThumb, newFlag);
                } else if (TextUtils.isEmpty(local) && remote) {
                    sessionState.displayThumbnail("drawable://" + R.drawable.img_video_thumbnail, ivThumb, newFlag);

                    ivVideoMark.setVisibility(View.VISIBLE);
                    tvVideoDuration.setVisibility(View.VISIBLE);
                    tvVideoDuration.setText(AppUtils.formatElapsedTime(appContext, (long) ci.getDuration()));
                } else {
                    File file = new File(local);
                    if (file.exists()) {
                        sessionState.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(local), ivThumb, newFlag);
                        if (TextUtils.isEmpty(category) || !category.contains("image")) {
                            ivVideoMark.setVisibility(View.VISIBLE);
                            tvVideoDuration.setVisibility(View.VISIBLE);
                            tvVideoDuration.setText(AppUtils.formatElapsedTime(appContext, (long) ci.getDuration()));
                        }
                    } else {
                        if (remote) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.img_video_thumbnail, ivThumb, newFlag);

                            ivVideoMark.setVisibility(View.VISIBLE);
                            tvVideoDuration.setVisibility(View.VISIBLE);
                            tvVideoDuration.setText(AppUtils.formatElapsedTime(appContext, (long) ci.getDuration()));
                        } else if (local.contains("pdf")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_pdf, ivThumb, newFlag);
                        } else if (local.contains("audio")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.img_audio_thumbnail, ivThumb, newFlag);
                        } else if (local.contains("msword")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_doc, ivThumb, newFlag);
                        } else if (local.contains("wordprocessingml.document")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_doc, ivThumb, newFlag);
                        } else if (local.contains("application/rtf")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_doc, ivThumb, newFlag);
                        } else if (local.contains("excel")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_xls, ivThumb, newFlag);
                        } else if (local.contains("spreadsheetml.sheet")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_xls, ivThumb, newFlag);
                        } else if (local.contains("ms-powerpoint")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_ppt, ivThumb, newFlag);
                        } else if (local.contains("presentationml.presentation")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_ppt, ivThumb, newFlag);
                        } else if (local.contains("text")) {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_txt, ivThumb, newFlag);
                        } else if (local.contains("image")) {
                            if (!TextUtils.isEmpty(ci.getUrl()))
                                sessionState.displayThumbnail(ci.getUrl(), ivThumb, newFlag);
                            else
                                sessionState.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(ci.getPaths().get(0)), ivThumb, newFlag);
                        } else {
                            sessionState.displayThumbnail("drawable://" + R.drawable.ic_file_unknown, ivThumb, newFlag);
                        }
                    }
                }
            } else {
                ivThumb.setVisibility(View.GONE);
                ivNewBadge.setVisibility(View.GONE);
                ivVideoMark.setVisibility(View.GONE);
                tvVideoDuration.setVisibility(View.GONE);
            }

            // 콘텐츠이름현시
            String displayName = ci.getName();
            if (ci.getPaths() != null &&
                    ci.getPaths().size() > 0) {
                String origin = ci.getPaths().get(0);
                int dotPos = origin.lastIndexOf(46);
                if (dotPos > 0 && dotPos > origin.lastIndexOf('/')) {
                    String ext = origin.substring(dotPos);

                    displayName += ext;
                }
            }

            tvTitle.setText(displayName);

            String desc = "";
            if (remote) desc = AppUtils.formatElapsedTime(appContext, (long) ci.getDuration()) + " / " + AppUtils.formatFileSize(ci.getFileSize()) + " / " + ci.getDetail();
            else {
                if (TextUtils.isEmpty(local)) desc = AppUtils.formatFileSize(ci.getFileSize()) + " / " + ci.getDetail();
                else {
                    File file = new File(local);
                    if (file.exists()) {
                        if (TextUtils.isEmpty(ci.getMimeType()) ||
                                !ci.getMimeType().contains("image"))
                            desc = AppUtils.formatElapsedTime(appContext, (long) ci.getDuration()) + " / " + AppUtils.formatFileSize(ci.getFileSize()) + " / " + ci.getDetail();
                        else
                            desc = AppUtils.formatFileSize(ci.getFileSize()) + " / " + ci.getDetail();
                    } else {
                        if (local.contains("audio"))
                            desc = AppUtils.formatElapsedTime(appContext, (long) ci.getDuration()) + " / " + AppUtils.formatFileSize(ci.getFileSize()) + " / " + ci.getDetail();
                        else
                            desc = AppUtils.formatFileSize(ci.getFileSize()) + " / " + ci.getDetail();
                    }
                }
            }
            tvInfo.setText(desc);

            // The selected color sets the floating row apart from the list under it.
            View dragItemView = dragView.findViewById(R.id.item_layout);
            dragItemView.setBackgroundColor(dragView.getResources().getColor(R.color.playlist_list_item_selected));
        }
    }

    /// ImageLoadListener 함수들
    @Override
    public void onImageLoaded(String imageUri, View view, Bitmap loadedImage, boolean isCached) {}

    /// DialogCallback 함수들
    @Override
    public void onItemSelected(int action, String param) {
        // 대화창을 닫는다.
        dismissPlayerDialog();

        // Without a playlist none of the menu actions can run.
        if (playlist == null) return;

        // The codes come from the type 10 action list: 0 opens, 1 renames and 2 removes, each
        // using selectedItem.
        switch(action) {
            case 0:     // 열기
                openContent(selectedItem);
                break;

            case 1:     // 이름변경
                showRenameDialog();
                break;

            case 2:     // 목록에서제거
                removeDuplicateItem();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before init, which looks up every view.
        setContentView(R.layout.activity_playlist_detail);

        // Registers the receiver, reads the playlist and loads the rows.
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel all running tasks
        sessionState.stopLoading();

        // 방송들을 철회한다.
        try {
            // Unregistering inside try means a failure here is only printed.
            if (refreshReceiver != null) {
                unregisterReceiver(refreshReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the edit bar is showing leaves edit mode instead of closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                buttonBarEdit.getVisibility() == View.VISIBLE) {
            // 버튼바들을 전환시킨다.
            buttonBarEdit.setVisibility(View.INVISIBLE);
            buttonBar.setVisibility(View.VISIBLE);

            refreshEditState();

            // Returning true consumes the key, so the activity stays open.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Unless ads are off, each resume asks for the full-screen ad with FullScreenAdForceShow
        // set to false.
        if (!app.isAdOff()) {
            // 전체화면광고를 현시한다.
            Intent i = new Intent("com.selravik.box.show.full.screen.ad");
            // The ad request is limited to this package.
            i.setPackage("com.selravik.box");
            i.putExtra("FullScreenAdForceShow", false);    // 강제로 현시하지 않는다.
            sendBroadcast(i);
        }
    }

    /**
     * 편집상태를 해제한다.
     */
    private void refreshEditState() {
        // 편집모드해제
        editMode = !editMode;

        // 콘텐츠항목들에 대한 선택을 해제한다.
        if (adapter != null) {
            adapter.resetItemStates();

            adapter.notifyDataSetChanged();
        }
    }
}
