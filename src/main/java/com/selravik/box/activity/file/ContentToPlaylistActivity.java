/*
 * Lets the user add content items passed in the launching intent to a playlist, either one picked
 * from a list loaded from the database or a new one named in a text field. onCreate inflates the
 * layout and calls init, which reads the items, wires the name field, loads the playlists into the
 * RecyclerView and sets up the toolbar. Tapping a row clears the name field and marks only that
 * playlist selected; typing a name clears every row flag instead. Either choice enables the save
 * menu item and sets hasSelection. Save calls savePlaylist, which resolves the target playlist and
 * hands it to SavePlaylistTask; that task writes to the database off the main thread and then
 * closes the screen.
 */
package com.selravik.box.activity.file;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.PlaylistData;
import com.selravik.box.database.DatabaseManager;
import app.binding.ContentToPlaylistBinding;
import app.browser2.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ContentToPlaylistActivity extends BaseActivity
{
    /**
     * Adapter over the activity's playlists field; it reads the field on each call, so it sees the
     * list that reloadPlaylists assigns.
     */
    private class PlaylistAdapter extends RecyclerView.Adapter<PlaylistViewHolder>
    {
        @Override
        public int getItemCount()
        {            
            // A null or empty list yields zero rows instead of failing on size().
            if (playlists == null||playlists.size()<=0)
            {
                return 0;
            }
            return playlists.size();
        }
        
        @Override
        public long getItemId(int p1)
        {
            // The position is used as the stable id.
            return p1;
        }
        
        @Override
        public void onBindViewHolder(@NonNull PlaylistViewHolder p1, final int p2)
        {
            int listSize = playlists.size();
            // Skips binding when the position is past the end, for example during a refresh after
            // the list shrank.
            if (listSize <= 0 || listSize <= p2) {
                return;
            }
            final PlaylistData playlistData = playlists.get(p2);
            p1.itemLayout.setOnClickListener(new View.OnClickListener(){
                    
                    @Override
                    public void onClick(View p1)
                    {
                        // Clears every other row's flag first, so a row tap leaves exactly one
                        // playlist selected.
                        ContentToPlaylistActivity.this.clearPlaylistSelection(ContentToPlaylistActivity.this);
                        // Emptying the field fires the text watcher with an empty value, which
                        // disables save and unchecks the field's icon; the next lines then enable
                        // save again for the row choice, so this order matters.
                        playlistNameInput.setText("");
                        ((PlaylistData) ContentToPlaylistActivity.getPlaylists(ContentToPlaylistActivity.this).get(p2)).setSelected(1);
                        ContentToPlaylistActivity.this.setOtherMenuEnabled(true);
                        ContentToPlaylistActivity.this.setOtherMenuTitleColor(ContextCompat.getColor(appContext, R.color.dialog_button));
                        ContentToPlaylistActivity.this.setHasSelection(ContentToPlaylistActivity.this, true);
                        ContentToPlaylistActivity.this.refreshAdapter(ContentToPlaylistActivity.this);
                    }
                });
            // Appends the item count when it is positive, for example a playlist named Music
            // holding 3 items shows "Music(3)", while an empty one shows just "Music".
            String itemText = playlistData.getName();
            if (playlistData.getCount() > 0)
            {
                itemText = playlistData.getName() + "(" + playlistData.getCount() + ")";
            }
            p1.nameText.setText(itemText);
            // 选中状态切换图标
            if (playlistData.getSelected() == 1)
            {
                p1.selectIcon.setImageResource(R.drawable.ic_item_checked);
            }
            else
            {
                p1.selectIcon.setImageResource(R.drawable.ic_item_unchecked);
            }
            // 播放列表内的条目，颜色变灰
            ContentItemData currentItem = app.getCurrentItem();
            // With no current item or no id to compare, the row keeps the normal black text.
            if (currentItem == null)
            {
                p1.nameText.setTextColor(ContextCompat.getColor(appContext, R.color.BLACK));
                return;
            }
            String itemHid = currentItem.getHid();
            if (TextUtils.isEmpty(itemHid))
            {
                p1.nameText.setTextColor(ContextCompat.getColor(appContext, R.color.BLACK));
                return;
            }
            // Scans the playlist's content ids for the current item's id; a match greys the name
            // to show the item is already in that playlist.
            boolean isInPlaylist = false;            
            for (String s : playlistData.getContentHids())
            {
                if (itemHid.equals(s))
                {
                    isInPlaylist = true;
                    break;
                }
            }
            if (isInPlaylist)
            {
                p1.nameText.setTextColor(ContextCompat.getColor(appContext, R.color.dialog_button_disable));
            }
            else
            {
                p1.nameText.setTextColor(ContextCompat.getColor(appContext, R.color.BLACK));
            }
        }
        
        @Override
        @NonNull
        public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup p1, int p2)
        {
            // Inflates without attaching to the parent, because RecyclerView attaches each row
            // itself.
            View layoutItem = LayoutInflater.from(p1.getContext()).inflate(R.layout.layout_contenttoplaylist_item, p1, false);
            return new PlaylistViewHolder(layoutItem);
        }
        
        
    }
    
    /**
     * Background save: marks the selected items, stores them in the target playlist, then closes
     * the activity whether it completes or is cancelled.
     */
    private static class SavePlaylistTask extends AsyncTask<PlaylistData, Void, Void>
    {
        /**
         * Weak reference, so a pending task does not keep a closed activity alive; each step
         * checks it for null.
         */
        private final WeakReference<ContentToPlaylistActivity> activityRef;
        
        private SavePlaylistTask(ContentToPlaylistActivity activity)
        {
            this.activityRef = new WeakReference<ContentToPlaylistActivity>(activity);
        }
        
        @Override
        protected void onPreExecute()
        {
            if (activityRef.get() != null)
            {
                // Runs on the main thread before the database write and sets the in-playlist flag
                // on each selected item.
                Iterator<ContentItemData> iterator = getSelectedContents(activityRef.get()).iterator();
                while (iterator.hasNext())
                {
                    ((ContentItemData) iterator.next()).setInPlaylist(1);
                }
            }
        }
        
        @Override
        protected Void doInBackground(PlaylistData[] p1)
        {
            if (activityRef.get() == null)
            {
                return null;
            }
            // The first parameter is the target playlist chosen by savePlaylist; the selected
            // items are read from the activity at run time.
            DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).addContentToPlaylist(p1[0], ContentToPlaylistActivity.getSelectedContents(activityRef.get()));
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            if (activityRef.get() != null)
            {
                activityRef.get().finish();
            }
            super.onPostExecute(result);
        }
        
        @Override
        protected void onCancelled()
        {
            if (activityRef.get() != null)
            {
                activityRef.get().finish();
            }
            super.onCancelled();
        }
    }

    /**
     * View binding created in onCreate; it supplies the RecyclerView.
     */
    private ContentToPlaylistBinding binding;
    private EditText playlistNameInput;
    /**
     * Replaced by reloadPlaylists with the list read from the database.
     */
    private ArrayList<PlaylistData> playlists = new ArrayList();
    /**
     * Replaced in init by the "SelectedContents" list from the intent.
     */
    private ArrayList<ContentItemData> selectedContents = new ArrayList();
    private ContentToPlaylistActivity.PlaylistAdapter adapter;
    private ImageView selectIcon;
    /**
     * Gates savePlaylist; set by a row tap or by typing a name, and cleared just before the save
     * task starts.
     */
    private boolean hasSelection = false;

    /**
     * Static accessors and helpers that let the nested classes and listeners reach private state.
     */
    static EditText getPlaylistNameInput(ContentToPlaylistActivity instance)
    {
        return instance.playlistNameInput;
    }

    static ArrayList getSelectedContents(ContentToPlaylistActivity instance)
    {
        return instance.selectedContents;
    }

    static ArrayList getPlaylists(ContentToPlaylistActivity instance)
    {
        return instance.playlists;
    }

    /**
     * Order: the intent's items, then the name field and its listeners, a delayed focus tap, the
     * field's icon, the data and list, and the toolbar.
     */
    private void init()
    {
        Intent intent = getIntent();
        // Without an intent there are no items to add, so the screen closes at once.
        if (intent == null)
        {
            finish();
            return;
        }
        selectedContents = intent.getParcelableArrayListExtra("SelectedContents");
        playlistNameInput = (EditText)findViewById(R.id.et_playlist_name);
        playlistNameInput.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {}
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Both callbacks pass whether the field holds any text, so the save state
                    // follows the field on every edit.
                    String value = s.toString();
                    ContentToPlaylistActivity.updateSaveState(ContentToPlaylistActivity.this, value.length() > 0);
                }
                
                @Override
                public void afterTextChanged(Editable s)
                {
                    String value = s.toString();
                    ContentToPlaylistActivity.updateSaveState(ContentToPlaylistActivity.this, value.length() > 0);
                }
            });
        playlistNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    return ContentToPlaylistActivity.this.onEditorAction(v, actionId, event);
                }
            });
        // After 200 ms a synthetic tap is sent to the name field, so it takes focus without the
        // user touching it.
        new Handler().postDelayed(new Runnable(){
                
                @Override
                public void run()
                {
                    ContentToPlaylistActivity.this.simulateTouch();
                }
            }, 200L);
        // This icon sits beside the name field in the activity layout and shows checked while the
        // field has text.
        selectIcon = (ImageView) findViewById(R.id.iv_select);
        selectIcon.setImageResource(R.drawable.ic_item_unchecked);
        loadData();
        setupToolbar();
    }

    static void setHasSelection(ContentToPlaylistActivity instance, boolean value)
    {
        instance.hasSelection = value;
    }


    static void updateSaveState(ContentToPlaylistActivity instance, boolean value)
    {
        instance.updateActionState(value);
    }


    static void refreshAdapter(ContentToPlaylistActivity instance)
    {
        instance.notifyDataChanged();
    }


    static void clearPlaylistSelection(ContentToPlaylistActivity instance)
    {
        instance.clearSelectedFlags();
    }


    /**
     * The true branch makes the typed name the choice: it enables save, clears all row flags,
     * redraws the list and sets hasSelection. The false branch only disables save; hasSelection
     * keeps its value, so a later save with no row flagged finds no target and returns.
     */
    private void updateActionState(boolean enabled)
    {
        if (enabled)
        {
            setOtherMenuEnabled(true);
            setOtherMenuTitleColor(ContextCompat.getColor(appContext, R.color.dialog_button));
            selectIcon.setImageResource(R.drawable.ic_item_checked);
            clearSelectedFlags();
            notifyDataChanged();
            hasSelection = true;
        }
        else
        {
            setOtherMenuEnabled(false);
            setOtherMenuTitleColor(ContextCompat.getColor(appContext, R.color.dialog_button_disable));
            selectIcon.setImageResource(R.drawable.ic_item_unchecked);
        }
    }

    private void setupRecyclerView()
    {
        final DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        binding.rvContenttoplaylist.setLayoutManager(new LinearLayoutManager(appContext));
        binding.rvContenttoplaylist.setItemAnimator(itemAnimator);
        adapter = new ContentToPlaylistActivity.PlaylistAdapter();
        binding.rvContenttoplaylist.setAdapter(adapter);

    }

    /**
     * Any of the listed IME actions, or an Enter key event, hides the keyboard and consumes the
     * action; everything else returns false so default handling runs. For example, IME_ACTION_DONE
     * hides the keyboard, while a null event with IME_ACTION_NONE is passed on.
     */
    private boolean onEditorAction(TextView p1, int actionId, KeyEvent event)
    {
        if (actionId != EditorInfo.IME_ACTION_GO && actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_NEXT
                && actionId != EditorInfo.IME_ACTION_SEND && actionId != EditorInfo.IME_ACTION_SEARCH && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER))
        {
            return false;
        }
        hideSoftKeyboard(p1);
        return true;
    }

    // Taps the name field so that it takes focus
    private void simulateTouch()
    {
        // Action 0 is ACTION_DOWN and action 1 is ACTION_UP, both at the view's top-left corner,
        // making one complete tap.
        final MotionEvent motionEventDown = MotionEvent.obtain(
            SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(),
            0,
            0f,
            0f,
            0
        );
        MotionEvent motionEventUp = MotionEvent.obtain(
            SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(),
            1,
            0f,
            0f,
            0
        );
        playlistNameInput.dispatchTouchEvent(motionEventDown);
        playlistNameInput.dispatchTouchEvent(motionEventUp);
    }

    private void onNavigateBack(View view)
    {
        finish();
    }

    /**
     * Loads playlists before building the RecyclerView, so the first layout already has rows.
     */
    private void loadData()
    {
        reloadPlaylists();
        setupRecyclerView();
    }

    private void notifyDataChanged()
    {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A non-empty name takes priority: a new playlist with that name is stored and read back. An
     * empty name uses the first playlist flagged selected.
     */
    private void savePlaylist()
    {
        if (!hasSelection)
        {
            return;
        }
        String playlistName = playlistNameInput.getText().toString();
        PlaylistData targetPlaylist = null;
        if (TextUtils.isEmpty(playlistName))
        {
            Iterator<PlaylistData> iterator = playlists.iterator();
            while (iterator.hasNext())
            {
                PlaylistData item = iterator.next();
                if (item.getSelected() == 1)
                {
                    targetPlaylist = item;
                    break;
                }
            }
        }
        else
        {
            PlaylistData newPlaylist = new PlaylistData();
            newPlaylist.setName(playlistName);
            DatabaseManager.getInstance(appContext).addPlaylist(newPlaylist);
            // Reads the stored playlist back by name and takes the first match, so the task gets
            // the record the database holds rather than the unsaved object.
            targetPlaylist = (PlaylistData)DatabaseManager.getInstance(appContext).getPlaylistWithName(playlistName).get(0);
        }
        // Nothing to save, for example when the name was typed and then erased; hasSelection stays
        // set.
        if (targetPlaylist == null)
        {
            return;
        }
        // A second tap before the screen closes finds nothing to save.
        hasSelection = false;
        AppUtils.executeTask(new SavePlaylistTask(this), new PlaylistData[]{targetPlaylist});
    }


    private void reloadPlaylists()
    {
        // Empties the old list before replacing the reference with the database result.
        playlists.clear();
        playlists = DatabaseManager.getInstance(appContext).getAllPlaylistItems("");
    }

    /**
     * Resets every playlist flagged 1 to 0, so no row shows as checked.
     */
    private void clearSelectedFlags()
    {
        for (PlaylistData item : playlists)
        {
            if (item.getSelected() == 1)
            {
                item.setSelected(0);
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        binding = ContentToPlaylistBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = super.onCreateOptionsMenu(menu);
        setOtherMenuTitle(getString(R.string.label_save));
        // The save item starts grey until a row is tapped or a name is typed.
        setOtherMenuTitleColor(ContextCompat.getColor(appContext, R.color.dialog_button_disable));
        return result;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Holds the row layout that takes clicks, the name text and the check icon of one playlist
     * row.
     */
    public static class PlaylistViewHolder extends RecyclerView.ViewHolder
    {
        RelativeLayout itemLayout;
        TextView nameText;
        ImageView selectIcon;
        public PlaylistViewHolder(@NonNull View itemView)
        {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.rlyt_contenttoplaylist_item);
            nameText = itemView.findViewById(R.id.tv_playlist_name);
            selectIcon = itemView.findViewById(R.id.iv_select);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem p1)
    {
        // Save hides the keyboard before saving; every item, save included, still goes to the base
        // class.
        if (p1.getItemId() == R.id.other_action)
        {
            hideSoftKeyboard(playlistNameInput);
            savePlaylist();
        }
        return super.onOptionsItemSelected(p1);
    }

    public void setupToolbar()
    {
        toolbarTitle.setText(getString(R.string.label_select_playlist));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        // Back in the toolbar closes the screen without saving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View p1)
                {
                    onNavigateBack(p1);
                }
            });
    }
}
