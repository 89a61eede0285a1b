/*
 * Lists stored content, filtered by the search text and sorted by a saved preference, so the user
 * can mark items for the playlist received as "PlaylistInfo". Each tap flips an item's select
 * state and its membership in the ContentItemUtils singleton, and then enables or disables Done
 * depending on whether anything remains selected. The singleton is emptied both in init and in
 * onDestroy, so each visit starts with no selection and leaves none behind. Done writes the
 * selection into the playlist through DatabaseManager, finishes, and broadcasts a refresh action.
 * The list is rebuilt in onResume and after every edit to the search text.
 */
package com.selravik.box.activity.album;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.setting.adapter.ContentAdapter;
import app.binding.PlaylistAddContentBinding;
import app.browser2.PrefsUtils;
import app.listener.ItemClickListener;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.PlaylistData;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.utils.ContentItemUtils;

import java.util.ArrayList;

/**
 * Lists content for picking items to add to the playlist passed in as "PlaylistInfo". Choices are
 * held in the shared ContentItemUtils, not in this screen.
 */
public class PlaylistAddContentActivity extends BaseActivity implements ItemClickListener {
    private PlaylistAddContentBinding binding;

    private RecyclerView recyclerView = null;
    private RelativeLayout searchSymbolLayout = null;
    private EditText searchInput = null;
    /**
     * Replaced wholesale by loadContents rather than changed in place; adapter positions index
     * into whichever list was last given to the adapter.
     */
    private ArrayList<ContentItemData> contentItems = new ArrayList<>();
    private ContentAdapter adapter = null;

    /**
     * Stays null if the activity was started without an intent.
     */
    private PlaylistData playlistData = null;

    private boolean showThumbnails = true;

    /**
     * Static bridge to setSearchSymbolVisible, used from the anonymous search TextWatcher.
     */
    static void toggleSearchSymbol(PlaylistAddContentActivity activity, boolean visible) {
        activity.setSearchSymbolVisible(visible);
    }

    /**
     * 적용단추 눌렀을때 처리기
     */
    private void savePlaylistAndRefresh() {
        // Adds whatever ContentItemUtils holds as selected, then broadcasts. setPackage limits
        // delivery to receivers in this app's package.
        DatabaseManager.getInstance(appContext).addContentToPlaylist(playlistData, ContentItemUtils.getInstance().getContentItemData());
        finish();
        Intent intent = new Intent("com.selravik.box.refresh.playlist.detail").setPackage("com.selravik.box");
        sendBroadcast(intent);
    }

    /**
     * 리스트 초기화
     */
    private void setupRecyclerView() {
        // A LinearLayoutManager built with only a context gives a vertical list.
        binding.rvAddFile.setLayoutManager(new LinearLayoutManager(appContext));
        binding.rvAddFile.setItemAnimator(new DefaultItemAnimator());
        adapter = new ContentAdapter(appContext);
        binding.rvAddFile.setAdapter(adapter);
        // Row clicks come back through onItemClick on this activity.
        adapter.setItemClickListener(this);
    }

    /**
     * 설정값 적용하기
     */
    private void loadThumbnailSetting() {
        // Reads "VideoThumbDisplay" from the "PremiumBox" preferences and falls back to true when
        // it is unset.
        showThumbnails = PrefsUtils.getBoolean2(appContext, "PremiumBox", "VideoThumbDisplay", true);
    }

