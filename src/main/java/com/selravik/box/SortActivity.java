/*
 * Presents a fixed list of sort orders under four section headers and saves the one the user taps.
 * setSortList fills m_lstSort with header rows carrying sort values -1 to -4, each followed by two
 * option rows carrying 0 to 7. SortAdapter styles each row by the sign of its value and ticks the
 * option equal to m_nOldSort, read from the "sort" preference with default 1. Tapping a header or
 * the current option does nothing; tapping another option saves its value, closes the screen and
 * broadcasts a content-list refresh intent.
 */
package com.selravik.box;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.customize.StackOverflowExceptionTextView;
import com.selravik.box.data.SortInfo;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.PreferenceUtils;
import com.selravik.box.utils.UIUtils;

import java.util.ArrayList;

public class SortActivity extends BaseActivity {

    /**
     * Its order defines both adapter positions and the position-to-sort mapping used by the click
     * listener.
     */
    private final ArrayList<SortInfo> m_lstSort = new ArrayList<>();
    /**
     * Read once in init; the adapter compares each row with it to choose the tick image.
     */
    private int m_nOldSort = 0;

    /**
     * Cached on each inflated row's tag so findViewById runs only when a row is first inflated.
     */
    private static class SortHolder{
        StackOverflowExceptionTextView title;
        RecycleExceptionImageView check;
        RelativeLayout layout;
        View dividerTop;
        View dividerBottom;
    }

    private class SortAdapter extends BaseAdapter{
        private final LayoutInflater m_Inflater;

        SortAdapter(){
            m_Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return m_lstSort.size();
        }

