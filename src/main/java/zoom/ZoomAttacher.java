/*
 * Drives an ImageView in MATRIX scale type through three matrices. baseMatrix fits the drawable
 * centred in the padded view, zoomMatrix holds the user's scale and pan in view coordinates, and
 * drawMatrix, their product, is what apply hands to the view. Pinch and double tap scale
 * zoomMatrix about a focus point, and drags translate it while zoomed in. Each change goes through
 * apply, which snaps back to the fit at scale 1 or less and otherwise centres or closes edge gaps.
 * update must run once the view has a size and a drawable, because the constructor sets no fit.
 */
package zoom;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Pinch-zoom, double-tap zoom, drag and tap handling for an ImageView, kept in its image matrix.
 * The image is fitted to the view; taps report whether they hit the shown image.
 */
public class ZoomAttacher implements View.OnTouchListener {

    public interface OnPhotoTapListener {
        /** x and y are fractions of the shown image's width and height. */
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }

    /**
     * Upper bound on the user scale relative to the fitted image; zoomBy clamps to it.
     */
    private static final float MAX_SCALE = 4f;
    /**
     * Factor a double tap applies from the fitted size.
     */
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final ImageView imageView;
    /**
     * Maps drawable pixels to the fitted view area; it is rebuilt only by update.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * User zoom and pan, applied after baseMatrix; its x scale is what getScale reports.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch array reused by getScale to read matrix entries without allocating.
     */
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private OnPhotoTapListener tapListener;

    public ZoomAttacher(ImageView view) {
        imageView = view;
        // MATRIX scale type is required for setImageMatrix to take effect; setting this attacher
        // as the touch listener replaces any earlier one.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At fitted size a drag returns false, leaving it unhandled by this detector.
                if (getScale() <= 1f) return false;
                // Scroll distances point against the finger's motion, so they are negated to move
                // the image with it.
                zoomMatrix.postTranslate(-dx, -dy);
                apply();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles: any zoom resets to the fit, otherwise the image zooms 2x
                // around the tap.
                if (getScale() > 1f) {
                    zoomMatrix.reset();
                    apply();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        tapListener = listener;
    }

    /** Fits the current drawable into the view and drops any zoom. */
    public void update() {
        baseMatrix.reset();
        zoomMatrix.reset();
        Drawable drawable = imageView.getDrawable();
        // Padding is subtracted so the fit uses only the content area.
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        // A missing or sizeless drawable, or a view not yet measured, leaves baseMatrix as
        // identity.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            // CENTER keeps the aspect ratio: a 2000x1000 drawable in a 1000x1000 area scales by
            // 0.5 and shifts down by 250.
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    public float getScale() {
        zoomMatrix.getValues(values);
        // Only the x scale is read; zoomMatrix gets only uniform scales and translations, so it
        // equals the y scale.
        return values[Matrix.MSCALE_X];
    }

    /** The shown image's rectangle in view coordinates, or null without a drawable. */
    public RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) return null;
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // drawMatrix maps drawable pixels to view coordinates, so mapping the intrinsic bounds
        // gives the on-screen rectangle.
        drawMatrix.mapRect(rect);
        return rect;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // Clamps so the result stays in [1, MAX_SCALE]: at scale 3 a pinch factor of 2 becomes
        // 4/3, and at scale 1.2 a factor of 0.5 becomes 1/1.2.
        if (scale * factor < 1f) factor = 1f / scale;
        if (scale * factor > MAX_SCALE) factor = MAX_SCALE / scale;
        // Scaling about the focus keeps that view point over the same image point.
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        apply();
    }

    private void onTap(float x, float y) {
        if (tapListener == null) return;
        RectF rect = getDisplayRect();
        // Fractions run from 0 at the left or top to 1 at the right or bottom: a tap at x 300 on a
        // rect from 100 to 500 gives 0.5.
        if (rect != null && rect.contains(x, y)) {
            tapListener.onPhotoTap(imageView, (x - rect.left) / rect.width(), (y - rect.top) / rect.height());
        } else {
            tapListener.onOutsidePhotoTap();
        }
    }

    private void apply() {
        // Zoomed out, the image is held inside the view; zoomed in, it may not leave gaps at the edges.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        // Measured with the uncorrected product, so the corrections below start from where the
        // image would land.
        RectF rect = getDisplayRect();
        // At or below scale 1, any pan is dropped and the plain fit is restored.
        if (getScale() <= 1f) {
            zoomMatrix.reset();
            drawMatrix.set(baseMatrix);
        } else if (rect != null) {
            float dx = 0, dy = 0;
            int width = imageView.getWidth(), height = imageView.getHeight();
            // An image no wider than the view is centred: with width 1080, a 900-wide rect at left
            // 50 moves by 90 - 50 = 40. A wider one moves only to close a gap at an edge.
            if (rect.width() <= width) dx = (width - rect.width()) / 2 - rect.left;
            else if (rect.left > 0) dx = -rect.left;
            else if (rect.right < width) dx = width - rect.right;
            // The same rule applied vertically.
            if (rect.height() <= height) dy = (height - rect.height()) / 2 - rect.top;
            else if (rect.top > 0) dy = -rect.top;
            else if (rect.bottom < height) dy = height - rect.bottom;
            // The correction is stored in zoomMatrix, so later gestures start from the corrected
            // position, and drawMatrix is rebuilt from it.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
        }
        imageView.setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // While zoomed in, the parent (a pager) must not take the drag.
        ViewParent parent = view.getParent();
        // Interception is blocked while zoomed in or with more than one finger, so the parent does
        // not take pans or pinches. At the fit with one finger it may still take the drag.
        if (parent != null) parent.requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
        // Each event reaches both detectors, which each track their own gesture state.
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= gestureDetector.onTouchEvent(event);
        // Claiming ACTION_DOWN is needed to receive the rest of the gesture, including the second
        // tap of a double tap.
        return handled || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }
}
