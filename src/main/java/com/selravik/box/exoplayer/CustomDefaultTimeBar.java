/*
 * Changes how a DefaultTimeBar reacts to touch, so that a drag only scrubs if it starts near the
 * scrubber or after the finger has moved a short distance. The constructors chain down to the
 * five-argument one, which reflectively reads the superclass's private scrubberBar Rect into
 * scrubberRect. onTouchEvent treats that Rect's right edge as the scrubber position, and in the
 * move case it reflectively calls the private startScrubbing. If the field lookup fails,
 * scrubberRect stays null and every event goes straight to the superclass.
 */
package com.selravik.box.exoplayer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.exoplayer2.ui.DefaultTimeBar;

import app.browser2.AppUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CustomDefaultTimeBar extends DefaultTimeBar {

    Rect scrubberRect;
    /**
     * Reset on each down event; it becomes true once the current gesture is allowed through to the
     * superclass as a scrub.
     */
    private boolean scrubbing;
    private int touchDownX;

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN && scrubberRect != null) {
            scrubbing = false;
            touchDownX = (int) event.getX();

            // Only start a drag when the touch lands near the current scrubber position
            if (Math.abs(scrubberRect.right - touchDownX) > AppUtils.dpToPx(getContext(), 24)) {
                // Consuming the down event here keeps the superclass from ever seeing it; the
                // gesture then has to pass the move threshold below before it can scrub.
                return true;
            } else {
                scrubbing = true;
            }
        }

        if (!scrubbing) {
            if (event.getAction() == MotionEvent.ACTION_MOVE && scrubberRect != null) {
                int currentX = (int) event.getX();
                if (Math.abs(currentX - touchDownX) > AppUtils.dpToPx(getContext(), 6)) {
                    scrubbing = true;

                    try {
                        Method method;
                        // The superclass never received the down event, so scrubbing is started by
                        // hand through its private startScrubbing before the move is passed on.
                        method = DefaultTimeBar.class.getDeclaredMethod("startScrubbing", long.class);
                        method.setAccessible(true);
                        method.invoke(CustomDefaultTimeBar.this, 0L);
                    } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Moves within the small threshold are consumed, while up and cancel events
                    // for a non-scrubbing gesture still fall through to the superclass.
                    return true;
                }
            }
        }

        return super.onTouchEvent(event);
    }


    public CustomDefaultTimeBar(Context context, AttributeSet attrs) {
        this(context, attrs, /* defStyleAttr= */ 0);
    }

    public CustomDefaultTimeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, attrs);
    }

    public CustomDefaultTimeBar(
            Context context, AttributeSet attrs, int defStyleAttr, AttributeSet timebarAttrs) {
        this(context, attrs, defStyleAttr, timebarAttrs, /* defStyleRes= */ 0);
    }

    public CustomDefaultTimeBar(Context context, AttributeSet attrs, int defStyleAttr,
                                AttributeSet timebarAttrs, int defStyleRes) {
        super(context, attrs, defStyleAttr, timebarAttrs, defStyleRes);

        try {
            Field field;
            field = DefaultTimeBar.class.getDeclaredField("scrubberBar");
            field.setAccessible(true);
            // Field.get returns the reference held by the superclass, not a copy of the Rect.
            Rect scrubberRect = (Rect) field.get(this);
            this.scrubberRect = scrubberRect;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

    }


}
