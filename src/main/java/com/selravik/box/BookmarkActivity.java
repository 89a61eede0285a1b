/*
 * Shows an expandable list with two groups: a fixed history row that opens another screen, and the
 * bookmarks from the database, filtered by the search box text. Each refresh() cancels the running
 * RefreshBookmarkTask and starts a new one. That task first resets m_lstChild to the single
 * history placeholder, then appends the query result as the bookmark group and rebinds the
 * adapter. The navigation bar's right button toggles a selection mode whose picks collect in
 * m_lstHistoryEntityData. Pressing it again deletes those picks, bumps the bookmark revision and
 * sends all bookmarks in a sync request. Each bookmark row's info icon opens a dialog that renames
 * the bookmark, followed by the same bump, sync and reload.
 */
package com.selravik.box;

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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.browser.BrowserUtils;
import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.customize.IOSStyleBookmarkEditableDialog;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.customize.StackOverflowExceptionTextView;
import com.selravik.box.data.HistoryEntity;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.http.HttpRequestConnection;
import com.selravik.box.listener.OnHttpResponseListener;
import com.selravik.box.listener.OnIOSStyleEditableDialogButtonClickListener;
import com.selravik.box.listener.OnThumbLoaderListener;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.ThumbnailLoader;
import com.selravik.box.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the ThumbnailLoader's listener, but its loadThumb callback has an empty body, so
 * nothing happens here when a favicon finishes loading.
 */
public class BookmarkActivity extends BaseActivity implements OnThumbLoaderListener{

    private ExpandableListView m_elvBookmark = null;
    private EditText m_etTextSearch = null;

    /**
     * Group titles; index 0 is history and index 1 is bookmarks, and the click handler and adapter
     * hardcode those two positions.
     */
    private List<String> m_lstGroup = new ArrayList<>();
    /**
     * One inner list per group: index 0 holds the single placeholder entry from initChildList, and
     * index 1 is appended only when RefreshBookmarkTask finishes, so for a while only group 0
     * exists.
     */
    private List<List<HistoryEntity>> m_lstChild = new ArrayList<>();

    private BookmarkExpandableListAdapter m_adapterBookmark = null;

    /**
     * Latest refresh task; it is replaced on every refresh so that only the newest query can
     * deliver its result.
     */
    private RefreshBookmarkTask refreshBookmarkTask;
    /**
     * True while the list is in delete-selection mode; edit() flips it through cancel() and
     * delete().
     */
    private boolean m_bEditable = false;

    /**
     * Bookmarks picked for deletion; membership is decided by a case-insensitive hid comparison,
     * not by object identity.
     */
    private ArrayList<HistoryEntity> m_lstHistoryEntityData = new ArrayList<>();

    private RelativeLayout m_rlytSearchSymbol;

    private IOSStyleBookmarkEditableDialog m_iosStyleBookmarkEditableDialog;

    /**
     * Fallback favicon used when no favicon URL can be built from a bookmark's address.
     */
    private Bitmap m_bitmapDefaultBookmark;

    /**
     * Runs the delayed revision bump, sync and reload after a rename.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);

        init();
    }



    /**
     * Order matters here: the search field and the thumbnail loader must exist before the first
     * refresh(), because refresh reads the search text and the adapter uses the loader when
     * binding bookmark rows.
     */
    private void init(){

        willHideTabBar = true;

        m_elvBookmark = (ExpandableListView) findViewById(R.id.elv_bookmark);
        m_elvBookmark.setOnChildClickListener(m_listenerOnChildClick);

        m_rlytSearchSymbol = (RelativeLayout) findViewById(R.id.rlyt_search_symbol);

        m_etTextSearch = (EditText) findViewById(R.id.et_search);
        m_etTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The search symbol stays visible only while the box is empty, for example ""
                // gives length 0, so it is shown.
                int nLength = s.toString().length();

                showSearchSymbol(nLength <= 0);

            }

