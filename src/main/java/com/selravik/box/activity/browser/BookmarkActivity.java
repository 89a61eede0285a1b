/*
 * Shows an expandable list with two sections: one fixed row that opens the history screen, and the
 * stored bookmarks filtered by the search box. Each search text change starts a background
 * LoadHistoryTask. Its pre-step resets childEntries to the placeholder section, and its post-step
 * appends the query result as the second section and refreshes BookmarkAdapter. Tapping a bookmark
 * broadcasts its URL and closes the screen, while the toolbar's extra menu item toggles a select
 * mode whose second press deletes the chosen bookmarks. Edits and deletes bump the application's
 * bookmark revision, send the bookmark set to the server through ApiRequest, and reload the list.
 */
package com.selravik.box.activity.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.customize.StackOverflowExceptionTextView;
import com.selravik.box.data.HistoryEntity;

import app.api.ApiRequest;
import com.selravik.box.database.DatabaseManager;
import app.dialog.BookmarkEditDialog;
import app.listener.ApiCallback;
import app.listener.EditDialogListener;
import app.listener.ImageLoadListener;
import app.browser2.AppUtils;
import com.selravik.box.utils.BitmapUtils;
import app.browser2.ThumbnailLoader;
import com.selravik.box.browser.BrowserUtils;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for thumbnail loads because it passes itself to the ThumbnailLoader built in init,
 * though its callback does nothing.
 */
public class BookmarkActivity extends BaseActivity implements ImageLoadListener {

