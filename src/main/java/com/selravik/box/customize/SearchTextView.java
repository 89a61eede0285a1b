/*
 * Search box that turns a finger lift on its left or right compound drawable into listener
 * callbacks. setCompoundDrawables keeps the drawables for hit-testing, and onTouchEvent checks
 * each of them on ACTION_UP. setType chooses whether the right one means refresh or stop loading.
 */
package com.selravik.box.customize;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.selravik.box.listener.OnEditTextDrawableClickListener;

public class SearchTextView extends AppCompatAutoCompleteTextView {

    private OnEditTextDrawableClickListener listener;
    private Drawable rightDrawable;
    private Drawable leftDrawable;
    private Rect bounds;
    private int type = 0;

    public SearchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void finalize() throws Throwable {
        leftDrawable = null;
        rightDrawable = null;
        bounds = null;
        super.finalize();
    }

    /**
     * Returns 0 when no left drawable has been set; otherwise the width of its current bounds.
     */
    public int getLeftDrawableWidth() {
        if (leftDrawable != null) return leftDrawable.getBounds().width();
        return 0;
    }

    public int getRightDrawableWidth() {
        if (rightDrawable != null) return rightDrawable.getBounds().width();
        return 0;
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        try {
            super.invalidateDrawable(dr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A listener must be set before the first ACTION_UP, since every lift calls at least one
     * listener method. A hit rewrites the event to ACTION_CANCEL before it reaches the base class;
     * a lift that hits neither drawable reports onContentClick.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean drawableHit = false;
            if (rightDrawable != null) {
                bounds = rightDrawable.getBounds();
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                // The right zone runs from the view width minus the drawable width to the view
                // width minus the right padding, inside the vertical padding. For example, width
                // 600, drawable 48 and padding 12 give x 552 to 588.
                final boolean inRightDrawable = x >= (getWidth() - bounds.width()) && (x <= (getWidth() - getPaddingRight()))
                        && y >= getPaddingTop() && (y <= (getHeight() - getPaddingBottom()));
                if (!inRightDrawable) {
                    drawableHit = false;
                } else {
                    drawableHit = true;
                    // type 0 means refresh; any other value means stop loading.
                    if (type == 0) listener.onRefresh();
                    else listener.onStopLoading();
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
            }

            if (leftDrawable != null) {
                bounds = leftDrawable.getBounds();
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                final boolean inLeftDrawable = x >= 0 && x <= bounds.width()
                        && y >= getPaddingTop() && (y <= (getHeight() - getPaddingBottom()));
                if (inLeftDrawable) {
                    drawableHit = true;
                    listener.onBookmarkClick();
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
            }

            // Touch landed outside both drawables
            if (!drawableHit) listener.onContentClick();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Null arguments keep the previously stored drawable, so hit-testing still uses it even
        // after it is removed from the view.
        if (left != null) leftDrawable = left;
        if (right != null) rightDrawable = right;
        super.setCompoundDrawables(left, top, right, bottom);
    }

    public void setOnEditTextDrawableClickListener(OnEditTextDrawableClickListener listener) {
        this.listener = listener;
    }

    public void setType(int type) {
        this.type = type;
    }
}
