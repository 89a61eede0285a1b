/*
 * Draws one line of text itself, either still and centred or sliding right to left as a repeating
 * ticker. setupScroll snapshots the text, paint and widths and picks the mode. onDraw renders from
 * those fields and, while ticking, advances the offset and invalidates to get the next frame.
 * paint stays null until setupScroll runs.
 */
package com.selravik.box.customize;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoScrollTextView extends AppCompatTextView {
    private Context context;
    private float textWidth = 0;
    private float viewWidth = 0;
    private float scrollOffset = 0;
    private float baseline = 0;
    private float startX = 0;
    private float loopLimit = 0;
    
    public boolean scrolling = true;
    /**
     * True makes onDraw draw the moving ticker; false draws the text still and centred.
     */
    public boolean centered = true;

    private Paint paint = null;

    private CharSequence text = "";

    private float speed = 0.5f;
    private int textColor = Color.BLACK;
    private int bgColor = 0;

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        startScrolling();
    }

    public void setupScroll(float viewWidth) {
        centered = true;
        text = super.getText();
        paint = super.getPaint();
        text = getText().toString();
        textWidth = paint.measureText(text.toString());
        this.viewWidth = viewWidth;
        // Text narrower than the view stays still and centred, e.g. view width 300 with text width
        // 120 is drawn from x 90.
        if (viewWidth > textWidth) {
            centered = false;
        }
        // The drawn x is startX - scrollOffset, so it begins at viewWidth, just past the right
        // edge; the wrap at loopLimit comes once x drops below -textWidth, with the text fully off
        // the left.
        scrollOffset = textWidth;
        startX = viewWidth + textWidth;
        loopLimit = viewWidth + textWidth * 2;
        baseline = getTextSize() + getPaddingTop();
        paint.setColor(textColor);
    }

    public void enableScrolling() {
        centered = false;
        invalidate();
    }

    public void startScrolling() {
        scrolling = true;
        invalidate();
    }

    public int getBgColor() {
        return bgColor;
    }

    public float getSpeed() {
        return speed;
    }

    public int getTextColor() {
        return textColor;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (null == canvas) {
            return;
        }
        try {
            if (!centered) {
                canvas.drawText(text, 0, text.length(), viewWidth / 2 - textWidth / 2, baseline, paint);
                return;
            }
            canvas.drawText(text, 0, text.length(), startX - scrollOffset, baseline, paint);
            if (!scrolling) {
                return;
            }
            // Advance the marquee and wrap around once the text has fully passed
            scrollOffset += speed;
            if (scrollOffset > loopLimit) scrollOffset = textWidth;
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Only stores the color without calling super; it reaches the paint at the next setupScroll.
     */
    @Override
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