	private EditText searchInput = null;
	private RelativeLayout searchLayout;
	private ExpandableListView listView = null;
	private BookmarkAdapter adapter = null;
	/**
	 * Section headers, kept at exactly two entries (history, bookmarks); the adapter rebuilds them
	 * if the list is ever emptied.
	 */
	private List<String> groupTitles = new ArrayList<>();
	/**
	 * Index 0 holds a single placeholder entity for the history row; index 1 is appended by the
	 * load task once the query finishes, so it can be absent for a moment.
	 */
	private List<List<HistoryEntity>> childEntries = new ArrayList<>();
	private LoadHistoryTask loadTask;
	private Bitmap defaultIcon;
	/**
	 * When true, taps on bookmark rows toggle selection instead of opening them, and the menu
	 * item's next press deletes the selection.
	 */
	private boolean selectMode = false;
	/**
	 * Entries are matched by id ignoring case, so a reloaded object for the same bookmark counts
	 * as already selected.
	 */
	private ArrayList<HistoryEntity> selectedEntries = new ArrayList<>();
	/**
	 * Created while the activity is constructed on the main thread, so the delayed refresh after
	 * an edit runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private BookmarkEditDialog editDialog;
	private final ExpandableListView.OnChildClickListener childClickListener = this::onChildClick;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED; the result comes back to onPurchaseResult.
     */
    ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPurchaseResult);
	
	private static class ChildViewHolder {
		RecycleExceptionImageView selectIcon, bookmarkIcon, editIcon, gotoIcon;
		StackOverflowExceptionTextView titleView, urlView;
	}

	private static class GroupViewHolder {
		StackOverflowExceptionTextView titleView;
	}
	
	/**
	 * Receives the history screen's result; RESULT_OK means the user already chose something
	 * there, so this screen closes too.
	 */
	private void onPurchaseResult(ActivityResult data) {
		if (data.getResultCode() == RESULT_OK) {
			finish();
		}
	}

	private void onBackClicked(View view) {
		finish();
	}

	/**
	 * Section 0 only ever holds the history row, so any child there opens history; returning false
	 * leaves the list's default click handling in place.
	 */
	private boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		switch (groupPosition) {
		case 0:
			openHistory();
			break;
		case 1:
			onEntryClick(groupPosition, childPosition);
			break;
		}
		return false;
	}

	private void openHistory() {
		Intent intent = new Intent(BookmarkActivity.this, HistoryActivity.class);
        resultLauncher.launch(intent);
	}

	/**
	 * Each call queries with the current search text, so every keystroke reloads, and an empty
	 * string requests the unfiltered list.
	 */
	private void loadBookmarks() {
		// A query still running for earlier search text would append its rows after this one's.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new LoadHistoryTask(this);
		AppUtils.executeAsync(loadTask, new String[]{searchInput.getText().toString()});
	}

	/**
	 * The adapter is created on the first result and only notified afterwards; every refresh
	 * expands all sections again so both stay open after a reload.
	 */
	private void refreshList() {
		if (adapter == null) {
			adapter = new BookmarkAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		if (adapter != null) {
			int count = adapter.getGroupCount();
			for (int i = 0; i < count; i++) {
				listView.expandGroup(i);
			}
		}
	}
	
	private boolean containsEntry(HistoryEntity entry) {
		if (entry == null) {
			return false;
		}
		if (this.selectedEntries != null && this.selectedEntries.size() > 0) {
			for (HistoryEntity t : this.selectedEntries) {
				if (t.getId().equalsIgnoreCase(entry.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Iterates over a copy so removing from selectedEntries inside the loop cannot throw
	 * ConcurrentModificationException, and it removes every entry with a matching id, not just the
	 * first.
	 */
	private void removeSelectedEntry(HistoryEntity entry) {
		if (entry == null) {
			return;
		}
		if (this.selectedEntries != null && this.selectedEntries.size() > 0) {
			ArrayList<HistoryEntity> list = new ArrayList<>(this.selectedEntries);
			for (HistoryEntity t : list) {
				if (t.getId().equalsIgnoreCase(entry.getId())) {
					this.selectedEntries.remove(t);
				}
			}
		}
	}

	/**
	 * The bounds check covers taps that arrive while section 1 has not been appended yet or has
	 * just been replaced by a shorter result.
	 */
	private void onEntryClick(int groupPosition, int childPosition) {
		if (groupPosition >= childEntries.size() || childPosition >= childEntries.get(groupPosition).size()) {
			return;
		}
		HistoryEntity entry = childEntries.get(groupPosition).get(childPosition);
		if (entry == null) {
			return;
		}
		if (this.selectMode) {
			// Toggles membership, for example tapping the same bookmark twice selects it and then
			// clears it again, and the adapter redraws the check marks.
			if (containsEntry(entry)) {
				removeSelectedEntry(entry);
			} else {
				addOrReplaceSelected(entry);
			}
			// The menu title is reset to Done on every toggle, so it reads Done even when the
			// selection becomes empty, and pressing it then just leaves select mode.
			String title = getString(R.string.label_done);
			setOtherMenuTitle(title);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		String url = entry.getUrl();
		// Outside select mode, the URL goes out as a broadcast limited to the com.selravik.box
		// package, and this screen closes.
		Intent intent = new Intent();
		intent.setAction("com.selravik.box.browser.web");
		intent.setPackage("com.selravik.box");
		intent.putExtra("url", url);
		sendBroadcast(intent);
		finish();
	}

	/**
	 * Editing is only offered outside select mode, and a second request is ignored while a dialog
	 * is still showing.
	 */
	private void showEditDialog(final HistoryEntity entry) {
		if (entry == null) {
			return;
		}

		//判断是否编辑模式
		if (this.selectMode) {
			return;
		}

		try {
			if (editDialog != null) {
				if (editDialog.isShowing()) {
					return;
				}
			}
			// The parent activity is used as the dialog's context when this screen is hosted
			// inside another one, so the dialog attaches to the visible window.
			editDialog = new BookmarkEditDialog(getParent() == null ? BookmarkActivity.this : getParent(),
					R.style.Theme_EditDialog, entry.getTitle(), entry.getUrl(), new EditDialogListener() {
						
						@Override
						public void onCancel() {
						}

						@Override
						public void onConfirm(String title) {
							// An empty title is rejected with an error dialog and nothing is
							// written to the database.
							if (TextUtils.isEmpty(title)) {
								String empty = appContext.getString(R.string.label_error);
								
								String s = appContext.getString(R.string.message_no_input_bookmark_title);
								showMessageDialog(empty, s, false);
								return;
							}
							DatabaseManager.getInstance(appContext).updateBookmarkTitle(entry.getId(), title);
							
							// The 10 ms post moves the revision bump, server sync and reload out
							// of the dialog callback onto a later turn of the main loop.
							handler.postDelayed(() -> refreshAfterSave(), 10L);
						}

						private void refreshAfterSave() {
							// The revision is bumped before syncing so syncBookmarks sends the new
							// number with the updated set.
							app.incrementBookmarkRevision();
							syncBookmarks();
							// The selection is cleared because the reload produces new entity
							// objects for every row.
							selectedEntries.clear();
							loadBookmarks();
						}
					}, sessionState);
			// The dialog cannot be dismissed by back or by touching outside, so it closes only
			// through its own buttons.
			editDialog.setCancelable(false);
			editDialog.show();
			Window dialogWindow = editDialog.getWindow();
			if (dialogWindow == null) {
				return;
			}
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// The width is applied after show() because the window's attributes are only in use
			// once the dialog is displayed.
			lp.width = AppUtils.getDialogWidth(appContext);
			dialogWindow.setAttributes(lp);
			dialogWindow.setGravity(Gravity.CENTER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the search-symbol layout only while the box is empty, so it acts as a placeholder that
	 * disappears once the user types.
	 */
	private void setSearchLayoutVisible(boolean visible) {
		if (visible) {
			this.searchLayout.setVisibility(View.VISIBLE);
		} else {
			this.searchLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends the full local bookmark dump together with the current revision; failures and errors
	 * are ignored, so local changes stay in place without confirmation.
	 */
	private void syncBookmarks() {
		String str = DatabaseManager.getInstance(appContext).getBookmarks();
		int curRevision = app.getBookmarkRevision();
		ApiRequest request = new ApiRequest(this.appContext, new ApiCallback() {
			@Override
			public void onFailure(String failureMsg) {
			}

			@Override
			public void onError(String type, int size_limit) {
			}

			@Override
			public void onSuccess(String type, String payload) {
				// The reply is a triple-tab separated record and is used only when the type is
				// SYNC_BOOKMARK, it has at least five fields, and field 2 is "3". For example
				// "a\t\t\tb\t\t\t3\t\t\t12\t\t\tDATA" stores revision 12 and saves DATA.
				String[] split = payload.split("\t\t\t");
				if (type.equals("SYNC_BOOKMARK") && split.length >= 5 && "3".equals(split[2])) {
					saveSyncedBookmark(split[3], split[4]);
				}
			}
		});
		request.requestBookmarkSync(str, String.valueOf(curRevision));
	}

	private void saveSyncedBookmark(String revision, String bookmarkBase64) {
		// The revision is stored before the bookmarks; a non-numeric revision throws
		// NumberFormatException here and the bookmarks are not saved.
		this.app.setBookmarkRevision(Integer.parseInt(revision));
		DatabaseManager.getInstance(this.appContext).saveBookmarks(bookmarkBase64);
	}

	/**
	 * The listeners are wired before the first load, and the ThumbnailLoader and default icon are
	 * set up before any row can be drawn.
	 */
	private void init() {
		this.initToolbar2();
		this.isActive = true;
		listView = (ExpandableListView) findViewById(R.id.elv_bookmark);
		listView.setOnChildClickListener(childClickListener);
		searchLayout = (RelativeLayout) findViewById(R.id.rlyt_search_symbol);
		searchInput = (EditText) findViewById(R.id.et_search);
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				BookmarkActivity.this.setSearchLayoutVisible(s.toString().length() <= 0);
			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				boolean empty = true;
				if (str.length() > 0) {
					empty = false;
				}
				BookmarkActivity.this.setSearchLayoutVisible(empty);
				BookmarkActivity.this.loadBookmarks();
			}
		});
		
		// The shared ThumbnailLoader uses the bookmark drawable as its placeholder and is also
		// handed to the edit dialog.
		this.sessionState = new ThumbnailLoader(this.appContext, R.drawable.ic_browser_bookmark, this);
		this.defaultIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_browser_bookmark);
		groupTitles.add(this.getResources().getString(R.string.label_history));
		groupTitles.add(this.getResources().getString(R.string.label_bookmark));
		loadBookmarks();
	}

	/**
	 * Called from the task's pre-step on the UI thread, which leaves only the history placeholder
	 * until the new query result is appended as section 1.
	 */
	private void initChildEntries() {
		if (childEntries != null) {
			childEntries.clear();
		} else {
			childEntries = new ArrayList<>();
		}
		ArrayList<HistoryEntity> list = new ArrayList<>();
		list.add(new HistoryEntity());
		childEntries.add(list);
	}

	/**
	 * Replaces a selected entry with the same id in place, keeping its position, or otherwise
	 * appends it.
	 */
	private void addOrReplaceSelected(HistoryEntity entity) {
		if (entity == null) {
			return;
		}
		if (this.selectedEntries == null) {
			this.selectedEntries = new ArrayList<>();
		}
		ArrayList<HistoryEntity> tmp = new ArrayList<>(this.selectedEntries);
		int index = -1;
		for (int i = 0; i < tmp.size(); i++) {
			HistoryEntity t = tmp.get(i);
			if (t.getId().equalsIgnoreCase(entity.getId())) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			this.selectedEntries.add(entity);
		} else {
			this.selectedEntries.set(index, entity);
		}
	}

	/**
	 * With nothing selected, this just leaves select mode and restores the Delete label. Otherwise
	 * it deletes, bumps the revision, syncs, and reloads the list.
	 */
	private void deleteSelected() {
		if (selectedEntries.size() <= 0) {
			this.selectMode = false;
			String del = getString(R.string.label_delete);
			setOtherMenuTitle(del);
			adapter.notifyDataSetChanged();
			return;
		}
		DatabaseManager database = DatabaseManager.getInstance(this.appContext);
		database.deleteBookmark(this.selectedEntries);
		app.incrementBookmarkRevision();
		syncBookmarks();
		this.selectMode = false;
		selectedEntries.clear();
		String del = getString(R.string.label_delete);
		setOtherMenuTitle(del);
		loadBookmarks();
	}

	/**
	 * Each new select session starts with an empty selection, and the redraw shows unchecked boxes
	 * in place of the edit icons.
	 */
	private void enterSelectMode() {
		this.selectMode = true;
		selectedEntries.clear();
		String title = getString(R.string.label_done);
		setOtherMenuTitle(title);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The same menu item both starts select mode and confirms deletion, depending on the current
	 * mode.
	 */
	private void toggleSelectMode() {
		if (this.selectMode) {
			deleteSelected();
		} else {
			enterSelectMode();
		}
	}

	/**
	 * The back arrow in the navigation area just closes the screen.
	 */
	public void initToolbar2() {
		this.toolbarTitle.setText(this.getString(R.string.label_bookmark));
		this.toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
		this.toolbar.setNavigationOnClickListener(this::onBackClicked);
	}

	@Override
	public void onImageLoaded(String url, View view, Bitmap bitmap, boolean complete) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_bookmark);
		init();
	}

	/**
	 * The extra menu item starts labelled Delete, and the select-mode methods switch it between
	 * Delete and Done.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		this.setOtherMenuTitle(this.getString(R.string.label_delete));
		return result;
	}

	/**
	 * Cancels any pending query so its result is not applied, and detaches the adapter so the list
	 * drops its row views.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
		}
		this.listView.setAdapter((ExpandableListAdapter)null);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.other_action) {
			toggleSelectMode();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Holds the activity through a WeakReference so a running query does not keep a closed screen
	 * in memory; if the activity is gone, the result is dropped.
	 */
	private static class LoadHistoryTask extends AsyncTask<String, Void, List<HistoryEntity>> {

		WeakReference<BookmarkActivity> activityRef;

		LoadHistoryTask(BookmarkActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		protected List<HistoryEntity> doInBackground(String[] todo) {
			PremiumBoxApplication application = PremiumBoxApplication.getInstance();
			DatabaseManager database = DatabaseManager.getInstance(application);
			return database.getBookmarks(todo[0], false);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(List<HistoryEntity> result) {
			BookmarkActivity listActivity = activityRef.get();
			if (listActivity == null) {
				return;
			}
			if (listActivity.childEntries != null) {
				listActivity.childEntries.add(result);
			}
			listActivity.refreshList();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			activityRef.get().initChildEntries();
		}
	}


	private class BookmarkAdapter extends BaseExpandableListAdapter {
		private final LayoutInflater inflater = LayoutInflater.from(appContext);

		private BookmarkAdapter() {
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return BookmarkActivity.this.childEntries.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Two view types keep the history row, whose margins and centering rules are changed, from
		 * being recycled as a bookmark row and the other way round.
		 */
		@Override
		public int getChildTypeCount() {
			return 2;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			return groupPosition == 0 ? 0 : 1;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
								 View convertView, ViewGroup parent) {
			final ChildViewHolder holder;
			if (convertView == null) {
				holder = new ChildViewHolder();
				convertView = this.inflater.inflate(R.layout.layout_bookmark_child, parent, false);
				holder.selectIcon = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_select);
				holder.bookmarkIcon = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_bookmark);
				holder.titleView = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_bookmark_title);
				holder.urlView = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_bookmark_url);
				holder.gotoIcon = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_goto);
				holder.editIcon = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_edit);
				holder.editIcon.setImageResource(R.drawable.ic_content_item_info);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			// The guard skips binding when the position is past the current data, for example
			// during a reload when section 1 is briefly missing.
			int count = getChildrenCount(groupPosition);
			if (count > 0 && count > childPosition) {
				switch (groupPosition) {
				case 0:
					holder.selectIcon.setVisibility(View.GONE);
					holder.urlView.setVisibility(View.GONE);
					RelativeLayout.LayoutParams bookmarkIconParams = (RelativeLayout.LayoutParams) holder.bookmarkIcon.getLayoutParams();
					bookmarkIconParams.setMargins(appContext.getResources().getDimensionPixelSize(R.dimen.margin_10dp),
							appContext.getResources().getDimensionPixelSize(R.dimen.margin_10dp),
							0,
							appContext.getResources().getDimensionPixelSize(R.dimen.margin_10dp));
					bookmarkIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
					holder.bookmarkIcon.setLayoutParams(bookmarkIconParams);
					holder.bookmarkIcon.setImageResource(R.drawable.ic_browser_history);
					RelativeLayout.LayoutParams titleViewParams = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
					titleViewParams.setMargins(appContext.getResources().getDimensionPixelSize(R.dimen.margin_20dp),
							0,
							0,
							0);
					titleViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
					holder.titleView.setLayoutParams(titleViewParams);
					holder.titleView.setText(appContext.getResources().getString(R.string.label_history));
					holder.editIcon.setVisibility(View.GONE);
					holder.gotoIcon.setVisibility(View.VISIBLE);
					break;
				case 1:
					HistoryEntity entry = childEntries.get(groupPosition).get(childPosition);
					holder.gotoIcon.setVisibility(View.GONE);
					// In select mode the check box replaces the edit icon; the check state comes
					// from id matching against selectedEntries.
					if (selectMode) {
						holder.selectIcon.setVisibility(View.VISIBLE);
						holder.editIcon.setVisibility(View.GONE);
						if (containsEntry(entry)) {
							holder.selectIcon.setImageResource(R.drawable.ic_item_checked_red);
						} else {
							holder.selectIcon.setImageResource(R.drawable.ic_item_unchecked);
						}
					} else {
						holder.selectIcon.setVisibility(View.GONE);
						holder.editIcon.setVisibility(View.VISIBLE);
					}
					holder.titleView.setText(entry.getTitle());
					holder.urlView.setText(entry.getUrl());
					String iconStr = entry.getIcon();
					// With no stored icon, the site's favicon is fetched from its domain over http
					// and the loader's placeholder shows until it arrives; a URL that cannot be
					// parsed gets the default bitmap.
					if (TextUtils.isEmpty(iconStr)) {
						try {
							String url = BrowserUtils.getDomainName(entry.getUrl()) + "/favicon.ico";
							url = ImageDownloader.Scheme.HTTP.wrap(url);
							sessionState.displayThumbnail(url, holder.bookmarkIcon, false);
						} catch (URISyntaxException e) {
							holder.bookmarkIcon.setImageBitmap(defaultIcon);
						}
					} else {
						// A stored icon string is decoded locally into a 48 by 48 bitmap, with no
						// network request.
						Bitmap bitmap = BitmapUtils.getBitmapThumbnail(iconStr, 48, 48);
						holder.bookmarkIcon.setImageBitmap(bitmap);
					}
					// The listener is set again on every bind so a recycled row edits the entity
					// it now shows, not the one it showed before.
					holder.editIcon.setOnClickListener(v -> onEntryEdit(entry, v));
					break;
				}
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			try {
				if (BookmarkActivity.this.childEntries == null) {
					initChildEntries();
				}
				return BookmarkActivity.this.childEntries.get(groupPosition).size();
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public Object getGroup(int groupPosition) {
			if (BookmarkActivity.this.groupTitles == null || BookmarkActivity.this.groupTitles.size() == 0) {
				BookmarkActivity.this.groupTitles = new ArrayList<>();
				BookmarkActivity.this.groupTitles.add(BookmarkActivity.this.getResources().getString(R.string.label_history));
				BookmarkActivity.this.groupTitles.add(BookmarkActivity.this.getResources().getString(R.string.label_bookmark));
			}
			return BookmarkActivity.this.groupTitles.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			if (BookmarkActivity.this.groupTitles == null || BookmarkActivity.this.groupTitles.size() == 0) {
				BookmarkActivity.this.groupTitles = new ArrayList<>();
				BookmarkActivity.this.groupTitles.add(BookmarkActivity.this.getResources().getString(R.string.label_history));
				BookmarkActivity.this.groupTitles.add(BookmarkActivity.this.getResources().getString(R.string.label_bookmark));
			}
			return BookmarkActivity.this.groupTitles.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if (convertView == null) {
				holder = new GroupViewHolder();
				convertView = this.inflater.inflate(R.layout.layout_bookmark_group, parent, false);
				holder.titleView = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_title);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}
			holder.titleView.setText(this.getGroup(groupPosition).toString());
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		private void onEntryEdit(HistoryEntity entry, View v) {
			BookmarkActivity.this.showEditDialog(entry);
		}
	}
}
