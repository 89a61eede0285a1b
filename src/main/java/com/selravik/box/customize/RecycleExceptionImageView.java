/*
 * Image view that recovers from drawing failures by reloading its icon. onDraw catches runtime
 * exceptions from the base draw and calls refreshIcon, which picks an image by the view's id. Some
 * images are loaded as bitmaps through BitmapUtils and others as resources. setImageResource
 * remembers the last resource id it applied successfully, so the selection checkbox icon can be
 * put back as it was.
 */
package com.selravik.box.customize;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.R;

import com.selravik.box.utils.BitmapUtils;

import app.dialog.StateColorFilterDrawable;

public class RecycleExceptionImageView extends AppCompatImageView {

    /**
     * Stays -1 until setImageResource succeeds; setImageBitmap and setImageDrawable leave it
     * unchanged, so it reflects only the last resource-id call, including the calls refreshIcon
     * makes.
     */
    private int currentResId = -1;
    private final Context context;

    public RecycleExceptionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Any id not listed leaves the image as it is, and every exception is printed rather than
     * thrown, so a failed reload cannot escape onDraw.
     */
    protected void refreshIcon() {
        try {
            int id = getId();
            if (id == R.id.iv_bookmark) {
                setImageBitmap(BitmapUtils.readBitmapFromResource(context, R.drawable.ic_browser_history));
            } else if (id == R.id.iv_goto || id == R.id.iv_forward) {
                setImageResource(R.drawable.ic_browser_tool_forward);
            } else if (id == R.id.iv_history_goto) {
                setImageResource(R.drawable.ic_browser_tool_forward_enable);
            } else if (id == R.id.iv_back) {
                setImageResource(R.drawable.ic_browser_tool_backward);
            } else if (id == R.id.iv_download_video) {
                setImageResource(R.drawable.ic_browser_tool_download);
            } else if (id == R.id.iv_browser_bookmark) {
                setImageResource(R.drawable.ic_browser_tool_bookmark);
            } else if (id == R.id.iv_fullscreen_zooming) {
                setImageBitmap(BitmapUtils.readBitmapFromResource(context, R.drawable.fullscreen_zooming_large));
            } else if (id == R.id.iv_edit) {
                setImageResource(R.drawable.ic_content_item_info);
            } else if (id == R.id.iv_setting_goto1 || id == R.id.iv_to) {
                setImageBitmap(BitmapUtils.readBitmapFromResource(context, R.drawable.forward_small_normal));
            } else if (id == R.id.iv_thumb) {
                setImageBitmap(BitmapUtils.readBitmapFromResource(context, R.drawable.img_video_thumbnail));
            } else if (id == R.id.iv_video_mark) {
                setImageBitmap(BitmapUtils.readBitmapFromResource(context, R.drawable.video_mark));
            } else if (id == R.id.iv_new_badge) {
                setImageBitmap(BitmapUtils.readBitmapFromResource(context, R.drawable.ic_new_video));
            } else if (id == R.id.iv_playlist_mark) {
                setImageBitmap(BitmapUtils.readBitmapFromResource(context, R.drawable.ic_playlist_off2x));
            } else if (id == R.id.iv_add_playlist) {
                // The add button is wrapped in StateColorFilterDrawable with null extra arguments
                // and then forced into the pressed and selected states.
                Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.header_btn_add, context.getTheme());
                StateColorFilterDrawable drawable2 = new StateColorFilterDrawable(drawable, null, null);
                setImageDrawable(drawable2);
                setPressed(true);
                setSelected(true);
            } else if (id == R.id.iv_select) {
                // Restores whichever of the three check icons was last set; with any other
                // currentResId, including the initial -1, nothing is reloaded.
                if (currentResId == R.drawable.ic_item_unchecked) {
                    setImageResource(R.drawable.ic_item_unchecked);
                } else if (currentResId == R.drawable.ic_item_checked) {
                    setImageResource(R.drawable.ic_item_checked);
                } else if (currentResId == R.drawable.ic_item_checked_red) {
                    setImageResource(R.drawable.ic_item_checked_red);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Drawing failed (e.g. a recycled bitmap), so reload the icon
            refreshIcon();
        }
    }

    @Override
    public void setImageResource(int resId) {
        try {
            super.setImageResource(resId);
            // Recorded only after the base call returns, so a resource that fails to load does not
            // overwrite the previous id.
            currentResId = resId;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
