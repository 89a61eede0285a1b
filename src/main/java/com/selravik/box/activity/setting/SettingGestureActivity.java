/*
 * Shows a gesture settings list built from stored preferences and redraws it when a change
 * broadcast arrives. buildSettingList reads the "UpDown" and "LeftRight" ints from the
 * "PremiumBox" prefs, maps each one to a label, and swaps in a new settingList. updateAdapter then
 * redraws the RecyclerView, and SettingInfoAdapter reads settingList on every bind. Tapping a row
 * with id 1 to 4 opens a sub-page. gestureReceiver rebuilds and redraws the list when either of
 * its two actions arrives, and it is registered in onCreate after init and unregistered in
 * onDestroy.
 */
package com.selravik.box.activity.setting;

import databinding.ActivitySettingGestureBinding;
import app.browser2.AppUtils;
import com.selravik.box.utils.BitmapUtils;
import app.browser2.PrefsUtils;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.data.SettingInfo;

import java.util.ArrayList;

public class SettingGestureActivity extends BaseActivity {
    private ActivitySettingGestureBinding binding;
    /**
     * buildSettingList replaces this list instead of changing it in place, and the adapter reads
     * the field on each bind, so a new list shows up after notifyDataSetChanged.
     */
    private ArrayList<SettingInfo> settingList = new ArrayList<>();