        public Object getItem(int position) {
            return m_lstSort.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View resultView = null;
            SortHolder holder = null;
            SortInfo info = null;
            // An out-of-range position leaves info null, and the row is then returned without
            // styling.
            if( (position >= 0) && (position < m_lstSort.size()) && (m_lstSort.get(position) instanceof SortInfo) ){
                info = m_lstSort.get(position);
            }
            if( convertView == null ){
                holder = new SortHolder();
                convertView = m_Inflater.inflate(R.layout.layout_sort_item, parent, false);
                holder.layout = convertView
                        .findViewById(R.id.rlyt_sort_item);
                holder.title = convertView.findViewById(R.id.tv_title);
                holder.check = convertView.findViewById(R.id.iv_check);
                holder.dividerTop = convertView.findViewById(R.id.v_divider_top);
                holder.dividerBottom = convertView.findViewById(R.id.v_divider_bottom);
                convertView.setTag(holder);
            }else{
                holder = (SortHolder) convertView.getTag();
            }
            resultView = convertView;

            // Recycled rows can switch between header and option, so each branch below sets the
            // visibility, colors, padding and divider margins it relies on.
            if( (holder == null) || (info == null) ) return resultView;

            int nSort = info.getSort();
            // Negative sort values are section headers
            if( nSort < 0 ){
                holder.layout.setBackgroundColor(ContextCompat.getColor(m_Context, R.color.COLOR_FFefeff4));
                holder.check.setVisibility(View.GONE);
                // Header text sits at the bottom, 14sp gray, padded 10dp left and 15dp top and
                // bottom, with both dividers spanning the full width.
                holder.title.setGravity(Gravity.BOTTOM);
                holder.title.setText(info.getLabel());
                holder.title.setTextSize(14);
                holder.title.setTypeface(Typeface.DEFAULT);
                holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.COLOR_FF6d6d72));
                holder.title.setPadding(UIUtils.dip2px(m_Context, 10f), UIUtils.dip2px(m_Context, 15f), 0, UIUtils.dip2px(m_Context, 15f));
                holder.dividerTop.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.dividerTop.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                holder.dividerTop.setLayoutParams(params);
                params = (RelativeLayout.LayoutParams) holder.dividerBottom.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                holder.dividerBottom.setLayoutParams(params);
            }else{
                // Option rows are white, 16sp black, indented 20dp; the top divider is hidden and
                // the bottom one starts 20dp in to line up with the text.
                holder.layout.setBackgroundColor(ContextCompat.getColor(m_Context, R.color.WHITE));
                holder.title.setGravity(Gravity.CENTER_VERTICAL);
                holder.check.setVisibility(View.VISIBLE);
                holder.title.setText(info.getLabel());
                holder.title.setTextSize(16);
                holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.BLACK));
                holder.title.setPadding(UIUtils.dip2px(m_Context, 20f), UIUtils.dip2px(m_Context, 15f), 0, UIUtils.dip2px(m_Context, 15f));
                holder.dividerTop.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.dividerBottom.getLayoutParams();
                params.setMargins(UIUtils.dip2px(m_Context, 20f), 0, 0, 0);
                holder.dividerBottom.setLayoutParams(params);
                // E.g. with the default saved value 1, only the row with sort 1 in the date
                // section gets the checked image.
                if( nSort == m_nOldSort ){
                    holder.check.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_item_checked));
                }else{
                    holder.check.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_item_nochecked));
                }
                if( nSort == m_nOldSort ){
                    holder.check.setImageResource(R.drawable.btn_item_checked);
                }else{
                    holder.check.setImageResource(R.drawable.btn_item_nochecked);
                }
            }

            return  resultView;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort);
        init();
    }

    private void init(){

        // Defaults to 1 when no sort has been saved.
        m_nOldSort = PreferenceUtils.getIntPref(m_Context, "PremiumBox", "sort", 1);

        ListView lvSort = findViewById(R.id.lv_sort);

        lvSort.setOnItemClickListener((parent, itemView, position, id) -> {
            if(m_lstSort != null && m_lstSort.size() > position){
                int nSort = m_lstSort.get(position).getSort();
                // Header rows have negative values and are ignored on tap.
                if( nSort < 0 )return;

                // Re-selecting the current order leaves the screen open and saves nothing.
                if(nSort != m_nOldSort){
                    // The preference is saved before the broadcast, so a receiver reading "sort"
                    // on receipt gets the new value.
                    PreferenceUtils.saveIntPref(m_Context, "PremiumBox", "sort", nSort);
                    gotoBackActivity(true);
                    sendBroadcast(new Intent("com.selravik.box.refresh.content.list"));
                }
            }
        });

        mNavigationBar.setTitle(getString(R.string.label_sort));
        mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        mNavigationBar.mTvRight.setVisibility(View.GONE);
        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(
                ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()), null, null));
        mNavigationBar.mIvLeft1.setOnClickListener(v -> gotoBackActivity(false));

        // The list must be filled before the adapter is attached; calling setSortList again would
        // append a second copy of every row.
        setSortList();
        lvSort.setAdapter(new SortAdapter());
    }

    private void setSortList(){

        // Each header is followed by its two options; the non-negative values 0 to 7 are exactly
        // the values that can be stored under "sort".
        m_lstSort.add(new SortInfo(getString(R.string.label_date), -1));
        m_lstSort.add(new SortInfo(getString(R.string.label_from_old_to_new), 0));
        m_lstSort.add(new SortInfo(getString(R.string.label_from_new_to_old), 1));

        m_lstSort.add(new SortInfo(getString(R.string.label_name), -2));
        m_lstSort.add(new SortInfo(getString(R.string.label_from_ja_to_en), 2));
        m_lstSort.add(new SortInfo(getString(R.string.label_from_en_to_ja), 3));

        m_lstSort.add(new SortInfo(getString(R.string.label_file_size), -3));
        m_lstSort.add(new SortInfo(getString(R.string.label_from_small_to_large), 4));
        m_lstSort.add(new SortInfo(getString(R.string.label_from_large_to_small), 5));

        m_lstSort.add(new SortInfo(getString(R.string.label_length), -4));
        m_lstSort.add(new SortInfo(getString(R.string.label_from_short_to_long), 6));
        m_lstSort.add(new SortInfo(getString(R.string.label_from_long_to_short), 7));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
