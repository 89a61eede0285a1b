/*
 * Text view whose invalidateDrawable prints any Exception thrown by the base implementation
 * instead of letting it propagate to the caller; everything else is inherited unchanged.
 */
package com.selravik.box.customize;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class StackOverflowExceptionTextView extends AppCompatTextView {

    public StackOverflowExceptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        try {
            super.invalidateDrawable(dr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
