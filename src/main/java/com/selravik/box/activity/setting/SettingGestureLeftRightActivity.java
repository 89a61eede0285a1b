/*
 * Lets the user pick one of three left-right gesture options, stored as an index from 0 to 2 under
 * "LeftRight" in the "PremiumBox" prefs. init reads the current index (default 2), fills options
 * in index order and attaches OptionAdapter, which puts a check mark on the selected row. A tap
 * goes to selectOption, which saves the index and sends the gesture broadcast only when the choice
 * changed, and then closes the page in either case.
 */
package com.selravik.box.activity.setting;

import app.browser2.PrefsUtils;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;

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

import java.util.ArrayList;

public class SettingGestureLeftRightActivity extends BaseActivity {
	private int selectedIndex;
	/**
	 * The list position is the stored value, so this order must match the 0, 1, 2 mapping in
	 * SettingGestureActivity.buildSettingList.
	 */
	private final ArrayList<String> options = new ArrayList<>();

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

	private void init() {
		setupToolbar();
		selectedIndex = PrefsUtils.getInt2(appContext, "PremiumBox", "LeftRight", 2);
		options.add(getString(R.string.label_setting_gestures_disabled));
		options.add(getString(R.string.label_setting_gestures_seek));
		options.add(getString(R.string.label_setting_gestures_jump));

		RecyclerView recyclerView = findViewById(R.id.rv_user_agent);
		recyclerView.setLayoutManager(new LinearLayoutManager(appContext));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(new OptionAdapter());
	}

	private void closeActivity(View view) { finish(); }

	public void setupToolbar() {
		toolbarTitle.setText(getString(R.string.label_setting_gestures_left_right_title));
		toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
		toolbar.setNavigationOnClickListener(this::closeActivity);
	}

	private class OptionAdapter extends RecyclerView.Adapter<OptionViewHolder> {
		private final LayoutInflater inflater;

		OptionAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@NonNull
		@Override
		public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.layout_setting_concurrent_download, parent, false);
			return new OptionViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
			String option = null;
			if (position >= 0 && position < options.size()) {
				option = options.get(position);
			}
			if (option == null) {
				return;
			}

			// The click handler captures the position at bind time and passes it to selectOption,
			// which checks its range again.
			holder.rootView.setOnClickListener(v -> selectOption(position));
			holder.titleView.setText(option);
			holder.checkIcon.setImageResource(R.drawable.ic_item_checked);
			// The icon is hidden first and then shown only for the selected row, because a
			// recycled view may still show the check from another row.
			holder.checkIcon.setVisibility(View.GONE);
			if (selectedIndex == position) {
				holder.checkIcon.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public int getItemCount() {
			if (options != null && options.size() > 0) {
				return options.size();
			}
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void selectOption(int position) {
			if (position < 0 || position >= options.size()) {
				return;
			}
			// Picking the option that is already selected writes nothing and sends no broadcast,
			// but the page still closes.
			if (selectedIndex != position) {
				PrefsUtils.setInt(appContext, "PremiumBox", "LeftRight", position);
				sendGestureBroadcast();
			}
			finish();
		}
	}

	private static class OptionViewHolder extends RecyclerView.ViewHolder {
		View rootView;
		TextView titleView;
		ImageView checkIcon;

		public OptionViewHolder(@NonNull View itemView) {
			super(itemView);
			rootView = itemView;
			titleView = itemView.findViewById(R.id.tv_title);
			checkIcon = itemView.findViewById(R.id.iv_check);
		}
	}

	/**
	 * setPackage limits delivery to the app's own package, where SettingGestureActivity's receiver
	 * rebuilds its list on this action.
	 */
	private void sendGestureBroadcast() {
		Intent intentTabs = new Intent();
		intentTabs.setAction("com.selravik.box.setting.gesture");
		intentTabs.setPackage("com.selravik.box");
		appContext.sendBroadcast(intentTabs);
	}
}
