/*
 * Handles touches itself before passing them to DoubleTapPlayerView. A down records the start
 * point. The first move past the touch slop picks one gesture by its main axis, and while a
 * gesture runs its moves and its ending up or cancel are consumed, so the superclass never sees
 * them. Messages set through setCustomErrorMessage hide 1.2 s after the last call, while
 * showMessage cancels that timer so the message stays until hideMessage or the next message.
 */
package com.selravik.box.exoplayer;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.selravik.box.R;
import com.selravik.box.exoplayer.dtpv.DoubleTapPlayerView;

/**
 * The player view of MediaPlayerActivity. Besides the double tap of its superclass it handles
 * vertical swipes (brightness on the left half and volume on the right half when both are on,
 * else the one that is on) and horizontal swipes (seek), and shows short messages in the error
 * message view that hide by themselves.
 */
public class ExoPlayerView extends DoubleTapPlayerView {

    /**
     * Every new message restarts this timer.
     */
    private static final long MESSAGE_MS = 1200;
    /** A full-width horizontal swipe moves this far. */
    private static final long SWIPE_SEEK_RANGE_MS = 90_000;

    /** Where a run of key or swipe seeks started; -1 when no run is in progress. */
    public long seekStart = -1;
    /** Hides the message and ends the seek run. */
    public final Runnable hideRunnable = () -> {
        // Calls the superclass directly, going around this class's timer handling.
        super.setCustomErrorMessage(null);
        seekStart = -1;
    };

    /**
     * One gesture is chosen per touch and kept until up or cancel.
     */
    private static final int GESTURE_NONE = 0, GESTURE_BRIGHTNESS = 1, GESTURE_VOLUME = 2, GESTURE_SEEK = 3;

    private BrightnessController brightnessControl;
    private boolean enableBrightness;
    private boolean enableVolume;
    private boolean seekEnabled;
    private final int touchSlop;
    private final int stepPx;
    private int gesture = GESTURE_NONE;
    /**
     * lastStepY is the y position at which the last brightness or volume step was applied, not the
     * y of the last event.
     */
    private float downX, downY, lastStepY;
    private long swipeStartPosition;

    public ExoPlayerView(Context context) {
        this(context, null);
    }

    public ExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Distance a finger must move before a touch counts as a swipe.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 12 dp of vertical travel for each brightness or volume step.
        stepPx = PlayerUtils.dpToPx(12);
    }

    public void setBrightnessControl(BrightnessController controller) {
        brightnessControl = controller;
    }

    public void setEnableControlBrightness(boolean enable) {
        enableBrightness = enable;
    }

    public void setEnableControlVolume(boolean enable) {
        enableVolume = enable;
    }

    public void setSeekEnabled(boolean enable) {
        seekEnabled = enable;
    }

    /** Scales the video surface; 1 is the normal size. */
    public void setScale(float scale) {
        // Has no effect while there is no surface view.
        View surface = getVideoSurfaceView();
        if (surface != null) {
            surface.setScaleX(scale);
            surface.setScaleY(scale);
        }
    }

    @Override
    public void setCustomErrorMessage(CharSequence message) {
        super.setCustomErrorMessage(message);
        // Any pending hide is dropped before a new one is posted, so only one is ever queued. A
        // null message clears without a timer.
        removeCallbacks(hideRunnable);
        if (message != null) {
            postDelayed(hideRunnable, MESSAGE_MS);
        }
    }

    public void showMessage() {
        // Only makes the view visible and cancels the pending hide. The text is left as it is.
        removeCallbacks(hideRunnable);
        View view = findViewById(R.id.exo_error_message);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void hideMessage() {
        setCustomErrorMessage(null);
    }

    public void showSeekOverlay() {
        setHighlight(false);
        showMessage();
    }

    /** Highlighted messages are drawn in yellow, others in white. */
    public void setHighlight(boolean highlight) {
        View view = findViewById(R.id.exo_error_message);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(highlight ? Color.YELLOW : Color.WHITE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // A down is always passed on to the superclass as well, so double tap still sees it.
            case MotionEvent.ACTION_DOWN:
                gesture = GESTURE_NONE;
                downX = ev.getX();
                downY = ev.getY();
                lastStepY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                // If neither axis has passed the slop yet, the gesture stays none and the next
                // move tries again.
                if (gesture == GESTURE_NONE) {
                    gesture = startGesture(ev.getX() - downX, ev.getY() - downY);
                }
                if (gesture != GESTURE_NONE) {
                    moveGesture(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending a gesture consumes the up, so the superclass does not take it as a tap.
                if (gesture != GESTURE_NONE) {
                    gesture = GESTURE_NONE;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private int startGesture(float dx, float dy) {
        // Vertical wins when dy passes the slop and is larger than dx. Example with both controls
        // on and width 1000: a swipe starting at x 300 is brightness and one at x 700 is volume.
        // With only volume on, any x gives volume. A vertical swipe with neither control on gives
        // none.
        if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
            boolean leftHalf = downX < getWidth() / 2f;
            if (enableBrightness && brightnessControl != null && (!enableVolume || leftHalf)) {
                return GESTURE_BRIGHTNESS;
            }
            if (enableVolume) {
                return GESTURE_VOLUME;
            }
        } else if (Math.abs(dx) > touchSlop && seekEnabled && getPlayer() != null) {
            // The start position is taken once, so every move seeks relative to where the swipe
            // began.
            swipeStartPosition = getPlayer().getCurrentPosition();
            return GESTURE_SEEK;
        }
        return GESTURE_NONE;
    }

    private void moveGesture(MotionEvent ev) {
        if (gesture == GESTURE_SEEK) {
            Player player = getPlayer();
            if (player == null || getWidth() == 0) {
                return;
            }
            // Example with width 1000: moving 250 px right gives 0.25 × 90000 = 22500 ms past the
            // start; moving left gives a negative offset.
            long target = swipeStartPosition + (long) ((ev.getX() - downX) / getWidth() * SWIPE_SEEK_RANGE_MS);
            long duration = player.getDuration();
            // The target is capped at the duration only when the duration is known. The floor of 0
            // always applies.
            if (duration != C.TIME_UNSET && target > duration) {
                target = duration;
            }
            target = Math.max(0, target);
            player.seekTo(target);
            showSeekOverlay();
            // showSeekOverlay cancels the hide and this call re-arms it, so the overlay disappears
            // 1.2 s after the last move.
            setCustomErrorMessage(PlayerUtils.formatSeekDelta(target - swipeStartPosition) + "\n"
                    + PlayerUtils.formatPosition(target));
            return;
        }
        // One brightness or volume step for each stepPx moved; up raises.
        while (Math.abs(ev.getY() - lastStepY) >= stepPx) {
            boolean up = ev.getY() < lastStepY;
            lastStepY += up ? -stepPx : stepPx;
            if (gesture == GESTURE_BRIGHTNESS) {
                brightnessControl.adjustLevel(this, up, false);
            } else {
                PlayerUtils.handleVolumeKey(getContext(),
                        (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE), this, up, false, true);
            }
        }
    }
}
