/*
 * Turns player state changes and errors into calls on an ExoPlayerCallback, and runs a stall
 * watchdog on the main looper. The constructor hands the listener to the player object. From then
 * on, onPlaybackStateChanged forwards the ready, buffering and ended states, and onPlayerError
 * converts the player's numeric error code into a FiveErrorCode wrapped in a PlayerError.
 * checkStall polls every 500 ms against a token's deadline and reports a stall-timeout error once
 * that deadline has passed. Each poll is posted with the token as its Handler token, so
 * cancelStallCheck can drop the whole chain by removing callbacks for pendingStallCheck.
 */
package com.elvovia.ad.internal.movie.exoplayer;

import a1.PlaybackException;
import a1.Player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.PlayerError;
import com.elvovia.ad.internal.FiveErrorCode;
import com.elvovia.ad.internal.view.AdView2;

import h1.w_2;

@SuppressWarnings("deprecation")
public final class ExoPlayerEventListener implements Player.Listener {

    @NonNull
    public final w_2 player;
    /**
     * Bound to the main looper whatever thread builds the listener, so every re-check posted by
     * checkStall runs on the main thread. It is also the only queue that cancelStallCheck clears.
     */
    @NonNull
    public final Handler mainHandler;
    @NonNull
    public final AdView2 view;
    @Nullable
    public final Long timeoutMillis;
    @NonNull
    public final ExoPlayerCallback callback;

    /** このイベントリスナが最後に登録したstall check. */
    @Nullable
    public StallCheckToken pendingStallCheck;

    public ExoPlayerEventListener(
            @NonNull w_2 player,
            @NonNull AdView2 view,
            @Nullable Long timeoutMillis,
            @NonNull ExoPlayerCallback callback) {
        this.player = player;
        this.player.a(this);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.view = view;
        this.timeoutMillis = timeoutMillis;
        this.callback = callback;
        // None of the methods here store a token in this field, so it stays null until a caller
        // assigns one, and until then cancelStallCheck does nothing.
        this.pendingStallCheck = null;
    }

    /** 現在保留しているstall check 呼び出しをキャンセルします。 */
    public final void cancelStallCheck() {
        // The null guard matters because Handler.removeCallbacksAndMessages(null) would remove
        // every pending callback and message on mainHandler, not only stall checks.
        if (pendingStallCheck != null) {
            // When pendingStallCheck is the token checkStall was started with, removing by that
            // token also stops a chain that has already rescheduled itself several times.
            // Resetting the field afterwards makes a repeated cancel a no-op.
            mainHandler.removeCallbacksAndMessages(pendingStallCheck);
            pendingStallCheck = null;
        }
    }

