/*
 * Checks two player controls on their own, each on a bare activity. The time picker popup is
 * driven through its wheels and buttons, and its callbacks are logged in order.
 * BrightnessController is stepped up, down and reset, and the window brightness it writes is
 * checked.
 */
package com.selravik.box.exoplayer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.selravik.box.R;
import com.selravik.box.customize.wheelwidget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.callback.PlayerControlsListener;
import app.dialog.TimePickerPopup;

/**
 * The rules of the sleep-timer picker and of the brightness steps.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

    @Test
    public void thePickerReportsSecondsAndItsLastPositionStandsForTheWholeRange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<String> calls = new ArrayList<>();
        PlayerControlsListener listener = new PlayerControlsListener() {
            @Override
            public void onTimeSet(int type, int seconds) {
                calls.add(type + ":" + seconds);
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        };
        // Type 0 and an upper limit of 7200 seconds; the type comes back unchanged in every
        // onTimeSet call.
        TimePickerPopup popup = new TimePickerPopup(activity, listener, 0, "Sleep", 7200);
        WheelView hours = popup.getContentView().findViewById(R.id.picker_hour);
        WheelView minutes = popup.getContentView().findViewById(R.id.picker_min);
        TextView confirm = popup.getContentView().findViewById(R.id.tv_right);
        assertEquals(activity.getString(R.string.label_start), confirm.getText().toString());

        hours.setCurrentItem(1);
        minutes.setCurrentItem(30);
        // Hour 1 and minute 30 report 1*3600 + 30*60 = 5400 seconds.
        confirm.performClick();
        hours.setCurrentItem(1);
        // Minute 59 is the last position: it reports the limit, 7200, instead of 3600 + 59*60 =
        // 7140.
        minutes.setCurrentItem(59);
        confirm.performClick();
        // The left button reports a cancel and no time.
        popup.getContentView().findViewById(R.id.tv_left).performClick();
        assertEquals("[0:5400, 0:7200, cancel]", calls.toString());
    }

    @Test
    public void brightnessStepsStayWithinTheLevelsAndResetOnlyWhenAsked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExoPlayerView view = new ExoPlayerView(activity);
        BrightnessController brightness = new BrightnessController(activity);

        // From the starting level -1, a step down stays at -1.
        brightness.adjustLevel(view, false, false);
        assertEquals(-1, brightness.level);
        brightness.adjustLevel(view, true, false);
        assertEquals(0, brightness.level);
        // Level 0 sets the window to 0.064 squared, about 0.0041.
        assertEquals(0.064f * 0.064f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        // Forty further steps stop at level 30, which maps to full brightness 1.
        for (int i = 0; i < 40; i++) brightness.adjustLevel(view, true, false);
        assertEquals(30, brightness.level);
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);

        brightness.level = 0;
        // From level 0 an ordinary step down stays at 0.
        brightness.adjustLevel(view, false, false);
        assertEquals(0, brightness.level);
        // Only the reset flag returns the level to -1, and the window then goes back to -1f, the
        // value that follows the system brightness.
        brightness.adjustLevel(view, false, true);
        assertEquals(-1, brightness.level);
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
    }
}
