package app.player;

import com.google.android.exoplayer2.ExoPlayer;
import com.selravik.box.application.PremiumBoxApplication;

/**
 * Holds the one ExoPlayer of the process: the player screen obtains it, the playback service
 * gets the same instance for its notification, and release drops it.
 */
public class PlayerFactory {

    private static ExoPlayer sPlayer = null;

    /**
     * Returns the held player, building it on the calling thread's looper when there is none.
     */
    public static synchronized ExoPlayer obtainPlayer() {
        if (sPlayer == null) {
            sPlayer = new ExoPlayer.Builder(PremiumBoxApplication.getAppContext()).build();
        }
        return sPlayer;
    }

    /**
     * Returns the held player, or null when none has been obtained.
     */
    public static synchronized ExoPlayer getPlayer() {
        return sPlayer;
    }

    public static synchronized void releasePlayer() {
        if (sPlayer != null) {
            sPlayer.release();
            sPlayer = null;
        }
    }
}
