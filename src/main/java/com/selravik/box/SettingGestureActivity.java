/*
 * Builds a gesture settings list from the "PremiumBox" preferences "UpDown" and "LeftRight", shows
 * it in a ListView, and opens a detail screen for the tapped row. Rows with a negative id are grey
 * section headers and rows with a positive id are tappable detail rows; getView and toDetail both
 * branch on that sign. A receiver registered in onCreate and unregistered in onDestroy rebuilds
 * the list and refreshes the adapter whenever either gesture or seek interval action arrives. When
 * the left/right mode is 2, an interval section is appended whose values are seconds, shown in
 * minutes when they divide evenly by 60.
 */
package com.selravik.box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.customize.IOSSwitchButton;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.data.SettingInfo;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.PreferenceUtils;
import com.selravik.box.utils.UIUtils;

import java.util.ArrayList;

public class SettingGestureActivity extends BaseActivity {
    /**
     * Negative ids mark header rows, which getView styles as section titles and toDetail ignores.
     */
    private static final int SETTING_MAIN_TAG = -1;
    private static final int SETTING_INTERVAL_TAG = -2;
    /**
     * Positive ids select both the value formatting in getView and the target screen in toDetail.
     */
    private static final int SETTING_SUB_TAG_UP_DOWN = 1;
    private static final int SETTING_SUB_TAG_LEFT_RIGHT = 2;
    private static final int SETTING_SUB_TAG_FORWARD_SEEK_INTERVAL = 3;
    private static final int SETTING_SUB_TAG_BACKWARD_SEEK_INTERVAL = 4;

