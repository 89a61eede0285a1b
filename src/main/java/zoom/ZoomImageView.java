/*
 * Wraps an AppCompatImageView around a ZoomAttacher that handles the zoom and tap gestures. Each
 * new image, whether set as a drawable, a bitmap or a resource, makes the view call the attacher's
 * update. Each size change does the same. The tap listener is handed straight to the attacher.
 */
package zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with pinch-zoom, double-tap zoom and tap callbacks (see ZoomAttacher).
 */
public class ZoomImageView extends AppCompatImageView {
    private ZoomAttacher attacher;

    public ZoomImageView(Context context) {
        // Passing null attributes runs the two-argument constructor, so both constructors make the
        // attacher.
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attacher = new ZoomAttacher(this);
    }

    public void setOnViewTapListener(ZoomAttacher.OnPhotoTapListener listener) {
        attacher.setOnPhotoTapListener(listener);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor sets a drawable before the attacher exists.
        if (attacher != null) attacher.update();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (attacher != null) attacher.update();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (attacher != null) attacher.update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This needs no null check: the view is only laid out once construction is complete, and
        // by then the attacher exists.
        attacher.update();
    }
}
