/*
 * Shows the browsing history as an expandable list with one group per date and that date's entries
 * as children. A HistoryLoadTask fills the shared lists dateGroups and historyItems in the
 * background, then creates or refreshes the adapter and expands every group. The delete button
 * opens an action list dialog whose choice either clears all history at once or runs a new task
 * that deletes a time range and then reloads the lists. Tapping an entry broadcasts its URL with
 * the browser.web action and closes the screen with RESULT_OK.
 */
package com.selravik.box.activity.browser;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.data.HistoryEntity;

import app.listener.DialogCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.browser2.AppUtils;
import com.selravik.box.utils.DateUtils;

import app.dialog.ActionListDialog;

import com.selravik.box.database.DatabaseManager;

public class HistoryActivity extends BaseActivity implements DialogCallback {
    private ExpandableListView historyList = null;
    /**
     * Most recent load or delete task; replaced on each range-delete choice and cancelled in
     * onDestroy.
     */
    private HistoryActivity.HistoryLoadTask loadTask;
    /**
     * Parallel lists: index i of historyItems holds the entries for the date at index i of
     * dateGroups, and the adapter relies on that pairing for every group position.
     */
    private List<String> dateGroups = new ArrayList<>();
    private List<List<HistoryEntity>> historyItems = new ArrayList<>();
    private HistoryActivity.HistoryAdapter adapter = null;