    /**
     * UI 초기화
     */
    private void init() {
        Intent intent = getIntent();
        if(intent != null) {
            playlistData = intent.getParcelableExtra("PlaylistInfo");
        }
        // Drops any selection left in the singleton, so a new visit starts with nothing selected.
        if(ContentItemUtils.getInstance().getContentItemData() != null) {
            ContentItemUtils.getInstance().clearAllContents();
        }

        searchSymbolLayout = findViewById(R.id.rlyt_search_symbol);
        searchInput = findViewById(R.id.et_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The magnifier shows only while the search text is empty, and each edit
                // re-queries the whole list: typing "ab" runs two queries.
                toggleSearchSymbol(PlaylistAddContentActivity.this, s.toString().length() <= 0);
                reloadContents();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before,  int count) {
                toggleSearchSymbol(PlaylistAddContentActivity.this, s.toString().length() <= 0);
            }
        });

        setupToolbar();
        setupRecyclerView();
    }

    /**
     * 되돌아가기단추 눌렀을때 처리기
     * @param v : View
     */
    private void onBackClicked(View v) {
        finish();
    }

    /**
     * 리스트어뎁터 내용 새롭게 적용하기
     */
    private void refreshAdapter() {
        // The adapter is given the current list and fully rebound, because the list object itself
        // may have been replaced.
        adapter.setItems(contentItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * 항목 토글하기
     * @param position : 항목위치
     */
    private void toggleItemSelection(int position) {
        // The position comes from the adapter and is valid because refreshAdapter handed the
        // adapter this same list.
        ContentItemData item = contentItems.get(position);
        // The item's select state follows its membership in ContentItemUtils: 1 when selected, 0
        // when not.
        if(ContentItemUtils.getInstance().isExistItemData(item)) {
            item.setSelectState(0);
            ContentItemUtils.getInstance().removeSelectItemData(item);
        }
        else {
            item.setSelectState(1);
            ContentItemUtils.getInstance().addSelectItemData(item);
        }
        // Enablement follows the selection size: for example, deselecting the only selected item
        // gives 0, which disables Done and greys it out.
        int selectedCount = ContentItemUtils.getInstance().getContentItemData().size();
        if(selectedCount > 0) {
            setOtherMenuEnabled(true);
            setOtherMenuTitleColor(ContextCompat.getColor(appContext, R.color.dialog_button));
        }
        else {
            setOtherMenuEnabled(false);
            setOtherMenuTitleColor(ContextCompat.getColor(appContext, R.color.dialog_button_disable));
        }
        // Only the tapped row is rebound to show its new select state.
        notifyItemChangedAt(position);
    }

    /**
     * 콘텐츠목록 새롭게 불러들이기
     */
    private void loadContents() {
        // The sort order comes from the "sort" preference with a default of 1, and the current
        // search text acts as the filter.
        int sort = PrefsUtils.getInt2(appContext, "PremiumBox", "sort", 1);
        contentItems = DatabaseManager.getInstance(appContext).getAllContentDatas(searchInput.getText().toString(), sort);
    }

    /**
     * 돋보기모양 보여주기 상태 전환시
     * @param visible : 보여주기플라그
     */
    private void setSearchSymbolVisible(boolean visible) {
        if(visible) {
            searchSymbolLayout.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE, unlike GONE, keeps the layout's space, so the search row does not shift
            // as the symbol hides.
            searchSymbolLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 항목 변화시 내용 새롭게 적용하기
     * @param position : 변화된 항목위치
     */
    private void notifyItemChangedAt(int position) {
        // Guards against calls made before setupRecyclerView has created the adapter.
        if(adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * 콘텐츠 항목들 눌렀을때 처리기
     * @param position : 선택한 항목
     */
    @Override
    public void onItemClick(int position) {
        toggleItemSelection(position);
    }

    public void setupToolbar() {
        toolbarTitle.setText(getString(R.string.label_add_video));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    /**
     * 콘텐츠목록 새로 적용해주기
     */
    public void reloadContents() {
        loadContents();
        refreshAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = PlaylistAddContentBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        setOtherMenuTitle(getString(R.string.label_done));
        // Done starts disabled and greyed out, matching the empty-selection case in
        // toggleItemSelection, because init has just cleared the singleton.
        setOtherMenuEnabled(false);
        setOtherMenuTitleColor(ContextCompat.getColor(appContext, R.color.dialog_button_disable));
        return result;
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter first lets the list release its adapter and row views as the
        // screen goes away.
        binding.rvAddFile.setAdapter(null);
        super.onDestroy();
        // Cleared again on leaving so these picks do not carry into the next use of
        // ContentItemUtils.
        if(ContentItemUtils.getInstance().getContentItemData() != null) {
            ContentItemUtils.getInstance().clearAllContents();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();

        if(itemId == R.id.other_action) {
            // This can only be reached with at least one item selected, because
            // toggleItemSelection keeps Done disabled otherwise.
            savePlaylistAndRefresh();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preference is read again on each resume so that changes made elsewhere take effect,
        // and then the list is rebuilt from the database.
        loadThumbnailSetting();
        reloadContents();
    }
}
