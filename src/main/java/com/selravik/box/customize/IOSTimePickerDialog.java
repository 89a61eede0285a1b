/*
 * Shows a bottom popup with two wheels for choosing a duration in hours and minutes, capped by a
 * maximum given in seconds. The constructor inflates the layout, fills the hour wheel from 0 to
 * one less than the whole hours in the maximum and the minute wheel from 0 to 59, then preselects
 * five minutes. Tapping the right button turns the wheels back into seconds and passes them to the
 * listener's onDone together with the type; the left button calls onCancel. setCurrentTime and
 * setTime are inverses, and both treat the last hour at 59 minutes as the full maximum.
 */
package com.selravik.box.customize;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selravik.box.R;
import com.selravik.box.customize.wheelwidget.NumericWheelAdapter;
import com.selravik.box.customize.wheelwidget.WheelView;
import com.selravik.box.listener.OnTimeButtonClickListener;

public class IOSTimePickerDialog extends PopupWindow {
    private final WheelView m_hour_picker, m_min_picker;
    private final OnTimeButtonClickListener m_listener;
    private final int m_type, m_count;

    public IOSTimePickerDialog(Context context, OnTimeButtonClickListener listener, int type, String title, int maxtime) {
        super(context);

        m_listener = listener;
        m_type = type;
        // Integer division keeps whole hours only, so 7200 gives 2 and 5400 gives 1, and the hour
        // wheel runs from 0 to m_count - 1.
        m_count = maxtime / 3600;

        @SuppressLint("InflateParams")
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_iosstyle_timepick_dialog, null);
        TextView title_tv = view.findViewById(R.id.tv_title);
        title_tv.setText(title);

        TextView cancel_tv = view.findViewById(R.id.tv_left);
        cancel_tv.setOnClickListener(v -> m_listener.onCancel());

        TextView done_tv = view.findViewById(R.id.tv_right);
        done_tv.setTextColor(ContextCompat.getColor(context, R.color.holo_red_dark));
        // Type 1 labels the button as stop and any other type as start; the same type is handed
        // back unchanged in onDone.
        if (type == 1) {
            done_tv.setText(context.getString(R.string.stop));
        } else {
            done_tv.setText(context.getString(R.string.start));
        }

        done_tv.setOnClickListener(v -> setTime());

        m_hour_picker = view.findViewById(R.id.picker_hour);
        NumericWheelAdapter hAdapter = new NumericWheelAdapter(0, m_count - 1, "%02d");
        m_hour_picker.setAdapter(hAdapter);
        m_hour_picker.setLabel(context.getResources().getString(R.string.label_timepick_hours));

        m_min_picker = view.findViewById(R.id.picker_min);
        NumericWheelAdapter mAdapter = new NumericWheelAdapter(0, 59, "%02d");
        m_min_picker.setAdapter(mAdapter);
        m_min_picker.setLabel(context.getResources().getString(R.string.label_timepick_min));

        // 300 seconds selects hour 0 and minute 5.
        setCurrentTime(5 * 60);

        setContentView(view);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.white)));
        this.setOutsideTouchable(true);
    }

    private void setTime() {
        if (m_listener != null) {
            int hour = m_hour_picker.getCurrentItem();
            int min = m_min_picker.getCurrentItem();
            int time;
            // The highest wheel position stands for the whole maximum, so with m_count 2, hour 1
            // and minute 59 report 7200 rather than 7140.
            if (hour == m_count - 1 && min == 59) {
                time = m_count * 3600;
            } else {
                time = hour * 3600 + min * 60;
            }
            m_listener.onDone(m_type, time);
        }
    }

    private void setCurrentTime(int seconds) {
        if (seconds <= 0) {
            m_hour_picker.setCurrentItem(0);
            m_min_picker.setCurrentItem(0);
            return;
        }

        int hour = seconds / 3600;
        int min = (seconds / 60) % 60;
        // This mirrors setTime: a value of exactly m_count hours, such as 7200 with m_count 2,
        // cannot be shown on the hour wheel, so it selects the last hour at 59 minutes instead.
        if (hour == m_count) {
            hour = m_count - 1;
            min = 59;
        }

        m_hour_picker.setCurrentItem(hour);
        m_min_picker.setCurrentItem(min);
    }

}