            @Override
            public void afterTextChanged(Editable s) {
                String searchText = s.toString();
                int nLength = searchText.length();
                showSearchSymbol(nLength <= 0);
                // Every edit of the search text starts a new query; the cancel in refresh() stops
                // an earlier, slower query from overwriting the newer result.
                refresh();
            }
        });


        m_thumbnailLoader = new ThumbnailLoader(m_Context, R.drawable.ic_browser_bookmark, this);

        //设置默认书签图标
        m_bitmapDefaultBookmark = BitmapFactory.decodeResource(getResources(), R.drawable.ic_browser_bookmark);

        // The two titles are added before the first refresh so that the adapter reports two groups
        // from its first bind.
        m_lstGroup.add(getResources().getString(R.string.label_history));
        m_lstGroup.add(getResources().getString(R.string.label_bookmark));
        // The first load runs with the still-empty search text, which is passed as the query.
        refresh();

        mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        mNavigationBar.mTvTitle.setText(getString(R.string.label_bookmark));
        mNavigationBar.mTvRight.setVisibility(View.VISIBLE);
        mNavigationBar.mTvRight.setText(getString(R.string.label_delete));

        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()), null, null));
        mNavigationBar.mIvLeft1.setOnClickListener(v -> {
            gotoBackActivity(true);
        });

        mNavigationBar.mTvRight.setOnClickListener(v -> {
            edit();
        });
    }


    /**
     * 重置数据
     */
    private void refresh() {
        // cancel(false) lets a running doInBackground finish but, under AsyncTask rules,
        // onPostExecute is then skipped, so a stale result is never appended to m_lstChild.
        if (refreshBookmarkTask != null) {
            refreshBookmarkTask.cancel(false);
        }
        refreshBookmarkTask = new RefreshBookmarkTask(BookmarkActivity.this);
        // The current search text travels as params[0] to doInBackground.
        UIUtils.executeAsyncTask(refreshBookmarkTask, new String[]{m_etTextSearch.getText().toString()});
    }


    /**
     * The adapter is created and attached on the first call; later calls only notify it.
     * Afterwards every group is expanded, so the rows stay visible after each reload.
     */
    private void refreshAdapter() {
        if (m_adapterBookmark == null) {
            m_adapterBookmark = new BookmarkExpandableListAdapter();
            m_elvBookmark.setAdapter(m_adapterBookmark);
        }
        else {
            m_adapterBookmark.notifyDataSetChanged();
        }

        if (m_adapterBookmark != null) {
            final int group_size = m_adapterBookmark.getGroupCount();
            for (int i = 0; i < group_size; i++) {
                m_elvBookmark.expandGroup(i);
            }
        }
    }

    private void showSearchSymbol(boolean bShow)
    {
        if(bShow)
        {
            m_rlytSearchSymbol.setVisibility(View.VISIBLE);
        }
        else
        {
            m_rlytSearchSymbol.setVisibility(View.GONE);
        }
    }

    /**
     * Handler for the right button: in selection mode it calls cancel(), which deletes the picked
     * bookmarks and leaves the mode; otherwise it calls delete(), which enters the mode.
     */
    private void edit() {
        if (m_bEditable) {
            cancel();
        } else {
            delete();
        }
    }

    private void cancel() {

        // With nothing picked, it only leaves selection mode and redraws; the database, revision
        // and sync are untouched.
        if (m_lstHistoryEntityData.size() <= 0){
            m_bEditable = false;
            mNavigationBar.mTvRight.setText(getString(R.string.label_delete));
            m_adapterBookmark.notifyDataSetChanged();
            return;
        }
        // The picked rows are removed from the database first, then the revision is incremented.
        // synchronizedBookmarks reads that revision, so the request carries the new value.
        DatabaseManager.getInstance(m_Context).deleteBookmark(m_lstHistoryEntityData);

        m_Application.setBookmarkRevPlus();
        synchronizedBookmarks();

        m_bEditable = false;
        // The selection is cleared before refresh() so the reloaded rows render unchecked.
        m_lstHistoryEntityData.clear();
        mNavigationBar.mTvRight.setText(getString(R.string.label_delete));
        refresh();

    }

    /**
     * Enters selection mode with an empty selection and relabels the button; the adapter may not
     * exist yet, hence the guard.
     */
    private void delete() {
        m_bEditable = true;
        m_lstHistoryEntityData.clear();
        mNavigationBar.mTvRight.setText(getString(R.string.label_done));

        if (m_adapterBookmark != null)
            m_adapterBookmark.notifyDataSetChanged();
    }
    /**
     * Action
     */
    private final ExpandableListView.OnChildClickListener m_listenerOnChildClick = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // A tap on the group 0 history row opens another screen through gotoActivity; taps on
            // group 1 rows go to setChecked, which either toggles the selection or opens the URL.
            if (groupPosition == 0) {
                gotoActivity(28674, null, true);
            }
            else if (groupPosition == 1) {
                setChecked(groupPosition, childPosition);
            }
            return false;
        }
    };



    /**
     * In edit mode a tap toggles the row's selection; otherwise it broadcasts the row's URL with
     * the "com.selravik.box.browser.web" action and leaves this screen. Both paths index m_lstChild
     * directly, so groupPosition and childPosition must fall inside it.
     */
    private void setChecked(int groupPosition, int childPosition) {
        HistoryEntity item = m_lstChild.get(groupPosition).get(childPosition);
        if (item == null) return;

        if (m_bEditable) {
            boolean bExistSelectHistoryData = isExistHistoryData(item);
            if(bExistSelectHistoryData)
            {
                removeSelectHistoryData(item);
            }
            else
            {
                addSelectHistoryData(item);
            }
            mNavigationBar.mTvRight.setText(getString(R.string.label_done));

            if(m_adapterBookmark != null)
            {
                m_adapterBookmark.notifyDataSetChanged();
            }
        }
        else {
            String url = item.getUrl();
            Intent intent = new Intent();
            intent.setAction("com.selravik.box.browser.web");
            intent.putExtra("url", url);
            sendBroadcast(intent);

            gotoBackActivity(true);
        }
    }


    /**
     * Reads the activity's lists and edit flag directly, so any change to m_lstChild or
     * m_bEditable must be followed by notifyDataSetChanged or refreshAdapter to show up.
     */
    private class BookmarkExpandableListAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater inflater;

        BookmarkExpandableListAdapter() {
            inflater = LayoutInflater.from(m_Context);
        }

        // Group method

        @Override
        public Object getGroup(int groupPosition) {

            // If the title list was nulled or emptied, it is rebuilt with the two default titles,
            // so the adapter never reports zero groups.
            if(m_lstGroup == null || (m_lstGroup != null && m_lstGroup.size() == 0))
            {
                m_lstGroup = new ArrayList<>();
                m_lstGroup.add(getResources().getString(R.string.label_history));
                m_lstGroup.add(getResources().getString(R.string.label_bookmark));
            }

            return m_lstGroup.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            if(m_lstGroup == null || (m_lstGroup != null && m_lstGroup.size() == 0))
            {
                m_lstGroup = new ArrayList<>();
                m_lstGroup.add(getResources().getString(R.string.label_history));
                m_lstGroup.add(getResources().getString(R.string.label_bookmark));
            }

            return m_lstGroup.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder holder;
            if (convertView == null) {
                holder = new GroupHolder();
                convertView = inflater.inflate(R.layout.layout_bookmark_group, parent, false);
                holder.title = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            }
            else {
                holder = (GroupHolder) convertView.getTag();
            }
            // Group title
            holder.title.setText(getGroup(groupPosition).toString());

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        // Child method

        @Override
        public int getChildrenCount(int groupPosition) {

            // The catch turns a missing group into zero rows; this covers group 1 before
            // RefreshBookmarkTask has appended its list. A null m_lstChild is first rebuilt with
            // only the history placeholder.
            try
            {
                if(m_lstChild == null)
                {
                    initChildList();
                }
                return m_lstChild.get(groupPosition).size();
            }
            catch (Exception e)
            {
                return 0;
            }

        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return m_lstChild.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildTypeCount() {
            return 2;
        }

        /**
         * Group 0 rows get type 0 and bookmark rows type 1. The history row changes its icon and
         * title layout params in place, and separate types keep a recycled history view from being
         * reused as a bookmark row.
         */
        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return groupPosition == 0 ? 0 : 1;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder holder;
            if (convertView == null) {
                holder = new ChildHolder();
                convertView = inflater.inflate(R.layout.layout_bookmark_child, parent, false);
                holder.select = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_select);
                holder.icon = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_bookmark);
                holder.title = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_bookmark_title);
                holder.url = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_bookmark_url);
                holder.to = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_goto);
                holder.info = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_edit);
                // The info icon bitmap is set once when the row is inflated; recycled rows keep
                // it.
                holder.info.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_info));

                convertView.setTag(holder);
            }
            else
                holder = (ChildHolder) convertView.getTag();
            //Bookmark list
            int nListCount = getChildrenCount(groupPosition);
            if (nListCount > 0) {
                // If the position lies beyond the current list, for example after a reload shrank
                // it, the view is returned unbound.
                if(nListCount <= childPosition)
                {
                    return convertView;
                }

                // The history row hides the checkbox and URL, adds 10dp margins around the icon
                // and a 20dp left margin on the title, centres both vertically, and shows the
                // fixed history icon and label.
                if(groupPosition == 0)
                {
                    holder.select.setVisibility(View.GONE);
                    holder.url.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
                    params.setMargins(m_Context.getResources().getDimensionPixelSize(R.dimen.margin_10dp),
                            m_Context.getResources().getDimensionPixelSize(R.dimen.margin_10dp), 0,
                            m_Context.getResources().getDimensionPixelSize(R.dimen.margin_10dp));
                    params.addRule(RelativeLayout.CENTER_VERTICAL);  
                    holder.icon.setLayoutParams(params);
                    holder.icon.setImageResource(R.drawable.ic_browser_history);

                    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)holder.title.getLayoutParams();
                    params1.setMargins(m_Context.getResources().getDimensionPixelSize(R.dimen.margin_20dp), 0, 0, 0);
                    params1.addRule(RelativeLayout.CENTER_VERTICAL);
                    holder.title.setLayoutParams(params1);
                    holder.title.setText(m_Context.getResources().getString(R.string.label_history));

                    holder.info.setVisibility(View.GONE);

                    holder.to.setVisibility(View.VISIBLE);

                }

                else if(groupPosition == 1)
                {
                    // Bookmark rows never show the goto arrow; in selection mode they show a red
                    // checked or an unchecked box, based on whether the item's hid is in the
                    // selection, and they hide the info icon.
                    final HistoryEntity item = m_lstChild.get(groupPosition).get(childPosition);

                    holder.to.setVisibility(View.GONE);
                    if (m_bEditable) {
                        holder.select.setVisibility(View.VISIBLE);
                        holder.info.setVisibility(View.GONE);
                        boolean bExistHistoryData = isExistHistoryData(item);
                        if(bExistHistoryData)
                        {
                            holder.select.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_item_checked_red));
                        }
                        else
                        {
                            holder.select.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_item_nochecked));
                        }
                    } else {
                        holder.select.setVisibility(View.GONE);
                        holder.info.setVisibility(View.VISIBLE);
                    }

                    holder.title.setText(item.getTitle());
                    holder.url.setText(item.getUrl());
                    String favIconPath = item.getFaviconPath();
                    // Without a stored favicon path, an http URL is built as the domain from
                    // BrowserUtils.getDomainName plus "/favicon.ico" and loaded through the
                    // thumbnail loader. If the URL cannot be formed, the default bitmap is shown.
                    // A stored path is decoded at 48 by 48.
                    if(TextUtils.isEmpty(favIconPath))
                    {
                        try
                        {
                            String url = ImageDownloader.Scheme.HTTP.wrap(BrowserUtils.getDomainName(item.getUrl()) + "/favicon.ico");
                            m_thumbnailLoader.displayThumbnail(url, holder.icon, false);
                        } catch (URISyntaxException e) {
                            holder.icon.setImageBitmap(m_bitmapDefaultBookmark);
                        }
                    }
                    else
                    {
                        holder.icon.setImageBitmap(BitmapUtils.getBitmapThumbnail(favIconPath, 48,48));
                    }


                    // The listener is reassigned on every bind, so a recycled row always opens the
                    // dialog for its current item.
                    holder.info.setOnClickListener(view -> {

                        showIOSStyleBookEditDialog(item);
                    });
                }

            }

            return convertView;
        }



    }


    /**
     * Does nothing in selection mode, and does nothing if the dialog is already on screen, so taps
     * never stack dialogs. If this activity has a parent activity, the dialog is created with that
     * parent as its context.
     */
    private void showIOSStyleBookEditDialog(final HistoryEntity item){

        if(item == null)
        {
            return;
        }

        if (!m_bEditable) {

            try {
                if(m_iosStyleBookmarkEditableDialog != null && m_iosStyleBookmarkEditableDialog.isShowing())
                {
                    return;
                }
                final HistoryEntity entity = item;
                m_iosStyleBookmarkEditableDialog = new IOSStyleBookmarkEditableDialog(getParent() == null ? this : getParent(), R.style.Theme_EditDialog, item.getTitle(), item.getUrl(), new OnIOSStyleEditableDialogButtonClickListener() {
                    @Override
                    public void onOk(String url) {

                        // The string from the dialog is stored as the bookmark's new title; an
                        // empty value shows an error and writes nothing.
                        if(TextUtils.isEmpty(url))
                        {
                            showIOSStyleInformationMessageDialogWithTitle(m_Context.getString(R.string.label_error), m_Context.getString(R.string.message_no_input_bookmark_title),false);
                            return;
                        }

                        DatabaseManager dbm = DatabaseManager.getInstance(m_Context);
                        dbm.updateBookmarkTitle(entity.getHid(), url);

                        // The revision bump, sync, selection clear and reload are posted 10 ms
                        // later on mHandler, not run inside the callback.
                        mHandler.postDelayed(() -> {
                            m_Application.setBookmarkRevPlus();
                            synchronizedBookmarks();

                            m_lstHistoryEntityData.clear();

                            refresh();
                        }, 10);

                    }

                    @Override
                    public void onCancel() {

                    }
                }, m_thumbnailLoader);
                // With cancelable set to false, the back key cannot dismiss the dialog; only its
                // own buttons do.
                m_iosStyleBookmarkEditableDialog.setCancelable(false);

                m_iosStyleBookmarkEditableDialog.show();

                // The window size is set after show(); a null window leaves the dialog at its
                // default size.
                final Window window = m_iosStyleBookmarkEditableDialog.getWindow();
                if(window == null)
                {
                    return;
                }
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = UIUtils.getDialogSize(m_Context);
                window.setAttributes(lp);
                window.setGravity(Gravity.CENTER);

            } catch (Exception err) {
                err.printStackTrace();
            }

        }
    }


    /**
     * Cached in the group view's tag so recycled views skip findViewById.
     */
    private static class GroupHolder {
        protected StackOverflowExceptionTextView title;
    }

    /**
     * Cached in the child view's tag; select, icon, title, url, to and info map to the row's
     * checkbox, favicon, two texts, goto arrow and edit icon.
     */
    private static class ChildHolder {
        protected RecycleExceptionImageView select;
        protected RecycleExceptionImageView icon;
        protected StackOverflowExceptionTextView title;
        protected StackOverflowExceptionTextView url;
        protected RecycleExceptionImageView to;
        protected RecycleExceptionImageView info;
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // cancel(true) may interrupt a running query; onPostExecute also stops when the weak
        // reference has already been cleared.
        if(refreshBookmarkTask != null )
        {
            refreshBookmarkTask.cancel(true);
        }
    }

    /**
     * Sends every bookmark from getBookmarks() along with the current revision. The reply is split
     * on three tabs; for example "a\t\t\tb\t\t\t3\t\t\t12\t\t\tdata" has five fields with "3" in
     * the third, so revision 12 and "data" are stored. Shorter replies, other codes and failures
     * are ignored, and the visible list is not reloaded.
     */
    private void synchronizedBookmarks() {
        DatabaseManager dbm = DatabaseManager.getInstance(m_Context);
        String bookmarks = dbm.getBookmarks();
        int bookmarkRev = m_Application.getBookmarkRev();

        final HttpRequestConnection connector = new HttpRequestConnection(m_Context,new OnHttpResponseListener() {

            @Override
            public void onSuccess(String actionId, String responseString) {
                String[] temp = responseString.split("\t\t\t");

                if(actionId.equals("SYNC_BOOKMARK")){
                    if(temp.length < 5)
                        return;
                    if("3".equals(temp[2])){
                        updateBookmark(temp[3], temp[4]);
                    }
                }
            }

            @Override
            public void onFailure(String actionId) {

            }

            @Override
            public void onFailure(String actionId, int errorCode) {
            }
        });

        connector.requestSyncBookmark(bookmarks, String.valueOf(bookmarkRev));
    }


    /**
     * The revision is parsed before the bookmarks are saved, so a non-numeric rev throws
     * NumberFormatException and nothing is stored.
     */
    private void updateBookmark(String rev, String bookmarks) {
        m_Application.setBookmarkRev(Integer.parseInt(rev));
        DatabaseManager dbm = DatabaseManager.getInstance(m_Context);
        dbm.saveBookmarks(bookmarks);
    }



    /**
     * 点击删除功能用到的 删除的history item列表 相关的处理
     *
     *
     * **/

    private void removeSelectHistoryData(HistoryEntity item){

        // Removes every selected entry whose hid equals the item's, ignoring case. It loops over a
        // copy, so removing from the real list cannot throw ConcurrentModificationException.
        if(item == null)
        {
            return;
        }

        if(m_lstHistoryEntityData != null && m_lstHistoryEntityData.size() > 0){
            List<HistoryEntity> copyList = new ArrayList<>(m_lstHistoryEntityData);
            for(HistoryEntity itemTemp :copyList)
            {
                if(itemTemp.getHid().equalsIgnoreCase(item.getHid()))
                {
                    m_lstHistoryEntityData.remove(itemTemp);
                }
            }
        }
    }

    /**
     * Replaces an entry with the same hid (ignoring case) or appends the item, so the selection
     * never holds two entries for one bookmark.
     */
    private void addSelectHistoryData(HistoryEntity item){

        if(item == null)
        {
            return;
        }

        if(m_lstHistoryEntityData == null)
        {
            m_lstHistoryEntityData = new ArrayList<>();
        }


        List<HistoryEntity> copyList = new ArrayList<>(m_lstHistoryEntityData);


        int itemIndex = -1;
        for(int i = 0; i < copyList.size(); i++)
        {
            HistoryEntity itemTemp = copyList.get(i);
            if(itemTemp.getHid().equalsIgnoreCase(item.getHid()))
            {
                itemIndex = i;
                break;
            }
        }

        if(itemIndex == -1) {
            m_lstHistoryEntityData.add(item);
        }
        else
        {
            m_lstHistoryEntityData.set(itemIndex, item);
        }
    }



    /**
     * Matches on hid ignoring case, so a freshly loaded entity still counts as selected after the
     * list is reloaded.
     */
    private boolean isExistHistoryData(HistoryEntity item){

        if(item == null)
        {
            return false;
        }


        if(m_lstHistoryEntityData != null && m_lstHistoryEntityData.size() > 0){
            for(HistoryEntity itemTemp :m_lstHistoryEntityData)
            {
                if(itemTemp.getHid().equalsIgnoreCase(item.getHid()))
                {
                    return true;
                }
            }
        }

        return false;
    }



    /**
     * Leaves exactly one group: the history group with one empty placeholder entity, which the
     * adapter draws as the fixed history row. The bookmark group is appended later by
     * RefreshBookmarkTask.
     */
    private void initChildList(){

        if(m_lstChild != null)
        {
            m_lstChild.clear();
        }
        else
        {
            m_lstChild = new ArrayList<>();
        }


        List<HistoryEntity> lstHistory = new ArrayList<>();
        final HistoryEntity historyEntity =new HistoryEntity();
        lstHistory.add(historyEntity);

        m_lstChild.add(lstHistory);
    }


    @Override
    public void loadThumb(String imgUrl, View imageView, Bitmap loadedImage, boolean isNewFlag) {

    }

    /**
     * Static and holding the activity only weakly, so a pending query does not keep a destroyed
     * activity alive. onPreExecute and onPostExecute run on the main thread around the database
     * query.
     */
    private static class RefreshBookmarkTask extends AsyncTask<String, Void, List<HistoryEntity> > {
        WeakReference<BookmarkActivity> weakReference ;
        RefreshBookmarkTask(BookmarkActivity a) {
            this.weakReference = new WeakReference<BookmarkActivity>(a);
        }

        @Override
        protected void onPreExecute() {
            BookmarkActivity a = weakReference.get();
            a.initChildList();
        }

        @Override
        protected void onPostExecute(List<HistoryEntity> result) {
            BookmarkActivity a = weakReference.get();
            if(a == null)
            {
                return;
            }

            // Because onPreExecute left a single list, the result lands at index 1, the bookmark
            // group, before the adapter is refreshed.
            if(a.m_lstChild != null)
            {
                a.m_lstChild.add(result);
            }
            a.refreshAdapter();
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected List<HistoryEntity> doInBackground(String[] params) {

            // Uses the application context, so the background thread never touches the activity.
            DatabaseManager dbm = DatabaseManager.getInstance(PremiumBoxApplication.getContext());

            return dbm.getBookmarks(params[0], false);
        }
    }


}
