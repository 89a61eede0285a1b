/*
 * Shows the up/down gesture options as a list and saves the one the user taps. The stored choice
 * is an integer index under "UpDown" in the "PremiumBox" preferences, and it is the position of
 * the label in options. init loads that index, fills the four labels in a fixed order and attaches
 * GestureAdapter, which draws a check mark on the stored row. Tapping a row goes through
 * selectItem. It writes and broadcasts only when the index differs from the stored one, then
 * closes the screen.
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

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;

import java.util.ArrayList;

import app.browser2.PrefsUtils;

public class SettingGestureUpDownActivity extends BaseActivity {

    /**
     * Index read from preferences in init. The adapter uses it to place the check mark, and
     * selectItem uses it to skip writes that would change nothing. It is not updated after a write
     * because the activity finishes right away.
     */
    private int selectedIndex;

    /**
     * The order of the adds in init fixes the stored numbers: 0 disabled, 1 brightness, 2 volume,
     * 3 brightness and volume.
     */
    private final ArrayList<String> options = new ArrayList<>();


    private void onBackClicked(View v) {
        this.finish();
    }

    private void init() {

        setupToolbar();

        // 2 is passed as the fallback value, so with nothing stored the volume row shows the
        // check.
        selectedIndex = PrefsUtils.getInt2(appContext, "PremiumBox", "UpDown", 2);

        this.options.add(getString(R.string.label_setting_gestures_disabled));
        this.options.add(getString(R.string.label_setting_gestures_brightness));
        this.options.add(getString(R.string.label_setting_gestures_volume));
        this.options.add(getString(R.string.label_setting_gestures_brightness_volume));

        // The view id and layout are shared with the user-agent screen; only the content differs.
        RecyclerView recyclerView = findViewById(R.id.rv_user_agent);
        recyclerView.setLayoutManager(new LinearLayoutManager(appContext));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new GestureAdapter());
    }

    /**
     * Out-of-range positions are ignored and the screen stays open. For example, with 2 stored,
     * tapping row 2 just closes the screen. Tapping row 1 stores 1, broadcasts, then closes.
     */
    private void selectItem(int position) {

        if(position>=0 && position< this.options.size()) {
            int currentIndex = this.selectedIndex;
            if(currentIndex!=position) {
                // The preference is written before the broadcast so receivers that read it see the
                // new index.
                PrefsUtils.setInt(appContext, "PremiumBox", "UpDown", position);
                sendGestureBroadcast();
            }
            this.finish();
        }
    }

    /**
     * The intent carries no extras, so receivers must read the preference themselves. setPackage
     * limits delivery to that package.
     */
    private void sendGestureBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.selravik.box.setting.gesture");
        intent.setPackage("com.selravik.box");
        this.appContext.sendBroadcast(intent);
    }

    public void setupToolbar() {
        toolbarTitle.setText(getString(R.string.label_setting_gestures_up_down_title));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_user_agent);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class GestureAdapter extends RecyclerView.Adapter<GestureViewHolder> {

        private final LayoutInflater inflater;

        GestureAdapter() {
            this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rows outside the list are left unbound. The click listener captures the position passed
         * to this bind call.
         */
        @Override
        public void onBindViewHolder(@NonNull GestureViewHolder holder, int position) {
            String option = null;
            if(position>=0 && position< options.size()) {
                option = options.get(position);
            }
            if(option==null) {
                return;
            }
            holder.container.setOnClickListener(view -> selectItem(position));
            holder.titleView.setText(option);
            holder.checkIcon.setImageResource(R.drawable.ic_item_checked);
            // The icon is reset to GONE first because recycled holders may still show the check
            // from another row.
            holder.checkIcon.setVisibility(View.GONE);
            if(selectedIndex ==position) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            }
        }

        @NonNull
        @Override
        public GestureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_setting_concurrent_download, parent, false);
            return new GestureViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            if(options!=null && options.size()>0) {
                return options.size();
            }
            // An empty option list gives zero rows.
            return 0;
        }

        @Override
        public long getItemId(int position) {
            // The list is fixed after init, so the position serves as the id.
            return position;
        }
    }


    /**
     * container is the whole row, so a tap anywhere on the row selects it.
     */
    private static class GestureViewHolder extends RecyclerView.ViewHolder {

        View container;
        TextView titleView;
        ImageView checkIcon;

        public GestureViewHolder(@NonNull View itemView) {
            super(itemView);

            this.container = itemView;
            this.titleView = itemView.findViewById(R.id.tv_title);
            this.checkIcon = (ImageView) container.findViewById(R.id.iv_check);
        }
    }

}
