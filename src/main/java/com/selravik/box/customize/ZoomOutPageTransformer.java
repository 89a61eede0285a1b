package com.selravik.box.customize;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Pages shrink to 85% and fade to 50% as they move off centre, and are hidden once beyond a full
 * width.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(@NonNull View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();
        if (position < -1) { // page is out of left edge of the screen
            view.setAlpha(0f);
        } else if (position <= 1) { // horizontal swipe to left or right
            // Position 0 gives 1. For example, 0.1 gives 0.9, and anything from 0.15 outward is
            // clamped to 0.85.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            // This pulls the shrunken page back toward the centre so no wide gap opens between
            // pages.
            if (position < 0) {
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }
            // scale the page down
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // set alpha
            view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        } else { // page is out of right edge of the screen
            view.setAlpha(0f);
        }
    }
}