    @Override
    public final void onPlayerError(@NonNull PlaybackException error) {
        // Each listed case maps onto exactly one FiveErrorCode, and the switch always assigns a
        // value, so the callback receives an error for every PlaybackException, known or not.
        final FiveErrorCode errorCode;
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_REMOTE_ERROR:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_REMOTE_ERROR;
                break;
            case PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_BEHIND_LIVE_WINDOW;
                break;
            case PlaybackException.ERROR_CODE_TIMEOUT:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_TIMEOUT;
                break;
            case PlaybackException.ERROR_CODE_UNSPECIFIED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_UNSPECIFIED;
                break;
            case PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_FAILED_RUNTIME_CHECK;
                break;
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_IO_UNSPECIFIED;
                break;
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
                break;
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
                break;
            case PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE;
                break;
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_IO_BAD_HTTP_STATUS;
                break;
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_IO_FILE_NOT_FOUND;
                break;
            case PlaybackException.ERROR_CODE_IO_NO_PERMISSION:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_IO_NO_PERMISSION;
                break;
            case PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED;
                break;
            case PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE;
                break;
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_PARSING_CONTAINER_MALFORMED;
                break;
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_PARSING_MANIFEST_MALFORMED;
                break;
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED;
                break;
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED;
                break;
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_DECODER_INIT_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_DECODER_QUERY_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_DECODING_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES;
                break;
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_DECODING_FORMAT_UNSUPPORTED;
                break;
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_AUDIO_TRACK_INIT_FAILED;
                break;
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_AUDIO_TRACK_WRITE_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DRM_UNSPECIFIED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_DRM_UNSPECIFIED;
                break;
            case PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_DRM_SCHEME_UNSUPPORTED;
                break;
            case PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_DRM_PROVISIONING_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_DRM_CONTENT_ERROR;
                break;
            case PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_DRM_DISALLOWED_OPERATION;
                break;
            case PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_DRM_SYSTEM_ERROR;
                break;
            case 6007:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_DRM_DEVICE_REVOKED;
                break;
            case PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED:
                errorCode = FiveErrorCode.EXO_PLAYER_ERROR_CODE_DRM_LICENSE_EXPIRED;
                break;
            // Any error code not matched above ends up here, so an unrecognised player code is
            // still reported instead of being dropped.
            default:
                errorCode = FiveErrorCode.EXO_PLAYER_UNKNOWN_ERROR_CODE;
        }
        // The original PlaybackException is passed as the third PlayerError argument, so it
        // travels with the mapped code; the other three arguments are null on this path.
        callback.onError(new PlayerError(errorCode, null, error, null));
    }

    /**
     * プレイヤーの再生状況に変化があった際に呼び出されます。
     *
     * @param playbackState プレイヤーの再生状況を示す値です。
     */
    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        // Only READY, BUFFERING and ENDED reach the callback. Any other state, such as
        // Player.STATE_IDLE, falls to the default branch and triggers no callback.
        switch (playbackState) {
            case Player.STATE_READY:
                // READY is also the state reached again after a mid-playback buffering phase ends,
                // so onReady can fire more than once during one playback.
                callback.onReady();
                break;
            case Player.STATE_BUFFERING:
                /*
                 再生中にラグが発生すると呼び出されます。playbackStateがPlayer.STATE_BUFFERINGに随時変化します。
                 ( これは、バッファリング量が足りなくなるなどの理由で発生します。バッファリングが完了すると
                 playbackStateがPlayer.STATE_BUFFERINGからPlayer.STATE_READYに変化します )
                */
                callback.onBuffering();
                break;
            case Player.STATE_ENDED:
                // ENDED is forwarded as-is. No pending stall check is cancelled here, so stopping
                // one is left to cancelStallCheck.
                callback.onEnded();
                break;
            default:
                String unused = String.format("onPlaybackStateChanged: %d", playbackState);
                break;
        }
    }

    /**
     * The first call must come with a token whose deadline is already set; every later call comes
     * from mainHandler. The comparison is strict, so a poll landing exactly on the deadline
     * reschedules once more. For example, with a deadline of 10000 and a first call at 9800, a
     * retry is posted for 10300. When it runs at 10300 or later, the uptime exceeds 10000, so
     * STALL_TIMEOUT is reported and nothing further is posted.
     */
    public final void checkStall(@NonNull StallCheckToken stallCheckToken) {
        // 期限を過ぎていればストールとしてエラーを通知し、そうでなければ 500ms 後に再確認します。
        if (SystemClock.uptimeMillis() > stallCheckToken.deadlineUptimeMillis) {
            // Nothing is posted after reporting, so the chain ends here and a single token yields
            // the stall error at most once.
            callback.onError(new PlayerError(FiveErrorCode.FIVE_EXO_PLAYER_ERROR_STALL_TIMEOUT, null, null, null));
        } else {
            // The token is passed as the Runnable's tag so that removeCallbacksAndMessages with
            // the same token can find it. uptimeMillis is the same clock the deadline is compared
            // with and the base that postAtTime expects.
            mainHandler.postAtTime(
                    () -> checkStall(stallCheckToken),
                    stallCheckToken,
                    SystemClock.uptimeMillis() + 500L);
        }
    }
}
