/*
 * Shows the stored content items as a searchable, sortable list and handles opening, playing,
 * renaming, deleting, sharing and converting them. Database reads run in AsyncTasks:
 * SynchronizeContent does the first load, and RefreshContentTask reloads after search edits,
 * receiver broadcasts and every edit. Both replace m_lstContentItemData, which the SwipeAdapter
 * reads directly, and m_bReloadingContent drops overlapping refreshes. Every action dialog records
 * its kind in m_nDialogType before it is shown, so the single onItemSelected callback can route
 * the chosen label. Edit mode keeps each row's selected flag in step with the shared
 * ContentItemUtils selection until select() acts on it. Storage work (reload from directories, the
 * one-time move into Download on API 30+, ffmpeg conversions) writes database records and then
 * calls refresh().
 */
package app.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.badge.BadgeDrawable;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.selravik.box.MediaPickerActivity;
import com.selravik.box.R;
import com.selravik.box.activity.MainActivity;
import com.selravik.box.activity.file.ContentToPlaylistActivity;
import com.selravik.box.activity.file.ImageViewerActivity;
import com.selravik.box.activity.file.SortActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.browser.BrowserUtils;
import com.selravik.box.customize.EllipsizingTextView;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.customize.StackOverflowExceptionTextView;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.exoplayer.MediaPlayerActivity;
import com.selravik.box.utils.BadgeUtils;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.ContentItemUtils;
import com.selravik.box.utils.DateUtils;
import com.selravik.box.utils.M3U8Parser;
import app.browser2.PrefsUtils;

import app.browser2.AppUtils;
import app.browser2.FileOpenUtils;
import app.browser2.MediaImporter;
import app.browser2.StorageHelper;
import app.browser2.ThumbnailLoader;
import app.dialog.ActionListDialog;
import app.dialog.EditTextDialog;
import app.dialog.MessageDialogWith2Buttons;
import app.dialog.MovingFilesDialog;
import app.listener.ButtonListener;
import app.listener.Cancellable;
import app.listener.DialogCallback;
import app.listener.EditDialogListener;
import app.listener.ImageLoadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The files tab (TAB_FILES). Lists all contents with search, sorting, new-item badges, multi-select
 * for playlist or delete, per-item actions (open, rename, share, delete, convert), reload from
 * storage and the one-time Android 11 move of files into Download.
 */
