/*
 * Lets the user choose how left-right gestures behave from three fixed options. The choice is
 * stored as an integer index under the "LeftRight" key of the "PremiumBox" preferences. init reads
 * the stored index, fills the label list in index order, and sets up a ListView whose adapter puts
 * a check beside the stored index. Tapping a row writes the new index and sends the
 * "com.selravik.box.setting.gesture" broadcast only when it differs from the stored one, then
 * leaves the screen. The back button leaves without saving. The click handler and the adapter
 * share the list and the index, so init fills the list before setting the adapter.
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

public class SettingGestureLeftRightActivity extends BaseActivity {

    /**
     * Read once in init. The adapter compares each row position to it to decide where the check
     * goes. Clicks do not update it, because every tap that saves also closes the screen.
     */
    private int mCurrentGesture;
    /**
     * Labels in the order of the stored index: position 0 is the first label added, and so on.
     */
    private final ArrayList<String> m_lstGesture = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_user_agent);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void init() {
        // With nothing saved the default is 2, which is the third label added below. The order of
        // these add calls therefore fixes what each stored number means.
        mCurrentGesture = PreferenceUtils.getIntPref(m_Context, "PremiumBox", "LeftRight", 2);
        m_lstGesture.add(getString(R.string.label_setting_gestures_disabled));
        m_lstGesture.add(getString(R.string.label_setting_gestures_seek));
        m_lstGesture.add(getString(R.string.label_setting_gestures_jump));

        ListView lvGestureList = findViewById(R.id.lv_user_agent);
        lvGestureList.setOnItemClickListener((parent, view, position, id) -> {
            // The row position is the value that gets saved, so only 0, 1 or 2 can be written from
            // here.
            if (position >= 0 && position < m_lstGesture.size()) {
                // Picking the already stored option skips both the write and the broadcast, so
                // listeners are only told about real changes.
                if (mCurrentGesture != position) {
                    PreferenceUtils.saveIntPref(m_Context, "PremiumBox", "LeftRight", position);
                    sendBroadcastGestureChange();
                }

                // Runs for any valid row, changed or not, so a tap always closes the screen.
                gotoBackActivity(true);
            }
        });
        lvGestureList.setAdapter(new GestureAdapter());

        mNavigationBar.setTitle(getString(R.string.label_setting_gestures_left_right_title));
        mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        mNavigationBar.mTvRight.setVisibility(View.GONE);
        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()), null, null));
        mNavigationBar.mIvLeft1.setOnClickListener((v) -> {
            gotoBackActivity(true);
        });
    }

    /**
     * Carries no extras, so a receiver must read the new value back from the "LeftRight"
     * preference.
     */
    private void sendBroadcastGestureChange() {
        Intent intent = new Intent();
        intent.setAction("com.selravik.box.setting.gesture");
        m_Context.sendBroadcast(intent);
    }

    /**
     * Caches a row's title and check views in the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    private static class Holder {
        TextView title;
        ImageView check;
    }

    private class GestureAdapter extends BaseAdapter {
        private final LayoutInflater m_Inflater;

        GestureAdapter() {
            m_Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return m_lstGesture.size();
        }

        @Override
        public Object getItem(int position) {
            return m_lstGesture.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = null;
            if (position >= 0 && position < m_lstGesture.size()) {
                item = m_lstGesture.get(position);
            }
            Holder holder;
            View view;
            if (convertView == null) {
                holder = new Holder();
                view = m_Inflater.inflate(R.layout.layout_setting_concurrent_download, parent, false);
                holder.title = view.findViewById(R.id.tv_title);
                holder.check = view.findViewById(R.id.iv_check);
                // The check bitmap is loaded once when a row is inflated. Later binds only toggle
                // its visibility.
                holder.check.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_item_checked));
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (Holder) view.getTag();
            }

            // A recycled view with no Holder tag is returned as it is, without binding.
            if (holder == null) {
                return view;
            }
            if (item == null) {
                return view;
            }
            holder.title.setText(item);
            // A recycled row may still show the check from an earlier position, so the check is
            // hidden first and shown again only for the stored index.
            holder.check.setVisibility(View.GONE);
            if (mCurrentGesture == position) {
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
