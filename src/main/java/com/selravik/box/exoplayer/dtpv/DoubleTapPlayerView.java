/*
 * A StyledPlayerView that passes each touch to a GestureDetector first. On a double tap it hands
 * the tap's x and the view width to the first YouTubeOverlay among its parent's children. A double
 * tap the overlay takes ends the handling. Every other event, and every event while the feature is
 * off, goes to the base view.
 */
package com.selravik.box.exoplayer.dtpv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.selravik.box.exoplayer.dtpv.youtube.YouTubeOverlay;

/**
 * A player view that passes double taps to the YouTubeOverlay beside it (a sibling in the same
 * parent). Single taps keep the player view's own behaviour.
 */
public class DoubleTapPlayerView extends StyledPlayerView {

    private final GestureDetector gestureDetector;
    private boolean doubleTapEnabled = true;

    public DoubleTapPlayerView(Context context) {
        this(context, null);
    }

    public DoubleTapPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleTapPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only onDoubleTap is overridden, so the detector returns false for other gestures and
        // they fall through to super.onTouchEvent.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                YouTubeOverlay overlay = findOverlay();
                // False lets the event reach the player view when no overlay is found or the
                // overlay refuses the jump.
                return overlay != null && overlay.onDoubleTap(e.getX(), getWidth());
            }
        });
    }

    public void setDoubleTapEnabled(boolean enabled) {
        doubleTapEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When disabled, the detector is bypassed entirely.
        if (doubleTapEnabled && gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private YouTubeOverlay findOverlay() {
        // The overlay is looked up on each double tap rather than cached; a detached view or a
        // non-ViewGroup parent gives null.
        if (!(getParent() instanceof ViewGroup)) {
            return null;
        }
        ViewGroup parent = (ViewGroup) getParent();
        // Only direct siblings are checked, and the first match wins.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof YouTubeOverlay) {
                return (YouTubeOverlay) child;
            }
        }
        return null;
    }
}
