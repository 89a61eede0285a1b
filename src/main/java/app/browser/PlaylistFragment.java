/*
 * Shows the saved playlists in a list filtered by the search box and lets the user open, play,
 * rename or delete them. Every reload goes through loadPlaylists, which runs LoadPlaylistsTask off
 * the main thread with the current search text. The task's result replaces playlists, then updates
 * the toolbar menu and the adapter. The host's extra menu item switches an edit mode in which taps
 * mark playlists, and leaving that mode deletes the marked ones. A long press opens an action
 * dialog whose choice returns through onItemSelected; the rename dialog answers through onConfirm
 * or onCancel.
 */
package app.browser;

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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selravik.box.R;
import com.selravik.box.activity.MainActivity;
import com.selravik.box.activity.album.PlaylistAddActivity;
import com.selravik.box.activity.album.PlaylistDetailActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.PlaylistData;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.exoplayer.MediaPlayerActivity;
import com.selravik.box.utils.ContentItemUtils;

import app.binding.FragmentPlaylistBinding;
import app.dialog.ActionListDialog;
import app.dialog.EditTextDialog;
import app.browser2.AppUtils;
import app.setting.adapter.PlaylistAdapter;

import app.listener.MenuActionListener;
import app.listener.DialogCallback;
import app.listener.EditDialogListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PlaylistFragment extends BaseFragment implements DialogCallback, EditDialogListener, MenuActionListener {

    /**
     * Set in onCreateView and used by setupViews and setupRecycler to reach the search bar, add
     * button and list.
     */
    FragmentPlaylistBinding binding;
    private RecyclerView recyclerView = null;
    /**
     * Each finished load assigns a new copy rather than changing this list in place; onConfirm is
     * the only place that clears it.
     */
    private ArrayList<PlaylistData> playlists = new ArrayList<>();
    private PlaylistAdapter adapter = null;
    private EditText searchEdit = null;
    private RelativeLayout searchSymbolLayout;
    /**
     * Target of the long-press action dialog, set in showPlaylistMenu. Delete, rename confirmation
     * and cancel clear it; play leaves it set.
     */
    private PlaylistData selectedPlaylist = null;
    private EditTextDialog renameDialog = null;
    /**
     * While true, a tap flips a playlist's select state instead of opening it. The adapter
     * receives the mode through refreshAdapter.
     */
    private boolean editMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentPlaylistBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
    }

    @Override
    public void onDestroyView() {
        // Matches the registration made in setupViews, which runs on every view creation, so each
        // created view registers the receiver once and unregisters it once.
        getHostActivity().unregisterReceiver(refreshReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Shows the host's shared extra menu item with the delete label; taps on it arrive in
        // onOptionsItemSelected as R.id.other_action.
        getHostActivity().setOtherMenuVisible(true);
        getHostActivity().setOtherMenuTitle(PremiumBoxApplication.getInstance().getString(R.string.label_delete));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.other_action) {
            toggleEditMode();
        }

        return super.onOptionsItemSelected(item);
    }

    private void openAddPlaylist() {
        Intent intent = new Intent(context, PlaylistAddActivity.class);
        startActivity(intent);
    }

    /**
     * Needs a playlist chosen through the long-press menu. It returns without deleting and without
     * feedback when that playlist holds the item now playing.
     */
    private void deleteSelectedPlaylist() {
        if (selectedPlaylist == null)
            return;

        if (isSelectedPlaying())
            return;

        DatabaseManager.getInstance(context).deletePlaylist(selectedPlaylist.getId());
        // The selection is cleared before the reload, so a later menu action needs a new long
        // press.
        selectedPlaylist = null;
        loadPlaylists();
    }

    /**
     * Entering the mode only switches the adapter and the title. Leaving it collects the ids of
     * every playlist with select state 1 and deletes them in one database call. A marked playlist
     * is skipped only when it contains the current item's key, and that check runs only if the
     * current item has both a non-empty key and a non-empty URL. Example: A and B are marked and
     * the current key is in B, so only A's id is deleted.
     */
    private void toggleEditMode() {
        editMode = !editMode;
        refreshAdapter();
        if (editMode) {
            getHostActivity().setOtherMenuTitle(PremiumBoxApplication.getInstance().getString(R.string.label_done));
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            getHostActivity().setOtherMenuTitle(PremiumBoxApplication.getInstance().getString(R.string.label_delete));
            ArrayList<PlaylistData> playlistData = new ArrayList<>(playlists);
            ContentItemData currentData = PremiumBoxApplication.getInstance().getCurrentItem();
            ArrayList<String> playlistIds = new ArrayList<>();

            for (int idx = 0; idx < playlistData.size(); idx++) {
                PlaylistData playlistItem = playlistData.get(idx);
                if (playlistData.get(idx).getSelectState() == 1) {
                    boolean bIsPlaying = false;
                    if (currentData != null) {
                        String currentKey = currentData.getKey();
                        String currentUrl = currentData.getUrl();

                        // If either the key or the URL is empty, no playing check happens and the
                        // marked playlist is deleted.
                        if (!TextUtils.isEmpty(currentKey) && !TextUtils.isEmpty(currentUrl)) {
                            for (String contentKey : playlistItem.getContentKeys()) {
                                if (currentKey.equals(contentKey)) {
                                    bIsPlaying = true;
                                    break;
                                }
                            }
                            if (bIsPlaying) {
                                continue;
                            }
                        }
                    }

                    playlistIds.add(playlistData.get(idx).getId());
                }
            }
            // An empty id list skips the database call, but the reload still runs so the list
            // matches the database again.
            if (playlistIds.size() > 0) {
                DatabaseManager.getInstance(context).deletePlaylists(playlistIds);
            }
            loadPlaylists();
        }
    }

    @Override
    public void bindToolbar() {
        super.bindToolbar();
    }

    private void setupViews() {
        bindToolbar();

        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("com.selravik.box.refresh.content.list");
        // From API 33 the overload that takes an export flag is used and registers the receiver as
        // exported; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            getHostActivity().registerReceiver(refreshReceiver, refreshFilter, Context.RECEIVER_EXPORTED);
        } else {
            getHostActivity().registerReceiver(refreshReceiver, refreshFilter);
        }

        searchSymbolLayout = (RelativeLayout) binding.searchBar.findViewById(R.id.rlyt_search_symbol);
        searchEdit = binding.searchBar.findViewById(R.id.et_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String keywords = s.toString();
                // The search symbol is visible only while the field is empty.
                setSearchSymbolVisible(keywords.length() <= 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String keywords = s.toString();
                setSearchSymbolVisible(keywords.length() <= 0);
                // Every text change starts a new load filtered by the whole current text.
                loadPlaylists();
            }
        });

        binding.addButton.setOnClickListener(view -> onAddClick(view));

        setupRecycler();
    }

    private void setupRecycler() {
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        binding.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // With this fragment as listener, the adapter's taps and long presses come back through
        // onItemClick and onItemLongClick.
        adapter = new PlaylistAdapter(context);
        binding.recyclerView.setAdapter(adapter);
        adapter.setListener(this);
    }

    /**
     * Returns true when the selected playlist's content keys include the current item's key. It
     * returns false when nothing is current or the key is empty. Unlike the check in
     * toggleEditMode, it does not look at the URL. selectedPlaylist must be non-null, because its
     * key list is read before the empty-key return.
     */
    private boolean isSelectedPlaying() {
        ContentItemData currentData = PremiumBoxApplication.getInstance().getCurrentItem();
        boolean bIsPlaying = false;
        if (currentData != null) {
            String currentKey = currentData.getKey();
            ArrayList<String> playlistKeys = selectedPlaylist.getContentKeys();
            if (TextUtils.isEmpty(currentKey))
                return false;

            for (String contentKey : playlistKeys) {
                if (currentKey.equals(contentKey)) {
                    bIsPlaying = true;
                    break;
                }
            }
        }
        return bIsPlaying;
    }

    private void onAddClick(View view) {
        openAddPlaylist();
    }

    private void onPlaylistClick(int position) {
        // position indexes playlists, which holds the same list the adapter last received in
        // refreshAdapter.
        PlaylistData playlistData = playlists.get(position);
        if (editMode) {
            if (playlistData.getSelectState() == 0) {
                playlistData.setSelectState(1);
            } else {
                playlistData.setSelectState(0);
            }
            // Only the tapped row is redrawn to show its new mark.
            notifyItemChangedAt(position);
            return;
        }

        // 리스트 아이템 클릭시 동작 구현
        Intent intent = new Intent(context, PlaylistDetailActivity.class);
        // The playlist object itself is sent as the extra, so PlaylistData has to be Parcelable or
        // Serializable for this putExtra call to compile.
        intent.putExtra("PlaylistInfo", playlistData);
        startActivity(intent);
    }

    private void playSelectedPlaylist() {
        if (selectedPlaylist == null)
            return;

        // When the playlist has no contents, nothing is started.
        ArrayList<ContentItemData> contentDatas = DatabaseManager.getInstance(context).getContentDatas(selectedPlaylist.getId(), "");
        if (contentDatas.size() <= 0)
            return;

        // The items are placed in the shared ContentItemUtils instance before launch. The intent
        // carries only start index 0 and a source tag that ends with the playlist id.
        ContentItemUtils.getInstance().setItems(contentDatas);
        Intent intent = new Intent(context, MediaPlayerActivity.class);
        intent.putExtra("PlayIdx", 0);
        intent.putExtra("PlayFrom", "FromPlayList####" + selectedPlaylist.getId());
        startActivity(intent);
    }

    private void loadPlaylists() {
        LoadPlaylistsTask task = new LoadPlaylistsTask(this);
        // The search text is read now on the main thread and passed as the task's only parameter;
        // doInBackground reads it as strings[0].
        String[] str = {searchEdit.getText().toString()};
        AppUtils.executeAsync(task, str);
    }

    private void refreshAdapter() {
        // The adapter gets this fragment's current list reference together with the edit mode.
        adapter.setItems(playlists, editMode);
        adapter.notifyDataSetChanged();
    }

    private void setSearchSymbolVisible(boolean visible) {
        if (visible) {
            searchSymbolLayout.setVisibility(View.VISIBLE);
        } else {
            searchSymbolLayout.setVisibility(View.GONE);
        }
    }

    private void notifyItemChangedAt(int position) {
        if (adapter != null)
            adapter.notifyItemChanged(position);
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // Only the content-list refresh action triggers a reload; intents with any other
                // action are ignored.
                if ("com.selravik.box.refresh.content.list".equals(action)) {
                    loadPlaylists();
                }
            }
        }
    };

    /**
     * Redraws all rows without reloading from the database: a full data-set change, then a per-row
     * change notice for each index.
     */
    @Override
    public void refreshItems() {

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (playlists != null && playlists.size() > 0) {
            for (int idx = 0; idx < playlists.size(); idx++) {
                notifyItemChangedAt(idx);
            }
        }
    }


    /**
     * Back while in edit mode leaves the mode without deleting anything. It resets every mark to
     * 0, restores the delete label and reloads; the reload's refreshAdapter passes the new mode to
     * the adapter. The press is consumed there, so it does not count toward the double-back exit
     * in BaseFragment.
     */
    @Override
    public void onBackKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (editMode) {
                editMode = false;
                getHostActivity().setOtherMenuTitle(PremiumBoxApplication.getInstance().getString(R.string.label_delete));
                for (int idx = 0; idx < playlists.size(); idx++) {
                    playlists.get(idx).setSelectState(0);
                }
                loadPlaylists();
                return;
            }
        }

        super.onBackKey(keyCode, event);
    }

    public void onResume() {
        super.onResume();

        // The album tab is marked before the reload, because updateToolbar does nothing unless
        // that tab is selected.
        if (PremiumBoxApplication.getInstance().getMainActivity() != null) {
            PremiumBoxApplication.getInstance().getMainActivity().selectTab(MainActivity.TAB_ALBUM);
        }

        loadPlaylists();
    }

    public void updateToolbar() {
        // The toolbar is the host's and shared, so it is changed only while the album tab is
        // selected.
        if (((MainActivity) host).getSelectedTab() != MainActivity.TAB_ALBUM) {
            return;
        }

        toolbar.setVisibility(View.VISIBLE);

        toolbar.setNavigationIcon(null);
        titleView.setText(PremiumBoxApplication.getInstance().getString(R.string.label_menu_playlist));

        // Stops before the title and enabled state are set when the host's menu item does not
        // exist yet or has no title.
        if (getHostActivity().otherMenuItem == null || getHostActivity().otherMenuItem.getTitle() == null)
            return;

        if (editMode == false) {
            getHostActivity().setOtherMenuTitle(PremiumBoxApplication.getInstance().getString(R.string.label_delete));
        } else {
            getHostActivity().setOtherMenuTitle(PremiumBoxApplication.getInstance().getString(R.string.label_done));
        }

        if (getHostActivity().otherMenuItem.getTitle().toString().isEmpty() == false) {
            // Example: a search that matches nothing gives an empty list, so the item is disabled
            // and greyed; any non-empty result enables it with the normal color.
            if (playlists.size() <= 0) {
                getHostActivity().setOtherMenuEnabled(false);
                getHostActivity().setOtherMenuTitleColor(androidx.core.content.ContextCompat.getColor(context, R.color.dialog_button_disable));
            } else {
                getHostActivity().setOtherMenuEnabled(true);
                getHostActivity().setOtherMenuTitleColor(androidx.core.content.ContextCompat.getColor(context, R.color.dialog_button));
            }
        }
    }

    private void showPlaylistMenu(PlaylistData item) {
        try {
            // The host holds one player dialog at a time, so any open one is dismissed before this
            // one replaces it.
            if (getHostActivity().playerDialog != null) {
                getHostActivity().playerDialog.dismiss();
                getHostActivity().playerDialog = null;
            }

            selectedPlaylist = item;

            // The chosen action returns through onItemSelected on this fragment.
            getHostActivity().playerDialog = new ActionListDialog(context, R.style.Theme_Dialog, 4, item.getName(), this);
            getHostActivity().playerDialog.show();

            Window window = getHostActivity().playerDialog.getWindow();
            if (window == null)
                return;

            WindowManager.LayoutParams wlp = window.getAttributes();

            // The dialog is sized after show() because its window attributes are read and
            // rewritten here; it is anchored to the bottom center.
            wlp.width = AppUtils.getDialogWidth(context);
            window.setAttributes(wlp);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } catch (Exception e) {
            // Any failure while building or showing the dialog is only printed, and the fragment
            // carries on.
            e.printStackTrace();
        }
    }

    private void showRenameDialog() {
        try {
            if (renameDialog != null) {
                renameDialog.dismiss();
                renameDialog = null;
            }

            // Rename is refused silently while the selected playlist holds the current item; any
            // earlier rename dialog has already been closed above.
            if (isSelectedPlaying())
                return;

            renameDialog = new EditTextDialog(context, R.style.Theme_EditDialog, PremiumBoxApplication.getInstance().getString(R.string.label_rename), selectedPlaylist.getName(), this);
            renameDialog.show();

            Window window = renameDialog.getWindow();
            if (window == null)
                return;

            WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.width = AppUtils.getDialogWidth(context);
            window.setAttributes(wlp);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemLongClick(int position) {
        showPlaylistMenu(playlists.get(position));
    }

    @Override
    public void onItemClick(int position) {
        onPlaylistClick(position);
    }

    @Override
    public void onItemSelected(int type, String title) {
        // The action dialog is closed through the host before the choice is handled.
        getHostActivity().dismissPlayerDialog();

        if (selectedPlaylist == null)
            return;

        // 0 renames, 1 deletes and 2 plays the selected playlist; any other type is ignored.
        switch (type) {
            case 0:
                showRenameDialog();
                break;
            case 1:
                deleteSelectedPlaylist();
                break;
            case 2:
                playSelectedPlaylist();
                break;
        }
    }

    @Override
    public void onCancel() {
        if (renameDialog != null) {
            renameDialog.dismiss();
            renameDialog = null;
        }

        // Cancelling also drops the selection, so no later action acts on it.
        selectedPlaylist = null;
    }

    @Override
    public void onConfirm(String editedName) {
        if (renameDialog != null) {
            renameDialog.dismiss();
            renameDialog = null;
        }

        // With an empty name the dialog is closed but nothing is saved, and selectedPlaylist stays
        // set.
        if (TextUtils.isEmpty(editedName))
            return;
        DatabaseManager.getInstance(context).updatePlaylistName(selectedPlaylist.getId(), editedName);
        selectedPlaylist = null;
        // The list is cleared and redrawn at once, so old names disappear before the reload
        // delivers the renamed list.
        playlists.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        loadPlaylists();
    }

    /**
     * Static and holding the fragment only weakly, so a pending load does not keep the fragment
     * alive. If the fragment has been collected when the result arrives, the result is dropped.
     */
    private static class LoadPlaylistsTask extends AsyncTask<String, Void, ArrayList<PlaylistData>> {
        private final WeakReference<PlaylistFragment> activityRef;

        LoadPlaylistsTask(PlaylistFragment activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<PlaylistData> doInBackground(String... strings) {
            // Runs on a background thread and uses the application context for the database, so
            // the fragment is not touched here.
            return DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).getAllPlaylistItems(strings[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<PlaylistData> playlistData) {
            PlaylistFragment activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The result is copied into a new list before the toolbar and adapter read it on the
            // main thread.
            activity.playlists = new ArrayList<>(playlistData);
            activity.updateToolbar();
            activity.refreshAdapter();

            super.onPostExecute(playlistData);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
