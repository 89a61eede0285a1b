/*
 * Static helpers for the player screen that keep no state between calls. Most turn a value into
 * something to show: a position or signed offset as clock text, a video format as its on-screen
 * aspect ratio, dp as pixels from the system display density. The rest act on the system or on
 * views: a picture-in-picture capability check, a one-step music volume change that reports the
 * new level through the player view's message line, system-bar flags, and margin and padding
 * updates.
 */
package com.selravik.box.exoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.Format;

import java.util.Locale;

/**
 * Helpers of the player screen: picture-in-picture support, time texts, volume steps, immersive
 * mode and margins.
 */
class PlayerUtils {

    /**
     * The version check comes first, so the package manager is asked about the feature only on API
     * 26 (O) or later.
     */
    static boolean supportsPip(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    static int dpToPx(int dp) {
        // Adds 0.5 before truncating to round to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28. It uses the system-wide display metrics rather than an activity's.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /** A signed time: 30500 gives "+00:30", -75000 gives "-01:15". */
    static String formatSeekDelta(long deltaMs) {
        // The sign comes from deltaMs and the magnitude from formatPosition, so zero gives
        // "+00:00".
        return (deltaMs < 0 ? "-" : "+") + formatPosition(Math.abs(deltaMs));
    }

    /** 75000 gives "01:15", 3725000 gives "1:02:05". */
    static String formatPosition(long positionMs) {
        // Negative positions clamp to zero, and milliseconds truncate to whole seconds, so 59999
        // shows as "00:59".
        long seconds = Math.max(0, positionMs) / 1000;
        long hours = seconds / 3600;
        // Below one hour the short form is used; its minutes need no wrap there because hours is
        // 0.
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** The displayed width over height, with the pixel ratio and rotation applied. */
    static Rational getVideoAspectRatio(Format format) {
        // Non-square pixels widen the stored width: 720x576 with ratio 1.4222 gives 1023.98,
        // truncated to 1023.
        int width = (int) (format.width * format.pixelWidthHeightRatio);
        int height = format.height;
        // A quarter-turn shows the frame on its side, so width and height trade places; other
        // angles keep the stored sides.
        if (format.rotationDegrees == 90 || format.rotationDegrees == 270) {
            int swap = width;
            width = height;
            height = swap;
        }
        // Unset sizes in Format are -1, so unknown or zero sides fall back to 16:9 rather than
        // building a Rational from them.
        if (width <= 0 || height <= 0) {
            return new Rational(16, 9);
        }
        return new Rational(width, height);
    }

    /**
     * Raises or lowers the music volume by one step and, with showUi, shows the new level in the
     * player view.
     */
    static void handleVolumeKey(Context context, AudioManager audioManager, ExoPlayerView playerView,
                                boolean up, boolean firstPress, boolean showUi) {
        // Without an AudioManager neither the volume nor the view changes.
        if (audioManager == null) {
            return;
        }
        // Flag 0 asks for no system volume panel or sound; the level is shown in the player view
        // instead.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
        if (showUi && playerView != null) {
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The level is highlighted at either end of the range, silent or maximum.
            playerView.setHighlight(volume == 0 || volume == audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            playerView.showMessage();
            // The level goes into the view's custom error message slot with a leading space, e.g.
            // " 7".
            playerView.setCustomErrorMessage(" " + volume);
        }
    }

    /**
     * Shows the system bars while the controls are shown and hides them (immersive) otherwise.
     */
    static void setImmersive(Activity activity, View view, boolean controlsVisible) {
        // The layout flags are always set, so content stays laid out behind the bars and does not
        // shift when they appear or hide.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Hidden controls also hide both bars; the sticky flag lets a swipe show them for a moment
        // without clearing these flags.
        if (!controlsVisible) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        (view != null ? view : activity.getWindow().getDecorView()).setSystemUiVisibility(flags);
    }

    static void setMarginPadding(View view, int marginLeft, int marginTop, int marginRight, int marginBottom,
                                 int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        // A null view is ignored, so neither margins nor padding change.
        if (view == null) {
            return;
        }
        // Margins apply only with margin-capable layout params, but the padding below is set
        // either way.
        setMargins(view, marginLeft, marginTop, marginRight, marginBottom);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    static void setMargins(View view, int left, int top, int right, int bottom) {
        // Other layout params types are left alone. requestLayout is needed because editing the
        // params object in place does not trigger a layout by itself.
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /** Shows a short text over the video. */
    static void showOverlayText(ExoPlayerView playerView, String text) {
        // Unlike the volume display, overlay text is never highlighted.
        playerView.setHighlight(false);
        playerView.showMessage();
        playerView.setCustomErrorMessage(text);
    }
}
