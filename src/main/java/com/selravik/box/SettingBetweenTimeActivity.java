/*
 * Lets the user pick an interval from a fixed list, stores it as a preference string, broadcasts
 * the change and leaves. The BetweenTimeType extra picks both the title and which of two
 * preference keys is read and written. init fills the choices, loads the current value with
 * default "10", and attaches the click handler and the adapter. The adapter marks the row whose id
 * equals that value.
 */
package com.selravik.box;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.data.BetweenTime;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.PreferenceUtils;

import java.util.ArrayList;

public class SettingBetweenTimeActivity extends BaseActivity {

    /**
     * Fixed choices in display order; both the adapter and the click handler index into this list
     * by row position.
     */
    private final ArrayList<BetweenTime> m_lstBetweenTime = new ArrayList<>();

    /**
     * Current value as a numeric string; getView parses it with Integer.parseInt to mark the
     * checked row, so it must hold an integer.
     */
    private String m_strCurrentBetweenTime = "";
    private int m_nType = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_between_time);

        Intent intent = getIntent();
        // Without an intent no type can be read, so the screen leaves at once and init never runs.
        if (intent == null) {
            gotoBackActivity(false);
            return;
        }

        m_nType = intent.getIntExtra("BetweenTimeType", 0);
        if (m_nType == 0)
            mNavigationBar.setTitle(getString(R.string.label_setting_between_send_time));
        else
            mNavigationBar.setTitle(getString(R.string.label_setting_between_return_time));

        mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        mNavigationBar.mTvRight.setVisibility(View.GONE);
        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()), null, null));
        mNavigationBar.mIvLeft1.setOnClickListener(v -> gotoBackActivity(true));

        init();
    }

    private void init() {
        setBetweenTimeList();

        // 전송간격에 대한 현재값을 얻는다.
        if (m_nType == 0)
            m_strCurrentBetweenTime = PreferenceUtils.getStringPref(m_Context, "PremiumBox", "BetweenReturnTime", "10");
        else
            m_strCurrentBetweenTime = PreferenceUtils.getStringPref(m_Context, "PremiumBox", "BetweenSendTime", "10");

        ListView lvConcurrentDownload = (ListView) findViewById(R.id.lv_between_time);
        // Selecting a row stores its id as a string under the same key init read (the fourth row
        // stores "30"), sends the com.selravik.box.seek.interval.changed broadcast, and returns.
        lvConcurrentDownload.setOnItemClickListener((parent, view1, position, id) -> {
            if (m_lstBetweenTime == null)
                return;

            // Positions outside the list are ignored.
            if (position < 0 || position >= m_lstBetweenTime.size())
                return;

            // 전송간격을 변경한다.
            BetweenTime betweenTime = m_lstBetweenTime.get(position);
            if (betweenTime == null)
                return;

            m_strCurrentBetweenTime = ("" + betweenTime.getId());
            if (m_nType == 0)
                PreferenceUtils.saveStringPref(m_Context, "PremiumBox", "BetweenReturnTime", m_strCurrentBetweenTime);
            else
                PreferenceUtils.saveStringPref(m_Context, "PremiumBox", "BetweenSendTime", m_strCurrentBetweenTime);

            Intent intent1 = new Intent();
            intent1.setAction("com.selravik.box.seek.interval.changed");
            m_Context.sendBroadcast(intent1);

            gotoBackActivity(true);
        });

        BetweenTimeAdapter adapter = new BetweenTimeAdapter();
        lvConcurrentDownload.setAdapter(adapter);
    }

    private void setBetweenTimeList() {
        // Each id is the seconds count shown in its label; 60 is labelled as 1 with the minute
        // label.
        m_lstBetweenTime.add(new BetweenTime(5, "5" + getString(R.string.label_seconds)));
        m_lstBetweenTime.add(new BetweenTime(10, "10" + getString(R.string.label_seconds)));
        m_lstBetweenTime.add(new BetweenTime(15, "15" + getString(R.string.label_seconds)));
        m_lstBetweenTime.add(new BetweenTime(30, "30" + getString(R.string.label_seconds)));
        m_lstBetweenTime.add(new BetweenTime(60, "1" + getString(R.string.label_minute)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class BetweenTimeAdapter extends BaseAdapter {
        private final LayoutInflater m_Inflater;

        BetweenTimeAdapter() {
            m_Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return m_lstBetweenTime.size();
        }

        @Override
        public Object getItem(int position) {
            return m_lstBetweenTime.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are row positions, not interval ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            Holder holder;
            BetweenTime bt;

            if (position >= 0 && position < m_lstBetweenTime.size())
                bt = m_lstBetweenTime.get(position);
            else
                bt = null;

            // A new row inflates the layout and loads the check bitmap once; a recycled row reuses
            // the Holder kept in its tag.
            if (v == null) {
                holder = new Holder();

                v = m_Inflater.inflate(R.layout.layout_setting_concurrent_download, parent, false);
                holder.title = v.findViewById(R.id.tv_title);
                holder.check = v.findViewById(R.id.iv_check);
                Bitmap bitmap = BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_item_checked);
                holder.check.setImageBitmap(bitmap);

                v.setTag(holder);
            } else {
                holder = (Holder) v.getTag();
            }

            if (holder == null)
                return v;

            // Positions outside the list leave the row unchanged.
            if (bt == null)
                return v;

            String title = bt.getTitle();

            holder.title.setText(title);
            // Hidden first so a recycled row never keeps an old check; it shows again only where
            // the id equals the parsed current value, so "15" marks the third row.
            holder.check.setVisibility(View.GONE);
            if (bt.getId() == Integer.parseInt(m_strCurrentBetweenTime))
                holder.check.setVisibility(View.VISIBLE);

            return v;
        }
    }

    /**
     * Caches a row's views so that recycled rows skip findViewById.
     */
    private static class Holder {
        TextView title;
        ImageView check;
    }
}
