/*
 * Shows browsing history as an expandable list, one group per date string and one row per entry,
 * and lets the user reopen an entry or delete history by time range. A background task loads the
 * dates and, for each date, its entries from DatabaseManager into m_lstGroup and m_lstChild. The
 * task then binds or refreshes the adapter and expands every group. The delete button opens a
 * dialog whose callback either deletes all history at once or starts a new task that deletes a
 * range and reloads. Tapping an entry broadcasts its URL and returns to the root activity.
 */
package com.selravik.box;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.customize.IOSStyleDialog;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.data.HistoryEntity;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.listener.OnIOSStyleDialogButtonClickListener;
import com.selravik.box.utils.DateUtils;
import com.selravik.box.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends BaseActivity implements OnIOSStyleDialogButtonClickListener {

    private ExpandableListView m_elvHistory = null;
    /**
     * Date keys, one per group. The adapter shows them as group titles, and each reload replaces
     * the whole list with a fresh query result.
     */
    private List<String> m_lstGroup = new ArrayList<>();
    /**
     * Entries per date, aligned by index with m_lstGroup so that list i belongs to date i. The
     * task clears this list before loading and appends one list per date.
     */
    private List<List<HistoryEntity>> m_lstChild = new ArrayList<>();
    private HistoryExpandableListAdapter m_adapterHistory = null;

    /**
     * Most recently started load task, kept so onDestroy can cancel it.
     */
    private RefreshHistoryDataTask historyDataTask;

    /**
     * Range codes passed as the task's single parameter. doInBackground deletes nothing for NONE
     * and maps 1, 2 and 3 to the one-hour, today and today-plus-yesterday deletes; onButtonClick
     * passes the same values as literals.
     */
    private static final int HISTORY_DELETE_TYPE_NONE = 0;
    private static final int HISTORY_DELETE_TYPE_ONE_HOUR = 1;
    private static final int HISTORY_DELETE_TYPE_TODAY = 2;
    private static final int HISTORY_DELETE_TYPE_TODAY_YESTERDAY = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        init();
    }

    private void init() {
        willHideTabBar = true;

        m_elvHistory = (ExpandableListView) findViewById(R.id.elv_history);
        m_elvHistory.setOnChildClickListener(m_listenerOnChildClick);

        TextView btnDelete = (TextView) findViewById(R.id.tv_delete);
        btnDelete.setOnClickListener(v -> showHistoryDeleteDialog());

        mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        mNavigationBar.mTvRight.setVisibility(View.VISIBLE);

        mNavigationBar.mTvTitle.setText(getString(R.string.label_history));
        mNavigationBar.mTvRight.setText(getString(R.string.label_done));

        // Done returns to the root activity, while the back icon set up below calls
        // gotoBackActivity instead.
        mNavigationBar.mTvRight.setOnClickListener(v -> m_baseNavActivity.popToRootActivityAnimated());

        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()), null, null));

        mNavigationBar.mIvLeft1.setOnClickListener(v -> gotoBackActivity(true));

        historyDataTask = new RefreshHistoryDataTask(this);
        // First load uses NONE, so it only reads history and deletes nothing.
        UIUtils.executeAsyncTask(historyDataTask, new Integer[]{HISTORY_DELETE_TYPE_NONE});
    }

    /**
     * The first call creates and attaches the adapter; later calls only notify it, because the
     * adapter reads the activity's lists directly.
     */
    private void setHistoryAdapter() {
        if (m_adapterHistory == null) {
            m_adapterHistory = new HistoryExpandableListAdapter();
            m_elvHistory.setAdapter(m_adapterHistory);
        } else {
            m_adapterHistory.notifyDataSetChanged();
        }

        if (m_adapterHistory != null) {
            // Expands each group after every load so all entries are visible without tapping a
            // date header.
            for (int i = 0; i < m_adapterHistory.getGroupCount(); ++i) {
                m_elvHistory.expandGroup(i);
            }
        }
    }

    private void showHistoryDeleteDialog() {

        try {
            // Dismisses any dialog still open so only one delete dialog exists at a time.
            if (m_dialogIOSStyle != null) {
                m_dialogIOSStyle.dismiss();
                m_dialogIOSStyle = null;
            }

            // The parent activity is the dialog's context, and this activity receives the chosen
            // action through onButtonClick.
            m_dialogIOSStyle = new IOSStyleDialog(this.getParent(), R.style.Theme_Dialog, 0, getString(R.string.label_delete_history), this);
            m_dialogIOSStyle.show();

            Window setupWindow = m_dialogIOSStyle.getWindow();
            if (setupWindow == null) {
                return;
            }

            // Sizes the shown dialog's window to UIUtils.getDialogSize and pins it to the bottom,
            // centred horizontally; if there is no window, the dialog keeps its default layout.
            WindowManager.LayoutParams lp = setupWindow.getAttributes();
            lp.width = UIUtils.getDialogSize(this);
            setupWindow.setAttributes(lp);
            setupWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } catch (Exception e) {
            // Any failure while building or showing the dialog is printed and swallowed, so the
            // screen stays as it was.
            e.printStackTrace();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling makes doInBackground stop at its next isCancelled check, and AsyncTask then
        // skips onPostExecute, so the adapter is not touched after destruction.
        if(historyDataTask != null)
            historyDataTask.cancel(true);
    }

    @Override
    public void onButtonClick(int actionType, String result) {

        switch (actionType) {
            case 0:
                DatabaseManager.getInstance(m_Context).deleteAllHistoryItem();
                m_lstGroup.clear();
                m_lstChild.clear();

                m_adapterHistory.notifyDataSetChanged();
                break;

            case 1:
                // A new task instance is needed for each run because an AsyncTask can be executed
                // only once.
                historyDataTask = new RefreshHistoryDataTask(this);
                UIUtils.executeAsyncTask(historyDataTask, new Integer[]{1});
                break;

            case 2:
                historyDataTask = new RefreshHistoryDataTask(this);
                UIUtils.executeAsyncTask(historyDataTask, new Integer[]{2});
                break;

            case 3:
                historyDataTask = new RefreshHistoryDataTask(this);
                UIUtils.executeAsyncTask(historyDataTask, new Integer[]{3});
                break;
        }

        if (m_dialogIOSStyle != null) {
            m_dialogIOSStyle.dismiss();
            m_dialogIOSStyle = null;
        }
    }

    /**
     * Reads m_lstGroup and m_lstChild directly rather than holding copies, so every change to them
     * must be followed by notifyDataSetChanged.
     */
    private class HistoryExpandableListAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater inflater = LayoutInflater.from(m_Context);

        @Override
        public int getGroupCount() {
            return m_lstGroup.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Indexes m_lstChild by group position, so it needs at least as many lists as there
            // are dates.
            return m_lstChild.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return m_lstGroup.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return m_lstChild.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // IDs are positions, so child IDs repeat across groups; for example, the first entry
            // of every date has ID 0.
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            GroupHolder holder;
            if (convertView == null) {
                holder = new GroupHolder();
                convertView = inflater.inflate(R.layout.layout_history_group, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.tv_title);

                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            // Only a group key equal, ignoring case, to the string from DateUtils.getCurrDate(9)
            // is relabelled with the localised "today" text; other dates show as stored.
            String today = DateUtils.getCurrDate(9);
            String strTitle = getGroup(groupPosition).toString();
            if (today.equalsIgnoreCase(strTitle)) {
                strTitle = getString(R.string.label_today);
            }
            holder.title.setText(strTitle);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ChildHolder holder;
            if (convertView == null) {
                holder = new ChildHolder();
                convertView = inflater.inflate(R.layout.layout_history_child, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_history);
                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.url = (TextView) convertView.findViewById(R.id.tv_url);
                holder.to = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_history_goto);
                // The go-to arrow is hidden once, when the row is inflated, so recycled rows keep
                // it hidden.
                holder.to.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }

            int size = getChildrenCount(groupPosition);

            // Binds only when the position is within the group's list; otherwise a recycled row
            // keeps whatever it showed before.
            if (size > 0 && size > childPosition) {
                HistoryEntity historyEntity = m_lstChild.get(groupPosition).get(childPosition);

                String strTitle = historyEntity.getTitle();
                // Visibility is set in both branches because recycled rows may carry the previous
                // entry's state. An empty title leaves only the URL line visible.
                if (TextUtils.isEmpty(strTitle)) {
                    holder.title.setVisibility(View.GONE);
                } else {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(strTitle);
                }

                holder.url.setText(historyEntity.getUrl());
                holder.icon.setImageResource(R.drawable.ic_browser_history);
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    private static class GroupHolder {
        TextView title;
    }

    private static class ChildHolder {
        ImageView icon;
        TextView title;
        TextView url;
        RecycleExceptionImageView to;
    }

    private final ExpandableListView.OnChildClickListener m_listenerOnChildClick = (parent, v, groupPosition, childPosition, id) -> {

        // Relies on the ChildHolder tag set in getChildView, and takes the URL from the row's
        // displayed text rather than from the entity.
        ChildHolder holder = (ChildHolder) v.getTag();
        String strUrl = holder.url.getText().toString();
        Intent intent = new Intent();
        intent.setAction("com.selravik.box.browser.web");
        intent.putExtra("url", strUrl);
        // Sends the URL as the "url" extra of a broadcast with this action; the receiver is
        // expected to open it in the browser view.
        sendBroadcast(intent);

        m_baseNavActivity.popToRootActivityAnimated();

        return false;
    };

    // Deletes history for the given range, then reloads the date groups and their entries.
    private static class RefreshHistoryDataTask extends AsyncTask<Integer, Void, Void> {
        /**
         * A weak reference lets the activity be collected while the task runs; each callback stops
         * when the reference is cleared.
         */
        private final WeakReference<HistoryActivity> weakReference;

        RefreshHistoryDataTask(HistoryActivity activity) {
            weakReference = new WeakReference<HistoryActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            HistoryActivity activity = weakReference.get();
            if (activity == null) {
                return;
            }

            // Runs on the main thread before the background work, clearing old entries so the
            // reload appends onto an empty list instead of duplicating groups.
            if (activity.m_lstChild != null) {
                activity.m_lstChild.clear();
            } else {
                activity.m_lstChild = new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            HistoryActivity activity = weakReference.get();
            if (activity == null) {
                return;
            }

            // Binds the loaded data on the main thread and expands all groups.
            activity.setHistoryAdapter();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Integer[] params) {

            // Only the first parameter is read. Deletion happens before the activity check, so a
            // range delete completes even if the activity is already gone.
            int deleteType = params[0];
            if (deleteType == 1) {
                DatabaseManager.getInstance(PremiumBoxApplication.getContext()).deleteOneHourHistoryItem();
            } else if (deleteType == 2) {
                DatabaseManager.getInstance(PremiumBoxApplication.getContext()).deleteTodayHistoryItem();
            } else if (deleteType == 3) {
                DatabaseManager.getInstance(PremiumBoxApplication.getContext()).deleteTodayYesterdayHistoryItem();
            }

            HistoryActivity activity = weakReference.get();
            if (activity == null) {
                return null;
            }

            // Replaces the date list with a fresh query result. If the result is null or the task
            // was cancelled, no entries are loaded.
            activity.m_lstGroup = DatabaseManager.getInstance(PremiumBoxApplication.getContext()).getHistoryDateList();
            if (!isCancelled() && activity.m_lstGroup != null) {
                for (int i = 0; i < activity.m_lstGroup.size(); ++i) {

                    // Checked before each per-date query, so a cancel stops the loop early and
                    // leaves m_lstChild only partly filled.
                    if (isCancelled()) {
                        return null;
                    }

                    // One query per date, appended in date order. With three dates, three queries
                    // run and m_lstChild ends with three lists, the second holding the second
                    // date's entries.
                    List<HistoryEntity> lst = DatabaseManager.getInstance(PremiumBoxApplication.getContext()).getHistoryList(activity.m_lstGroup.get(i));

                    if (activity.m_lstChild == null) {
                        activity.m_lstChild = new ArrayList<>();
                    }
                    activity.m_lstChild.add(lst);
                }
            }

            return null;
        }

    }

}
