/*
 * Popup with hour and minute wheels that picks a time span bounded by a duration and reports it,
 * in seconds, with the caller's type to a PlayerControlsListener. The constructor sizes the hour
 * wheel from the duration, preselects five minutes and lays the popup out at full width.
 * Confirming converts the wheel positions to seconds, treating the last position as the full
 * duration.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selravik.box.R;
import com.selravik.box.customize.wheelwidget.WheelView;

import app.callback.PlayerControlsListener;
import com.selravik.box.customize.wheelwidget.NumericWheelAdapter;

public class TimePickerPopup extends PopupWindow {

    private final PlayerControlsListener listener;

    private final WheelView hourPicker;
    private final WheelView minutePicker;

    private final int type;
    /**
     * Whole hours in the duration, e.g. 5400 gives 1; a duration under 3600 gives 0.
     */
    private final int maxHours;

    public TimePickerPopup(final Context context, final PlayerControlsListener listener,
                                final int type, final String title, final int duration) {
        super(context);

        this.listener = listener;
        this.type = type;
        this.maxHours = duration / 3600;
        View contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_iosstyle_timepick_dialog, null);

        ((TextView) contentView.findViewById(R.id.tv_title)).setText(title);

        TextView cancelButton = (TextView) contentView.findViewById(R.id.tv_left);
        cancelButton.setOnClickListener(v -> onCancelClicked(v));

        TextView okButton = (TextView) contentView.findViewById(R.id.tv_right);
        okButton.setTextColor(ContextCompat.getColor(context, R.color.holo_red_dark));

        // Type 1 labels the confirm button stop and any other type start; the type is also passed
        // back in onTimeSet.
        if (type == 1) {
            okButton.setText(context.getString(R.string.label_stop));
        } else {
            okButton.setText(context.getString(R.string.label_start));
        }
        okButton.setOnClickListener(v -> onConfirmClicked(v));

        WheelView hours = (WheelView) contentView.findViewById(R.id.picker_hour);
        // Hours run from 0 to maxHours - 1, with at least the single 0 entry. For example,
        // maxHours 3 gives 00 to 02, and maxHours 0 gives just 00.
        hours.setAdapter(new NumericWheelAdapter(0, Math.max(maxHours - 1, 0), "%02d"));
        hours.setLabel(context.getResources().getString(R.string.label_timepick_hours));
        this.hourPicker = hours;

        WheelView mins = (WheelView) contentView.findViewById(R.id.picker_min);
        mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        mins.setLabel(context.getResources().getString(R.string.label_timepick_min));
        this.minutePicker = mins;

        setInitialSeconds(300);

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.white)));
        setOutsideTouchable(true);
    }

    /**
     * Only notifies the listener; the popup is not dismissed here.
     */
    private void onCancelClicked(final View v) {
        listener.onCancel();
    }

    private void onConfirmClicked(final View v) {
        confirmSelection();
    }

    private void setInitialSeconds(final int seconds) {
        if (seconds <= 0) {
            hourPicker.setCurrentItem(0);
            minutePicker.setCurrentItem(0);
        } else {
            int hour = seconds / 60 / 60;
            int min = seconds / 60 % 60;
            // An hour equal to maxHours lies past the wheel's range, so it clamps to the last
            // entry. For example, maxHours 2 and 7200 seconds select 01:59.
            if (maxHours > 0 && hour == maxHours) {
                hour = maxHours - 1;
                min = 59;
            }

            hourPicker.setCurrentItem(hour);
            minutePicker.setCurrentItem(min);
        }
    }

    private void confirmSelection() {
        // Nothing is reported when no listener was supplied.
        if (listener != null) {
            int hour = hourPicker.getCurrentItem();
            int min = minutePicker.getCurrentItem();
            int work;
            // the last wheel position stands for the full duration
            if (hour == maxHours - 1 && min == 59) {
                // For example, maxHours 2 with 01:59 selected reports 7200 rather than 7140. With
                // maxHours 0 this test never matches, because hour is never -1.
                work = maxHours * 60 * 60 + 0;
            } else {
                work = hour * 60 * 60 + min * 60;
            }
            listener.onTimeSet(type, work);
        }
    }
}
