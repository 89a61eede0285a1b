/*
 * Activity that lets the user pick one of five fixed intervals (5, 10, 15 or 30 seconds, or 1
 * minute) from a RecyclerView list. The int extra "BetweenTimeType" chooses which "PremiumBox"
 * preference key is read and written, and which toolbar title is shown. onCreate inflates the
 * binding, reads that extra, then runs setupToolbar and init, so the key is known before the saved
 * value is loaded. Tapping a row stores its seconds as a string, sends a broadcast limited to this
 * package, and closes the activity.
 */
package com.selravik.box.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.SettingBetweenTimeBinding;
import app.browser2.PrefsUtils;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.data.BetweenTime;

import java.util.ArrayList;

public class SettingBetweenTimeActivity extends BaseActivity {

    /**
     * View binding inflated in onCreate; it is null until then, so init and the RecyclerView setup
     * must run after the inflate.
     */
    private SettingBetweenTimeBinding binding;

    /**
     * Options in display order; adapter positions index straight into this list, which addTimes
     * fills once.
     */
    private final ArrayList<BetweenTime> times = new ArrayList<>();

    /**
     * Saved choice as a string of seconds, for example "10"; every row's value is checked against
     * it when the row is bound.
     */
    private String currentValue = "";

    /**
     * Taken from the "BetweenTimeType" extra: 0 selects "BetweenReturnTime", and any other value
     * selects "BetweenSendTime" and the other toolbar title.
     */
    private int type = 0;

    private void init()
    {
        addTimes();
        // Both keys default to "10", so when nothing is saved the 10-second row shows the check.
        if (type == 0)
            currentValue = PrefsUtils.getString2(appContext, "PremiumBox", "BetweenReturnTime", "10");
        else
            currentValue = PrefsUtils.getString2(appContext, "PremiumBox", "BetweenSendTime", "10");
        binding.rvBetweenTime.setLayoutManager(new LinearLayoutManager(appContext));
        binding.rvBetweenTime.setItemAnimator(new DefaultItemAnimator());
        // The adapter reads times and currentValue from this activity, so both are filled before
        // it is attached.
        binding.rvBetweenTime.setAdapter(new TimeAdapter());
    }

    private void onNavigationClick(View view) {
        finish();
    }

    private void addTimes()
    {
        // Values are in seconds and labels join the number to a localized unit string, so the last
        // entry has value 60 but label "1" plus the minute unit.
        times.add(new BetweenTime(5, "5" + getString(R.string.label_seconds)));
        times.add(new BetweenTime(10, "10" + getString(R.string.label_seconds)));
        times.add(new BetweenTime(15, "15" + getString(R.string.label_seconds)));
        times.add(new BetweenTime(30, "30" + getString(R.string.label_seconds)));
        times.add(new BetweenTime(60, "1" + getString(R.string.label_minute)));
    }

    public void setupToolbar() {

        if (type == 0)
            toolbarTitle.setText(getString(R.string.label_setting_between_send_time));
        else
            toolbarTitle.setText(getString(R.string.label_setting_between_return_time));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        // Back navigation only closes the screen; nothing is saved on this path.
        toolbar.setNavigationOnClickListener(view-> onNavigationClick(view));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = SettingBetweenTimeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Intent intent = getIntent();
        // With no intent the activity closes before the toolbar or list is set up.
        if (intent == null) {
            finish();
            return;
        }
        // A missing extra gives 0, the "BetweenReturnTime" branch.
        type = intent.getIntExtra("BetweenTimeType", 0);
        setupToolbar();
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class TimeAdapter extends  RecyclerView.Adapter<TimeViewHolder>
    {
        private final LayoutInflater inflater;

        TimeAdapter()
        {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Ignores out-of-range positions and null entries. Otherwise it saves the value under the
         * key that type selects, broadcasts the change, and closes, so the list never needs to be
         * redrawn with the new check.
         */
        private void selectItem(int position)
        {
            if ((times == null) || (position < 0) || (position >= times.size()))
                return;

            BetweenTime time = times.get(position);
            if (time == null)
                return;

            // For example, the row at position 3 has value 30 and is stored as "30".
            currentValue = "" + time.getValue();

            if (type == 0) {
                PrefsUtils.setString(appContext, "PremiumBox", "BetweenReturnTime", currentValue);
            } else {
                PrefsUtils.setString(appContext, "PremiumBox", "BetweenSendTime", currentValue);
            }

            // The broadcast carries no extras, so a receiver has to read the saved preference to
            // learn the new interval; setPackage limits delivery to this app's package.
            Intent intent = new Intent();
            intent.setAction("com.selravik.box.seek.interval.changed");
            intent.setPackage("com.selravik.box");
            appContext.sendBroadcast(intent);

            finish();
        }

        private void onItemClicked(int position, View view)
        {
            selectItem(position);
        }

        @Override
        public void onBindViewHolder(@NonNull TimeViewHolder timeViewHolder, int position) {
            BetweenTime time;
            if ((position < 0) || (position >= times.size())) {
                time = null;
            } else {
                time = times.get(position);
            }
            if (time == null)
                return;

            // The lambda keeps the position it was bound with; the list never changes after init,
            // so the index stays valid.
            timeViewHolder.rootView.setOnClickListener(view-> onItemClicked(position,view));
            String label = time.getLabel();
            timeViewHolder.titleView.setText(label);
            timeViewHolder.checkView.setImageResource(R.drawable.ic_item_checked);
            // Hidden first because row holders are recycled; without this a reused row could keep
            // the check from an earlier item.
            timeViewHolder.checkView.setVisibility(View.GONE);
            // Requires the stored preference to be a decimal integer string; for example "15"
            // matches only the 15-second row.
            if (time.getValue() == Integer.parseInt(currentValue))
                timeViewHolder.checkView.setVisibility(View.VISIBLE);
        }

        @NonNull
        @Override
        public TimeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // Uses the concurrent-download row layout, which provides the tv_title and iv_check
            // views the holder looks up.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_setting_concurrent_download, viewGroup, false);
            TimeViewHolder timeViewHolder = new TimeViewHolder(view);
            return timeViewHolder;
        }

        @Override
        public int getItemCount() {

            if (times == null)
                return 0;

            if (times.size() <= 0)
                return 0;

            return times.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, which stay consistent because the option list is fixed once
            // built.
            return position;
        }
    }

    /**
     * Caches the row's root, title and check views so binding does not repeat findViewById calls.
     */
    private static class TimeViewHolder extends RecyclerView.ViewHolder
    {
        View rootView;
        TextView titleView;
        ImageView checkView;

        public TimeViewHolder(@NonNull View itemView) {
            super(itemView);

            rootView = itemView;
            titleView = itemView.findViewById(R.id.tv_title);
            checkView = itemView.findViewById(R.id.iv_check);

        }
    }
}
