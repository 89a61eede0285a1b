/*
 * Shows the file-list sort orders as four headed groups (date, name, file size, length) and lets
 * the user pick one. onCreate calls init, which reads the stored order and fills sortItems before
 * the list adapter is attached, so the first draw already checks the active row. Tapping a
 * different selectable row saves its type under the "sort" preference, closes the screen and
 * broadcasts a refresh action limited to the app's package.
 */
package com.selravik.box.activity.file;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.customize.StackOverflowExceptionTextView;
import com.selravik.box.data.SortInfo;

import java.util.ArrayList;

import app.browser2.AppUtils;
import app.browser2.PrefsUtils;

public class SortActivity extends BaseActivity {

	/**
	 * Rows in display order; a list position indexes this list directly. Header rows carry
	 * negative types and selectable orders carry 0 to 7. The list is never cleared, so filling it
	 * twice would show every row twice.
	 */
	private final ArrayList<SortInfo> sortItems = new ArrayList<>();
	/**
	 * The order stored when the screen opened, used by getView to choose the check icon. The value
	 * is read once in init and not updated while the screen is open.
	 */
	private int sortType = 0;

	/**
	 * Ignores taps past the end of the list, taps on headers (negative type) and taps on the order
	 * already active. For example, position 4 holds type 2, the first name order, so tapping it
	 * stores 2, finishes, and sends the refresh broadcast.
	 */
	private void onSortItemClick(AdapterView adapterView, View view, int position, long id) {
		if (sortItems == null) return;

		if (sortItems.size() <= position) return;

		int type = sortItems.get(position).getType();
		if (type < 0) return;

		if (type == sortType) return;

		PrefsUtils.setInt(appContext, "PremiumBox", "sort", type);

		finish();
		sendBroadcast(new Intent("com.selravik.box.refresh.content.list").setPackage("com.selravik.box"));
	}

	private void init() {
		// Read before the adapter is set, so getView compares rows against the stored value. If
		// nothing is stored yet, the default of 1 marks "from new to old" as active.
		sortType = PrefsUtils.getInt2(appContext, "PremiumBox", "sort", 1);

		ListView lv_sort = findViewById(R.id.lv_sort);
		lv_sort.setOnItemClickListener((adapterView, view, position, id) -> onSortItemClick(adapterView, view, position, id));

		setupToolbar();
		addSortOptions();

		lv_sort.setAdapter(new SortAdapter());
	}

	private void onBackClick(View v) {
		finish();
	}
	/**
	 * Each group is a header with a negative type, followed by its two orders. Positions 0 to 11
	 * map to types -1, 0, 1, -2, 2, 3, -3, 4, 5, -4, 6, 7.
	 */
	private void addSortOptions() {
		sortItems.add(new SortInfo(getString(R.string.label_date), -1));
		sortItems.add(new SortInfo(getString(R.string.label_from_old_to_new), 0));
		sortItems.add(new SortInfo(getString(R.string.label_from_new_to_old), 1));

		sortItems.add(new SortInfo(getString(R.string.label_name), -2));
		sortItems.add(new SortInfo(getString(R.string.label_from_ja_to_en), 2));
		sortItems.add(new SortInfo(getString(R.string.label_from_en_to_ja), 3));

		sortItems.add(new SortInfo(getString(R.string.label_file_size), -3));
		sortItems.add(new SortInfo(getString(R.string.label_from_small_to_large), 4));
		sortItems.add(new SortInfo(getString(R.string.label_from_large_to_small), 5));

		sortItems.add(new SortInfo(getString(R.string.label_length), -4));
		sortItems.add(new SortInfo(getString(R.string.label_from_short_to_long), 6));
		sortItems.add(new SortInfo(getString(R.string.label_from_long_to_short), 7));
	}
	public void setupToolbar() {
		toolbarTitle.setText(getString(R.string.label_sort));
		toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
		toolbar.setNavigationOnClickListener(view -> onBackClick(view));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sort);

		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reads sortItems live rather than keeping a copy, and uses the position itself as the item
	 * id.
	 */
	private class SortAdapter extends BaseAdapter {

		private final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			return sortItems.size();
		}