    /**
     * Rebuilt in place by setGestureList, and the adapter reads it directly, so clearing and
     * refilling it is enough before a notify.
     */
    private ArrayList<SettingInfo> m_lstGesture = new ArrayList<>();
    /**
     * Created only on the first setGestureAdapter call; later calls reuse it and only notify.
     */
    private GestureAdapter m_adapterGesture = null;
    private ListView m_lvGesture = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_gesture);

        // The list and adapter are built before the receiver is registered, so a broadcast always
        // finds m_lvGesture and the list in place.
        init();
        initBroadcastReceiver();
    }

    private void init() {
        m_lvGesture = findViewById(R.id.lv_gesture);

        mNavigationBar.setTitle(getString(R.string.label_setting_gestures));
        mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        mNavigationBar.mTvRight.setVisibility(View.GONE);
        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()), null, null));
        mNavigationBar.mIvLeft1.setOnClickListener(v -> gotoBackActivity(true));

        // The list must be filled before the adapter is attached, because getCount reads its size.
        setGestureList();
        setGestureAdapter();
    }

    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selravik.box.setting.gesture");
        intentFilter.addAction("com.selravik.box.seek.interval.changed");
        registerReceiver(m_broadcastReceiver, intentFilter);
    }

    private void setGestureList() {
        String strTitle = "";
        // A missing preference gives 2, which the switches below map to the volume label for
        // up/down and the jump label for left/right.
        int nUpDownGesture = PreferenceUtils.getIntPref(m_Context, "PremiumBox", "UpDown", 2);
        int nLeftRightGesture = PreferenceUtils.getIntPref(m_Context, "PremiumBox", "LeftRight", 2);

        // Clearing first stops a rebuild triggered by a broadcast from duplicating rows.
        if(m_lstGesture != null) {
            m_lstGesture.clear();
        } else  {
            m_lstGesture = new ArrayList<>();
        }

        // main
        m_lstGesture.add(new SettingInfo(SETTING_MAIN_TAG, "", 0, "", 0, 0));

        // up/down
        strTitle = "";
        // Any value other than 0 to 3 leaves the content empty, and getView then hides the value
        // text for that row.
        switch (nUpDownGesture) {
            case 0: {
                strTitle = getString(R.string.label_setting_gestures_disabled);
            }
            break;
            case 1: {
                strTitle = getString(R.string.label_setting_gestures_brightness);
            }
            break;
            case 2: {
                strTitle = getString(R.string.label_setting_gestures_volume);
            }
            break;
            case 3: {
                strTitle = getString(R.string.label_setting_gestures_brightness_volume);
            }
            break;
        }
        m_lstGesture.add(new SettingInfo(SETTING_SUB_TAG_UP_DOWN, getString(R.string.label_setting_gestures_up_down), 1, strTitle, 1, 0));

        // left/right
        strTitle = "";
        switch (nLeftRightGesture) {
            case 0: {
                strTitle = getString(R.string.label_setting_gestures_disabled);
            }
            break;
            case 1: {
                strTitle = getString(R.string.label_setting_gestures_seek);
            }
            break;
            case 2: {
                strTitle = getString(R.string.label_setting_gestures_jump);
            }
            break;
        }
        m_lstGesture.add(new SettingInfo(SETTING_SUB_TAG_LEFT_RIGHT, getString(R.string.label_setting_gestures_left_right), 1, strTitle, 1, 0));

        // The interval rows exist only in jump mode (2), so switching to another mode and
        // rebuilding removes them.
        if (nLeftRightGesture == 2) {
            // interval
            m_lstGesture.add(new SettingInfo(SETTING_INTERVAL_TAG, getString(R.string.label_setting_interval), 0, "", 0, 0));

            // Both interval preferences default to "10" and must hold integer strings, because
            // getView passes them to Integer.parseInt.
            strTitle = PreferenceUtils.getStringPref(m_Context, "PremiumBox", "BetweenReturnTime", "10");
            m_lstGesture.add(new SettingInfo(SETTING_SUB_TAG_FORWARD_SEEK_INTERVAL, getString(R.string.label_setting_between_send_time), 1, strTitle, 1, 0));

            strTitle = PreferenceUtils.getStringPref(m_Context, "PremiumBox", "BetweenSendTime", "10");
            m_lstGesture.add(new SettingInfo(SETTING_SUB_TAG_BACKWARD_SEEK_INTERVAL, getString(R.string.label_setting_between_return_time), 1, strTitle, 1, 0));
        }
    }

    private void setGestureAdapter() {
        if (m_adapterGesture != null) {
            m_adapterGesture.notifyDataSetChanged();
        } else {
            m_adapterGesture = new GestureAdapter();
            m_lvGesture.setAdapter(m_adapterGesture);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws if the receiver is not registered, so the call is wrapped to
        // keep destruction from failing.
        try {
            if(m_broadcastReceiver != null) {
                unregisterReceiver(m_broadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            if(intent == null || intent.getAction() == null) {
                return;
            }

            // Both actions trigger the same full rebuild, since either can change which rows exist
            // or what they show.
            if(intent.getAction().equals("com.selravik.box.setting.gesture")
                    || intent.getAction().equals("com.selravik.box.seek.interval.changed")) {
                try {
                    setGestureList();
                    setGestureAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Caches one row's child views so a recycled row skips the findViewById lookups.
     */
    private static class SettingHolder {
        RelativeLayout rlytSettingItem;
        TextView title;
        EditText edit;
        RecycleExceptionImageView clear;
        RecycleExceptionImageView mark;
        TextView value;
        IOSSwitchButton switchbtn;
        View dividerTop;
        View dividerBottom;
        View badgeView;
    }

    private class GestureAdapter extends BaseAdapter {
        private final LayoutInflater m_Inflater;

        public GestureAdapter() {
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
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SettingInfo info = null;
            SettingHolder holder;

            if(m_lstGesture != null
                    && position >= 0
                    && position < m_lstGesture.size()) {
                info = m_lstGesture.get(position);
            }
            // A new row is inflated and its views cached, with the chevron bitmap loaded once; a
            // recycled row only has its switch images set up again.
            if(convertView == null) {
                holder = new SettingHolder();
                convertView = m_Inflater.inflate(R.layout.layout_setting_child_item, parent, false);

                holder.rlytSettingItem = (RelativeLayout) convertView.findViewById(R.id.rlyt_setting_item);
                holder.title = (TextView) convertView.findViewById(R.id.tv_setting_title);
                holder.edit = (EditText) convertView.findViewById(R.id.et_setting_content);
                holder.clear = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_clear);
                holder.mark = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_setting_goto1);
                holder.mark.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.forward_small_normal));
                holder.value = (TextView) convertView.findViewById(R.id.tv_setting_content);
                holder.switchbtn = (IOSSwitchButton) convertView.findViewById(R.id.btn_switch_enable_disable);
                holder.switchbtn.imageInit(m_Context, R.drawable.switch_btn_bg_green , R.drawable.switch_btn_bg_white, R.drawable.switch_btn_normal, R.drawable.switch_btn_pressed);
                holder.dividerTop = convertView.findViewById(R.id.v_divider_top);
                holder.dividerBottom = convertView.findViewById(R.id.v_divider_bottom);
                holder.badgeView = convertView.findViewById(R.id.tv_setting_badge);

                convertView.setTag(holder);
            } else {
                holder = (SettingHolder) convertView.getTag();
                holder.switchbtn.imageInit(m_Context, R.drawable.switch_btn_bg_green , R.drawable.switch_btn_bg_white, R.drawable.switch_btn_normal, R.drawable.switch_btn_pressed);
            }

            // A position with no item returns the row without binding it.
            if(info == null) {
                return convertView;
            }

            // Header styling uses a grey background, a 10dp left indent, only the title visible,
            // and full-width dividers above and below.
            if(info.getId() < 0) {
                holder.rlytSettingItem.setBackgroundColor(ContextCompat.getColor(m_Context, R.color.COLOR_FFefeff4));
                holder.title.setText(info.getTitle());
                holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.COLOR_FF6d6d72));
                holder.title.setPadding(UIUtils.dip2px(m_Context, 10), UIUtils.dip2px(m_Context, 10), 0, UIUtils.dip2px(m_Context, 10));
                holder.edit.setVisibility(View.GONE);
                holder.clear.setVisibility(View.GONE);
                holder.mark.setVisibility(View.GONE);
                holder.value.setVisibility(View.GONE);
                holder.switchbtn.setVisibility(View.GONE);

                holder.dividerTop.setVisibility(View.VISIBLE);
                holder.dividerTop.setBackgroundColor(ContextCompat.getColor(m_Context, R.color.COLOR_FFc7c7cc));

                holder.dividerBottom.setVisibility(View.VISIBLE);
                holder.badgeView.setVisibility(View.INVISIBLE);
                holder.dividerBottom.setBackgroundColor(ContextCompat.getColor(m_Context, R.color.COLOR_FFc7c7cc));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.dividerBottom.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                holder.dividerBottom.setLayoutParams(layoutParams);

                // The empty listener replaces any detail listener a recycled row may carry, so
                // tapping a header does nothing.
                holder.rlytSettingItem.setOnClickListener(view -> {

                });
            } else {
                // State 0 greys the title and value and disables the switch; other states use
                // black text or the item's own detail colour, plus an optional badge.
                if(info.getState() == 0) {
                    holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.COLOR_FF6d6d72));
                    holder.value.setTextColor(ContextCompat.getColor(m_Context, R.color.COLOR_FF6d6d72));
                    holder.switchbtn.setEnabled(false);
                    holder.badgeView.setVisibility(View.INVISIBLE);
                } else {
                    // A detail label colour of 0 means none is set, so black is used.
                    if(info.getDetailLabelColor() != 0) {
                        holder.value.setTextColor(ContextCompat.getColor(m_Context, info.getDetailLabelColor()));
                    } else {
                        holder.value.setTextColor(ContextCompat.getColor(m_Context, R.color.BLACK));
                    }

                    if(info.getShowBadge() == 1) {
                        holder.badgeView.setVisibility(View.VISIBLE);
                    } else {
                        holder.badgeView.setVisibility(View.INVISIBLE);
                    }

                    holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.BLACK));
                    holder.switchbtn.setEnabled(true);
                }

                // Detail rows get a transparent background, a 20dp title indent and a bottom
                // divider inset by 20dp, with no top divider.
                holder.rlytSettingItem.setBackgroundColor(ContextCompat.getColor(m_Context, R.color.transparent));
                holder.title.setText(info.getTitle());
                holder.title.setPadding(UIUtils.dip2px(m_Context, 20), UIUtils.dip2px(m_Context, 10), 0, UIUtils.dip2px(m_Context, 10));
                holder.edit.setVisibility(View.VISIBLE);
                holder.clear.setVisibility(View.VISIBLE);
                holder.mark.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.VISIBLE);
                holder.switchbtn.setVisibility(View.VISIBLE);

                holder.dividerTop.setVisibility(View.GONE);
                holder.dividerBottom.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.dividerBottom.getLayoutParams();
                layoutParams.setMargins(UIUtils.dip2px(m_Context, 20), 0, 0, 0);
                holder.dividerBottom.setLayoutParams(layoutParams);

                // Copied into a final local so the click lambda can capture the item bound to this
                // row.
                SettingInfo finalInfo = info;
                holder.rlytSettingItem.setOnClickListener(view -> toDetail(finalInfo));
                // The switch, edit field and clear icon were made visible above and are hidden
                // again here, so a detail row ends up showing only its title, value and chevron.
                holder.switchbtn.setVisibility(View.GONE);

                holder.mark.setVisibility(View.VISIBLE);
                holder.edit.setVisibility(View.GONE);
                holder.clear.setVisibility(View.GONE);

                String strValue = info.getContent();
                // An empty content string, such as an unmatched gesture mode, hides the value text
                // entirely.
                if(!TextUtils.isEmpty(strValue)) {
                    holder.value.setVisibility(View.VISIBLE);
                    switch (info.getId()) {
                        // Interval rows store seconds, which are shown through getBetweenTime;
                        // other rows show their content text as it is.
                        case SETTING_SUB_TAG_FORWARD_SEEK_INTERVAL:
                        case SETTING_SUB_TAG_BACKWARD_SEEK_INTERVAL:{
                            holder.value.setText(getBetweenTime(Integer.parseInt(info.getContent())));
                        }
                            break;
                        default:
                            holder.value.setText(strValue);
                            break;
                    }

                } else {
                    holder.value.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * Ignores null items, disabled items (state 0) and headers, then opens the screen tied to
         * the row id.
         */
        private void toDetail(final SettingInfo info) {
            if(info == null) {
                return;
            }
            if(info.getState() == 0) {
                return;
            }
            if(info.getId() < 0) {
                return;
            }


            // Each detail id has its own request code for gotoActivity, and the two interval
            // screens also get a BetweenTimeType extra of 0 for forward and 1 for backward.
            switch (info.getId()) {
                case SETTING_SUB_TAG_UP_DOWN:
                    gotoActivity(28749, null, true);
                    break;
                case SETTING_SUB_TAG_LEFT_RIGHT:
                    gotoActivity(28750, null, true);
                    break;
                case SETTING_SUB_TAG_FORWARD_SEEK_INTERVAL: {
                    Intent intent = new Intent();
                    intent.putExtra("BetweenTimeType", 0);
                    gotoActivity(28739, intent, true);
                }

                    break;
                case SETTING_SUB_TAG_BACKWARD_SEEK_INTERVAL: {
                    Intent intent = new Intent();
                    intent.putExtra("BetweenTimeType", 1);
                    gotoActivity(28740, intent, true);
                }

                    break;
                default:break;
            }
        }

        /**
         * Whole minutes are shown in minutes and anything else in seconds: 120 gives "2" plus
         * label_min, 90 gives "90" plus label_sec, and 0 gives "0" plus label_min because 0 % 60
         * is 0.
         */
        private String getBetweenTime(int duration) {
            String strTime = "";
            if(duration % 60 == 0) {
                strTime = duration / 60 + getString(R.string.label_min);
            } else {
                strTime = duration + getString(R.string.label_sec);
            }

            return strTime;
        }
    }
}
