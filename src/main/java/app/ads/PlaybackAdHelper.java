package app.ads;

import android.annotation.TargetApi;
import android.app.PictureInPictureParams;

/**
 * Picture-in-picture helpers of the player screen.
 */
public class PlaybackAdHelper {

    /**
     * @return a new PictureInPictureParams.Builder (API 26+), typed as Object so that callers can
     * hold it on older versions
     */
    @TargetApi(26)
    public static Object createPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
