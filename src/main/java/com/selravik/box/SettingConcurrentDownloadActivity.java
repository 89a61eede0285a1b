/*
 * Lists the choices 1 to 10 for the number of concurrent downloads and marks the one saved under
 * the "PremiumBox" preference key "ConcurrentDownload", which defaults to "5". Tapping a row saves
 * that row's id as a string, sends the "com.selravik.box.change.simul.downloads" broadcast and
 * then calls gotoBackActivity. The activity and its inner adapter share the option list and the
 * saved value, and the adapter reads both while binding rows.
 */
package com.selravik.box;

import android.content.Context;
import android.content.Intent;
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
import com.selravik.box.data.ConcurrentDownload;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.PreferenceUtils;

import java.util.ArrayList;

public class SettingConcurrentDownloadActivity extends BaseActivity {

    /**
     * Filled by init with ten entries whose ids run 1 to 10 and whose titles are those ids as
     * strings.
     */
    private ArrayList<ConcurrentDownload> m_lstConcurrentDownload = new ArrayList<ConcurrentDownload>();
    /**
     * Kept as a string because getView compares it with row titles, so the check appears only on
     * an exact text match such as "5" equal to "5".
     */
    private String m_strCurrentConcurrentDownload = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_concurrent_download);

        init();
    }

    private void init() {

        // The bound of 11 is exclusive, so this adds ids 1 through 10.
        for(int i =1;i < 11;i++) {
            m_lstConcurrentDownload.add(new ConcurrentDownload(i, "" + i));
        }

        m_strCurrentConcurrentDownload = PreferenceUtils.getStringPref(m_Context, "PremiumBox", "ConcurrentDownload", "5");

        ListView m_lvConcurrentDownload = (ListView) findViewById(R.id.lv_concurrent_download);
        m_lvConcurrentDownload.setOnItemClickListener((av, v, position, id) -> {

            // Ignores taps whose position falls outside the list.
            if(m_lstConcurrentDownload == null
                    || position < 0 || position >= m_lstConcurrentDownload.size()) {
                return;
            }
            ConcurrentDownload info = m_lstConcurrentDownload.get(position);
            if(info == null) {
                return;
            }

            // Saved as the id in text form, which equals the title here, so the row's check will
            // match it when the list is bound again.
            m_strCurrentConcurrentDownload = "" + info.getId();
            PreferenceUtils.saveStringPref(m_Context, "PremiumBox", "ConcurrentDownload", m_strCurrentConcurrentDownload);

            sendBroadCastSimulDownloads();

            gotoBackActivity(true);
        });
        m_lvConcurrentDownload.setAdapter(new ConcurrentDownloadAdapter());

        mNavigationBar.setTitle(getString(R.string.label_concurrent_download));
        mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        mNavigationBar.mTvRight.setVisibility(View.GONE);
        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()), null, null));
        mNavigationBar.mIvLeft1.setOnClickListener(v -> gotoBackActivity(true));
    }

    /**
     * The broadcast carries only an action and no extras, so the new value can be read only from
     * the saved preference.
     */
    private void sendBroadCastSimulDownloads() {
        Intent intent = new Intent();
        intent.setAction("com.selravik.box.change.simul.downloads");
        m_Context.sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private static class Holder {
        TextView title;
        ImageView check;
    }

    private class ConcurrentDownloadAdapter extends  BaseAdapter {
        private final LayoutInflater m_Inflater;

        public ConcurrentDownloadAdapter() {
            m_Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {

            if(m_lstConcurrentDownload == null) {
                for(int i =1;i < 11;i++) {
                    m_lstConcurrentDownload = new ArrayList<ConcurrentDownload>();
                    m_lstConcurrentDownload.add(new ConcurrentDownload(i, "" + i));
                }
            }
            return m_lstConcurrentDownload.size();
        }

        @Override
        public Object getItem(int position) {

            return m_lstConcurrentDownload.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ConcurrentDownload info = null;
            if(m_lstConcurrentDownload != null
                    && position >= 0
                    && position < m_lstConcurrentDownload.size()) {
                info = m_lstConcurrentDownload.get(position);
            }
            Holder holder = null;
            // A new row caches its views in a Holder tag and loads the check bitmap once; a
            // recycled row reuses both.
            if(convertView == null) {
                holder = new Holder();
                convertView = m_Inflater.inflate(R.layout.layout_setting_concurrent_download, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.check = (ImageView) convertView.findViewById(R.id.iv_check);
                holder.check.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_item_checked));
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // A row with no matching option is returned without being bound.
            if(holder == null) {
                return convertView;
            }
            if(info == null) {
                return convertView;
            }

            String strTitle = info.getTitle();
            // An id of 0 shows the unlimited label instead of the numeric title.
            if(info.getId() == 0) {
                holder.title.setText(getString(R.string.label_unlimited_concurrent_download));
            } else {
                holder.title.setText(strTitle);
            }

            // The check is hidden first because a recycled row may still show the check from the
            // option it displayed before.
            holder.check.setVisibility(View.GONE);
            if(strTitle.equals(m_strCurrentConcurrentDownload)) {
                holder.check.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }
}
