/*
 * Shows the stored playlists in a list filtered by the search box, lets the user tick playlists
 * for bulk deletion, and offers a per-row dialog to rename, delete or play one playlist. Every
 * data change ends in refresh(), which runs RefreshPlaylistTask off the main thread with the
 * current search text. The task's result replaces m_lstPlaylist and then either creates
 * SwipeAdapter or redraws the rows through selectContent. m_bEditableState is shared by the
 * adapter, row clicks, the header button and the back key. m_PlaylistData holds the row whose
 * dialog was opened, and a later dialog callback acts on it.
 */
package com.selravik.box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.customize.IOSStyleDialog;
import com.selravik.box.customize.IOSStyleEditableDialog;
import com.selravik.box.customize.StackOverflowExceptionTextView;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.PlaylistData;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.listener.OnIOSStyleDialogButtonClickListener;
import com.selravik.box.listener.OnIOSStyleEditableDialogButtonClickListener;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.FileUtils;
import com.selravik.box.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PlaylistActivity extends BaseActivity implements
        OnIOSStyleDialogButtonClickListener, OnIOSStyleEditableDialogButtonClickListener {
    /**
     * Caches a row's child views and is stored as the row view's tag, so getView can rebind a
     * recycled row without repeating the findViewById lookups.
     */
    private static class Holder {
        ImageView select;
        ImageView mark;
        StackOverflowExceptionTextView title;
        ImageView edit;
    }

    private ListView m_lvPlaylist = null;
    /**
     * Current query result. RefreshPlaylistTask replaces this object rather than changing it, so
     * the adapter always reads the latest list through the outer field.
     */
    private ArrayList<PlaylistData> m_lstPlaylist = new ArrayList<>();
    private SwipeAdapter m_adapterPlaylist = null;
    private EditText m_etTextSearch = null;
    private RelativeLayout m_rlytSearchSymbol;
    /**
     * Playlist whose operation dialog was opened last. rename, delete, play and the rename
     * callbacks act on it; delete, onOk and onCancel clear it afterwards.
     */
    private PlaylistData m_PlaylistData = null;
    private IOSStyleEditableDialog m_editableDialog = null;
    /**
     * True while the header button reads done. Rows then show checkboxes and clicks toggle
     * selection instead of opening the playlist; switching it off deletes the ticked playlists.
     */
    private boolean m_bEditableState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        init();
    }

    /**
     * Registers the refresh receiver before wiring the views; onDestroy unregisters it, so the two
     * calls stay paired.
     */
    private void init() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selravik.box.refresh.content.list");
        registerReceiver(m_broadcastReceiver, intentFilter);

        m_rlytSearchSymbol = findViewById(R.id.rlyt_search_symbol);
        m_etTextSearch = findViewById(R.id.et_search);
        m_etTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This callback and afterTextChanged both toggle the search hint, but only
                // afterTextChanged reloads, so each edit starts one query.
                showSearchSymbol(s.toString().length() <= 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                showSearchSymbol(text.length() <= 0);
                refresh();
            }
        });
        RelativeLayout rltAddPlaylistTo = findViewById(R.id.rlyt_add_playlist_to);
        rltAddPlaylistTo.setOnClickListener(view -> addPlaylist());
        m_lvPlaylist = findViewById(R.id.lv_playlist);
        m_lvPlaylist.setOnItemClickListener((parent, view, position, id) -> setChecked(position));
        // Below API level 30 the left header icon becomes a reload button; from 30 upward it is
        // not set up here.
        if (Build.VERSION.SDK_INT < 30) {
            mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
            mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_reload, getTheme()), null, null));
            mNavigationBar.mIvLeft1.setOnClickListener(view -> {
                // Ignored while a content reload is already running, so playlists are not wiped in
                // the middle of it.
                if (PremiumBoxApplication.getContext().getContentReloadingStatus()) {
                    return;
                }
                // Drops every playlist, then has FileUtils rebuild the album data, and only then
                // reloads. The order matters because refresh reads the database.
                DatabaseManager.getInstance(m_Context).deleteAllPlaylists();
                FileUtils.getInstance(m_Context).updateAlbumListDatabase();
                refresh();
            });
        }
        mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        mNavigationBar.mTvRight.setVisibility(View.VISIBLE);
        mNavigationBar.mTvTitle.setText(getString(R.string.label_playlist));
        mNavigationBar.mTvRight.setText(getString(R.string.label_delete));
        mNavigationBar.mTvRight.setOnClickListener(view -> edit());
    }

    /**
     * Reloads the list when the refresh action is broadcast; a null intent is ignored.
     */
    private final BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("com.selravik.box.refresh.content.list".equals(action)) {
                refresh();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is no longer registered; the catch logs that
        // case instead of crashing.
        try {
            if (m_broadcastReceiver != null) {
                unregisterReceiver(m_broadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to this screen, so changes made in other activities appear.
        refresh();
    }

    /**
     * Builds a new task on each call because an AsyncTask instance can run only once. The search
     * text is the sole parameter and is read as strings[0] in doInBackground.
     */
    private void refresh() {
        RefreshPlaylistTask refreshPlaylistTask = new RefreshPlaylistTask(this);
        UIUtils.executeAsyncTask(refreshPlaylistTask, new String[]{m_etTextSearch.getText().toString()});
    }

    /**
     * Runs after a reload when the adapter already exists. It notifies the adapter, then rebinds
     * every position through updateItemAtPosition.
     */
    @Override
    public void selectContent() {
        if (m_adapterPlaylist != null) {
            m_adapterPlaylist.notifyDataSetChanged();
        }
        if (m_lstPlaylist != null && m_lstPlaylist.size() > 0) {
            for (int i = 0; i < m_lstPlaylist.size(); i++) {
                updateItemAtPosition(i);
            }
        }
    }

    /**
     * Rebinds one row in place by passing its on-screen child view to getView as convertView. For
     * example, with first visible position 5, position 7 maps to child 2. For an off-screen
     * position getChildAt returns null, so getView inflates a detached view and nothing visible
     * changes. Exceptions are logged.
     */
    private void updateItemAtPosition(int position) {
        try {
            int visiblePosition = m_lvPlaylist.getFirstVisiblePosition();
            View view = m_lvPlaylist.getChildAt(position - visiblePosition);
            m_lvPlaylist.getAdapter().getView(position, view, m_lvPlaylist);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In edit mode, flips the selected flag between 0 and 1 and redraws that row. Otherwise, puts
     * the playlist in the PlaylistInfo extra and calls gotoActivity with code 28722.
     */
    private void setChecked(int position) {
        PlaylistData playlistData = m_lstPlaylist.get(position);
        if (m_bEditableState) {
            if (playlistData.getSelected() == 0) {
                playlistData.setSelected(1);
            } else {
                playlistData.setSelected(0);
            }
            updateItemAtPosition(position);
        } else {
            Intent intent = new Intent();
            intent.putExtra("PlaylistInfo", playlistData);
            gotoActivity(28722, intent, true);
        }
    }

    private void showSearchSymbol(boolean isShow) {
        if (isShow) {
            m_rlytSearchSymbol.setVisibility(View.VISIBLE);
        } else {
            m_rlytSearchSymbol.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles edit mode. Entering it only redraws the rows so their checkboxes appear. Leaving it
     * collects the hids of ticked playlists, skips any that contain the playing content, deletes
     * the rest in one call and reloads. Example: three ticked, one of them holding the playing
     * hid, so two are deleted.
     */
    private void edit() {
        m_bEditableState = !m_bEditableState;
        if (m_bEditableState) {
            mNavigationBar.mTvRight.setText(R.string.label_done);
            if (m_adapterPlaylist != null) {
                m_adapterPlaylist.notifyDataSetChanged();
            }
        } else {
            mNavigationBar.mTvRight.setText(R.string.label_delete);
            ArrayList<PlaylistData> lstPlaylistDel = new ArrayList<>(m_lstPlaylist);
            ContentItemData curPlayMediaContentData = m_Application.getMediaOnPlaying();
            ArrayList<String> lstHids = new ArrayList<>();
            for (int i = 0; i < lstPlaylistDel.size(); i++) {
                PlaylistData playlistData = lstPlaylistDel.get(i);
                if (lstPlaylistDel.get(i).getSelected() == 1) {
                    if (curPlayMediaContentData != null) {
                        String curContentHid = curPlayMediaContentData.getHid();
                        String curSubContentHid = curPlayMediaContentData.getSubHid();
                        // The keep check runs whenever the hid of the playing content is
                        // non-empty. Only the hid is compared against the
                        // playlist's contents.
                        if (!TextUtils.isEmpty(curContentHid)) {
                            // Selected playlists that contain the playing content are kept
                            boolean bEqual = false;
                            for (String tHid : playlistData.getContentHids()) {
                                if (curContentHid.equals(tHid)) {
                                    bEqual = true;
                                    break;
                                }
                            }
                            if (bEqual) {
                                continue;
                            }
                        }
                    }
                    lstHids.add(lstPlaylistDel.get(i).getHid());
                }
            }
            // The delete call is skipped when no hid qualifies, but refresh still runs so the rows
            // redraw without checkboxes.
            if (lstHids.size() > 0) {
                DatabaseManager.getInstance(m_Context).deletePlaylists(lstHids);
            }
            refresh();
        }
    }

    /**
     * Loads the playlists that match the search text on a background thread and applies them on
     * the main thread. Because the activity is held weakly, a finished task does nothing once the
     * activity has been collected.
     */
    private static class RefreshPlaylistTask extends AsyncTask<String, Void, ArrayList<PlaylistData>> {
        private final WeakReference<PlaylistActivity> weakReference;

        RefreshPlaylistTask(PlaylistActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(ArrayList<PlaylistData> restPlaylistData) {
            PlaylistActivity activity = weakReference.get();
            if (activity == null) {
                return;
            }
            // An empty result disables the header delete button and shows it in the disabled
            // colour; any other result enables it again.
            activity.m_lstPlaylist = new ArrayList<>(restPlaylistData);
            if (activity.m_lstPlaylist.size() <= 0) {
                activity.mNavigationBar.mTvRight.setEnabled(false);
                activity.mNavigationBar.mTvRight.setTextColor(ContextCompat.getColor(activity, R.color.dialog_button_disable));
            } else {
                activity.mNavigationBar.mTvRight.setEnabled(true);
                activity.mNavigationBar.mTvRight.setTextColor(ContextCompat.getColor(activity, R.color.dialog_button));
            }
            activity.setPlaylistAdapter();
            super.onPostExecute(restPlaylistData);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected ArrayList<PlaylistData> doInBackground(String[] strings) {
            // Uses the application context because the activity can only be reached through the
            // weak reference.
            return DatabaseManager.getInstance(PremiumBoxApplication.getContext())
                    .getAllPlaylistItems(strings[0]);
        }
    }

    private void addPlaylist() {
        gotoActivity(28721, null, true);
    }

    /**
     * The first load creates and attaches the adapter; later loads reuse it and rebind the rows
     * through selectContent.
     */
    private void setPlaylistAdapter() {
        if (m_adapterPlaylist != null) {
            selectContent();
        } else {
            m_adapterPlaylist = new SwipeAdapter();
            m_lvPlaylist.setAdapter(m_adapterPlaylist);
        }
    }

    /**
     * Reads m_lstPlaylist and m_bEditableState from the activity on every call, so both must be
     * updated before notifyDataSetChanged or a row rebind.
     */
    private class SwipeAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        SwipeAdapter() {
            mInflater = (LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return m_lstPlaylist.size();
        }

        @Override
        public Object getItem(int position) {
            return m_lstPlaylist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row and creates its Holder only when no recycled view is given. The row is
         * returned unbound if the tag is missing or the position falls outside the current list.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_playlist_item, parent,
                        false);
                holder = new Holder();
                holder.select = convertView.findViewById(R.id.iv_select);
                holder.mark = convertView.findViewById(R.id.iv_playlist_mark);
                holder.title = convertView.findViewById(R.id.tv_title);
                holder.edit = convertView.findViewById(R.id.iv_edit);
                holder.edit.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_info));
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            if (holder == null) {
                return convertView;
            }
            PlaylistData itemData = null;
            if (m_lstPlaylist != null && 0 <= position && position < m_lstPlaylist.size()) {
                itemData = m_lstPlaylist.get(position);
            }
            if (itemData == null) {
                return convertView;
            }
            if (m_bEditableState) {
                holder.select.setVisibility(View.VISIBLE);
            } else {
                holder.select.setVisibility(View.GONE);
            }
            if (itemData.getSelected() == 0) {
                holder.select.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_item_nochecked));
            } else {
                holder.select.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_item_checked_red));
            }
            // Copied into a local for the lambda. The listener is replaced on every bind, so a
            // recycled view always targets the playlist it currently shows.
            PlaylistData clickedData = itemData;
            holder.edit.setOnClickListener(view -> showIOSStylePlaylistOperationDialog(clickedData));
            // Example: a playlist named Road with 12 items shows as "Road (12)".
            String title = itemData.getName() + " (" + itemData.getContentCount() + ")";
            holder.title.setText(title);
            String mediaPlayFrom = m_Application.getCurrentPlayFrom();
            // Highlight the playlist that is currently being played
            if (mediaPlayFrom.contains("FromPlayList") && mediaPlayFrom.contains(itemData.getHid())) {
                holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.COLOR_FF007aff));
            } else {
                holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.BLACK));
            }
            return convertView;
        }
    }

    /**
     * Dismisses any open operation dialog first. It then stores the chosen playlist for
     * onButtonClick and shows a bottom-anchored dialog whose width comes from
     * UIUtils.getDialogSize. Failures are logged.
     */
    private void showIOSStylePlaylistOperationDialog(PlaylistData itemData) {
        try {
            if (m_dialogIOSStyle != null) {
                m_dialogIOSStyle.dismiss();
                m_dialogIOSStyle = null;
            }
            m_PlaylistData = itemData;
            m_dialogIOSStyle = new IOSStyleDialog(getParent(), R.style.Theme_Dialog, 4, itemData.getName(), this);
            m_dialogIOSStyle.show();
            Window window = m_dialogIOSStyle.getWindow();
            if (window == null) {
                return;
            }
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = UIUtils.getDialogSize(this);
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onButtonClick(int nIndex, String itemName) {
        hideIOSStyleDialog();
        if (m_PlaylistData == null) {
            return;
        }
        switch (nIndex) {
            case 0:
                rename();
                break;
            case 1:
                delete();
                break;
            case 2:
                play();
                break;
        }
    }

    /**
     * Returns true only when media is playing, its hid is non-empty, and the stored playlist's
     * content hids contain it. Callers must have set m_PlaylistData.
     */
    private boolean isPlaying() {
        ContentItemData mediaContentData = m_Application.getMediaOnPlaying();
        if (mediaContentData != null) {
            String hid = mediaContentData.getHid();
            ArrayList<String> contentHidArr = m_PlaylistData.getContentHids();
            if (TextUtils.isEmpty(hid)) {
                return false;
            }
            boolean bEqual = false;
            for (String tHid : contentHidArr) {
                if (hid.equals(tHid)) {
                    bEqual = true;
                    break;
                }
            }
            return bEqual;
        }
        return false;
    }

    /**
     * Opens a centred dialog prefilled with the current name, unless the playlist holds the
     * playing content. The result arrives in onOk or onCancel.
     */
    private void rename() {
        try {
            if (m_editableDialog != null) {
                m_editableDialog.dismiss();
                m_editableDialog = null;
            }
            if (isPlaying()) {
                return;
            }
            String title = getString(R.string.label_rename);
            m_editableDialog = new IOSStyleEditableDialog(getParent(), R.style.Theme_EditDialog, title, m_PlaylistData.getName(), this);
            m_editableDialog.show();
            Window window = m_editableDialog.getWindow();
            if (window == null) {
                return;
            }
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = UIUtils.getDialogSize(this);
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no playlist is stored or it holds the playing content. Otherwise it
     * deletes the playlist, clears the stored reference and reloads.
     */
    private void delete() {
        if (m_PlaylistData == null) {
            return;
        }
        if (isPlaying()) {
            return;
        }
        DatabaseManager.getInstance(m_Context).deletePlaylist(m_PlaylistData.getHid());
        m_PlaylistData = null;
        refresh();
    }

    /**
     * Starts the player at index 0 with all of the playlist's content; an empty playlist starts
     * nothing. PlayFrom carries the marker and hid that getView uses to highlight the row.
     */
    private void play() {
        if (m_PlaylistData == null) {
            return;
        }
        ArrayList<ContentItemData> playlistData = DatabaseManager.getInstance(m_Context).getContentDatas(m_PlaylistData.getHid(), "");
        if (playlistData.size() <= 0) {
            return;
        }
        Intent intent = new Intent(this, MoviePlayerActivity.class);
        int tIntIdx = 0;
        intent.putExtra("PlayIdx", tIntIdx);
        intent.putParcelableArrayListExtra("PlayData", playlistData);
        intent.putExtra("PlayFrom", "FromPlayList####" + m_PlaylistData.getHid());
        startActivity(intent);
    }

    @Override
    public void onOk(String str) {
        if (m_editableDialog != null) {
            m_editableDialog.dismiss();
            m_editableDialog = null;
        }
        if (TextUtils.isEmpty(str)) {
            return;
        }
        DatabaseManager.getInstance(m_Context).updatePlaylistName(m_PlaylistData.getHid(), str);
        m_PlaylistData = null;
        m_lstPlaylist.clear();
        if (m_adapterPlaylist != null) {
            m_adapterPlaylist.notifyDataSetChanged();
        }
        refresh();
    }

    @Override
    public void onCancel() {
        if (m_editableDialog != null) {
            m_editableDialog.dismiss();
            m_editableDialog = null;
        }
        m_PlaylistData = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && m_bEditableState) {
            m_bEditableState = false;
            mNavigationBar.mTvRight.setText(R.string.label_delete);
            for (int i = 0; i < m_lstPlaylist.size(); i++) {
                PlaylistData itemData = m_lstPlaylist.get(i);
                itemData.setSelected(0);
            }
            refresh();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