		@Override
		public Object getItem(int position) {
			return sortItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the ViewHolder stored as the tag of a recycled row. A recycled row may switch
		 * between header and option, so each branch sets every property the other branch changes:
		 * background, gravity, padding, check icon, dividers and margins.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			SortInfo item = null;
			// A position outside the list leaves item null, and the view is returned without being
			// filled in.
			if (position >= 0 && position < sortItems.size()) {
				item = sortItems.get(position);
			}

			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.layout_sort_item, parent, false);

				holder.rootLayout = view.findViewById(R.id.rlyt_sort_item);
				holder.titleView = view.findViewById(R.id.tv_title);
				holder.checkIcon = view.findViewById(R.id.iv_check);
				holder.dividerTop = view.findViewById(R.id.v_divider_top);
				holder.dividerBottom = view.findViewById(R.id.v_divider_bottom);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			if (holder == null) return view;
			if (item == null) return view;

			int type = item.getType();
			// Negative types are section headers, the others are selectable sort orders
			if (type < 0) {
				holder.rootLayout.setBackgroundColor(ContextCompat.getColor(appContext, R.color.COLOR_FFefeff4));
				holder.checkIcon.setVisibility(View.GONE);

				holder.titleView.setGravity(Gravity.BOTTOM);
				holder.titleView.setText(item.getTitle());
				holder.titleView.setTextSize(14.0f);
				holder.titleView.setTypeface(Typeface.DEFAULT);
				holder.titleView.setTextColor(ContextCompat.getColor(appContext, R.color.COLOR_FF6d6d72));
				// Sizes are in dp, converted to pixels so the spacing looks the same on every
				// screen density.
				holder.titleView.setPadding(AppUtils.dpToPx(appContext, 10.0f), AppUtils.dpToPx(appContext, 15.0f), 0, AppUtils.dpToPx(appContext, 15.0f));

				holder.dividerTop.setVisibility(View.VISIBLE);

				// Margins are reset to zero, so a header drawn into a row that was last an option
				// loses the option's 20 dp divider indent.
				RelativeLayout.LayoutParams top_params = (RelativeLayout.LayoutParams) holder.dividerTop.getLayoutParams();
				top_params.setMargins(0, 0, 0, 0);
				holder.dividerTop.setLayoutParams(top_params);

				RelativeLayout.LayoutParams bottom_params = (RelativeLayout.LayoutParams) holder.dividerBottom.getLayoutParams();
				bottom_params.setMargins(0, 0, 0, 0);
				holder.dividerBottom.setLayoutParams(bottom_params);

			} else {
				holder.rootLayout.setBackgroundColor(ContextCompat.getColor(appContext, R.color.WHITE));
				holder.titleView.setGravity(Gravity.CENTER_VERTICAL);
				holder.checkIcon.setVisibility(View.VISIBLE);

				holder.titleView.setText(item.getTitle());
				holder.titleView.setTextSize(16.0f);
				holder.titleView.setTextColor(ContextCompat.getColor(appContext, R.color.BLACK));
				holder.titleView.setPadding(AppUtils.dpToPx(appContext, 20.0f), AppUtils.dpToPx(appContext, 15.0f), 0, AppUtils.dpToPx(appContext, 15.0f));

				holder.dividerTop.setVisibility(View.GONE);

				RelativeLayout.LayoutParams bottom_params = (RelativeLayout.LayoutParams) holder.dividerBottom.getLayoutParams();
				// Indents the bottom divider by 20 dp, matching the option text's 20 dp left
				// padding.
				bottom_params.setMargins(AppUtils.dpToPx(appContext, 20.0f), 0, 0, 0);
				holder.dividerBottom.setLayoutParams(bottom_params);

				// The check reflects the value read when the screen opened. Choosing another order
				// finishes the screen instead of redrawing the list.
				if (type == sortType) {
					holder.checkIcon.setImageResource(R.drawable.ic_item_checked);
				} else {
					holder.checkIcon.setImageResource(R.drawable.ic_item_unchecked);
				}

				if (type == sortType) {
					holder.checkIcon.setImageResource(R.drawable.ic_item_checked);
				} else {
					holder.checkIcon.setImageResource(R.drawable.ic_item_unchecked);
				}
			}

			return view;
		}
	}

	/**
	 * Caches the child views of one row as its tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	private static class ViewHolder {
		RelativeLayout rootLayout;
		StackOverflowExceptionTextView titleView;
		RecycleExceptionImageView checkIcon;
		View dividerTop;
		View dividerBottom;
	}
}
