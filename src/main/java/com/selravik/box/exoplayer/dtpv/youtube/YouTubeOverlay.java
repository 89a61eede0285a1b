/*
 * A FrameLayout with one label. On onDoubleTap it seeks the attached player by a set number of
 * seconds: forward for a tap in the right half, backward for the left. It then shows that amount
 * on the same side. The listener hears onAnimationStart on each jump and onAnimationEnd 650 ms
 * after the latest one. Until setPlayer is called, or while jumps are disabled, taps are refused.
 */
package com.selravik.box.exoplayer.dtpv.youtube;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;

/**
 * Jumps the player back (left half) or forward (right half) on a double tap and shows the jump
 * for a moment. The listener shows and hides the overlay around that.
 */
public class YouTubeOverlay extends FrameLayout {

    public interface OverlayListener {
        void onAnimationStart();

        void onAnimationEnd();
    }

    /**
     * Delay in milliseconds from the latest jump to onAnimationEnd.
     */
    private static final long SHOW_MS = 650;

    private final TextView jumpText;
    private ExoPlayer player;
    private OverlayListener listener;
    private boolean enableJump = true;
    private int forwardSeconds = 10;
    private int backwardSeconds = 10;
    /**
     * Kept as one instance so that removeCallbacks can cancel a pending end call.
     */
    private final Runnable endRunnable = () -> {
        if (listener != null) {
            listener.onAnimationEnd();
        }
    };

    public YouTubeOverlay(Context context) {
        this(context, null);
    }

    public YouTubeOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        jumpText = new TextView(context);
        jumpText.setTextColor(Color.WHITE);
        jumpText.setTextSize(20);
        // The label starts on the left, and each jump rewrites its gravity.
        addView(jumpText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.START));
    }

    public void setPlayer(ExoPlayer player) {
        this.player = player;
    }

    public void setOverlayListener(OverlayListener listener) {
        this.listener = listener;
    }

    public void setEnableJump(boolean enableJump) {
        this.enableJump = enableJump;
    }

    public void setForwardSeconds(int seconds) {
        forwardSeconds = seconds;
    }

    public void setBackwardSeconds(int seconds) {
        backwardSeconds = seconds;
    }

    /**
     * @param x     where the second tap landed in the player view
     * @param width the player view's width
     * @return whether the tap made a jump
     */
    public boolean onDoubleTap(float x, int width) {
        if (!enableJump || player == null) {
            return false;
        }
        // A tap exactly at the middle counts as forward: width 1080 puts the split at 540.0.
        boolean forward = x >= width / 2f;
        long position = player.getCurrentPosition();
        long target;
        if (forward) {
            // Capped at the duration only when it is known. At 95 s of a 100 s item with 10 s
            // steps, 105000 becomes 100000.
            target = position + forwardSeconds * 1000L;
            long duration = player.getDuration();
            if (duration != C.TIME_UNSET && target > duration) {
                target = duration;
            }
        } else {
            // Backward jumps stop at 0: at 4 s with 10 s steps the target is 0, not -6000.
            target = Math.max(0, position - backwardSeconds * 1000L);
        }
        player.seekTo(target);
        jumpText.setText(forward ? "+" + forwardSeconds + "s" : "-" + backwardSeconds + "s");
        ((LayoutParams) jumpText.getLayoutParams()).gravity =
                Gravity.CENTER_VERTICAL | (forward ? Gravity.END : Gravity.START);
        // Needed because the gravity was changed on the existing params object.
        jumpText.requestLayout();
        if (listener != null) {
            listener.onAnimationStart();
        }
        // Cancelling before reposting gives one onAnimationEnd after a burst of double taps, while
        // onAnimationStart fires for each.
        removeCallbacks(endRunnable);
        postDelayed(endRunnable, SHOW_MS);
        return true;
    }
}