public class ContentFragment extends BaseFragment implements
														DialogCallback, Cancellable,
														ImageLoadListener{
	/**
	 * Values of m_nType picked from the edit menu. select() opens the playlist screen for
	 * FILE_LIST_TO_PLAYLIST and deletes for any other non-negative type, and the adapter draws the
	 * red check mark only for FILE_LIST_DELETE.
	 */
	private static final int FILE_LIST_TO_PLAYLIST = 1;
	private static final int FILE_LIST_DELETE = 2;
	
	/**
	 * Rows of the ListView in display order, so a ListView position indexes straight into this
	 * list. Each load task replaces the whole list in onPostExecute instead of editing it, and the
	 * adapter reads this field on every call.
	 */
	private ArrayList<ContentItemData> m_lstContentItemData = new ArrayList<ContentItemData>();
	private SwipeAdapter m_adapterContentItemData = null;
	
	private RelativeLayout m_rlytSearchSymbol = null;
	private EditText m_etSearch = null;
	
	private ListView m_lvContent = null;
	
	private LinearLayout m_llytLoadingPanelWaiting = null;
	private TextView m_tvFileReloadDescr = null;
	
	private ThumbnailLoader m_thumbnailLoader = null;
	
	/**
	 * Rename dialog. It is kept so a second rename can dismiss the first, and both dialog
	 * callbacks null it after dismissing.
	 */
	private EditTextDialog m_editableDialog = null;
	/**
	 * Kind of the last action dialog shown (2 file, 3 edit menu, 6 delete confirm, 8 reload, 9 mp3
	 * choice). It must be set before the dialog shows, because every dialog reports back through
	 * onItemSelected, which switches on this value.
	 */
	private int m_nDialogType = -1;
	
	/**
	 * Item the per-item actions work on. showIOSStyleFileDialog and showConvertMp4Dialog set it,
	 * and rename, openAt, share, delete and both conversions read it. A cancelled rename and a
	 * finished renameContent set it back to null.
	 */
	private ContentItemData m_ContentItemData = null;
	
	private int m_nType = -1; // 1: moveToPlaylist, 2: deleteFiles
	/**
	 * Checkable (edit) mode. showCheck and hideCheck flip it rather than set it, so they have to
	 * be called in alternation.
	 */
	private boolean m_bEditableState = false;
	/**
	 * Reloaded from the preference before each load, and read by getView to decide whether rows
	 * show thumbnails.
	 */
	private boolean m_bShowVideoThumbnail = true;
	
	/**
	 * True while a load task is running. refresh() returns at once when it is set, so a request
	 * made during a load is dropped, not queued.
	 */
	private boolean m_bReloadingContent = false;
	
	/**
	 * Created with the fragment on the main thread, so its delayed jobs (first load, scrolling,
	 * re-selection) run on the UI thread.
	 */
	private final Handler m_handler = new Handler();
	
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_content, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
		// init() looks up views through rootView, so it can only run once the view exists.
		init();
    }

	@Override
	public void onResume() {
		super.onResume();
		
		// The toolbar is shared with other tabs, so it is set up again on every resume.
		updateToolbar();
		
		//Check requirement after android 11
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
				!PrefsUtils.getBoolean2(context, "PremiumBox", "content_moved_r", false)) {
			// Runs on every resume until the task reports success and stores the moved flag. After
			// a failed or cancelled move it runs again the next time the fragment resumes.
			moveFilesAboveR();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stops pending thumbnail work and removes the receiver registered in init().
		// Unregistering can throw if the receiver was never registered, so that exception is
		// caught and logged.
		m_thumbnailLoader.stopLoading();
		
		try {
			if(m_broadcastReceiver != null)
				context.unregisterReceiver(m_broadcastReceiver);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackKey(int keyCode, KeyEvent event) {
		// In edit mode Back leaves edit mode and does not navigate.
		if (keyCode == KeyEvent.KEYCODE_BACK && m_bEditableState) { // Back
			hideCheck();
	        return;
	    }
	    super.onBackKey(keyCode, event);
	}
	
	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		updateToolbar();
	}
	
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// other_action is the Edit/Done item. It does nothing while the application-wide reload
		// status is set, because a reload replaces the items being selected.
		if (item.getItemId() == R.id.other_action) {
			if(!PremiumBoxApplication.getInstance().getContentReloadingStatus())
				select();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The toolbar belongs to the host and is shared by the tabs, so it is set only while this tab
	 * is shown: the sort button on the left, the title with the count and Edit/Done on the right.
	 */
	private void updateToolbar() {
		// Another tab may own the toolbar, so nothing is changed unless the host is MainActivity
		// showing the files tab.
		if(!(host instanceof MainActivity) || ((MainActivity) host).getSelectedTab() != MainActivity.TAB_FILES)
			return;
		
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setNavigationIcon(R.drawable.header_btn_sort);
		toolbar.setNavigationOnClickListener(v -> {
			if(PremiumBoxApplication.getInstance().getContentReloadingStatus())
				return;
			
			sort();
		});
		
		setTitle(m_lstContentItemData == null ? 0 : m_lstContentItemData.size());
		
		// The menu item can be missing before the options menu is created. onCreateOptionsMenu
		// calls this method again once it exists.
		if(host.otherMenuItem == null)
			return;
		host.setOtherMenuVisible(true);
		// In edit mode, passing false makes setDoneButtonClickableState scan the list, so Done
		// stays enabled only while some item is checked.
		if(m_bEditableState) {
			host.setOtherMenuTitle(getString(R.string.label_done));
			setDoneButtonClickableState(false);
		} else {
			host.setOtherMenuTitle(getString(R.string.label_edit));
			host.setOtherMenuTitleColor(ContextCompat.getColor(context, R.color.COLOR_FF007aff));
			host.setOtherMenuEnabled(true);
		}
	}
	
	private void init() {
		//Register broadcast
		IntentFilter iFilter = new IntentFilter();
		// Five of these actions make the receiver refresh the list. The new-flag action instead
		// clears the flag of the one item whose hid it carries.
		iFilter.addAction("com.selravik.box.refresh.content.list");
		iFilter.addAction("com.selravik.box.downloadtask.complete");
		iFilter.addAction("com.selravik.box.device.regist.success");
		iFilter.addAction("com.selravik.box.did.purchase.hide.advertisement");
		iFilter.addAction("com.selravik.box.refresh.new.flag");
		iFilter.addAction("com.selravik.box.refresh.playlist.detail");
		// From API 33 (TIRAMISU) a runtime-registered receiver must state whether it is exported,
		// so the flag form of registerReceiver is used there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(m_broadcastReceiver, iFilter, Context.RECEIVER_EXPORTED);
		else
			context.registerReceiver(m_broadcastReceiver, iFilter);
		
		//Search(Filter) edit text
		m_etSearch = (EditText) rootView.findViewById(R.id.et_search);
		
		// The search text filters the database query. After each edit the placeholder symbol is
		// shown only for an empty field, and refresh() reloads with the new text.
		m_etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//Show/Hide Search symbol
				if(s.toString().length() > 0)
					showSearchSymbol(false);
				else
					showSearchSymbol(true);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.toString().length() > 0)
					showSearchSymbol(false);
				else
					showSearchSymbol(true);
				
				// Runs on every keystroke. If a load is still running, refresh() drops the call,
				// and the list keeps the older filter until the next edit.
				refresh();
			}
		});
		m_rlytSearchSymbol = (RelativeLayout) rootView.findViewById(R.id.rlyt_search_symbol);
		
		//Content list
		m_lvContent = (ListView) rootView.findViewById(R.id.lv_contents);
		m_lvContent.setOnItemClickListener((parent, view, position, id) -> {
			clickOnContentItem(position);
		});
		
		//Reloading panel
		m_llytLoadingPanelWaiting = (LinearLayout) rootView.findViewById(R.id.content_reloading);
		m_tvFileReloadDescr = (TextView) rootView.findViewById(R.id.tv_file_reload_descr);
		
		// ic_file_unknown is handed to the loader together with this fragment as
		// ImageLoadListener, whose onImageLoaded does nothing.
		m_thumbnailLoader = new ThumbnailLoader(context, R.drawable.ic_file_unknown, this);
		
		showSearchSymbol(true);
		
		// The first load starts after 500 ms. Until then the list is empty, so setBadge below
		// hides both badges.
		setContentList();
		
		setBadge();
	}
	
	/**
	 * For 5 items the title is the "all" label followed by "(5)". For 0 it is the bare label. The
	 * title view changes only while the files tab is selected.
	 */
	private void setTitle(int count) {
		String _title = getString(R.string.label_all);
		if(count > 0) {
			_title += "(" + count + ")";
		}
		
		if(host instanceof MainActivity && ((MainActivity) host).getSelectedTab() == MainActivity.TAB_FILES)
			titleView.setText(_title);
	}
	
	/**
	 * Counts items whose new flag is 1 and shows that number on the tab badge and the launcher
	 * badge. For example, 3 new of 10 shows 3 on both. With no new items, or an empty list, the
	 * tab badge is hidden and the launcher badge is cleared.
	 */
	private void setBadge() {
		if(m_lstContentItemData != null && m_lstContentItemData.size() > 0) {
			int nNewCount = 0;
			for(int i = 0; i < m_lstContentItemData.size(); i++) {
				if(m_lstContentItemData.get(i).getIsNew() == 1)
					nNewCount++;
			}
			
			if(nNewCount > 0) {
				// Only reached with a positive count. The host is cast to MainActivity here
				// without the instanceof check that hideBadgeView makes.
				BadgeDrawable badge = ((MainActivity) host).filesBadge;
				badge.setBackgroundColor(ContextCompat.getColor(context, R.color.holo_red_light));
				badge.setBadgeTextColor(ContextCompat.getColor(context, R.color.WHITE));
				badge.setNumber(nNewCount);
				badge.setVisible(true);
				
				setApplicationBadge(context, nNewCount);
			} else {
				hideBadgeView();
				
				setApplicationBadge(context, 0);
			}
		} else {
			hideBadgeView();
			
			setApplicationBadge(context, 0);
		}
	}
	
	/**
	 * Rebinds a single row without notifyDataSetChanged by passing the row's current child view
	 * back to getView. The child index is position minus the first visible position: position 15
	 * with first visible 12 gives child 3.
	 */
	private void updateItemAtPosition(int position) {
		try {
			int visiblePosition = m_lvContent.getFirstVisiblePosition();
			// If the row is off screen, getChildAt returns null and getView builds a new view that
			// is never attached. Any exception is logged and ignored.
			View view = m_lvContent.getChildAt(position - visiblePosition);
			m_lvContent.getAdapter().getView(position, view, m_lvContent);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void sort() {
		startActivity(new Intent(context, SortActivity.class));
	}
	
	/**
	 * Edit/Done handler. With a mode chosen in edit mode, it acts on the shared ContentItemUtils
	 * selection that clickOnContentItem fills, clears every row's selected flag and leaves edit
	 * mode. Otherwise it opens the edit menu.
	 */
	private void select() {
		if(m_bEditableState == true && m_nType >= 0) {
			// The selection is copied into a new list before hideCheck clears the shared one. The
			// same copy goes to the playlist screen as a parcelable extra or to the delete task.
			ArrayList<ContentItemData> lstContents = new ArrayList<ContentItemData>(
					ContentItemUtils.getInstance().getContentItemData());
			Intent intent = new Intent(context, ContentToPlaylistActivity.class);
			intent.putParcelableArrayListExtra("SelectedContents", lstContents);
			
			if(m_nType == FILE_LIST_TO_PLAYLIST) {
				startActivity(intent);
			} else {
				deleteContents(lstContents);
			}
			
			for(int i = 0; i < m_lstContentItemData.size(); i++) {
				m_lstContentItemData.get(i).setIsSelected(0);
			}
			
			hideCheck();
		} else {
			showIOSStyleContentEditDialog();
		}
	}
	
	private void deleteContents(ArrayList<ContentItemData> lstContents) {
		if(lstContents != null && lstContents.size() > 0) {
			// A null or empty selection starts no task.
			AppUtils.executeTask(new DeleteContentTask(this, lstContents));
		}
	}
	
	/**
	 * Deletes records off the main thread. The list is copied at construction, so later changes to
	 * the caller's list do not change what is deleted or broadcast.
	 */
	private static class DeleteContentTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<ContentFragment> weakReference;
		private final ArrayList<ContentItemData> listDatas;
		
		private DeleteContentTask(ContentFragment activity, ArrayList<ContentItemData> lstData) {
			this.weakReference = new WeakReference<ContentFragment>(activity);
			// The fragment is held weakly. onPostExecute does nothing if it has already been
			// collected.
			this.listDatas = new ArrayList<ContentItemData>(lstData);
		}
		
		@Override
		protected void onPreExecute() {
			// Raises the application-wide reload status, which blocks Edit, sort and
			// setContentList until onPostExecute or onCancelled lowers it.
			weakReference.get().setContentReloading(true);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			final ContentFragment activity = weakReference.get();
			if(activity == null)
				return;
			
			activity.setContentReloading(false);
			
			Intent intent = new Intent();
			intent.setAction("com.selravik.box.contents.deleted");
			intent.putParcelableArrayListExtra("PlayData", listDatas);
			// Broadcasts the deleted items under "PlayData" so other screens can drop them, then
			// reloads this list.
			activity.context.sendBroadcast(intent);
			
			activity.refresh();
			
			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled() {
			weakReference.get().setContentReloading(false);
			super.onCancelled();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).deleteContent(listDatas);
			return null;
		}
	}
	
	/**
	 * First load. It is skipped if init has not found the views or a reload is running
	 * application-wide, and otherwise starts SynchronizeContent after 500 ms with the current
	 * search text.
	 */
	private void setContentList() {
		if(m_llytLoadingPanelWaiting == null)
			return;
		
		if(PremiumBoxApplication.getInstance().getContentReloadingStatus())
			return;
		
		// The search text is read when the task starts, after the 500 ms delay.
		m_handler.postDelayed(() ->
			AppUtils.executeTask(new SynchronizeContent(this), m_etSearch.getText().toString()),
			500);
	}
	
	/**
	 * Full load: clears the list and shows the waiting panel, reads all records sorted by the
	 * "sort" preference (default 1) in the background, then restores selections, rebuilds the
	 * rows, updates badges and title and scrolls to the playing item.
	 */
	private static class SynchronizeContent extends AsyncTask<String, Void, ArrayList<ContentItemData>> {
		private final WeakReference<ContentFragment> weakReference;
		
		SynchronizeContent(ContentFragment activity) {
			this.weakReference = new WeakReference<ContentFragment>(activity);
		}
		
		@Override
		protected void onPreExecute() {
			ContentFragment activity = weakReference.get();
			
			activity.m_bReloadingContent = true;
			activity.m_llytLoadingPanelWaiting.setVisibility(View.VISIBLE);
			// Clearing at once leaves the adapter with no rows while the query runs.
			if(activity.m_lstContentItemData != null)
				activity.m_lstContentItemData.clear();
		}
		
		@Override
		protected void onPostExecute(ArrayList<ContentItemData> result) {
			final ContentFragment activity = weakReference.get();
			if(activity == null)
				return;
			
			// The result is copied, and the adapter reads this field, so the rows change only when
			// setContentAdapter notifies.
			activity.m_lstContentItemData = new ArrayList<ContentItemData>(result);
			activity.m_bReloadingContent = false;
			try {
				int nCount = activity.m_lstContentItemData.size();
				for(final ContentItemData item : activity.m_lstContentItemData) {
					// Records with a size of zero or less get the size of their first sub-file,
					// which is written back to the database so the lookup is not repeated. Unlike
					// RefreshContentTask, this runs on the main thread and also covers MediaStore
					// items.
					if(item.getContentSize() <= 0) {
						float fileSize = StorageHelper.getInstance(PremiumBoxApplication.getInstance()).getFileSize(item.getSubFilePaths().get(0));
						DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).updateFileSize(item.getHid(), fileSize);
						item.setContentSize(fileSize);
					}
					
					// Items still in the shared selection are marked selected again, so checks
					// made before a reload survive it.
					if(ContentItemUtils.getInstance().isExistItemData(item))
						item.setIsSelected(1);
				}
				
				activity.isShowVideoThumbnail();
				
				activity.setContentAdapter();
				
				//Badge
				activity.setBadge();
				
				//Title of Navigation bar
				activity.setTitle(nCount);
				
				// Scrolls to the item that is playing, if there is one.
				activity.selectContent();
			} catch(Exception e) {
				e.printStackTrace();
			}
			// Hidden after the try, so the panel also goes away when an exception aborts the steps
			// above.
			activity.m_llytLoadingPanelWaiting.setVisibility(View.GONE);
			
			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled() {
			weakReference.get().m_bReloadingContent = false;
			weakReference.get().m_llytLoadingPanelWaiting.setVisibility(View.GONE);
			super.onCancelled();
		}
		
		@Override
		protected ArrayList<ContentItemData> doInBackground(String... params) {
			// The search text comes in as params[0] and the sort order from the preference. Both
			// go to one database query.
			final int nSort = PrefsUtils.getInt2(PremiumBoxApplication.getInstance(), "PremiumBox", "sort", 1);
			return DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).getAllContentDatas(params[0], nSort);
		}
	}
	
	/**
	 * The first call creates the adapter and attaches it to the list. Later calls only notify,
	 * since the adapter reads m_lstContentItemData directly and a replaced list is picked up.
	 */
	private void setContentAdapter() {
		if(m_adapterContentItemData == null) {
			m_adapterContentItemData = new SwipeAdapter();
			m_lvContent.setAdapter(m_adapterContentItemData);
		} else {
			m_adapterContentItemData.notifyDataSetChanged();
		}
	}
	
	private void showSearchSymbol(boolean show) {
		if(show) {
			m_rlytSearchSymbol.setVisibility(View.VISIBLE);
		} else {
			m_rlytSearchSymbol.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds buttonIdx as a sum of flags telling ActionListDialog which entries to add: 2 for an
	 * m3u8 item, 8 when there is no web URL, 4 below API 30 for files outside the download path,
	 * and 1 for video. For example, an .mp4 with no web URL on API 30 gives 8 + 1 = 9.
	 */
	private void showIOSStyleFileDialog(ContentItemData item) {
		try {
			m_ContentItemData = item;
			
			// Only one host dialog exists at a time. An open one is dismissed before this one
			// replaces it.
			if(host.playerDialog != null) {
				host.playerDialog.dismiss();
				host.playerDialog = null;
			}
			
			m_nDialogType = 2;
			
			String subPath = m_ContentItemData.getSubFilePaths().get(0);
			// Assumes at least one sub-file path. An empty list throws here, and the catch below
			// logs it without showing a dialog.
			int buttonIdx = 0;
			
			// "Convert to mp4" must be shown if the extension of subfile is ".m3u8"
			if(subPath != null && BrowserUtils.checkM3u8Extension(m_ContentItemData)) {
				buttonIdx += 2;
			}
			
			// No web URL, so flag 8 is added.
			if(TextUtils.isEmpty(m_ContentItemData.getWebURL()))
				buttonIdx += 8;
			
			// Path is not included on internal storage directory
			if(subPath != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
					!subPath.contains(StorageHelper.getInstance(context).getDownloadPath())) {
				buttonIdx += 4;
			}
			
			// "Convert to mp3" must be shown if the file is a video file
			if(subPath != null && StorageHelper.getInstance(context).hasExtension(subPath, ".mp4")) {
				buttonIdx += 1;
			} else {
				// Not an .mp4: the item still counts as video when its thumbnail path is not a
				// real file but a MIME category containing "video", as updateContent stores for
				// items without a thumbnail image.
				final String strThumbPath = m_ContentItemData.getThumbnailPath();
				if(!TextUtils.isEmpty(strThumbPath)) {
					final File thumbnail = new File(strThumbPath);
					if(!thumbnail.exists() && strThumbPath.contains("video")) {
						buttonIdx++;
					}
				}
			}
			
			// m_nDialogType was set to 2 before this point, so the choice arrives in the File
			// branch of onItemSelected.
			host.playerDialog = new ActionListDialog(context, R.style.Theme_Dialog,
					m_nDialogType, buttonIdx, m_ContentItemData.getTitle(), this);
			host.playerDialog.show();
			
			Window window = host.playerDialog.getWindow();
			if(window == null)
				return;
			
			WindowManager.LayoutParams lp = window.getAttributes();
			// Width comes from AppUtils. The existing gravity comment explains the placement.
			lp.width = AppUtils.getDialogWidth(context);
			window.setAttributes(lp);
			window.setGravity(81); // Bottom, horizontally centered
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Edit menu for the whole list (type 3). It gets the current list through setContentItems and
	 * offers reload, import from gallery, add to playlist and delete.
	 */
	private void showIOSStyleContentEditDialog() {
		try {
			m_nDialogType = 3;
			
			if(host.playerDialog != null) {
				host.playerDialog.dismiss();
				host.playerDialog = null;
			}
			
			// The title is empty here.
			host.playerDialog = new ActionListDialog(context, R.style.Theme_Dialog,
					m_nDialogType, "", this);
			((ActionListDialog) host.playerDialog).setContentItems(m_lstContentItemData);
			host.playerDialog.show();
			
			Window window = host.playerDialog.getWindow();
			if(window == null)
				return;
			
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = AppUtils.getDialogWidth(context);
			window.setAttributes(lp);
			window.setGravity(81);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showIOSStyleContentReloadDialog() {
		try {
			m_nDialogType = 8;
			
			if(host.playerDialog != null) {
				host.playerDialog.dismiss();
				host.playerDialog = null;
			}
			
			host.playerDialog = new ActionListDialog(context, R.style.Theme_Dialog,
					m_nDialogType, getString(R.string.label_content_reload), this);
			
			host.playerDialog.show();
			
			Window window = host.playerDialog.getWindow();
			if(window == null)
				return;
			
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = AppUtils.getDialogWidth(context);
			window.setAttributes(lp);
			window.setGravity(81);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the thumbnail preference (default true). When false, getView hides the thumbnail, new
	 * badge, video mark and duration on every row.
	 */
	private void isShowVideoThumbnail() {
		m_bShowVideoThumbnail = PrefsUtils.getBoolean2(context, "PremiumBox", "VideoThumbDisplay", true);
	}
	
	/**
	 * Row adapter using the view-holder pattern. It reads the fragment's list, mode and type
	 * fields on every call, so a change there shows after notifyDataSetChanged.
	 */
	private class SwipeAdapter extends BaseAdapter {
		private final LayoutInflater m_inflater;
		
		SwipeAdapter() {
			m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// A null list is replaced by an empty one, a reload is started and 0 is returned, so
			// the ListView never reads from null.
			if(m_lstContentItemData == null) {
				m_lstContentItemData = new ArrayList<ContentItemData>();
				refresh();
				return 0;
			}
			return m_lstContentItemData.size();
		}

		@Override
		public Object getItem(int position) {
			return m_lstContentItemData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContentItemHolder holder;

			// A recycled view without a holder tag is inflated again instead of reused.
			if(convertView == null || convertView.getTag() == null) {
				convertView = m_inflater.inflate(R.layout.layout_content_item, parent, false);

				holder = new ContentItemHolder();
				holder.selectedMark = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_select);
				holder.thumb = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_thumb);
				holder.newBadge = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_new_badge);
				holder.videoMark = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_video_mark);
				holder.duration = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_video_duration);
				holder.title = (EllipsizingTextView) convertView.findViewById(R.id.tv_title);
				holder.subTitle = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_info);
				holder.accessoryView = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_edit);
				holder.bottomLine = convertView.findViewById(R.id.v_divider_bottom);

				convertView.setTag(holder);
			} else {
				holder = (ContentItemHolder) convertView.getTag();
			}
			
			// A position past the end of the list, or a null entry, returns the view without
			// binding it.
			if(m_lstContentItemData != null && position < m_lstContentItemData.size()) {
				final ContentItemData data = m_lstContentItemData.get(position);
				if(data == null)
					return convertView;
				
				holder.accessoryView.setImageBitmap(BitmapUtils.readBitmapFromResource(context,
						R.drawable.ic_content_item_info));
				// The info button opens the per-item menu only outside edit mode. In edit mode
				// taps go to clickOnContentItem instead.
				holder.accessoryView.setOnClickListener(v -> {
					if(!m_bEditableState)
						showIOSStyleFileDialog(data);
				});
				
				// Indent the divider while items are checkable
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.bottomLine.getLayoutParams();
				// In edit mode the divider is indented by 20 dp next to the check mark. Otherwise
				// the margin is reset to 0, because recycled rows keep their old margins.
				if(m_bEditableState) {
					holder.selectedMark.setVisibility(View.VISIBLE);
					params.setMargins(AppUtils.dpToPx(context, 20), 0, 0, 0);
				} else {
					holder.selectedMark.setVisibility(View.GONE);
					params.setMargins(0, 0, 0, 0);
				}
				holder.bottomLine.setLayoutParams(params);
				
				// Unchecked rows show the empty mark. Checked rows show red in delete mode and the
				// normal mark otherwise.
				if(data.getIsSelected() == 0) {
					holder.selectedMark.setImageBitmap(BitmapUtils.readBitmapFromResource(context, 
							R.drawable.ic_item_unchecked));
				} else {
					if(m_nType == FILE_LIST_DELETE) {
						holder.selectedMark.setImageBitmap(BitmapUtils.readBitmapFromResource(context,
								R.drawable.ic_item_checked_red));
					} else {
						holder.selectedMark.setImageBitmap(BitmapUtils.readBitmapFromResource(context,
								R.drawable.ic_item_checked));
					}
				}
				
				// The media category decides below whether a row with a thumbnail file shows a
				// duration, and which subtitle form it gets.
				String contentType = StorageHelper.getInstance(context).getMediaCategory(data);
				boolean isM3U8 = BrowserUtils.checkM3u8Extension(data);
				boolean bNewFlag = false;
				if(m_bShowVideoThumbnail) {
					holder.thumb.setVisibility(View.VISIBLE);
					
					final String strThumbPath = data.getThumbnailPath();
					
					bNewFlag = data.getIsNew() == 1;
					if(bNewFlag)
						holder.newBadge.setVisibility(View.VISIBLE);
					else
						holder.newBadge.setVisibility(View.INVISIBLE);
					
					// The video mark and duration are reset first, because a recycled row may
					// still show them from an earlier item. The branches below turn them on again.
					holder.videoMark.setVisibility(View.INVISIBLE);
					holder.duration.setVisibility(View.INVISIBLE);
					
					// Thumbnail choice: an empty path for a non-m3u8 item is passed on to the
					// loader as it is, and an m3u8 item without a thumbnail gets the default video
					// image with its duration. An existing file is loaded as a file URI. Anything
					// else is treated as a MIME category string.
					if(TextUtils.isEmpty(strThumbPath) && !isM3U8) {
						m_thumbnailLoader.displayThumbnail(strThumbPath, holder.thumb, bNewFlag);
					} else if(TextUtils.isEmpty(strThumbPath) && isM3U8) { // Thumbnail is not generated
						// Use default thumbnail
						m_thumbnailLoader.displayThumbnail("drawable://" + R.drawable.img_video_thumbnail, holder.thumb, bNewFlag);
						
						holder.videoMark.setVisibility(View.VISIBLE);
						holder.duration.setVisibility(View.VISIBLE);
						holder.duration.setText(AppUtils.formatElapsedTime(context, (long) data.getDuration()));
					} else {
						// Here the thumbnail path is not empty. If it names an existing file, that
						// file is the thumbnail, and the duration is shown unless the category
						// contains "image".
						File file = new File(strThumbPath);
						if(file.exists()) { // Thumbnail is exist
							m_thumbnailLoader.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(strThumbPath), holder.thumb, bNewFlag);
							
							if(TextUtils.isEmpty(contentType) || !contentType.contains("image")) {
								holder.videoMark.setVisibility(View.VISIBLE);
								holder.duration.setVisibility(View.VISIBLE);
								holder.duration.setText(AppUtils.formatElapsedTime(context, (long) data.getDuration()));
							}
						} else { // Thumbnail for file is not exist
							// The path is a MIME category, matched by substring in the order
							// written, and the first match wins. For example "text/plain" reaches
							// the text icon and "application/vnd.ms-excel" the spreadsheet icon. A
							// category that matches nothing sets no image here.
							if(isM3U8 || strThumbPath.contains("video")) {
								m_thumbnailLoader.displayThumbnail("drawable://" + R.drawable.img_video_thumbnail, holder.thumb, bNewFlag);
								
								holder.videoMark.setVisibility(View.VISIBLE);
								holder.duration.setVisibility(View.VISIBLE);
								holder.duration.setText(AppUtils.formatElapsedTime(context, (long) data.getDuration()));
							} else if(strThumbPath.contains("pdf")) {
								m_thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_file_pdf, holder.thumb, bNewFlag);
							} else if(strThumbPath.contains("audio")) {
								m_thumbnailLoader.displayThumbnail("drawable://" + R.drawable.img_audio_thumbnail, holder.thumb, bNewFlag);
							} else if(strThumbPath.contains("msword")) {
								m_thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_file_doc, holder.thumb, bNewFlag);
							} else if(strThumbPath.contains("wordprocessingml.document")) {
								m_thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_file_doc, holder.thumb, bNewFlag);
							} else if(strThumbPath.contains("application/rtf")) {
								m_thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_file_doc, holder.thumb, bNewFlag);
							} else if(strThumbPath.contains("excel")) {
								m_thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_file_xls, holder.thumb, bNewFlag);
							} else if(strThumbPath.contains("spreadsheetml.sheet")) {
								m_thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_file_xls, holder.thumb, bNewFlag);
							} else if(strThumbPath.contains("ms-powerpoint")) {
								m_thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_file_ppt, holder.thumb, bNewFlag);
							} else if(strThumbPath.contains("presentationml.presentation")) {
								m_thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_file_ppt, holder.thumb, bNewFlag);
							} else if(strThumbPath.contains("text")) {
								m_thumbnailLoader.displayThumbnail("drawable://" + R.drawable.ic_file_txt, holder.thumb, bNewFlag);
							} else if(strThumbPath.contains("image")) {
								// Images show themselves: the MediaStore URI if present, otherwise
								// the first sub-file as a file URI.
								if(!TextUtils.isEmpty(data.getMediaUri()))
									m_thumbnailLoader.displayThumbnail(data.getMediaUri(), holder.thumb, bNewFlag);
								else
									m_thumbnailLoader.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(
											data.getSubFilePaths().get(0)), holder.thumb, bNewFlag);
							}
						}
					}
				} else {
					// With thumbnails turned off, the new badge and video mark are hidden as well.
					holder.thumb.setVisibility(View.GONE);
					
					bNewFlag = false;
					holder.newBadge.setVisibility(View.GONE);
					
					holder.videoMark.setVisibility(View.GONE);
					
					holder.duration.setVisibility(View.GONE);
				}
				
				// Title
				String strTitle = data.getTitle();
				// Appends the first sub-file's extension to the title. The dot must come after the
				// last slash, so for "/a.b/movie" nothing is added, and "/d/clip.mp4" turns title
				// "clip" into "clip.mp4".
				ArrayList<String> subfiles = data.getSubFilePaths();
				if(subfiles != null && subfiles.size() > 0) {
					String subfile = subfiles.get(0);
					int nExt = subfile.lastIndexOf('.');
					// nExt > 0 also skips a dot at index 0.
					if(nExt > 0 && nExt > subfile.lastIndexOf('/')) {
						String extension = subfile.substring(nExt);
						strTitle += extension;
					}
				}
				holder.title.setText(strTitle);
				// The playing item is highlighted only when playback was started from this list.
				// setPlayDataFromContent passes "FromContent" to the player, and the row matches
				// when its hid equals the playing item's hid.
				if(PremiumBoxApplication.getInstance().getCurrentSource().equals("FromContent")) {
					ContentItemData mediaOnPlaying = PremiumBoxApplication.getInstance().getCurrentItem();
					if(mediaOnPlaying == null)
						holder.title.setTextColor(ContextCompat.getColor(context, R.color.BLACK));
					else {
						String hidPlay = mediaOnPlaying.getHid();
						if(TextUtils.isEmpty(hidPlay))
							holder.title.setTextColor(ContextCompat.getColor(context, R.color.BLACK));
						else {
							if(hidPlay.equals(data.getHid()))
								holder.title.setTextColor(ContextCompat.getColor(context, R.color.dialog_button));
							else
								holder.title.setTextColor(ContextCompat.getColor(context, R.color.BLACK));
						}
					}
				} else
					holder.title.setTextColor(ContextCompat.getColor(context, R.color.BLACK));
				
				final String strThumbPath = data.getThumbnailPath();
				// Subtitle: "duration / size / date" for m3u8 items, for items with a non-image
				// thumbnail file, and for items whose category contains "audio". All others show
				// "size / date". For example, an mp3 made by convertToMp3 has thumbnail path
				// "audio", so its duration is shown.
				String strSubTitle = "";
				if(isM3U8) { // m3u8 index file is a playlist for segments
					strSubTitle = AppUtils.formatElapsedTime(context, (long) data.getDuration()) + " / "
							+ AppUtils.formatFileSize(data.getContentSize()) + " / " + data.getCreateDate();
				} else {
					String fileName = strThumbPath;
					if(TextUtils.isEmpty(strThumbPath)) {
						strSubTitle = AppUtils.formatFileSize(data.getContentSize()) + " / " + data.getCreateDate();
					} else {
						File thumbFile = new File(strThumbPath);
						if(thumbFile.exists()) {
							if(!TextUtils.isEmpty(contentType) && contentType.contains("image")) {
								strSubTitle = AppUtils.formatFileSize(data.getContentSize()) + " / " + data.getCreateDate();
							} else {
								// Not image type
								strSubTitle = AppUtils.formatElapsedTime(context, (long) data.getDuration()) + " / "
										+ AppUtils.formatFileSize(data.getContentSize()) + " / " + data.getCreateDate();
							}
						} else {
							// Same category-string reading of the thumbnail path as in the
							// thumbnail choice above.
							if(fileName.contains("audio")) {
								strSubTitle = AppUtils.formatElapsedTime(context, (long) data.getDuration()) + " / "
										+ AppUtils.formatFileSize(data.getContentSize()) + " / " + data.getCreateDate();
							} else {
								strSubTitle = AppUtils.formatFileSize(data.getContentSize()) + " / " + data.getCreateDate();
							}
						}
					}
				}
				holder.subTitle.setText(strSubTitle);
			}

			return convertView;
		}
	}
	
	/**
	 * Scrolls to the playing item by hid. It returns when nothing is playing or the item has no
	 * hid.
	 */
	private void setSelected() {
		ContentItemData mediaOnPlaying = PremiumBoxApplication.getInstance().getCurrentItem();
		if(mediaOnPlaying == null)
			return;
		
		String hid = mediaOnPlaying.getHid();
		if(TextUtils.isEmpty(hid))
			return;
		
		updatePosition(hid);
	}
	
	/**
	 * Public entry point to setSelected, used by SynchronizeContent after a load.
	 */
	public void selectContent() {
		setSelected();
	}
	
	/**
	 * Every action dialog reports here. The host dialog is dismissed first, and the choice is
	 * routed by m_nDialogType. Types 2, 3 and 9 compare the label with string resources, and type
	 * 6 uses the button index.
	 */
	@Override
	public void onItemSelected(int buttonIdx, String btnLabel) {
		host.dismissPlayerDialog();
		switch(m_nDialogType) {
			case 2: // File
				if(btnLabel.equals(getString(R.string.label_convert_to_mp4))) {
					convertToMp4();
				} else if(btnLabel.equals(getString(R.string.label_convert_to_mp3))) {
					showConvertMp3Dialog();
				} else if(btnLabel.equals(getString(R.string.label_open_at))) {
					openAt();
				} else if(btnLabel.equals(getString(R.string.label_rename))) {
					rename();
				} else if(btnLabel.equals(getString(R.string.label_delete))) {
					delete();
				} else if(btnLabel.equals(getString(R.string.label_share))) {
					share();
				}
				break;
			// Reloading needs storage access. From API 23 (M), a missing permission makes this
			// send a broadcast asking for it, and the reload does not start.
			case 3: // Content edit
				// The reload entries of this menu work as in the reload menu (type 8).
				if(btnLabel.equals(getString(R.string.label_content_reload_all))
						|| btnLabel.equals(getString(R.string.label_content_reload_missing))) {
					//If required permission not allowed by user then show permission dialog
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FileOpenUtils.getMissingStoragePermissions(context) != null)
						context.sendBroadcast(new Intent("com.selravik.box.request.storage.permission"));
					else
						reloadContents(btnLabel);
				} else if(btnLabel.equals(getString(R.string.label_read_from_gallery))) {
					readFromGallery();
				} else if(btnLabel.equals(getString(R.string.label_add_to_playlist))){
					addSelectedItemsToPlaylist();
				} else if(btnLabel.equals(getString(R.string.label_delete))) {
					deleteSelectedItems();
				}
				break;
			case 6: // Delete
				// Index 0 is the confirm button. Any other index cancels.
				if(buttonIdx == 0) { //Delete
					deleteContent();
				}
				break;
			case 8: // Content reload
				reloadContents(btnLabel);
				break;
			case 9: // Convert to mp3
				if(btnLabel.equals(getString(R.string.label_delete))) {
					convertToMp3(true);
				} else if(btnLabel.equals(getString(R.string.label_keep))) {
					convertToMp3(false);
				}
				break;
		}
	}
	
	private void reloadContents(String btnLabel) {
		// From API 30 (R) the user picks a directory through a dialog and then the picker. Below
		// that, ReloadContentsTask scans the download directories directly. True means reload all,
		// false means add missing only.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			showReloadDirectoryDialog(btnLabel.equals(getString(R.string.label_content_reload_all)));
		} else {
			AppUtils.executeTask(
					new ReloadContentsTask(this),
					btnLabel.equals(getString(R.string.label_content_reload_all)));
		}
	}
	
	private void readFromGallery() {
		// Same permission check as the reload entries. With access granted, the media picker opens
		// for a result.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FileOpenUtils.getMissingStoragePermissions(context) != null) {
			context.sendBroadcast(new Intent("com.selravik.box.request.storage.permission"));
		} else {
			Intent intent = new Intent(context, MediaPickerActivity.class);
			intent.putExtra("MediaPickerType", 23415);
			intent.setFlags(209715200);
			// The picker type, flags and request code are passed through unchanged. The directory
			// picker uses the same request code.
			startActivityForResult(intent, 28709);
		}
	}
	
	private void addSelectedItemsToPlaylist() {
		// Picks the mode before entering edit mode, so select() and the check-mark colour use it.
		m_nType = FILE_LIST_TO_PLAYLIST;
		showCheck();
	}
	
	private void deleteSelectedItems() {
		m_nType = FILE_LIST_DELETE;
		showCheck();
	}
	
	private void rename() {
		try {
			// An open rename dialog is dismissed before a new one opens.
			if(m_editableDialog != null) {
				m_editableDialog.dismiss();
				m_editableDialog = null;
			}

			// The item that is playing cannot be renamed. When its hid matches, a toast is shown
			// instead of the dialog.
			ContentItemData mediaOnPlaying = PremiumBoxApplication.getInstance().getCurrentItem();
			if(mediaOnPlaying != null) {
				String hidMedia = mediaOnPlaying.getHid();
				if(!TextUtils.isEmpty(hidMedia)) {
					if(hidMedia.equals(m_ContentItemData.getHid())) {
						AppUtils.showToast(context,
								context.getResources().getString(R.string.message_name_cannot_change_during_play), 0);
						return;
					}
				}
			}
			
			// The dialog starts with the current title. Confirm calls renameContent with the
			// entered text, and cancel forgets the target item.
			m_editableDialog = new EditTextDialog(
					context,
					R.style.Theme_EditDialog, getString(R.string.label_rename), m_ContentItemData.getTitle(),
					new EditDialogListener() {
				@Override
				public void onCancel() {
					if(m_editableDialog != null) {
						m_editableDialog.dismiss();
						m_editableDialog = null;
					}
					
					m_ContentItemData = null;
				}
				
				@Override
				public void onConfirm(String fileName) {
					if(m_editableDialog != null) {
						m_editableDialog.dismiss();
						m_editableDialog = null;
					}
					
					renameContent(fileName);
				}
			});
			m_editableDialog.show();
			
			Window window = m_editableDialog.getWindow();
			if(window == null)
				return;
			
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = AppUtils.getDialogWidth(context);
			window.setAttributes(lp);
			window.setGravity(17); // Center
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void openAt() {
		// Opening clears the new flag. The list position is not known here, so the task looks the
		// item up by hid.
		if(m_ContentItemData.getIsNew() == 1) {
			AppUtils.executeTask(
            		new RefreshNewFlagTask(this, true, 0),
            		m_ContentItemData.getHid());
		}
		
		// A MediaStore URI takes priority over the file path when building the URI below.
		String mediaUri = m_ContentItemData.getMediaUri(); // Uri string of MediaStore
		String path = "";
		if(m_ContentItemData.getSubFilePaths() != null && m_ContentItemData.getSubFilePaths().size() > 0) {
			path = m_ContentItemData.getSubFilePaths().get(0); // File path
		}
		
		// The type code comes from the stored content type if present. Otherwise it comes from the
		// path and thumbnail path, and with neither a content type nor a path the method returns.
		int type;
		if(!TextUtils.isEmpty(m_ContentItemData.getContentType())) {
			type = StorageHelper.getInstance(context).getMediaTypeCode(m_ContentItemData.getContentType());
		} else {
			if(TextUtils.isEmpty(path))
				return;
			
			type = StorageHelper.getInstance(context).getFileTypeCode(path, m_ContentItemData.getThumbnailPath());
			// -1 means no match. The MIME category from the path's extension is stored as the
			// thumbnail path and the lookup is repeated.
			if(type == -1) {
				// Check extension via file name instead thumb path
				m_ContentItemData.setThumbnailPath(StorageHelper.getInstance(context).getMimeCategory(path));
				type = StorageHelper.getInstance(context).getFileTypeCode(path, m_ContentItemData.getThumbnailPath());
			}
		}
		
		// Files without a MediaStore URI are shared through the FileProvider authority "<package
		// name>.provider".
		Uri uri;
		if(!TextUtils.isEmpty(mediaUri)) {
			uri = Uri.parse(mediaUri);
		} else {
			uri = FileProvider.getUriForFile(context,
					context.getApplicationContext().getPackageName() + ".provider", new File(path));
		}
		
		// Codes not listed in the switch open nothing.
		switch(type) {
			case 0: // Movie
			case 7: // m3u8
				FileOpenUtils.openVideo(context, uri);
				break;
			case 3:
				FileOpenUtils.openPdf(context, uri);
				break;
			case 1:
				FileOpenUtils.openExcel(context, uri);
				break;
			case 2:
				FileOpenUtils.openWord(context, uri);
				break;
			case 4:
				FileOpenUtils.openImage(context, uri);
				break;
		}
	}
	
	private void delete() {
		try {
			// Confirmation dialog (type 6). Only its index 0 deletes.
			m_nDialogType = 6;
			
			if(host.playerDialog != null) {
				host.playerDialog.dismiss();
				host.playerDialog = null;
			}
			
			host.playerDialog = new ActionListDialog(context, R.style.Theme_Dialog,
					m_nDialogType, "", this);
			host.playerDialog.show();
			
			Window window = host.playerDialog.getWindow();
			if(window == null)
				return;
			
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = AppUtils.getDialogWidth(context);
			window.setAttributes(lp);
			window.setGravity(81);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void deleteContent() {
		// A null target item deletes nothing.
		if(m_ContentItemData == null)
			return;
		
		deleteOneContent(m_ContentItemData);
	}
	
	private void share() {
		// The share text is the download message filled with the item's web URL, or with an empty
		// string when there is none.
		String strOriginURL = m_ContentItemData.getWebURL();
		String strShareURL;
		
		if(TextUtils.isEmpty(strOriginURL)) 
			strShareURL = String.format(getString(R.string.message_sns_video_download), "");
		else
			strShareURL = String.format(getString(R.string.message_sns_video_download), strOriginURL);
		
		// Plain text sent through a chooser titled with the app name.
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/plain");
		email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.label_download));
		email.putExtra(Intent.EXTRA_TEXT, strShareURL);
		  
		startActivity(Intent.createChooser(email, getResources().getText(R.string.app_name)));
	}
	
	private void showConvertMp4Dialog(ContentItemData item) {
		// Reached by tapping an m3u8 item. The item is stored first because convertToMp4 reads
		// m_ContentItemData when the user confirms.
		m_ContentItemData = item;
		
		host.showConfirmDialog(getString(R.string.label_convert_to_mp4),
								getString(R.string.label_convert_mp4_descr), new ButtonListener() {
			
			@Override
			public void onPositive() {
				convertToMp4();
			}
		});
	}
	
	private void convertToMp4() {
		// The m3u8 index sits in its own directory, and the output is that directory path plus
		// ".mp4". For example, "/d/Show/index.m3u8" gives targetPath "/d/Show" and output
		// "/d/Show.mp4".
		String filePathOnIdx = m_ContentItemData.getSubFilePaths().get(0);
		try {
			// A path without any slash makes lastIndexOf return -1 and substring throw, and the
			// catch below logs it.
			String targetPath = filePathOnIdx.substring(0, filePathOnIdx.lastIndexOf("/"));
			final String filePath = targetPath + ".mp4";
			
			File targetFile = new File(filePath);
			// If the output already exists, nothing is converted.
			if(targetFile.exists())
				return;
			
			// The stream options come from configuration, with a default that copies the streams
			// without re-encoding and fixes AAC framing for MP4.
			String command = PremiumBoxApplication.getInstance().getConfigString("m3u8_to_mp4_cmd",
					"-bsf:a aac_adtstoasc -vcodec copy -c copy -crf 50");
			String internalPath = "";
			// From API 30 (R) ffmpeg writes to temp.mp4 in a temporary directory named after the
			// item's hid, and the result is copied into Download through MediaStore. Below, it
			// writes straight to the final path.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				//The content's hid names the temporary directory
				String downloadHid = m_ContentItemData.getHid();
				
				StorageHelper.getInstance(context).ensureDir(new File(StorageHelper.getInstance(context).getTempPath(downloadHid)));
				
				internalPath = StorageHelper.getInstance(context).getTempFilePath(downloadHid, "temp.mp4");
				
				// The input options limit the allowed protocols to the listed ones and let the HLS
				// demuxer open segments with any extension.
				command = "-protocol_whitelist file,tls,tcp,https,crypto -allowed_extensions ALL -i \"" + filePathOnIdx + "\" "
						+ command + " \"" + internalPath + "\"";
			} else {
				command = "-protocol_whitelist file,tls,tcp,https,crypto -allowed_extensions ALL -i \"" + filePathOnIdx + "\" "
						+ command + " \"" + filePath + "\"";
			}
			
			// The callback needs an effectively final copy of the temp path.
			final String filePathConvTemp = internalPath;
			AppUtils.runFfmpegCommandAsync((executionId, returnCode) -> {
				// Runs when ffmpeg finishes. The loading dialog is hidden first, then the return
				// code is checked, where 0 means success.
				host.hideLoadingDialog();
				if(returnCode == 0) {
					try {
						//Change file path of content data in db
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
							// Copies the temp file into Download under the output's file name. A
							// null URI means the copy failed: the temp directory is removed and
							// the segment directory is kept.
							Uri mediaUri = MediaImporter.saveToDownloads(context, new FileInputStream(filePathConvTemp), fileName);
							if(mediaUri == null) {
								StorageHelper.getInstance(context).deleteRecursively(new File(StorageHelper.getInstance(context).getTempPath(m_ContentItemData.getHid())));
								return;
							}
							
							final ContentItemData updatedContentItemData = MediaImporter.queryMediaItem(context,
									mediaUri, m_ContentItemData.getHid(), fileName);
							// Duration, thumbnail, resolution and type are taken from the new
							// MediaStore entry. The size is taken from the temp file before the
							// temp directory is deleted.
							m_ContentItemData.setMediaUri(mediaUri.toString());
							m_ContentItemData.setDuration(updatedContentItemData.getDuration());
							m_ContentItemData.setThumbnailPath(updatedContentItemData.getThumbnailPath());
							m_ContentItemData.setResolution(updatedContentItemData.getResolution());
							m_ContentItemData.setContentType(updatedContentItemData.getContentType());
							m_ContentItemData.setContentSize(StorageHelper.getInstance(
									PremiumBoxApplication.getInstance()).getFileSize(filePathConvTemp));
							// The record is pointed at the .mp4 path and its MediaStore URI.
							DatabaseManager.getInstance(context).updateContentData(m_ContentItemData.getHid(),
									filePath, m_ContentItemData.getMediaUri(), m_ContentItemData.getThumbnailPath(), true);
							StorageHelper.getInstance(context).deleteRecursively(new File(StorageHelper.getInstance(context).getTempPath(m_ContentItemData.getHid())));
						} else {
							// Below API 30 a thumbnail is made from the new file only when the old
							// one is missing. The record gets no MediaStore URI, and a media scan
							// makes the file visible.
							if(!(new File(m_ContentItemData.getThumbnailPath()).exists())) {
								final ContentItemData updatedContentItemData = MediaImporter.createMediaItem(context,
										filePath, m_ContentItemData.getHid());
								m_ContentItemData.setThumbnailPath(updatedContentItemData.getThumbnailPath());
							}
							DatabaseManager.getInstance(context).updateContentData(m_ContentItemData.getHid(),
									filePath, "", m_ContentItemData.getThumbnailPath(), true);
							
							Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							intent.setData(Uri.parse("file://" + filePath));
							context.sendBroadcast(intent);
						}
					} catch(Exception e) {
						// If updating the record throws, the method returns before the segment
						// directory is deleted, so the source stays on disk.
						return;
					}
					
					// After success the directory holding the index and segments is removed, and
					// the list reloads.
					StorageHelper.getInstance(context).deleteRecursively(new File(targetPath));
					
					refresh();
				} else {
					// A failed run removes any partial output at the final path.
					StorageHelper.getInstance(context).deleteFile(new File(filePath));
				}
			}, command);
			
			// The loading dialog is shown after the command has been handed off and is hidden in
			// the callback.
			host.showPurchaseLoading();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showConvertMp3Dialog() {
		try {
			// Type 9 dialog. Its Delete and Keep labels decide whether the source record is
			// replaced.
			m_nDialogType = 9;
			
			if(host.playerDialog != null) {
				host.playerDialog.dismiss();
				host.playerDialog = null;
			}
			
			host.playerDialog = new ActionListDialog(context, R.style.Theme_Dialog,
					m_nDialogType, getString(R.string.label_convert_mp3_descr), this);
			host.playerDialog.show();
			
			Window window = host.playerDialog.getWindow();
			if(window == null)
				return;
			
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = AppUtils.getDialogWidth(context);
			window.setAttributes(lp);
			window.setGravity(81);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void convertToMp3(boolean delete) {
		// The output goes next to the source with the same base name and ".mp3". For example,
		// "/d/clip.mp4" gives "/d/clip.mp3".
		String filePath = m_ContentItemData.getSubFilePaths().get(0);
		// The path needs both a slash and a dot. This substring throws if the dot comes before the
		// last slash or is missing.
		String label = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
		// When the source is kept, the database supplies the title of the new file
		if(!delete) {
			label = DatabaseManager.getInstance(context).getTitle(0, label);
		}
		// When the source is kept, the title from getTitle is used for the file name, so the .mp3
		// may be named differently from the source.
		label += ".mp3";
		final String fileName = label;
		final String strPath = filePath.substring(0, filePath.lastIndexOf("/") + 1) + label;
		
		final File targetFile = new File(strPath);
		// If the output already exists, nothing is converted.
		if(targetFile.exists())
			return;
		
		// A fresh hid names the temporary directory, so it does not collide with the source item's
		// data.
		final String downloadHid = DatabaseManager.getInstance(context).createHid();
		String command = "-i \"" + filePath + "\"";
		// Highest variable-bitrate audio quality, audio streams only.
		command += " -q:a 0 -map a";
		String internalPath = "";
		// From API 30 (R) ffmpeg writes to a temp file that is then copied into Download through
		// MediaStore. Below, it writes straight to strPath.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			StorageHelper.getInstance(context).ensureDir(new File(StorageHelper.getInstance(context).getTempPath(downloadHid)));
			
			internalPath = StorageHelper.getInstance(context).getTempPath(downloadHid) + File.separator + "temp.mp3";
			command  += " \"" + internalPath + "\"";
		} else {
			command  += " \"" + strPath + "\"";
		}
		final String filePathConvTemp = internalPath;
		
		AppUtils.runFfmpegCommandAsync((executionId, returnCode) -> {
			host.hideLoadingDialog();
			if(returnCode == 0) {
				// Delete: the source record is removed and the deletion is broadcast. Keep: the
				// same item object gets a new hid, so addContentData below adds a second record.
				if(delete) {
					ArrayList<ContentItemData> oldContents = new ArrayList<ContentItemData>();
					oldContents.add(m_ContentItemData);
					//Remove content
					DatabaseManager.getInstance(context).deleteContent(oldContents);
					
					Intent intent = new Intent();
					intent.setAction("com.selravik.box.contents.deleted");
					intent.putParcelableArrayListExtra("PlayData", oldContents);
					context.sendBroadcast(intent);
				} else {
					// This hid is different from downloadHid, which only names the temp directory.
					m_ContentItemData.setHid(DatabaseManager.getInstance(context).createHid());
				}
				
				final ArrayList<String> subfiles = new ArrayList<>();
				subfiles.add(strPath);
				
				// The item is repointed at the mp3 and marked new. "audio" goes into both
				// thumbnail path and content type, which getView reads as a category string. The
				// title is the file name without its extension.
				m_ContentItemData.setSubFilePaths(subfiles);
				m_ContentItemData.setIsNew(1);
				m_ContentItemData.setThumbnailPath("audio");
				m_ContentItemData.setContentType("audio");
				m_ContentItemData.setTitle(strPath.substring(strPath.lastIndexOf("/") + 1, strPath.lastIndexOf(".")));
				
				//Add content to database
				//Scan file
				try {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						// A null MediaStore URI removes the temp directory and returns before any
						// record is added.
						Uri mediaUri = MediaImporter.saveToDownloads(context, new FileInputStream(filePathConvTemp), fileName);
						if(mediaUri == null) {
							StorageHelper.getInstance(context).deleteRecursively(new File(StorageHelper.getInstance(context).getTempPath(downloadHid)));
							return;
						}
						m_ContentItemData.setMediaUri(mediaUri.toString());
						// The size is read from the temp file before the temp directory is
						// deleted.
						m_ContentItemData.setContentSize(StorageHelper.getInstance(PremiumBoxApplication.getInstance()).getFileSize(filePathConvTemp));
						StorageHelper.getInstance(context).deleteRecursively(new File(StorageHelper.getInstance(context).getTempPath(downloadHid)));
					} else {
						m_ContentItemData.setContentSize(StorageHelper.getInstance(PremiumBoxApplication.getInstance()).getFileSize(strPath));
					
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						intent.setData(Uri.parse("file://" + strPath));
						context.sendBroadcast(intent);
					}
					
					// Adds the record with an empty date string. Exceptions here are logged, and
					// the list still refreshes.
					DatabaseManager.getInstance(context).addContentData(m_ContentItemData, "");
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				refresh();
				// refresh() is asynchronous, so scrolling to the new item waits a second for the
				// reload.
				m_handler.postDelayed(() -> updatePosition(m_ContentItemData.getHid()), 1000);
			} else {
				// A failed run removes any partial output.
				StorageHelper.getInstance(context).deleteFile(new File(strPath));
			}
		}, command);
		
		host.showPurchaseLoading();
	}
	
	private void clickOnContentItem(int position) {
		// A position past the end of the list throws here before the null check.
		ContentItemData selectedItem = m_lstContentItemData.get(position);
		if(selectedItem == null)
			return;
		
		// In edit mode a tap toggles the selected flag and keeps the shared ContentItemUtils
		// selection in step. Only this row is redrawn, and the Done button state is updated.
		if(m_bEditableState) { // Checkable mode
			if(selectedItem.getIsSelected() == 0) {
				selectedItem.setIsSelected(1);
				
				setDoneButtonClickableState(true);
				
				// Checking an item enables Done directly. Unchecking one makes
				// setDoneButtonClickableState scan for any remaining selection.
				ContentItemUtils.getInstance().addSelectItemData(selectedItem);
			} else {
				selectedItem.setIsSelected(0);
				
				setDoneButtonClickableState(false);
				
				ContentItemUtils.getInstance().removeSelectItemData(selectedItem);
			}
			updateItemAtPosition(position);
		} else {
			// Outside edit mode a tap clears the new flag for this position, then opens or plays
			// the item.
			if(selectedItem.getIsNew() == 1) {
				AppUtils.executeTask(
	            		new RefreshNewFlagTask(this, false, position),
	            		selectedItem.getHid());
			}
			
			setPlayDataFromContent(selectedItem);
		}
	}
	
	/**
	 * Clears an item's new flag in the list and the database, then updates the badges and rows if
	 * something changed. With isAllCheck false it uses the given position. With true it finds the
	 * first item with the hid and acts only if that item is still new.
	 */
	private static class RefreshNewFlagTask extends AsyncTask<String, Void, Boolean> {
		private final WeakReference<ContentFragment> weakReference;
		private final boolean isAllCheck;
		private final int position;
		
		RefreshNewFlagTask(ContentFragment activity, boolean check, int position) {
			weakReference = new WeakReference<>(activity);
			this.isAllCheck = check;
			this.position = position;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			final ContentFragment activity = weakReference.get();
			if(activity == null)
				return;
			
			// False means nothing changed, such as a repeated broadcast for an item already seen,
			// so no redraw happens.
			if(result) {
				activity.setBadge();
				
				activity.setContentAdapter();
			}
			
			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			final String hid = params[0];
            
            ContentFragment activity = weakReference.get();
            if(activity == null)
            	return false;
            
            // The position path always returns true, even when the update throws, so the badges
            // are always recounted.
            if(!isAllCheck) { // Open(Play) an item
            	try {
            		activity.m_lstContentItemData.get(position).setIsNew(0);
            		DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).deleteNewFlagAtContent(hid);
            	} catch(Exception e) {
            		e.printStackTrace();
            	}
            	return true;
            } else { // For all check
                try {
                	for(int i = 0; i < activity.m_lstContentItemData.size(); i++) {
    					// Searching stops at the first matching hid. If that item is not new, the
    					// task returns false.
    					if(activity.m_lstContentItemData.get(i).getHid().equals(hid)) {
    						if(activity.m_lstContentItemData.get(i).getIsNew() == 1) {
    							activity.m_lstContentItemData.get(i).setIsNew(0);
    							
    							DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).deleteNewFlagAtContent(hid);
    							
    							return true;
    						}
    						break;
    					}
    				}
                } catch(Exception e) {
                	e.printStackTrace();
                }
                return false;
            }
		}
	}
	
	/**
	 * true enables Done outright. false enables it if any item is still selected and greys it out
	 * otherwise. For example, unchecking one of two checked items leaves Done enabled.
	 */
	private void setDoneButtonClickableState(boolean bEnable) {
		if(!bEnable) {
			boolean exist = false;
			for(int i = 0; i < m_lstContentItemData.size(); i++) {
				if(m_lstContentItemData.get(i).getIsSelected() == 1) {
					host.setOtherMenuTitleColor(ContextCompat.getColor(context, R.color.COLOR_FF007aff));
					host.setOtherMenuEnabled(true);
					exist = true;
					break;
				}
			}
			if(!exist) {
				host.setOtherMenuTitleColor(ContextCompat.getColor(context, R.color.COLOR_FFc7c7cc));
				host.setOtherMenuEnabled(false);
			}
		} else {
			host.setOtherMenuTitleColor(ContextCompat.getColor(context, R.color.COLOR_FF007aff));
			host.setOtherMenuEnabled(true);
		}
	}
	
	/**
	 * Views of one row, stored as the row's tag so a recycled row skips findViewById.
	 */
	private static class ContentItemHolder {
		RecycleExceptionImageView selectedMark;
		RecycleExceptionImageView thumb;
		RecycleExceptionImageView newBadge;
		RecycleExceptionImageView videoMark;
		StackOverflowExceptionTextView duration;
		EllipsizingTextView title;
		StackOverflowExceptionTextView subTitle;
		RecycleExceptionImageView accessoryView;
		View bottomLine;
	}
	
	/**
	 * Enters edit mode: clears every selected flag and the shared selection, and removes the sort
	 * icon. Done stays greyed out until the first check.
	 */
	private void showCheck() {
		for(int i = 0; i < m_lstContentItemData.size(); i++) {
			m_lstContentItemData.get(i).setIsSelected(0);
		}
		
		// Flipped, not set, so this assumes edit mode is off.
		m_bEditableState = !m_bEditableState;
		
		toolbar.setNavigationIcon(null);
		
		host.setOtherMenuTitle(getString(R.string.label_done));
		host.setOtherMenuTitleColor(ContextCompat.getColor(context, R.color.COLOR_FFc7c7cc));
		host.setOtherMenuEnabled(false);
		
		if(m_adapterContentItemData != null )
			m_adapterContentItemData.notifyDataSetChanged();
		
		ContentItemUtils.getInstance().clearAllContents();
	}
	
	/**
	 * Leaves edit mode: resets the type to -1, restores the sort icon and Edit, and clears the
	 * shared selection. The flag is flipped, so this assumes edit mode is on.
	 */
	private void hideCheck() {
		m_bEditableState = !m_bEditableState;
		m_nType = -1;
		
		toolbar.setNavigationIcon(R.drawable.header_btn_sort);
		
		host.setOtherMenuTitle(getString(R.string.label_edit));
		host.setOtherMenuTitleColor(ContextCompat.getColor(context, R.color.COLOR_FF007aff));
		host.setOtherMenuEnabled(true);
		
		if(m_adapterContentItemData != null )
			m_adapterContentItemData.notifyDataSetChanged();
		
		ContentItemUtils.getInstance().clearAllContents();
	}
	
	/**
	 * Deletes one record synchronously on the calling thread, unlike DeleteContentTask, then
	 * broadcasts and reloads.
	 */
	private void deleteOneContent(final ContentItemData item) {
		if(item == null)
			return;
		
		ArrayList<ContentItemData> lstContentItemData = new ArrayList<ContentItemData>();
		lstContentItemData.add(item);
		
		// A one-item list is built because deleteContent and the broadcast extra both take lists.
		DatabaseManager.getInstance(context).deleteContent(lstContentItemData);

		Intent intent = new Intent();
		intent.setAction("com.selravik.box.contents.deleted");
		intent.putParcelableArrayListExtra("PlayData", lstContentItemData);
		context.sendBroadcast(intent);
		
		refresh();
	}
	
	/**
	 * Scrolls the list to the item with this hid after 10 ms. It scrolls only when the index is at
	 * or past the last visible row or at or before the first. For example, index 30 with rows 0–12
	 * visible scrolls to 30.
	 */
	private void updatePosition(String hid) {
		m_handler.postDelayed(() -> {
            try {
            	// Lists with 0 or 1 items skip the search and select the last row.
            	if(m_lstContentItemData != null && m_lstContentItemData.size() > 1) {
            		int currIdx = -1;
                	String findHid;
                	for(int i = 0; i < m_lstContentItemData.size(); i++) {
                		findHid = m_lstContentItemData.get(i).getHid();
                		if(hid.equals(findHid)) {
                			currIdx = i;
                			break;
                		}
                	}
                	m_adapterContentItemData.notifyDataSetChanged();
            		
            		if(currIdx >= m_lvContent.getLastVisiblePosition()) {
                		m_lvContent.smoothScrollToPosition(currIdx);
                	}
                	if(currIdx <= m_lvContent.getFirstVisiblePosition()) {
                		m_lvContent.smoothScrollToPosition(currIdx);
                	}
            	} else {
                	m_adapterContentItemData.notifyDataSetChanged();
                	m_lvContent.setSelection(m_lvContent.getAdapter().getCount() - 1);
            	}
            } catch(Exception e) {
            	e.printStackTrace();
            }
        }, 10);
	}
	
	/**
	 * Reloads with the current search text. It does nothing while another load runs.
	 */
	private void refresh() {
		if(m_bReloadingContent)
			return;
		
		AppUtils.executeTask(
				new RefreshContentTask(this),
				m_etSearch.getText().toString());
	}
	
	/**
	 * Lighter reload used after edits and broadcasts. Unlike SynchronizeContent, it keeps the old
	 * list visible until the result arrives, shows no panel, and neither restores the selection
	 * nor scrolls.
	 */
	private static class RefreshContentTask extends AsyncTask<String, Void, ArrayList<ContentItemData>> {
		private final WeakReference<ContentFragment> weakReference;
		
		RefreshContentTask(ContentFragment activity) {
			this.weakReference = new WeakReference<ContentFragment>(activity);
		}
		
		@Override
		protected void onPreExecute() {
			// Set before the query so refresh() calls made meanwhile are dropped. The thumbnail
			// preference is read here so the result is drawn with the current setting.
			weakReference.get().m_bReloadingContent = true;
			weakReference.get().isShowVideoThumbnail();
		}
		
		@Override
		protected void onPostExecute(ArrayList<ContentItemData> result) {
			final ContentFragment activity = weakReference.get();
			if(activity == null)
				return;
			
			// The result replaces the list, and the flag is lowered before the badge, title and
			// adapter update.
			activity.m_lstContentItemData = new ArrayList<ContentItemData>(result);
			
			activity.m_bReloadingContent = false;
			
			//Badge
			activity.setBadge();
			
			//Title
			activity.setTitle(activity.m_lstContentItemData.size());
			
			activity.setContentAdapter();
			
			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled() {
			weakReference.get().m_bReloadingContent = false;
			super.onCancelled();
		}
		
		@Override
		protected ArrayList<ContentItemData> doInBackground(String... params) {
			// Same query as SynchronizeContent: search text from params[0], sort from the
			// preference with default 1.
			final int nSort = PrefsUtils.getInt2(PremiumBoxApplication.getInstance(), "PremiumBox", "sort", 1);
			ArrayList<ContentItemData> lstContents = DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).getAllContentDatas(params[0], nSort);
			
			int size = lstContents.size();
			for(int i=0; i<size; i++) {
				ContentItemData item = lstContents.get(i);
				// Missing sizes are filled in the background, only for file-based items.
				// MediaStore items are left as they are.
				if(item.getContentSize() <= 0 && TextUtils.isEmpty(item.getMediaUri())) {
					float fileSize = StorageHelper.getInstance(
										PremiumBoxApplication.getInstance()).getFileSize(item.getSubFilePaths().get(0));
					DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).updateFileSize(item.getHid(), fileSize);
					item.setContentSize(fileSize);
				}
			}
			
			return lstContents;
		}
	}
	
	/**
	 * Opens a tapped item. The type code is worked out as in openAt, m3u8 items (code 7) lead to
	 * the mp4 conversion prompt, and movies and images get a list of matching items to page
	 * through.
	 */
	private void setPlayDataFromContent(ContentItemData item) {
		String mediaUri = item.getMediaUri(); // Uri string of MediaStore
		String path = "";
		if(item.getSubFilePaths() != null && item.getSubFilePaths().size() > 0) {
			path = item.getSubFilePaths().get(0); // File path
		}
		
		// The type code comes from the stored content type, or from the path and thumbnail path.
		// With neither a content type nor a path, nothing opens.
		int type;
		if(!TextUtils.isEmpty(item.getContentType())) {
			type = StorageHelper.getInstance(context).getMediaTypeCode(item.getContentType());
		} else {
			if(TextUtils.isEmpty(path))
				return;
			
			type = StorageHelper.getInstance(context).getFileTypeCode(path, item.getThumbnailPath());
			if(type == -1) {
				// Check extension via file name instead thumb path
				item.setThumbnailPath(StorageHelper.getInstance(context).getMimeCategory(path));
				type = StorageHelper.getInstance(context).getFileTypeCode(path, item.getThumbnailPath());
			}
		}

		// An m3u8 item is not played here. The user is asked to convert it to mp4.
		if(type == 7) { // If file is m3u8 type
			showConvertMp4Dialog(item);
			return;
		}
		
		// Collect the contents that are played together with the selected one
		ArrayList<ContentItemData> lstData = new ArrayList<ContentItemData>();
		int curIdx = -1; // Index of the last added item
		// Stays 0 if the tapped item is not found.
		int nCurIdx = 0;
		
    	int typeFile;
    	boolean bAddable;
    	ContentItemData playingItem;
		String strThumbPath;
		boolean isFileExist;
        for(int i = 0; i < m_lstContentItemData.size(); i++) {
        	playingItem = m_lstContentItemData.get(i);
        	
        	strThumbPath = playingItem.getThumbnailPath();
			// Items without a thumbnail path get a category string, the MediaStore content type or
			// the MIME category of their file, and it is stored back into the item. Items with no
			// category are left out.
			if(TextUtils.isEmpty(strThumbPath)) { // Content downloaded by user
				if(!TextUtils.isEmpty(playingItem.getMediaUri()))
					strThumbPath = playingItem.getContentType();
				else
					strThumbPath = StorageHelper.getInstance(context).getMimeCategory(playingItem.getSubFilePaths().get(0));
				// A blank category leaves the item out before it is checked against the tapped
				// type.
				if(TextUtils.isEmpty(strThumbPath))
					continue;
				
				playingItem.setThumbnailPath(strThumbPath);
			}
			bAddable = false;
			typeFile = -1;
			// A thumbnail path naming a real file means a real thumbnail, and the item's kind then
			// comes from its type code. Otherwise the path is a category string matched by
			// substring.
			isFileExist = new File(strThumbPath).exists();
			if(isFileExist) {
				if(!TextUtils.isEmpty(playingItem.getContentType()))
					typeFile = StorageHelper.getInstance(context).getMediaTypeCode(playingItem.getContentType());
				else
					typeFile = StorageHelper.getInstance(context).getFileTypeCode(
										playingItem.getSubFilePaths().get(0), strThumbPath);
			}
			
			// Picks which items join the list, by the tapped type. For movies, items with
			// thumbnails join unless their code is 4, and category strings join if they contain
			// "audio" or "video". For documents, items with real thumbnail files are skipped.
			switch(type) {
				case 0: // Movie
					if(isFileExist) {
						if(typeFile != 4) {
							bAddable = true;
						}
					} else {
						if(strThumbPath.contains("audio") || strThumbPath.contains("video"))
							bAddable = true;
					}
					break;
				// Document lists are built but not passed on. The switch below opens only the
				// tapped file for these types.
				case 3: // Pdf
					if(isFileExist)
						continue;
					if(strThumbPath.contains("pdf"))
						bAddable = true;
					break;
				case 2: // Word
					if(isFileExist)
						continue;
					if(strThumbPath.contains("msword") || strThumbPath.contains("wordprocessingml.document") || strThumbPath.contains("application/rtf"))
						bAddable = true;
					break;
				case 1: // Excel
					if(isFileExist)
						continue;
					if(strThumbPath.contains("excel") || strThumbPath.contains("spreadsheetml.sheet"))
						bAddable = true;
					break;
				case 5: // Powerpoint
					if(isFileExist)
						continue;
					if((strThumbPath.contains("ms-powerpoint") || strThumbPath.contains("presentationml.presentation")))
						bAddable = true;
					break;
				case 6: // Text
					if(isFileExist)
						continue;
					if(strThumbPath.contains("text"))
						bAddable = true;
					break;
				// Images with a thumbnail file join unless their code is 0 or 7. Category strings
				// join if they contain "image".
				case 4: // Image
					if(isFileExist) {
						if(typeFile != 0 && typeFile != 7)
							bAddable = true;
					} else {
						if(strThumbPath.contains("image"))
							bAddable = true;
					}
					break;
			}
			
			if(bAddable) {
				lstData.add(playingItem);
				curIdx++;
			}
			
			// curIdx counts the items added so far. For example, with [video A, pdf B, video C]
			// and C tapped as a movie, A is index 0, B is skipped, and C is index 1, so playback
			// starts at 1.
			if(playingItem.getHid().equals(item.getHid())) {
				nCurIdx = curIdx;
			}
        }
		
		// Movies play in MediaPlayerActivity with the filtered list and start index. Images open
		// in the image viewer. Both read the list from ContentItemUtils. Documents open only the
		// tapped file.
		switch(type) {
			// Movies: the tapped item becomes the application's current item and a selection
			// broadcast goes out. The list goes to ContentItemUtils, and the player starts at
			// nCurIdx.
			case 0:
				try {
					PremiumBoxApplication.getInstance().setCurrentItem(item);
					context.sendBroadcast(new Intent("com.selravik.box.select.content"));
					
					ContentItemUtils.getInstance().setItems(lstData);
					Intent intent = new Intent(context, MediaPlayerActivity.class);
					intent.putExtra("PlayIdx", nCurIdx);
					// The player gets "FromContent", the value getView compares with the current
					// source to highlight the playing row.
					intent.putExtra("PlayFrom", "FromContent");
					startActivity(intent);
				} catch(Exception e) {
					e.printStackTrace();
				}
				break;
			case 4:
				try {
					ContentItemUtils.getInstance().setItems(lstData);
					Intent intent = new Intent(context, ImageViewerActivity.class);
					intent.putExtra("PlayIdx", nCurIdx);
					startActivity(intent);
				} catch(Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				try {
					// Documents open by URI in an external app, using the MediaStore URI or the
					// FileProvider path as in openAt.
					Uri uri;
					if(!TextUtils.isEmpty(mediaUri)) {
						uri = Uri.parse(mediaUri);
					} else {
						uri = FileProvider.getUriForFile(context,
								context.getApplicationContext().getPackageName() + ".provider", new File(path));
					}
					FileOpenUtils.openPdf(context, uri);
				} catch(Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				try {
					Uri uri;
					if(!TextUtils.isEmpty(mediaUri)) {
						uri = Uri.parse(mediaUri);
					} else {
						uri = FileProvider.getUriForFile(context,
								context.getApplicationContext().getPackageName() + ".provider", new File(path));
					}
					FileOpenUtils.openExcel(context, uri);
				} catch(Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					Uri uri;
					if(!TextUtils.isEmpty(mediaUri)) {
						uri = Uri.parse(mediaUri);
					} else {
						uri = FileProvider.getUriForFile(context,
								context.getApplicationContext().getPackageName() + ".provider", new File(path));
					}
					FileOpenUtils.openWord(context, uri);
				} catch(Exception e) {
					e.printStackTrace();
				}
				break;
			case 5:
				try {
					Uri uri;
					if(!TextUtils.isEmpty(mediaUri)) {
						uri = Uri.parse(mediaUri);
					} else {
						uri = FileProvider.getUriForFile(context,
								context.getApplicationContext().getPackageName() + ".provider", new File(path));
					}
					FileOpenUtils.openPowerPoint(context, uri);
				} catch(Exception e) {
					e.printStackTrace();
				}
				break;
			case 6:
				try {
					Uri uri;
					if(!TextUtils.isEmpty(mediaUri)) {
						uri = Uri.parse(mediaUri);
					} else {
						uri = FileProvider.getUriForFile(context,
								context.getApplicationContext().getPackageName() + ".provider", new File(path));
					}
					FileOpenUtils.openText(context, uri);
				} catch(Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}
	
	/**
	 * Renames the target item's file and record. An empty name or the current title does nothing,
	 * and getTitle supplies the title actually used.
	 */
	public void renameContent(String name) {
		if(TextUtils.isEmpty(name) || m_ContentItemData.getTitle().equals(name))
			return;
		
		// strTitle may be different from the name entered. It is the title stored and broadcast.
		String strTitle = DatabaseManager.getInstance(context).getTitle(0, name);
		boolean isM3U8 = BrowserUtils.checkM3u8Extension(m_ContentItemData);
		String srcPath = m_ContentItemData.getSubFilePaths().get(0);
		String destPath = "";
		String indexPath;
		// For an m3u8 item the whole directory holding the index is renamed. "/d/Old/index.m3u8"
		// renamed to "New" moves "/d/Old" to "/d/New" and stores "/d/New/index.m3u8".
		if(isM3U8) {
			// m3u8 contents are renamed as a directory
			File indexFile = new File(srcPath);
			// An empty or missing index leaves both destPath and indexPath empty.
			if(indexFile.length() > 0 && indexFile.isFile()) {
				srcPath = indexFile.getParent();
				destPath = srcPath.substring(0, srcPath.lastIndexOf("/") + 1) + strTitle;
				indexPath = destPath + "/index.m3u8";
			} else {
				indexPath = "";
			}
		} else {
			// Other files keep their extension. Renaming "/d/clip.mp4" to "trip" moves it to
			// "/d/trip.mp4".
			String extension = srcPath.substring(srcPath.lastIndexOf("."));
			destPath = srcPath.substring(0, srcPath.lastIndexOf("/") + 1) + strTitle + extension;
			indexPath = "";
		}
		
		boolean bRenamed = false;
		// MediaStore items are renamed through MediaImporter. m3u8 items with a MediaStore URI are
		// not renamed at all.
		if(!TextUtils.isEmpty(m_ContentItemData.getMediaUri())) {
			if(isM3U8)
				return;
			
			String extension = srcPath.substring(srcPath.lastIndexOf("."));
			bRenamed = MediaImporter.renameMedia(context, m_ContentItemData.getMediaUri(), strTitle + extension);
		} else {
			try {
				bRenamed = StorageHelper.getInstance(context).moveFile(new File(srcPath), new File(destPath));
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		
		// If the rename failed, the record and list are left as they are.
		if(!bRenamed)
			return;
		
		// The record gets the new path (the index path for m3u8) and the new title. The broadcast
		// carries hid and title so other screens can update.
		if(isM3U8)
			DatabaseManager.getInstance(context).updateContentFilePath(m_ContentItemData.getHid(), indexPath);
		else
			DatabaseManager.getInstance(context).updateContentFilePath(m_ContentItemData.getHid(), destPath);
		DatabaseManager.getInstance(context).updateContentItemTitle(m_ContentItemData.getHid(), strTitle);
		
		Intent intent = new Intent();
		intent.setAction("com.selravik.box.rename.content");
		intent.putExtra("hid", m_ContentItemData.getHid());
		intent.putExtra("title", strTitle);
		context.sendBroadcast(intent);
		
		// Cleared once used, as the rename dialog's cancel does.
		m_ContentItemData = null;
		
		refresh();
	}
	
	/**
	 * Receives broadcasts that refresh the content list or its new flags.
	 */
	private final BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
		// Five of the registered actions trigger refresh(). The new-flag action clears one item's
		// flag by the "ContentHid" extra, and any other action is ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null) {
				String action = intent.getAction();
				// The negated checks mean refresh() runs in the else branch below.
				if(!"com.selravik.box.refresh.content.list".equals(action)
						&& !"com.selravik.box.downloadtask.complete".equals(action)
						&& !"com.selravik.box.device.regist.success".equals(action)
						&& !"com.selravik.box.did.purchase.hide.advertisement".equals(action)
						&& !"com.selravik.box.refresh.playlist.detail".equals(action)) {
					// Uses the by-hid search, because the broadcast carries no list position.
					if("com.selravik.box.refresh.new.flag".equals(action)) {
						final String hid = intent.getStringExtra("ContentHid");
						
						AppUtils.executeTask(
			            		new RefreshNewFlagTask(ContentFragment.this, true, 0),
			            		hid);
					}
				} else {
					refresh();
				}
			}
		}
	};
	
	/**
	 * Safe to call before the badge exists or when the host is not MainActivity.
	 */
	public void hideBadgeView() {
		if(host instanceof MainActivity && ((MainActivity) host).filesBadge != null)
			((MainActivity) host).filesBadge.setVisible(false);
	}
	
	/**
	 * A count of 0 or less clears the launcher badge instead of setting it.
	 */
	public void setApplicationBadge(Context context, int badgeCount) {
		if(badgeCount > 0)
			BadgeUtils.setBadge(context, badgeCount);
		else
			BadgeUtils.clearBadge(context);
	}
	
	/* Set visibility of Content Reloading notification panel */
	private void setContentReloading(boolean reloading) {
		// Besides the panel, this sets the application-wide reload status, which Edit, sort and
		// setContentList check. Every task that sets it clears it again in onPostExecute or
		// onCancelled.
		m_llytLoadingPanelWaiting.setVisibility(reloading ? View.VISIBLE : View.GONE);
		PremiumBoxApplication.getInstance().setContentReloadingStatus(reloading);
	}
	
	/**
	 * Progress dialog for the move task. It is also the Cancellable source, and the task returns
	 * false if the dialog is gone when an item fails.
	 */
	private MovingFilesDialog m_dialogMovingFiles;
	/**
	 * Checked between files by moveFilesTo and moveFileTo, so cancel() takes effect at the next
	 * file.
	 */
	private MoveContentsAboveRTask m_MovingFileTask;
	
	private void showFileProcessingDialog(String title) {
		try {
			// A second call while the dialog is showing keeps the existing dialog.
			if(m_dialogMovingFiles != null && m_dialogMovingFiles.isShowing())
				return;
			
			m_dialogMovingFiles = new MovingFilesDialog(context, R.style.Theme_Dialog, title, false, this);
			// Back cannot dismiss it. The move can only stop through its cancel control, which
			// calls cancel().
			m_dialogMovingFiles.setCancelable(false);
			m_dialogMovingFiles.show();
			
			Window window = m_dialogMovingFiles.getWindow();
			if(window == null)
				return;
			
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = AppUtils.getDialogWidth(context);
			window.setAttributes(lp);
			window.setGravity(17);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void hideFileProcessingDialog() {
		if(m_dialogMovingFiles != null) {
			m_dialogMovingFiles.dismiss();
			m_dialogMovingFiles = null;
		}
	}
	
	/**
	 * Called from the moving dialog. Cancels the task with interruption, and the copy helpers stop
	 * at their next isCancelled check.
	 */
	@Override
	public void cancel() {
		m_MovingFileTask.cancel(true);
	}
	
	private void moveFilesAboveR() {
		// The task is kept in a field because cancel() and the copy helpers need it.
		m_MovingFileTask = new MoveContentsAboveRTask();
		AppUtils.executeTask(m_MovingFileTask);
	}
	
	/**
	 * One-time move of content from the old folders into Download. The old folders are the app's
	 * folder at the root of primary external storage and the app-specific directory on secondary
	 * storage. Progress is posted to the dialog with runOnUiThread, and the moved flag is stored
	 * only when the task returns true.
	 */
	private class MoveContentsAboveRTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			showFileProcessingDialog(getString(R.string.string_files_moving_android_11));
			
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// With a true result, onResume stops starting the move.
			if(result) {
				PrefsUtils.setBoolean(context, "PremiumBox", "content_moved_r", true);
			}
			
			hideFileProcessingDialog();
			
			// Reloads after the move because record paths have changed.
			refresh();
			
			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays true unless a failed item finds the dialog gone, so individual failures do not
			// block the flag.
			Boolean isMove = true;
			//Get PremiumBox folder on external storage
			final String strPath = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + "PremiumBox";
			// Old primary location: the app's folder at the root of external storage.
			File beforePboxDir = new File(strPath);
			
			String strExPath = null;
			File beforePboxDirExt = null;
			// The secondary old location is the second external files directory, used only when
			// StorageHelper reports secondary storage.
			if(StorageHelper.getInstance(context).hasSecondaryStorage()) {
				File[] externalFilesDir = context.getExternalFilesDirs(null);
				
				// getExternalFilesDirs can hold null for a volume that is not mounted, so index 1
				// is checked for null as well as for presence.
				strExPath = (externalFilesDir.length > 1 && externalFilesDir[1] != null) ? 
						externalFilesDir[1].getAbsolutePath() : null;
				beforePboxDirExt = strExPath != null ? new File(strExPath) : null;
			}
			
			// With neither old folder present nothing is moved and true is returned, so the flag
			// is stored and the check does not repeat.
			if((beforePboxDirExt != null && beforePboxDirExt.exists()) 
					|| beforePboxDir.exists()) {
				// Sort of content list
				final int nSort = PrefsUtils.getInt2(context, "PremiumBox", "sort", 1);
                // Get content items from DB
                ArrayList<ContentItemData> lstContents = DatabaseManager.getInstance(context).getAllContentDatas(
                										m_etSearch.getText().toString(), nSort);
                // With no records the old folders are simply deleted.
                if(lstContents.size() <= 0) {
                	StorageHelper.getInstance(context).deleteRecursively(beforePboxDir); //Remove old directory
                	StorageHelper.getInstance(context).deleteRecursively(beforePboxDirExt); //Remove old directory
                	return isMove;
                }
                
				// The dialog's total is the number of records, and each record counts once:
				// already moved, missing, moved, or failed.
				host.runOnUiThread(() -> m_dialogMovingFiles.setTotal(lstContents.size()));
				
				// Create new directory
				final String afPboxPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
						+ File.separator + "PremiumBox";
				// New primary location: the app's folder inside the public Download directory.
				StorageHelper.getInstance(context).ensureDir(new File(afPboxPath));
				
				String afPboxPathExt = null;
				
				// The secondary volume's root is found by cutting its app-specific path at
				// "/Android/data/". For example, "/storage/X/Android/data/pkg/files" gives
				// "/storage/X/Download/" plus the folder name.
				File[] externalFilesDir = context.getExternalFilesDirs(null);
				afPboxPathExt = (externalFilesDir.length > 1 && externalFilesDir[1] != null) ? 
						externalFilesDir[1].getAbsolutePath() : null;
				if(afPboxPathExt != null) {
					// indexOf returns -1 if the path has no "/Android/data/", and substring then
					// throws.
					afPboxPathExt = afPboxPathExt.substring(0, afPboxPathExt.indexOf("/Android/data/")) + File.separator
							+ "Download" + File.separator + "PremiumBox";
				}
				
				if(afPboxPathExt != null) {
					// Create directory
					StorageHelper.getInstance(context).ensureDir(new File(afPboxPathExt));
				}
				
				String strSrcPath = "";
				ContentItemData item;
				for(int i = 0; i < lstContents.size(); i++) {
					item = lstContents.get(i);
					
					try {
						// Items already under either new folder only count toward progress.
						if(item.getSubFilePaths().get(0).contains(afPboxPath) ||
								(afPboxPathExt != null && item.getSubFilePaths().get(0).contains(afPboxPathExt))) { // File path is included on "Download/PremiumBox"
                			host.runOnUiThread(() -> m_dialogMovingFiles.incrementProgress());
                		} else {
                			String savePath;
                			// Files from the secondary old folder go to the secondary Download
                			// folder when it exists. Everything else goes to the primary one.
                			if(strExPath != null && afPboxPathExt != null && item.getSubFilePaths().get(0).contains(strExPath))
                				savePath = afPboxPathExt;
                			else
                				savePath = afPboxPath;
                			
                			File objFrom = new File(item.getSubFilePaths().get(0));
                			// A missing source only counts toward progress, and its record is not
                			// changed.
                			if(!objFrom.exists()) {
                				host.runOnUiThread(() -> m_dialogMovingFiles.incrementProgress());
                			} else {
                				// m3u8 items become a directory named after the title, with their
                				// files copied into it. Other files move to the title plus the
                				// original extension. The source is deleted afterwards in either
                				// case.
                				if(BrowserUtils.checkM3u8Extension(item)) {
                					strSrcPath = savePath + File.separator + item.getTitle();
									File objTo = new File(strSrcPath); //Create new directory
									StorageHelper.getInstance(context).ensureDir(objTo);

	                				moveFilesTo(item, objFrom, objTo); //Copy files
                				} else { // Other files
                					// A name without a dot gets no extension.
                					int nExt = objFrom.getName().lastIndexOf(".");
                					String extension = "";
                					if(nExt > -1) {
                						extension = objFrom.getName().substring(nExt);
                					}
                					strSrcPath = savePath + File.separator + item.getTitle() + extension;
									File objTo = new File(strSrcPath);
									
									moveFileTo(item, objFrom, objTo);
                				}
                				
                				//Delete source files
								if(BrowserUtils.checkM3u8Extension(item))
									StorageHelper.getInstance(context).deleteRecursively(objFrom);
								else
									StorageHelper.getInstance(context).deleteFile(objFrom);
                			}
                		}
					} catch(Exception e) {
						// A failed item counts toward progress, but if the dialog is already gone
						// the task stops and returns false.
						if(m_dialogMovingFiles == null)
							return false;
						
						host.runOnUiThread(() -> m_dialogMovingFiles.incrementProgress());
					}
				}
				
				// The old folders are removed after every record has been handled.
				StorageHelper.getInstance(context).deleteRecursively(beforePboxDir); //Remove old directory
				StorageHelper.getInstance(context).deleteRecursively(beforePboxDirExt); //Remove old directory
			}
			
			return isMove;
		}
	}
	
	private void moveFilesTo(ContentItemData item, File srcFile, File destFile) throws IOException {
		// Acts only when both source and destination are directories. Otherwise nothing is moved
		// and the record is not changed.
		if(srcFile.isDirectory() && destFile.isDirectory()) {
			// A cancelled task stops before touching the thumbnail or the record.
			if(m_MovingFileTask.isCancelled())
				return;
			
			File[] files = srcFile.listFiles();
			
			// A thumbnail that is a real file moves into the app's thumbnail directory under the
			// same name, and the item keeps the new path.
			String filePath = item.getThumbnailPath();
			if(!TextUtils.isEmpty(filePath)) {
				File temp = new File(filePath);
				// The double negative means the file exists and is a regular file.
				if(!(!temp.isFile() || !temp.exists())) {
					String name = filePath.substring(filePath.lastIndexOf("/") + 1);
					File targetFile = new File(StorageHelper.getInstance(context).getThumbPath(name));
					StorageHelper.getInstance(context).moveFileTo(temp, targetFile);
					//Update thumb path
					item.setThumbnailPath(targetFile.getAbsolutePath());
				}
			}
			// The record is repointed at the new index before the files are copied, and it gets no
			// MediaStore URI.
			DatabaseManager.getInstance(context).updateContentData(item.getHid(),
					destFile.getAbsolutePath() + "/index.m3u8", "", item.getThumbnailPath(), false);
			
			// Only regular files are copied. Subdirectories are skipped, and a null item makes
			// moveFileTo plain-copy each one.
			for(File file : files) {
				if(file.isFile())
					moveFileTo(null, file, new File(destFile.getPath() + File.separator + file.getName()));
			}
		}
	}
	
	private void moveFileTo(ContentItemData item, File srcFile, File destFile) throws IOException {
		// Missing sources, directory sources and directory destinations are skipped.
		if(!srcFile.exists() || srcFile.isDirectory() || destFile.isDirectory())
			return;
		
		if(m_MovingFileTask.isCancelled())
			return;
		
		// Files inside an m3u8 directory come with a null item. They are copied without any record
		// or dialog update, and the caller deletes the source directory afterwards.
		if(item == null) {
			StorageHelper.getInstance(context).copyFile(srcFile, destFile);
			return;
		}
		
		// The dialog shows the destination name without its extension.
		host.runOnUiThread(() -> m_dialogMovingFiles.setFileName(
									StorageHelper.getInstance(context).stripExtension(destFile.getName())));
		
		StorageHelper.getInstance(context).moveFileTo(srcFile, destFile);
		
		String filePath = item.getThumbnailPath();
		if(!TextUtils.isEmpty(filePath)) {
			File temp = new File(filePath);
			if(!(!temp.isFile() || !temp.exists())) {
				String name = filePath.substring(filePath.lastIndexOf("/") + 1);
				File targetFile = new File(StorageHelper.getInstance(context).getThumbPath(name));
				StorageHelper.getInstance(context).moveFileTo(temp, targetFile);
				//Update thumb path
				item.setThumbnailPath(targetFile.getAbsolutePath());
			}
		}
		// The record gets the new path, no MediaStore URI and the moved thumbnail, and the dialog
		// counts one more item.
		DatabaseManager.getInstance(context).updateContentData(item.getHid(),
				destFile.getAbsolutePath(), "", item.getThumbnailPath(), false);
		host.runOnUiThread(() -> m_dialogMovingFiles.incrementProgress());
	}
	
	/**
	 * Adds every file of the internal and external storage directories as content.
	 * @param context : context
	 */
	public void synchronizeAllContentsOnInstall(Context context) {
		// Lists the top-level entries of the primary and secondary download directories, sorts
		// each list oldest first by modification time, and imports every non-empty entry through
		// updateContent. If both listings are empty or null, nothing is imported.
		String strPath = StorageHelper.getInstance(context).getDownloadPath();
		File librarySort = new File(strPath);
		File[] inFiles = librarySort.listFiles();

		String strPathEx = StorageHelper.getInstance(context).getSecondaryDownloadPath();
		File libraryExSort = new File(strPathEx);
		File[] exFiles = libraryExSort.listFiles();
		// listFiles gives null for a directory that does not exist or cannot be read, and that
		// counts as empty.
		if ((inFiles == null || inFiles.length <= 0) && (exFiles == null || exFiles.length <= 0)) {
			return;
		}

		if (inFiles != null && inFiles.length > 0) {
			// The primary entries are all imported before the secondary ones. Sorting happens
			// within each list, not across both.
			Arrays.sort(inFiles, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
			for (File inFile : inFiles) {
				if (inFile.exists() && inFile.length() > 0) {
					updateContent(context, inFile);
				}
			}
		}

		if (exFiles != null && exFiles.length > 0) {
			Arrays.sort(exFiles, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
			for (File exFile : exFiles) {
				if (exFile.exists() && exFile.length() > 0) {
					updateContent(context, exFile);
				}
			}
		}
	}

	// Add missing contents only
	public void synchronizeMissingContents(Context context) {
		// Imports only those entries of both download directories that no record already points
		// to, oldest first across both directories.
		String strPath = StorageHelper.getInstance(context).getDownloadPath();
		File librarySort = new File(strPath);
		File[] inFiles = librarySort.listFiles();

		String strPathEx = StorageHelper.getInstance(context).getSecondaryDownloadPath();
		File libraryExSort = new File(strPathEx);
		File[] exFiles = libraryExSort.listFiles();

		if ((inFiles == null || inFiles.length <= 0) && (exFiles == null || exFiles.length <= 0)) {
			return;
		}

		// Collects unmatched entries from both directories so they can be sorted together before
		// import.
		ArrayList<File> missedFiles = new ArrayList<File>();

		final int nSort = PrefsUtils.getInt2(context, "PremiumBox", "sort", 1);
		// All records, with no search filter, in the preference's sort order.
		ArrayList<ContentItemData> contents = DatabaseManager.getInstance(
				context).getAllContentDatas("", nSort);

		//Internal files
		String strTitle = "";
		File reFile = null;
		boolean isFind = false;
		if(inFiles != null) {
			for(File inFile : inFiles) {
				if (inFile.exists() && inFile.length() > 0) {
					strTitle = inFile.getName();
					String strPath1 = inFile.getAbsolutePath();
					String parentPath = inFile.getParent();
					// The temp and thumbnail folders are never content. updateContent also skips
					// "albumlist".
					if(strTitle.equals(".temp") || strTitle.equals(".thumb")) {
						continue;
					} else {
						// The comparison uses the path the entry would have after updateContent
						// renames it to its sanitized name. For example, a file whose name
						// sanitizing changes is matched by its new path.
						strTitle = StorageHelper.getInstance(context).sanitizeFileName(strTitle);
						if(!inFile.getName().equalsIgnoreCase(strTitle))
							strPath1 = parentPath + "/" + strTitle;
						
						isFind = false;
						for(ContentItemData content : contents) {
							String contentPath = content.getSubFilePaths().get(0);
							// An entry matches when a record's first sub-file path is exactly this
							// path.
							if(contentPath.equals(strPath1)) {
								isFind = true;
								break;
							}
						}

						if (!isFind) {
							reFile = inFile;
							missedFiles.add(reFile);
						}
					}
				}
			}
		}

		//External files
		strTitle = "";
		// The same matching as above, for the secondary download directory.
		reFile = null;
		isFind = false;
		if(exFiles != null) {
			for(File exFile : exFiles) {
				if (exFile.exists() && exFile.length() > 0) {
					strTitle = exFile.getName();
					String strPath1 = exFile.getAbsolutePath();
					String parentPath = exFile.getParent();
					if(strTitle.equals(".temp") || strTitle.equals(".thumb")) {
						continue;
					} else {
						strTitle = StorageHelper.getInstance(context).sanitizeFileName(strTitle);
						if(!exFile.getName().equalsIgnoreCase(strTitle))
							strPath1 = parentPath + "/" + strTitle;
						
						isFind = false;
						for(ContentItemData content : contents) {
							String contentPath = content.getSubFilePaths().get(0);
							if(contentPath.equals(strPath1)) {
								isFind = true;
								break;
							}
						}

						if (!isFind) {
							reFile = exFile;
							missedFiles.add(reFile);
						}
					}
				}
			}
		}

		// Nothing missing means nothing is imported.
		File[] importFiles = missedFiles.toArray(new File[missedFiles.size()]);
		if (importFiles.length > 0) {
			// Sorted oldest first across both directories, then each still existing, non-empty
			// file is imported.
			Arrays.sort(importFiles, (file1, file2) -> Long.compare(file1.lastModified(), file2.lastModified()));
		} else {
			return;
		}

		for (File reFile1 : importFiles) {
			if (reFile1.exists() && reFile1.length() > 0) {
				updateContent(context, reFile1);
			}
		}
	}

	/**
	 * Turns one directory entry into a database record. The name is sanitized first, and a
	 * directory holding index.m3u8 becomes an m3u8 item. Other files become media or document
	 * items by extension, and the record is dated by the file's modification time.
	 */
	private static void updateContent(Context context, File rootFile) {
		if (context == null || rootFile == null || !rootFile.exists())
			return;

		String strTitle = rootFile.getName();
		String strPath = rootFile.getAbsolutePath();
		String parentPath = rootFile.getParent();
		// The temp and thumbnail folders and "albumlist" are skipped.
		if (strTitle.equals(".temp") || strTitle.equals(".thumb") || strTitle.equals("albumlist"))
			return;

		try {
			// If the sanitized name differs apart from letter case, the entry is renamed on disk
			// and a media scan is sent for the new path. A difference in case alone leaves the
			// original name.
			strTitle = StorageHelper.getInstance(context).sanitizeFileName(strTitle);
			// Any failure during the rename logs and returns, so the entry is not imported.
			if (!rootFile.getName().equalsIgnoreCase(strTitle)) {
				StorageHelper.getInstance(context).moveFile(rootFile,
						new File(parentPath, strTitle));
				strPath = parentPath + "/" + strTitle;
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.parse("file://" + strPath));
				context.sendBroadcast(intent);
			} else {
				strTitle = rootFile.getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		int isM3U8 = 0;
		float duration = 0;
		// Only a directory with more than one entry, including "index.m3u8", is treated as m3u8.
		// Its duration is parsed from that index.
		if (rootFile.isDirectory() && rootFile.listFiles().length > 1) {
			for (File file : rootFile.listFiles()) {
				if (file.getName().equals("index.m3u8")) {
					isM3U8 = 1;
					try {
						duration = M3U8Parser.getM3u8FileDuration(file);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}

		// New hid for the record. It also names the thumbnail file.
		String downloadHid = DatabaseManager.getInstance(context).createHid();

		try {
			ContentItemData contentItemData;
			if (isM3U8 != 0) { // Directory holding an m3u8 index and its segments
				File[] subFiles = rootFile.listFiles();
				contentItemData = new ContentItemData();
				contentItemData.setDuration(duration);

				long totalSize = 0;
				// The size is the sum of the segment files. The index, the key file and
				// subdirectories are left out.
				for (int i = 0; i < subFiles.length; i++) {
					if (subFiles[i].getName().equals("index.m3u8") ||
							subFiles[i].getName().equals("index.key") || subFiles[i].isDirectory())
						continue;

					totalSize += subFiles[i].length();

					//Get thumbnail
					if (subFiles[i].getAbsolutePath().contains("0000")) {
						// The thumbnail comes from segments whose path contains "0000". The bitmap
						// is saved under the hid, then recycled.
						final Bitmap bitmap = BitmapUtils.getThumbnailBitmapFromPath(subFiles[i].getAbsolutePath());
						if (bitmap != null) {
							String thumPath = StorageHelper.getInstance(context).getThumbPath(downloadHid + ".jpg");
							BitmapUtils.saveResizedThumbnail(bitmap, false, false, false, thumPath, context);
							contentItemData.setThumbnailPath(thumPath);
							if (!bitmap.isRecycled()) {
								bitmap.recycle();
							}
						} else {
							// If no bitmap could be made, the thumbnail path holds the m3u8 MIME
							// list. The adapter reads that as a category string.
							contentItemData.setThumbnailPath("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl");
						}
					}
				}
				contentItemData.setContentSize(totalSize);

				// The record points at the index inside the directory, not at the directory
				// itself.
				ArrayList<String> subfiles = new ArrayList<>();
				subfiles.add(strPath + "/index.m3u8");

				contentItemData.setSubFilePaths(subfiles);
				contentItemData.setTitle(strTitle);
				contentItemData.setContentType("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl");
			} else {
				// .mp4 and .mp3 files get their metadata from MediaImporter. Only the mp3 and
				// other branches then set the MIME category as both content type and thumbnail
				// path.
				if (StorageHelper.getInstance(context).hasExtension(strTitle, ".mp4")) {
					contentItemData = MediaImporter.createMediaItem(context,
							strPath, downloadHid);
				} else {
					if (StorageHelper.getInstance(context).hasExtension(strTitle, ".mp3")) {
						contentItemData = MediaImporter.createMediaItem(context,
								strPath, downloadHid);
					} else {
						contentItemData = new ContentItemData();
					}
					// A file type with no known category is not imported.
					String contentType = StorageHelper.getInstance(context).getMimeCategory(strTitle);
					if (TextUtils.isEmpty(contentType))
						return;
					
					contentItemData.setContentType(contentType);
					contentItemData.setThumbnailPath(contentType);
				}
				
				// The title is the name without its extension. A name without a dot makes
				// substring throw, and the catch below logs it without adding a record.
				contentItemData.setTitle(strTitle.substring(0, strTitle.lastIndexOf(".")));

				ArrayList<String> subfiles = new ArrayList<>();
				subfiles.add(strPath);
				contentItemData.setSubFilePaths(subfiles);
			}

			contentItemData.setHid(downloadHid);

			// The record's date is the file's modification time, not the import time.
			String strDate = DateUtils.getCurrDate(new Date(rootFile.lastModified()));

			DatabaseManager.getInstance(context).addContentData(contentItemData, strDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for confirmation before the directory picker opens. reloadType carries the choice (1
	 * all, 0 missing) into the button callback.
	 */
	private void showReloadDirectoryDialog(boolean isAllReload) {
		host.showChoiceDialog(getString(isAllReload ? R.string.label_content_reload_all : R.string.label_content_reload_missing),
				getString(isAllReload ? R.string.message_reload_all_import_directory_descr :
			 				 R.string.message_reload_missing_import_directory_descr),
				getString(R.string.label_cancel),
				getString(R.string.label_content_reload_import),
				new MessageDialogWith2Buttons.Listener() {
			
			@Override
			public void onFirstButtonClick(int reloadType) {
				host.dismissChoiceDialog();
			}
			
			@Override
			public void onSecondButtonClick(int reloadType) {
				// Only the second button opens the picker, with the reload kind taken from the
				// dialog's reloadType.
				host.dismissChoiceDialog();
				
				//Call folder picker to get files of directory
				openReloadDirectoryPicker(reloadType == 1);
			}
		}, isAllReload ? 1 : 0); // 1: reload all, 0: reload missing
	}
	
	/**
	 * Opens the media picker in directory mode for a result, with the reload kind in the
	 * "ReloadType" extra. The picker type, flags and request code are passed through unchanged.
	 */
	public void openReloadDirectoryPicker(boolean isAllReload) {
		final Intent intent = new Intent();
		intent.setClass(context, MediaPickerActivity.class);
		intent.putExtra("MediaPickerType", 34251);
		intent.putExtra("ReloadType", isAllReload);
		intent.setFlags(209715200);
		startActivityForResult(intent, 28709);
	}

	@Override
	public void onImageLoaded(String imageUri, View view, Bitmap loadedImage, boolean bNewFlag) {
	}
	
	/**
	 * Reload for below API 30. Reload all empties the database and the thumbnail directories,
	 * imports every file, then deletes all playlists and imports the album list again. Reload
	 * missing only adds unmatched files.
	 */
	private static class ReloadContentsTask extends AsyncTask<Boolean, Void, Void> {
		private final WeakReference<ContentFragment> weakReference;
		
		ReloadContentsTask(ContentFragment activity) {
			this.weakReference = new WeakReference<ContentFragment>(activity);
		}
		
		@Override
		protected void onPreExecute() {
			final ContentFragment activity = weakReference.get();
			if(activity == null)
				return;
			
			// Both the local load flag and the application-wide status are raised, so refreshes,
			// Edit, sort and setContentList wait. The reload description is shown.
			activity.m_bReloadingContent = true;
			activity.setContentReloading(true);
			activity.m_tvFileReloadDescr.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			final ContentFragment activity = weakReference.get();
			if(activity == null)
				return;
			
			activity.m_bReloadingContent = false;
			activity.setContentReloading(false);
			// Marks that a sync has run.
			PrefsUtils.setBoolean(PremiumBoxApplication.getInstance(), "PremiumBox", "syncFirstRun", true);
			
			// setContentList returns early while the application-wide status is set, so it has to
			// run after setContentReloading(false) above.
			activity.setContentList();
			activity.m_tvFileReloadDescr.setVisibility(View.GONE);
			
			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled() {
			final ContentFragment activity = weakReference.get();
			if(activity == null)
				return;
			
			activity.m_bReloadingContent = false;
			activity.m_tvFileReloadDescr.setVisibility(View.GONE);
			activity.setContentReloading(false);
			
			super.onCancelled();
		}
		
		@Override
		protected Void doInBackground(Boolean... params) {
			// params[0] is true for reload all and false for reload missing.
			final boolean bReloadAll = params[0];
			
			final ContentFragment activity = weakReference.get();
			if(activity == null)
				return null;
			
			// Records and thumbnails are cleared before the import, so every file gets a new hid
			// and a new thumbnail.
			if(bReloadAll) {
				DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).deleteAllContents();
				StorageHelper.getInstance(PremiumBoxApplication.getInstance()).clearThumbDirs();
				StorageHelper.getInstance(PremiumBoxApplication.getInstance()).ensureThumbDirs();
				
				activity.synchronizeAllContentsOnInstall(PremiumBoxApplication.getInstance());
				
				// Playlists go after the import. The old playlists referred to records that were
				// deleted above.
				DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).deleteAllPlaylists();
				StorageHelper.getInstance(PremiumBoxApplication.getInstance()).importAlbumList();
			} else {
				// Files that already have a record keep their record, hid and flags.
				activity.synchronizeMissingContents(PremiumBoxApplication.getInstance());
			}
			
			return null;
		}
	}
}