    private SettingInfoAdapter adapter = null;
    /**
     * Rebuilds the rows when a gesture setting or the seek interval changes, so the values shown
     * match the stored ones.
     */
    private BroadcastReceiver gestureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and any action other than the two that registerGestureReceiver
            // adds to its filter.
            if(intent == null || intent.getAction() == null
                    || !(intent.getAction().equals("com.selravik.box.setting.gesture")
                    || intent.getAction().equals("com.selravik.box.seek.interval.changed"))) return;
            // The list must be rebuilt before the adapter is notified, because the redraw reads
            // settingList as it is at that moment.
            try {
                buildSettingList();
                updateAdapter();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * SettingGestureLeftRightActivity sends "com.selravik.box.setting.gesture" after a change, so
     * this list is up to date when the user comes back.
     */
    private void registerGestureReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selravik.box.setting.gesture");
        filter.addAction("com.selravik.box.seek.interval.changed");
        // The overload that takes an export flag exists only from API 33 (TIRAMISU), so older
        // versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(gestureReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(gestureReceiver, filter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingGestureBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // init builds the first list before the receiver can trigger a rebuild.
        init();
        registerGestureReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and the catch keeps onDestroy from failing in that case.
        try {
            if (gestureReceiver != null)
                unregisterReceiver(gestureReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        setupToolbar();
        setupRecyclerView();
        buildSettingList();
        updateAdapter();
    }

    private void setupRecyclerView() {
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(appContext));
        binding.recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new SettingInfoAdapter();
        binding.recyclerView.setAdapter(adapter);
    }

    private void closeActivity(View view) { finish(); }

    /**
     * After setupRecyclerView the adapter already exists, so this normally just redraws every row.
     * The else branch only covers a call made before any adapter was set.
     */
    private void updateAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new SettingInfoAdapter();
            binding.recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Binds settingList rows into layout_setting_child_item views and chooses the look and click
     * behaviour of each row from the sign of its id.
     */
    public class SettingInfoAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private final LayoutInflater inflater;
        SettingInfoAdapter() { inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_setting_child_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            SettingInfo setting;
            // A position outside the list, or a null list, leaves the recycled view as it was.
            if(settingList != null && position >= 0 && position < settingList.size()) setting = settingList.get(position);
            else setting = null;
            if (setting == null) return;

            // Rows with getId() below zero are drawn as grey section headers. All other rows are drawn
            // as tappable items.
            if(setting.getId() >= 0){
                // When getEnableState() is 0 the row is greyed out and its switch is disabled. openSettingPage
                // also ignores such rows.
                if(setting.getEnableState() == 0) {
                    // Disabled rows use the same grey as the section headers.
                    holder.titleView.setTextColor(ContextCompat.getColor(appContext, R.color.COLOR_FF6d6d72));
                    holder.contentView.setTextColor(ContextCompat.getColor(appContext, R.color.COLOR_FF6d6d72));
                    holder.switchView.setEnabled(false);
                    holder.badgeView.setVisibility(View.INVISIBLE);
                } else {
                    // A nonzero getTextColor() is passed as a colour resource id. When it is 0 the text falls
                    // back to black.
                    if(setting.getTextColor() != 0) holder.contentView.setTextColor(ContextCompat.getColor(appContext, setting.getTextColor()));
                    else holder.contentView.setTextColor(ContextCompat.getColor(appContext, R.color.BLACK));
                    // The badge shows only when getBadge() is exactly 1.
                    if(setting.getBadge() == 1) holder.badgeView.setVisibility(View.VISIBLE);
                    else holder.badgeView.setVisibility(View.INVISIBLE);
                    holder.titleView.setTextColor(ContextCompat.getColor(appContext, R.color.BLACK));
                    holder.switchView.setEnabled(true);
                }
                // Item rows have a transparent background, while headers get a solid fill. Because
                // views are recycled, each branch must reset every property the other branch sets.
                holder.itemLayout.setBackgroundColor(ContextCompat.getColor(appContext, R.color.transparent));

                holder.titleView.setText(setting.getTitle());
                // Item titles are indented 20dp, against 10dp for headers, and the bottom divider
                // below is inset by the same 20dp.
                holder.titleView.setPadding(AppUtils.dpToPx(appContext, 20.0F), AppUtils.dpToPx(appContext, 10.0F), 0, AppUtils.dpToPx(appContext, 10.0F));
                holder.contentEdit.setVisibility(View.VISIBLE);
                holder.clearButton.setVisibility(View.VISIBLE);
                holder.gotoButton.setVisibility(View.VISIBLE);

                holder.gotoButton.setImageBitmap(BitmapUtils.readBitmapFromResource(appContext, R.drawable.forward_small_normal));
                holder.contentView.setVisibility(View.VISIBLE);
                holder.switchView.setVisibility(View.VISIBLE);

                holder.topDivider.setVisibility(View.GONE);
                holder.bottomDivider.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.bottomDivider.getLayoutParams();
                params.setMargins(AppUtils.dpToPx(appContext, 20.0F), 0, 0, 0);
                holder.bottomDivider.setLayoutParams(params);

                // The lambda captures this row's SettingInfo, so a tap passes it to
                // openSettingPage, which repeats the enabled and id checks.
                holder.itemLayout.setOnClickListener(v -> onItemClick(setting, v));

                // These calls override the visibility set a few lines above, so item rows end up
                // with no switch, edit box or clear button and with the forward arrow shown.
                holder.switchView.setVisibility(View.GONE);
                holder.gotoButton.setVisibility(View.VISIBLE);

                holder.contentEdit.setVisibility(View.GONE);
                holder.clearButton.setVisibility(View.GONE);
                String value = setting.getValue();
                String tempStr = "";
                // An empty or null value hides the content text, which happens when a preference
                // holds a number that buildSettingList has no label for.
                if(!TextUtils.isEmpty(value)) {
                    holder.contentView.setVisibility(View.VISIBLE);
                    // Ids 3 and 4 hold a count of seconds as a string, and formatTime turns it
                    // into text. Any other id shows the value as it is. A value that is not a
                    // number makes Integer.parseInt throw NumberFormatException out of the bind.
                    switch (setting.getId()) {
                        case 1:
                        case 2:
                        default:
                            tempStr = value;
                            break;
                        case 3:
                        case 4:
                            tempStr = formatTime(Integer.parseInt(setting.getValue()));
                            break;
                    }
                    holder.contentView.setText(tempStr);
                } else holder.contentView.setVisibility(View.GONE);
            } else {
                // Header rows, with a negative id, get a grey fill, grey title text, dividers on
                // both sides and no controls.
                holder.itemLayout.setBackgroundColor(ContextCompat.getColor(appContext, R.color.COLOR_FFefeff4));

                holder.titleView.setText(setting.getTitle());
                holder.titleView.setTextColor(ContextCompat.getColor(appContext, R.color.COLOR_FF6d6d72));
                holder.titleView.setPadding(AppUtils.dpToPx(appContext, 10.0F), AppUtils.dpToPx(appContext, 10.0F), 0, AppUtils.dpToPx(appContext, 10.0F));
                holder.contentEdit.setVisibility(View.GONE);
                holder.clearButton.setVisibility(View.GONE);

                holder.gotoButton.setVisibility(View.GONE);

                holder.contentView.setVisibility(View.GONE);
                holder.switchView.setVisibility(View.GONE);

                holder.topDivider.setVisibility(View.VISIBLE);
                holder.topDivider.setBackgroundColor(ContextCompat.getColor(appContext, R.color.COLOR_FFc7c7cc));
                holder.bottomDivider.setVisibility(View.VISIBLE);
                holder.badgeView.setVisibility(View.INVISIBLE);
                holder.bottomDivider.setBackgroundColor(ContextCompat.getColor(appContext, R.color.COLOR_FFc7c7cc));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.bottomDivider.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                holder.bottomDivider.setLayoutParams(params);

                // Header taps go to an empty handler, so they do nothing.
                holder.itemLayout.setOnClickListener(v -> onBlankItemClick(v));
            }
        }

        private void onItemClick(SettingInfo settingInfo, View view) { openSettingPage(settingInfo); }

        private static void onBlankItemClick(View view) { }

        @Override
        public int getItemCount() {
            // Returns 0 when the list is null or empty.
            if(settingList != null && settingList.size() > 0) return settingList.size();
            return 0;
        }

        @Override
        public long getItemId(int position) { return position; }

        /**
         * Ignores null rows, rows with getEnableState() of 0 and rows with negative getId(). A
         * getId() outside 1 to 4 does nothing.
         */
        private void openSettingPage(SettingInfo settingInfo) {
            if(settingInfo == null) return;
            if(settingInfo.getEnableState() == 0) return;
            if(settingInfo.getId() < 0) return;
            // Ids 3 and 4 open the same page and tell it which interval to edit through the
            // "BetweenTimeType" extra, 0 for id 3 and 1 for id 4.
            switch (settingInfo.getId()){
                case 1:
                    Intent upDownIntent = new Intent(appContext, SettingGestureUpDownActivity.class);
                    startActivity(upDownIntent);
                    break;
                case 2:
                    Intent leftRightIntent = new Intent(appContext, SettingGestureLeftRightActivity.class);
                    startActivity(leftRightIntent);
                    break;
                case 3:
                    Intent betweenSendTimeIntent = new Intent(appContext, SettingBetweenTimeActivity.class);
                    betweenSendTimeIntent.putExtra("BetweenTimeType", 0);
                    startActivity(betweenSendTimeIntent);
                    break;
                case 4:
                    Intent betweenReturnTimeIntent = new Intent(appContext, SettingBetweenTimeActivity.class);
                    betweenReturnTimeIntent.putExtra("BetweenTimeType", 1);
                    startActivity(betweenReturnTimeIntent);
                    break;
                default:
                    break;
            }
        }

        /**
         * Whole minutes are shown in minutes and anything else in seconds. For example, 600 gives
         * "10" plus label_min, 45 gives "45" plus label_sec, and 0 counts as whole minutes, giving
         * "0" plus label_min.
         */
        private String formatTime(int time) {
            String value = "";
            if(time % 60 == 0) value = time / 60 + getString(R.string.label_min);
            else value = time + getString(R.string.label_sec);
            return value;
        }
    }