    private final ExpandableListView.OnChildClickListener childClickListener = this::onChildClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        init();
    }

    private void init() {
        setupToolbar();
        isActive = true;
        historyList = findViewById(R.id.elv_history);
        historyList.setOnChildClickListener(childClickListener);
        TextView deleteButton = findViewById(R.id.tv_delete);
        deleteButton.setOnClickListener(this::onDeleteClicked);
        loadTask = new HistoryLoadTask(this);
        // The first load runs off the main thread with ACTION_LOAD, which deletes nothing and only
        // reads.
        AppUtils.executeAsync(loadTask, new Integer[]{HistoryLoadTask.ACTION_LOAD});
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Any missing clipboard piece ends init here; the list load above has already started.
        if (clipboard == null || !clipboard.hasPrimaryClip()
                || clipboard.getPrimaryClip() == null || clipboard.getPrimaryClipDescription() == null) {
            return;
        }
        // Only plain text or HTML clips pass this check.
        boolean isClipboardEligible = clipboard.getPrimaryClipDescription().hasMimeType(
                ClipDescription.MIMETYPE_TEXT_PLAIN) || clipboard.getPrimaryClipDescription()
                .hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML);

        if (isClipboardEligible) {
            // The clipboard text is read but not used
            ClipData item = clipboard.getPrimaryClip();
            CharSequence itemText = item.getItemAt(0).getText();
            String textContent = itemText.toString();
        }
    }

    public void setupToolbar() {
        toolbarTitle.setText(getString(R.string.label_history));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(this::onNavBackClicked);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The extra menu item reads Done and closes the screen with RESULT_OK.
        setOtherMenuTitle(getString(R.string.label_done));
        return result;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background thread; the task also checks isCancelled
        // between date queries and stops early.
        if (loadTask != null)
            loadTask.cancel(true);
        // Detaches the adapter so the list no longer holds it after destruction.
        historyList.setAdapter((ExpandableListAdapter) null);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.other_action) {
            setResult(RESULT_OK);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onDeleteClicked(View view) {
        showDeleteDialog();
    }

    private void onNavBackClicked(View view) {
        finish();
    }

    private boolean onChildClicked(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The tag is the ChildViewHolder set in getChildView, so the URL comes from the text shown
        // in the row rather than from the list data.
        HistoryActivity.ChildViewHolder viewHolder = (HistoryActivity.ChildViewHolder) v.getTag();
        String url = viewHolder.urlView.getText().toString();
        Intent intent = new Intent();
        intent.setAction("com.selravik.box.browser.web");
        intent.setPackage("com.selravik.box");
        intent.putExtra("url", url);
        sendBroadcast(intent);
        setResult(RESULT_OK);
        finish();
        return false;
    }

    /**
     * One task instance runs an optional delete followed by a full reload; an AsyncTask can
     * execute only once, so every request creates a new instance.
     */
    private static class HistoryLoadTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Action codes are passed as the first execute argument; any value other than 1 to 3 skips
         * deletion and only reloads.
         */
        private static final int ACTION_LOAD = 0;
        private static final int ACTION_DELETE_LAST_HOUR = 1;
        private static final int ACTION_DELETE_TODAY = 2;
        private static final int ACTION_DELETE_SINCE_YESTERDAY = 3;

        /**
         * Weak reference so a running task does not keep a closed activity from being collected;
         * each callback checks it for null.
         */
        private final WeakReference<HistoryActivity> activityRef;

        HistoryLoadTask(HistoryActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Integer... actions) {
            int operation = actions[0];
            // Deletion happens before the activity check, so it still runs when the activity is
            // gone and only the reload is skipped.
            if (operation == ACTION_DELETE_LAST_HOUR) {
                DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).deleteOneHourHistoryItem();
            } else if (operation == ACTION_DELETE_TODAY) {
                DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).deleteTodayHistoryItem();
            } else if (operation == ACTION_DELETE_SINCE_YESTERDAY) {
                DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).deleteTodayYesterdayHistoryItem();
            }
            HistoryActivity activity = activityRef.get();
            if (activity == null) return null;

            // dateGroups is replaced with the database's list, while historyItems, cleared in
            // onPreExecute, gets one list appended per date in the same order; dates [A, B] yield
            // [entries of A, entries of B].
            activity.dateGroups = DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).getHistoryDateList();
            if (!isCancelled() && activity.dateGroups != null) {
                for (int groupIndex = 0; groupIndex < activity.dateGroups.size(); groupIndex++) {
                    // Checked before each date query so a cancelled task stops without finishing
                    // the loop.
                    if (isCancelled()) return null;
                    String dateGroup = activity.dateGroups.get(groupIndex);
                    List<HistoryEntity> groupItems = DatabaseManager.getInstance(PremiumBoxApplication.getInstance()).getHistoryList(dateGroup);
                    if (activity.historyItems == null) {
                        activity.historyItems = new ArrayList<>();
                    }
                    activity.historyItems.add(groupItems);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            HistoryActivity activity = activityRef.get();
            if (activity != null) {
                // Runs on the main thread only when the activity still exists; a cancelled task
                // never reaches here, since onCancelled is called instead.
                activity.updateAdapter();
                super.onPostExecute(unused);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; clearing here keeps a reload from
            // appending to the previous results.
            HistoryActivity activity = activityRef.get();
            if (activity == null) return;
            if (activity.historyItems != null)
                activity.historyItems.clear();
            else
                activity.historyItems = new ArrayList<>();
        }
    }

    /**
     * The first call creates and attaches the adapter; later calls only notify it of the changed
     * lists. Either way every group is then expanded, so all entries show without tapping a date.
     */
    private void updateAdapter() {
        if (adapter == null) {
            adapter = new HistoryActivity.HistoryAdapter();
            historyList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        if(adapter != null) {
            for (int groupPosition = 0; groupPosition < adapter.getGroupCount(); groupPosition++) {
                historyList.expandGroup(groupPosition);
            }
        }
    }

    private class HistoryAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater inflater;

        HistoryAdapter() {
            inflater = LayoutInflater.from(appContext);
        }

        @Override
        public int getGroupCount() {
            // Counts come straight from the shared lists, so getChildrenCount needs historyItems
            // to have an entry at every index of dateGroups.
            return dateGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return historyItems.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return dateGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return historyItems.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are the positions themselves, so the same position after a reload reports the
            // same id.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            HistoryActivity.GroupViewHolder holder;
            // Inflates a row and its holder only when no recycled view is supplied; otherwise
            // reuses the holder stored in the view's tag.
            if (convertView == null) {
                holder = new HistoryActivity.GroupViewHolder();
                convertView = inflater.inflate(R.layout.layout_history_group, parent, false);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else {
                holder = (HistoryActivity.GroupViewHolder) convertView.getTag();
            }
            // Compares today's date string from DateUtils with the group's date ignoring case; on
            // a match the header shows the localized "today" label instead of the date.
            String todayDate = DateUtils.getCurrDate(9);
            String groupDate = getGroup(groupPosition).toString();
            if(todayDate.equalsIgnoreCase(groupDate)){
                groupDate = getString(R.string.label_today);
            }
            holder.titleView.setText(groupDate);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            HistoryActivity.ChildViewHolder holder;
            if (convertView == null) {
                holder = new HistoryActivity.ChildViewHolder();
                convertView = inflater.inflate(R.layout.layout_history_child, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_history);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.urlView = (TextView) convertView.findViewById(R.id.tv_url);
                holder.gotoButton = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_history_goto);
                // The goto button is hidden once, when the row is first inflated.
                holder.gotoButton.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (HistoryActivity.ChildViewHolder) convertView.getTag();
            }
            int size = getChildrenCount(groupPosition);
            // Binds only when childPosition is inside the group's list; otherwise the row is
            // returned showing whatever it last held.
            if (size > 0 && size > childPosition) {
                HistoryEntity bookmarkItem = historyItems.get(groupPosition).get(childPosition);
                String title = bookmarkItem.getTitle();
                // An empty or null title hides the title view; a non-empty one sets its text.
                if(TextUtils.isEmpty(title)){
                    holder.titleView.setVisibility(View.GONE);
                } else {
                    holder.titleView.setText(title);
                }
                holder.urlView.setText(bookmarkItem.getUrl());
                holder.icon.setImageResource(R.drawable.ic_browser_history);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    private static class GroupViewHolder {
        TextView titleView;
    }

    private static class ChildViewHolder {
        TextView titleView;
        ImageView icon;
        TextView urlView;
        RecycleExceptionImageView gotoButton;
    }

    private void showDeleteDialog() {
        try {
            // Dismisses any dialog still open so only one exists at a time, then shows a new one
            // that calls back onItemSelected.
            if (playerDialog != null) {
                playerDialog.dismiss();
                playerDialog = null;
            }
            playerDialog = new ActionListDialog(this, R.style.Theme_Dialog,
                    0, getString(R.string.label_delete_history), this);
            playerDialog.show();
            // Size and gravity are applied after show(); with a null window the dialog stays as
            // shown. Otherwise its width comes from AppUtils.getDialogWidth and it sits at the
            // bottom, centered horizontally.
            Window window = playerDialog.getWindow();
            if (window == null) {
                return;
            }
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.width = AppUtils.getDialogWidth(this);
            window.setAttributes(wlp);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(int action, String result) {
        // Action 0 deletes all history on the main thread and clears the lists in place; 1, 2 and
        // 3 map to the task's last-hour, today and since-yesterday deletes, each followed by a
        // background reload.
        switch (action) {
            case 0:
                DatabaseManager.getInstance(appContext).deleteAllHistoryItem();
                dateGroups.clear();
                historyItems.clear();
                adapter.notifyDataSetChanged();
                break;
            case 1:
                loadTask = new HistoryActivity.HistoryLoadTask(HistoryActivity.this);
                AppUtils.executeAsync(loadTask, new Integer[]{HistoryActivity.HistoryLoadTask.ACTION_DELETE_LAST_HOUR});
                break;
            case 2:
                loadTask = new HistoryActivity.HistoryLoadTask(HistoryActivity.this);
                AppUtils.executeAsync(loadTask, new Integer[]{HistoryActivity.HistoryLoadTask.ACTION_DELETE_TODAY});
                break;
            case 3:
                loadTask = new HistoryActivity.HistoryLoadTask(HistoryActivity.this);
                AppUtils.executeAsync(loadTask, new Integer[]{HistoryActivity.HistoryLoadTask.ACTION_DELETE_SINCE_YESTERDAY});
                break;
        }
        // The dialog is dismissed after every action, including codes outside 0 to 3.
        if (playerDialog != null) {
            playerDialog.dismiss();
            playerDialog = null;
        }
    }

}
