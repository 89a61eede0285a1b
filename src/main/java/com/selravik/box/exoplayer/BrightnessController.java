/*
 * Steps the activity window's screen brightness through levels 0 to 30, with -1 meaning no
 * override, and shows the chosen level in the player's message area. adjustLevel moves the level,
 * maps it through levelToBrightness and writes the result with setBrightness, which edits the
 * window's layout attributes. getBrightness reads that same attribute back.
 */
package com.selravik.box.exoplayer;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

class BrightnessController {

    private final Activity activity;
    /**
     * adjustLevel only ever stores -1 or a value from 0 to 30 here, and -1 means the window keeps
     * the system brightness.
     */
    public int level = -1;

    public BrightnessController(Activity activity) {
        this.activity = activity;
    }

    //Level between 0-30
    public void adjustLevel(ExoPlayerView playerControls, boolean up, boolean turnOffReset) {
        // Step the level up or down by one
        int newLevel = up ? level + 1 : level - 1;

        // Stepping below 0 with turnOffReset clears the override. Without it, out-of-range steps
        // are ignored: at 0 going down stays 0, and at 30 going up stays 30.
        if (turnOffReset && newLevel < 0) {
            level = -1;
        } else if (newLevel >= 0 && newLevel <= 30) {
            level = newLevel;
        }

        if (level == -1 && turnOffReset) {
            // A negative screenBrightness tells Android to fall back to the user's system
            // brightness.
            setBrightness(-1);
        } else if (level != -1) {
            float brightness = levelToBrightness(level);
            setBrightness(brightness);
        }
        playerControls.setHighlight(false);
        if (level == -1 && turnOffReset) {
            playerControls.hideMessage();
            playerControls.setCustomErrorMessage("");
        } else {
            playerControls.showMessage();
            playerControls.setCustomErrorMessage(" " + level);
        }

    }


    // Maps a level to a screen brightness between 0 and 1
    float levelToBrightness(int level) {
        // Squaring the linear ramp gives finer steps at the dark end: level 0 gives 0.064² ≈
        // 0.0041, level 15 gives 0.532² ≈ 0.283, and level 30 gives 1.0² = 1.0.
        double value = level * 0.031200000000000002d + 0.064d;
        return (float) (value * value);
    }

    public float getBrightness() {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        return layoutParams.screenBrightness;
    }


    public void setBrightness(float value) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.screenBrightness = value;
        activity.getWindow().setAttributes(layoutParams);
    }
}
