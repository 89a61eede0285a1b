/*
 * Adds the contents passed in the "SelectedContents" extra to a playlist, either a new one named
 * in the text field or one existing row chosen from the list. The two choices exclude each other:
 * non-empty text unchecks every row, and tapping a row clears the text. mIsCanSave gates save(),
 * which resolves the target playlist (creating it in the database first when a name was typed),
 * disables Save and starts AddContentToPlaylistTask. That task writes in the background and goes
 * back when it finishes or is cancelled. The adapter reads mLstPlaylist directly, so selection
 * changes made in place only need reload to redraw.
 */
package com.selravik.box;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.PlaylistData;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContentToPlaylistActivity extends BaseActivity
{
    /**
     * List of existing playlists, bound to PlaylistAdapter in refresh.
     */
    private ListView mLvPlaylist = null;

    /**
     * A non-empty name here means a new playlist will be created instead of using a selected row.
     */
    private EditText mEtPlaylistName;
    /**
     * Check mark of the "new playlist" row; it shows checked while the name field holds text.
     */
    private ImageView mIvCheckMarkAddPlaylist;

    /**
     * Playlists loaded from the database; a selected flag of 1 marks the chosen row, and the click
     * handler clears all others first so only one is set.
     */
    private ArrayList<PlaylistData> mLstPlaylist = new ArrayList<>();
    /**
     * Contents to add, taken from the intent; the background task reads this list through the
     * activity.
     */
    private ArrayList<ContentItemData> mLstContents = new ArrayList<>();

    private PlaylistAdapter mAdapterPlaylist;

    /**
     * Set true when a name is typed or a row is tapped and false once a save starts; save() does
     * nothing while it is false.
     */
    private boolean mIsCanSave = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_contenttoplaylist);

        this.init();

    }

    /**
     * A missing intent closes the screen at once; otherwise the views, list and header are wired
     * in that order.
     */
    private void init()
    {
        Intent intent = getIntent();
        if (null == intent)
        {
            this.gotoBackActivity(false);
            return;
        }
        mLstContents = intent.getParcelableArrayListExtra("SelectedContents");

        this.mEtPlaylistName = this.findViewById(R.id.et_playlist_name);
        // Both callbacks pass "text is non-empty" to enableSaveButton, and enabling also unchecks
        // every playlist row.
        this.mEtPlaylistName.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do Nothing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                if(str.length() > 0) {
                    ContentToPlaylistActivity.this.enableSaveButton(true);
                } else {
                    ContentToPlaylistActivity.this.enableSaveButton(false);
                }
            }

            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if(str.length() > 0) {
                    ContentToPlaylistActivity.this.enableSaveButton(true);
                } else {
                    ContentToPlaylistActivity.this.enableSaveButton(false);
                }
            }
        });
        // These IME actions and the Enter key only hide the keyboard; saving stays on the header
        // button.
        this.mEtPlaylistName.setOnEditorActionListener((v, actionId, event) -> {
            if( actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || event != null &&
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
            {

                ContentToPlaylistActivity.this.hideSoftKeyboard(v);
                return true;
            }
            else
            {
                return false;
            }
        });

        // After 200 ms a synthetic down and up touch at the field's top-left corner is dispatched,
        // so the field handles it like a user tap and takes focus.
        new Handler().postDelayed(() -> {
            ContentToPlaylistActivity.this.mEtPlaylistName.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            ContentToPlaylistActivity.this.mEtPlaylistName.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        }, 200);

        this.mIvCheckMarkAddPlaylist = this.findViewById(R.id.iv_select);
        this.mIvCheckMarkAddPlaylist.setImageBitmap(BitmapUtils.readBitmapFromResource(this.m_Context, R.drawable.btn_item_nochecked));

        this.mLvPlaylist = this.findViewById(R.id.lv_contenttoplaylist);

        // Playlists must be loaded before the adapter is created, because the adapter counts and
        // indexes mLstPlaylist.
        this.refresh();

        // header 처리
        this.mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        this.mNavigationBar.mTvRight.setVisibility(View.VISIBLE);

        this.mNavigationBar.mTvTitle.setText(this.getString(R.string.label_select_playlist));
        this.mNavigationBar.mTvRight.setText(this.getString(R.string.label_save));
        // Save starts in the disabled colour; typing a name or tapping a row turns it on.
        this.mNavigationBar.mTvRight.setTextColor(ContextCompat.getColor(this.m_Context, R.color.dialog_button_disable));
        // The keyboard is hidden first; save() itself ignores the tap unless mIsCanSave is true.
        this.mNavigationBar.mTvRight.setOnClickListener(view -> {
            ContentToPlaylistActivity.this.hideSoftKeyboard(view);
            ContentToPlaylistActivity.this.save();
        });

        this.mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        this.mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.header_btn_back, this.getTheme()), null, null));
        this.mNavigationBar.mIvLeft1.setOnClickListener(v -> ContentToPlaylistActivity.this.gotoBackActivity(true));
    }

    /**
     * Reloads playlists from the database and binds a fresh adapter to them.
     */
    private void refresh()
    {
        this.setPlaylistList();
        this.setPlaylistAdapter();
    }

    /**
     * Redraws rows from the current list without reloading it.
     */
    private void reload()
    {
        if(this.mAdapterPlaylist != null) {
            this.mAdapterPlaylist.notifyDataSetChanged();
        }
    }

    /**
     * Enabling also turns on the new-playlist check mark, clears every row selection, redraws and
     * allows saving; disabling greys the button and clears the check mark but leaves mIsCanSave as
     * it is.
     */
    private void enableSaveButton(boolean aEnable)
    {
        if(aEnable) {
            this.mNavigationBar.mTvRight.setEnabled(true);
            this.mNavigationBar.mTvRight.setTextColor(ContextCompat.getColor(this.m_Context, R.color.dialog_button));
            this.mIvCheckMarkAddPlaylist.setImageBitmap(BitmapUtils.readBitmapFromResource(this.m_Context, R.drawable.btn_item_checked));
            this.unCheckAllPlaylist();
            this.reload();
            this.mIsCanSave = true;
        } else {
            this.mNavigationBar.mTvRight.setEnabled(false);
            this.mNavigationBar.mTvRight.setTextColor(ContextCompat.getColor(this.m_Context, R.color.dialog_button_disable));
            this.mIvCheckMarkAddPlaylist.setImageBitmap(BitmapUtils.readBitmapFromResource(this.m_Context, R.drawable.btn_item_nochecked));
        }
    }

    /**
     * Resets every row whose flag is 1 back to 0.
     */
    private void unCheckAllPlaylist()
    {
        for(PlaylistData pData : this.mLstPlaylist) {
            if(pData.getSelected() == 1) {
                pData.setSelected(0);
            }
        }
    }

    /**
     * With an empty name the first row flagged 1 is the target; with a name such as "Road" a
     * playlist of that name is inserted and the first result of looking up "Road" becomes the
     * target. If no target is found, nothing else happens.
     */
    private void save() {
        if (!mIsCanSave) return;

        PlaylistData targetPlaylist = null;
        String playlistName = this.mEtPlaylistName.getText().toString();
        if(TextUtils.isEmpty(playlistName)) {
            for(PlaylistData pData : this.mLstPlaylist) {
                if(pData.getSelected() == 1) {
                    targetPlaylist = pData;
                    break;
                }
            }
        } else {
            PlaylistData newPD = new PlaylistData();
            newPD.setName(playlistName);
            DatabaseManager.getInstance(this.m_Context).addPlaylist(newPD);
            targetPlaylist = DatabaseManager.getInstance(this.m_Context).getPlaylistWithName(playlistName).get(0);
        }

        if(targetPlaylist != null) {
            // Save is turned off before the task starts so a second tap cannot add the same
            // contents twice.
            this.mIsCanSave = false;
            this.mNavigationBar.mTvRight.setEnabled(false);
            UIUtils.executeAsyncTask(new AddContentToPlaylistTask(ContentToPlaylistActivity.this), targetPlaylist);
        }
    }

    private void setPlaylistList()
    {
        this.mLstPlaylist.clear();

        // The list is replaced by the result of getAllPlaylistItems with an empty argument.
        this.mLstPlaylist = DatabaseManager.getInstance(this.m_Context).getAllPlaylistItems("");
    }

    private void setPlaylistAdapter()
    {
        this.mAdapterPlaylist = new PlaylistAdapter();
        this.mLvPlaylist.setAdapter(this.mAdapterPlaylist);
    }

    /**
     * Rows map one-to-one onto mLstPlaylist positions, and each item id is simply its position.
     */
    private class PlaylistAdapter extends BaseAdapter
    {
        public int getCount()
        {
            return ContentToPlaylistActivity.this.mLstPlaylist.size();
        }

        public Object getItem(int position)
        {
            return ContentToPlaylistActivity.this.mLstPlaylist.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        /**
         * A view holder stored in the view's tag avoids repeated findViewById calls on reused
         * rows; the size check keeps a stale position from indexing past the list.
         */
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            Holder holder;
            if(convertView == null)
            {
                convertView = ((Activity) (ContentToPlaylistActivity.this.m_Context)).getLayoutInflater().inflate(R.layout.layout_contenttoplaylist_item, parent, false);

                holder = new Holder();
                holder.rlytItem = convertView.findViewById(R.id.rlyt_contenttoplaylist_item);
                holder.tvTitle = convertView.findViewById(R.id.tv_playlist_name);
                holder.ivSelect = convertView.findViewById(R.id.iv_select);

                convertView.setTag(holder);
            }
            else
            {
                holder = (Holder) convertView.getTag();
            }
            if (null == holder) return convertView;

            int size = ContentToPlaylistActivity.this.mLstPlaylist.size();

            if(size > 0 && size > position)
            {
                final PlaylistData pData = ContentToPlaylistActivity.this.mLstPlaylist.get(position);

                // Clearing the text fires the watcher with an empty string, which disables Save,
                // so the row is selected and Save re-enabled only afterwards.
                holder.rlytItem.setOnClickListener(v -> {
                    ContentToPlaylistActivity.this.unCheckAllPlaylist();
                    ContentToPlaylistActivity.this.mEtPlaylistName.setText("");
                    ContentToPlaylistActivity.this.mLstPlaylist.get(position).setSelected(1);
                    ContentToPlaylistActivity.this.mNavigationBar.mTvRight.setEnabled(true);
                    ContentToPlaylistActivity.this.mNavigationBar.mTvRight.setTextColor(ContextCompat.getColor(ContentToPlaylistActivity.this.m_Context, R.color.dialog_button));
                    ContentToPlaylistActivity.this.mIsCanSave = true;
                    ContentToPlaylistActivity.this.reload();
                });

                String title = pData.getName();

                // A playlist "Road" holding 3 items is shown as "Road(3)"; with 0 items just
                // "Road".
                if (pData.getContentCount() > 0){
                    title += "(" + pData.getContentCount() + ")";
                }
                holder.tvTitle.setText(title);

                if(pData.getSelected() == 1) {
                    holder.ivSelect.setImageBitmap(BitmapUtils.readBitmapFromResource(ContentToPlaylistActivity.this.m_Context, R.drawable.btn_item_checked));
                } else {
                    holder.ivSelect.setImageBitmap(BitmapUtils.readBitmapFromResource(ContentToPlaylistActivity.this.m_Context, R.drawable.btn_item_nochecked));
                }

                // The title is greyed when the content now playing has a hid already in that
                // playlist's hids; otherwise, and when nothing is playing or its hid is empty, it
                // is black.
                ContentItemData contentOnPlaying = ContentToPlaylistActivity.this.m_Application.getMediaOnPlaying();
                if(contentOnPlaying != null) {
                    String contentHid = contentOnPlaying.getHid();
                    if (!TextUtils.isEmpty(contentHid)) {
                        boolean isExist = false;
                        ArrayList<String> myPlaylist = pData.getContentHids();
                        for (String hid : myPlaylist) {
                            if (contentHid.equals(hid)) {
                                isExist = true;
                                break;
                            }
                        }

                        if (isExist) {
                            holder.tvTitle.setTextColor(ContextCompat.getColor(ContentToPlaylistActivity.this.m_Context, R.color.dialog_button_disable));
                        } else {
                            holder.tvTitle.setTextColor(ContextCompat.getColor(ContentToPlaylistActivity.this.m_Context, R.color.BLACK));
                        }
                    } else {
                        holder.tvTitle.setTextColor(ContextCompat.getColor(ContentToPlaylistActivity.this.m_Context, R.color.BLACK));
                    }
                } else {
                    holder.tvTitle.setTextColor(ContextCompat.getColor(ContentToPlaylistActivity.this.m_Context, R.color.BLACK));
                }
            }

            return convertView;
        }

        class Holder
        {
            RelativeLayout rlytItem;
            TextView tvTitle;
            ImageView ivSelect;
        }
    }


    /**
     * Holds the activity only weakly so a closed screen can be reclaimed; every callback checks
     * the reference before use.
     */
    private static class AddContentToPlaylistTask extends AsyncTask<PlaylistData, Void, Void>
    {
        private final WeakReference<ContentToPlaylistActivity> weakReference;

        // only retain a weak reference to the activity
        private AddContentToPlaylistTask(ContentToPlaylistActivity context)
        {
            weakReference = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(PlaylistData... params)
        {
            if (weakReference.get() != null)
            {
                DatabaseManager.getInstance(PremiumBoxApplication.getContext()).addContentToPlaylist(params[0], weakReference.get().mLstContents);
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            // 추가할 콘텐츠를 선택 상태로 표시
            if (weakReference.get() != null)
            {
                for (ContentItemData data : weakReference.get().mLstContents)
                {
                    data.setIsSelected(1);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (weakReference.get() != null)
            {
                weakReference.get().gotoBackActivity(true);
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled()
        {
            if (weakReference.get() != null)
            {
                weakReference.get().gotoBackActivity(true);
            }

            super.onCancelled();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
