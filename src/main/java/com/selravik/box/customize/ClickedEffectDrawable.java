/*
 * Tints one wrapped drawable by view state, switching between two colour filters and an alpha each
 * time the state changes, so the image gives pressed, normal and disabled feedback. A null filter
 * argument keeps the built-in default.
 */
package com.selravik.box.customize;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class ClickedEffectDrawable extends LayerDrawable {
	
	private ColorFilter _pressedFilter;
	private ColorFilter _normalFilter;
	
	public ClickedEffectDrawable(Drawable drawable, ColorFilter pressedFilter,
			ColorFilter normalFilter) {
		super(new Drawable[]{drawable});
		
		_pressedFilter = new LightingColorFilter(0xFF000000, 0xFF007AFF);
		_normalFilter = new LightingColorFilter(0xFF000000, 0x80007AFF);
		
		if (pressedFilter != null) {
			_pressedFilter = pressedFilter;
		}
		
		if (normalFilter != null ) {
			_normalFilter = normalFilter;
		}
	}

	@Override
	protected boolean onStateChange(int[] states) {
		boolean enabled = false;
		boolean pressed = false;
		
		for (int state : states) {
			if (state == android.R.attr.state_enabled)
				enabled = true;
			else if (state == android.R.attr.state_pressed ||
					state == android.R.attr.state_selected)
				pressed = true;
		}
		
		// Mutating first keeps filter and alpha changes off other drawables that share this one's
		// constant state.
		mutate();
		// Selected counts as pressed; a missing enabled state overrides it, dimming to alpha 100
		// of 255.
		if (enabled && pressed) {
			setColorFilter(_pressedFilter);
			setAlpha(255);
		} else if (!enabled) {
			setColorFilter(_pressedFilter);
			setAlpha(100);
		} else {
			setColorFilter(_normalFilter);
			setAlpha(255);
		}
		
		invalidateSelf();
		
		return super.onStateChange(states);
	}
	
	@Override
	public boolean isStateful() {
		return true;
	}
}