    /**
     * Looks up the row's child views once per inflated view so that binds do not repeat
     * findViewById.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemLayout;
        TextView titleView;
        EditText contentEdit;
        RecycleExceptionImageView clearButton;
        RecycleExceptionImageView gotoButton;
        TextView contentView;
        SwitchMaterial switchView;
        View topDivider;
        View bottomDivider;
        View badgeView;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.rlyt_setting_item);
            titleView = itemView.findViewById(R.id.tv_setting_title);
            contentEdit = itemView.findViewById(R.id.et_setting_content);
            clearButton = itemView.findViewById(R.id.iv_clear);
            gotoButton = itemView.findViewById(R.id.iv_setting_goto1);
            contentView = itemView.findViewById(R.id.tv_setting_content);
            switchView = itemView.findViewById(R.id.btn_switch_enable_disable);
            topDivider = itemView.findViewById(R.id.v_divider_top);
            bottomDivider = itemView.findViewById(R.id.v_divider_bottom);
            badgeView = itemView.findViewById(R.id.tv_setting_badge);
        }
    }

    /**
     * toolbar and toolbarTitle are inherited fields. The back arrow finishes the activity.
     */
    public void setupToolbar() {
        toolbarTitle.setText(getString(R.string.label_setting_gestures));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(v -> closeActivity(v));
    }

