/*
 * A single-layer LayerDrawable that recolours its drawable according to view state. onStateChange
 * scans the state set for enabled and for pressed or selected, and applies one of two colour
 * filters. It also sets alpha 100 when not enabled and 255 otherwise. Either filter can be
 * replaced through the constructor.
 */
package app.dialog;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class StateColorFilterDrawable extends LayerDrawable {
    /**
     * A multiplier of 0xFF000000 zeroes every RGB channel, so each pixel takes the RGB of the add
     * colour and keeps its own alpha.
     */
    private ColorFilter defaultColorFilter = new LightingColorFilter(0xFF000000, 0xFF007AFF);
    private ColorFilter pressedColorFilter = new LightingColorFilter(0xFF000000, 0x80007AFF);

    public StateColorFilterDrawable(Drawable drawable, ColorFilter defaultColor, ColorFilter pressedColor) {
        super(new Drawable[]{drawable});
        // Passing null for either filter keeps the built-in default.
        if (defaultColor != null) {
            this.defaultColorFilter = defaultColor;
        }

        if (pressedColor != null) {
            this.pressedColorFilter = pressedColor;
        }

    }

    @Override
    public boolean isStateful() {
        // Returning true makes the framework deliver state changes to onStateChange.
        return true;
    }

    protected boolean onStateChange(int[] states) {
        boolean enabled = false;
        int length = states.length;
        boolean pressed = false;
        int i = 0;
        // state_selected is treated the same as state_pressed.
        while (i < length) {
            int state = states[i];
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            }
            else if ((state == android.R.attr.state_pressed) || (state == android.R.attr.state_selected)) {
                pressed = true;
            }

            ++i;
        }

        // mutate() comes before the filter and alpha changes, so other drawables sharing this
        // drawable's state are not affected.
        this.mutate();
        // Enabled and pressed (or selected) uses the default filter at full alpha.
        if ((enabled) && (pressed)) {
            this.setColorFilter(this.defaultColorFilter);
            this.setAlpha(0xFF);
        }
        else if (!enabled) {
            this.setColorFilter(this.defaultColorFilter);
            this.setAlpha(100);
        }
        else {
            // Enabled but neither pressed nor selected uses the pressed filter at full alpha.
            // Example: the state set {state_enabled} ends here.
            this.setColorFilter(this.pressedColorFilter);
            this.setAlpha(0xFF);
        }

        this.invalidateSelf();
        // The super call passes the state on to the wrapped layer, and its return value is used as
        // the result.
        return super.onStateChange(states);
    }
}
