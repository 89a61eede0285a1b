/*
 * Lets the user choose a user agent from five labelled options. The choice is stored as an index
 * under the "UserAgent" key of the "PremiumBox" preferences, with 0 as the default. init builds
 * the label list in index order and a ListView whose adapter checks the row matching the stored
 * index. Rows 0 to 3 are saved, and sent with the "com.selravik.box.setting.user.agent" broadcast,
 * only when they differ from the stored index; the screen then closes. The last row instead calls
 * gotoActivity and saves nothing from this screen. The back button closes without saving.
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
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.PreferenceUtils;

import java.util.ArrayList;

public class SettingUserAgentActivity extends BaseActivity {

    /**
     * Loaded once in init. Clicks never change it, because every saving path leaves the screen.
     */
    private int mCurrentUserAgent;
    /**
     * Labels whose list positions are the values stored in preferences.
     */
    private final ArrayList<String> m_lstUserAgent = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_user_agent);
        init();
    }

    private void init() {
        // The default 0 is the first label added below, so the order of these lines defines each
        // stored number.
        mCurrentUserAgent = PreferenceUtils.getIntPref(m_Context, "PremiumBox", "UserAgent", 0);
        m_lstUserAgent.add(getString(R.string.label_setting_user_agent_default));
        m_lstUserAgent.add(getString(R.string.label_setting_user_agent_standard));
        m_lstUserAgent.add(getString(R.string.label_setting_user_agent_firefox));
        m_lstUserAgent.add(getString(R.string.label_setting_user_agent_chrome_pc));
        m_lstUserAgent.add(getString(R.string.label_setting_user_agent_custom));

        ListView lvUserAgent = findViewById(R.id.lv_user_agent);
        lvUserAgent.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= 0 && position < m_lstUserAgent.size()) {
                // Index 4 is the fifth label added above and must follow it if entries are
                // inserted or reordered. This screen never saves 4, so that row shows a check only
                // if the value was stored elsewhere.
                if (position == 4) {
                    // Custom user agent opens its own editor screen
                    gotoActivity(28747, null, true);
                } else {
                    // Picking the current option again skips the write and the broadcast.
                    if (mCurrentUserAgent != position) {
                        PreferenceUtils.saveIntPref(m_Context, "PremiumBox", "UserAgent", position);
                        sendBroadcastUserAgent();
                    }

                    // Closes for every non-custom tap, whether or not the value changed.
                    gotoBackActivity(true);
                }
            }
        });
        lvUserAgent.setAdapter(new UserAgentAdapter());

        mNavigationBar.setTitle(getString(R.string.label_setting_user_agent));
        mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        mNavigationBar.mTvRight.setVisibility(View.GONE);
        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()), null, null));
        mNavigationBar.mIvLeft1.setOnClickListener((v) -> {
            gotoBackActivity(true);
        });
    }

    private void sendBroadcastUserAgent() {
        Intent intent = new Intent();
        intent.setAction("com.selravik.box.setting.user.agent");
        m_Context.sendBroadcast(intent);
    }

    /**
     * Row view cache kept in the view's tag, so recycled rows avoid repeated lookups.
     */
    private static class Holder {
        TextView title;
        ImageView check;
    }

    private class UserAgentAdapter extends BaseAdapter {
        private final LayoutInflater m_Inflater;

        UserAgentAdapter() {
            m_Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return m_lstUserAgent.size();
        }

        @Override
        public Object getItem(int position) {
            return m_lstUserAgent.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = null;
            if (position >= 0 && position < m_lstUserAgent.size()) {
                item = m_lstUserAgent.get(position);
            }
            Holder holder;
            View view;
            if (convertView == null) {
                holder = new Holder();
                view = m_Inflater.inflate(R.layout.layout_setting_concurrent_download, parent, false);
                holder.title = view.findViewById(R.id.tv_title);
                holder.check = view.findViewById(R.id.iv_check);
                // Loaded once when the row is inflated; later binds only toggle visibility.
                holder.check.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_item_checked));
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (Holder) view.getTag();
            }

            // A recycled view lacking a Holder tag is handed back unbound.
            if (holder == null) {
                return view;
            }
            if (item == null) {
                return view;
            }
            holder.title.setText(item);
            // The check is cleared on each bind, since rows are recycled, and then shown only when
            // the position equals the stored index.
            holder.check.setVisibility(View.GONE);
            if (mCurrentUserAgent == position) {
                holder.check.setVisibility(View.VISIBLE);
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