    /**
     * When a preference is unset it defaults to 2. Rows are a blank header (-1), up-down (1) and
     * left-right (2), and only when LeftRight is 2 also a header (-2) and the two interval rows
     * (3, 4). For example, LeftRight 1 gives 3 rows and LeftRight 2 gives 6. An UpDown outside 0
     * to 3, or a LeftRight outside 0 to 2, leaves its label empty.
     */
    private void buildSettingList() {

        int upDown = PrefsUtils.getInt2(appContext, "PremiumBox", "UpDown", 2);
        int leftRight = PrefsUtils.getInt2(appContext, "PremiumBox", "LeftRight", 2);

        ArrayList<SettingInfo> items = new ArrayList<>();

        // The id of -1 makes this row draw as a header, and its empty title gives a grey spacer at
        // the top.
        items.add(new SettingInfo(-1, "", 0, "", 0, 0));

        String upDownValue = "";
        switch (upDown) {
            case 0:
                upDownValue = getString(R.string.label_setting_gestures_disabled);
                break;
            case 1:
                upDownValue = getString(R.string.label_setting_gestures_brightness);
                break;
            case 2:
                upDownValue = getString(R.string.label_setting_gestures_volume);
                break;
            case 3:
                upDownValue = getString(R.string.label_setting_gestures_brightness_volume);
                break;
            default:
                break;
        }
        items.add(new SettingInfo(1, getString(R.string.label_setting_gestures_up_down), 1, upDownValue, 1, 0));

        String leftRightValue = "";
        switch (leftRight) {
            case 0:
                leftRightValue = getString(R.string.label_setting_gestures_disabled);
                break;
            case 1:
                leftRightValue = getString(R.string.label_setting_gestures_seek);
                break;
            case 2:
                leftRightValue = getString(R.string.label_setting_gestures_jump);
                break;
            default:
                break;
        }
        items.add(new SettingInfo(2, getString(R.string.label_setting_gestures_left_right), 1, leftRightValue, 1, 0));

        // The interval rows are added only for LeftRight 2, so changing that option through the
        // left-right page adds or removes three rows on the next rebuild.
        if(leftRight == 2) {
            items.add(new SettingInfo(-2, getString(R.string.label_setting_interval), 0, "", 0, 0));
            // Between Send Time
            String betweenSendTime = PrefsUtils.getString2(appContext, "PremiumBox", "BetweenReturnTime", "10");
            items.add(new SettingInfo(3, getString(R.string.label_setting_between_send_time), 1, betweenSendTime, 1, 0));
            // Between Return Time
            String betweenReturnTime = PrefsUtils.getString2(appContext, "PremiumBox", "BetweenSendTime", "10");
            items.add(new SettingInfo(4, getString(R.string.label_setting_between_return_time), 1, betweenReturnTime, 1, 0));
        }

        // The field is assigned only after the whole list is built, so a bind never sees a
        // half-built list.
        settingList = items;
    }
}
