/*
 * Drives the playback notification for the shared ExoPlayer returned by PlayerFactory. onCreate
 * fetches that player and builds a PlayerNotificationManager around it. The manager's description
 * adapter supplies the title, tap intent and cover art from the ContentItemData tag of the current
 * media item. The manager's NotificationListener ties the service's foreground state and its
 * stopping to the notification. onDestroy then detaches the manager and broadcasts a finished
 * intent to the app's own package; a bound client can hand over a Context through PlaybackBinder,
 * which gates cover-art loading.
 */
package com.selravik.box.exoplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.video.VideoSize;
import com.selravik.box.R;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.ContentItemData;

import java.util.List;

import app.player.PlayerFactory;

/**
 * Foreground service that keeps a media notification bound to the player from PlayerFactory. It
 * lives as long as that notification: posting it as ongoing promotes the service to the foreground, and
 * cancelling it stops the service.
 */
public class PlaybackService extends Service implements Player.Listener {

    /**
     * Returned from onBind; its only job is to let a bound client store a Context, which
     * getCurrentLargeIcon checks for null before requesting cover art.
     */
    public class PlaybackBinder extends Binder {
        public void attachContext(Context context) {
            PlaybackService.this.context = context;
        }
    }

    /**
     * Stays null until a client calls attachContext, and while it is null no cover art is loaded.
     * Glide itself uses the application context, not this one.
     */
    private Context context = null;
    private PlayerNotificationManager notificationManager = null;

    private PlaybackBinder binder = new PlaybackBinder();

    private static String channelId = "com.selravik.box.audioservice.channel";
    /**
     * The same id is handed back to onNotificationPosted and reused for startForeground, so each
     * update replaces one notification rather than adding another.
     */
    private static int notificationId = 2;

    /**
     * Static, so the last player fetched in any onCreate is shared at class level;
     * createNotificationManager reads it, so it must be assigned first.
     */
    private static ExoPlayer player;

    /**
     * Per service instance; once the first notification has promoted the service, later
     * non-ongoing updates skip startForeground and only release the foreground state.
     */
    private boolean startedForeground = false;

    private PlayerNotificationManager.NotificationListener notificationListener = new PlayerNotificationManager.NotificationListener() {
        @Override
        public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
            // Removing the notification and calling stopSelf ends this instance, which leads to
            // onDestroy and its finished broadcast.
            stopForeground(true);
            stopSelf();
        }

        @Override
        public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
            // Called again on each update of the notification; repeating startForeground with the
            // same id only replaces the notification.
            // The service was started with startForegroundService, so the first notification
            // always promotes it; one that is not ongoing then lets it go again.
            if (ongoing || !startedForeground) {
                startForeground(notificationId, notification);
                startedForeground = true;
            }
            if (!ongoing) {
                // Passing false keeps the notification visible while the service leaves the
                // foreground. For example, when playing then pausing, the first post is ongoing
                // and calls startForeground, and the paused post is not ongoing, so it skips
                // startForeground and lands here.
                stopForeground(false);
            }
        }
    };

    /**
     * The parameter named context shadows the field, so the tap intent is built from the Context
     * passed in (the service, from initPlayer), while the large-icon check reads
     * PlaybackService.this.context.
     */
    private void createNotificationManager(Context context) {

        // Media Notification Manager
        notificationManager = new PlayerNotificationManager.Builder(context, notificationId, channelId)
                .setChannelNameResourceId(R.string.playback_channel_name)
                .setChannelDescriptionResourceId(R.string.playback_channel_description)
                .setSmallIconResourceId(R.drawable.notification_icon)
                .setMediaDescriptionAdapter(new PlayerNotificationManager.MediaDescriptionAdapter() {
                    @Nullable
                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        Intent intent = new Intent(context, MediaPlayerActivity.class);
                        // Request code 0 with FLAG_MUTABLE; a tap on the notification opens
                        // MediaPlayerActivity.
                        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
                    }

                    @Nullable
                    @Override
                    public CharSequence getCurrentContentText(Player player) {
                        // Returning null leaves the notification without a text line under the
                        // title.
                        return null;
                    }

                    @Override
                    public CharSequence getCurrentContentTitle(Player player) {
                        MediaItem mediaItem = player.getCurrentMediaItem();

                        // Every media item with a local configuration must carry a ContentItemData
                        // tag, because the cast is unchecked. An item without a local
                        // configuration, or no current item at all, gives an empty title.
                        if (player.getCurrentMediaItem() != null && mediaItem.localConfiguration != null) {
                            return ((ContentItemData) mediaItem.localConfiguration.tag).getTitle();
                        } else {
                            return "";
                        }

                    }

                    @Nullable
                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                        MediaItem mediaItem = player.getCurrentMediaItem();
                        // Returning null right away lets the notification appear without an icon;
                        // the cover arrives later through the callback once Glide finishes.
                        if (PlaybackService.this.context == null || player.getCurrentMediaItem() == null || mediaItem.localConfiguration == null)
                            return null;

                        String cover = ((ContentItemData) mediaItem.localConfiguration.tag).getImageUrl();

                        // The icon is delivered asynchronously through the callback
                        Glide.with(PremiumBoxApplication.getAppContext())
                                .asBitmap()
                                .load(cover)
                                .into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                        callback.onBitmap(bitmap);
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable drawable) {
                                    }
                                });

                        return null;
                    }
                })
                .setNotificationListener(notificationListener)
                .build();

        // Links the notification to the static player; the manager mirrors that player's state in
        // its notification from here on.
        notificationManager.setPlayer(player);
    }

    private void initPlayer() {
        // The player has to be fetched before createNotificationManager, which passes it to
        // setPlayer.
        player = PlayerFactory.getPlayer();

        createNotificationManager(this);
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance for this service.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The start intent is not read; the restart policy is whatever Service returns by default.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        if (player != null) {
            if (notificationManager != null) {
                // Only the manager's link to the player is dropped; the player itself is not
                // released here and stays with PlayerFactory.
                notificationManager.setPlayer(null);
                notificationManager = null;
            }
        }

        // setPackage limits delivery to components in this app's package, and the broadcast goes
        // out on every destroy, whatever caused it.
        sendBroadcast(new Intent("com.selravik.box.player.finished").setPackage("com.selravik.box"));

        super.onDestroy();
    }


    /**
     * This and every other Player.Listener override in this class only forwards to the interface's
     * default method, so none of them add behaviour.
     */
    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        Player.Listener.super.onAudioAttributesChanged(audioAttributes);
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        Player.Listener.super.onAvailableCommandsChanged(availableCommands);
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        Player.Listener.super.onCues(cueGroup);
    }

    @Override
    public void onCues(List<Cue> cues) {
        Player.Listener.super.onCues(cues);
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
        Player.Listener.super.onDeviceVolumeChanged(volume, muted);
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        Player.Listener.super.onIsLoadingChanged(isLoading);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
    }

    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Player.Listener.super.onPlaybackStateChanged(playbackState);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Player.Listener.super.onPlayerError(error);
    }

    @Override
    public void onPlayerErrorChanged(@Nullable PlaybackException error) {
        Player.Listener.super.onPlayerErrorChanged(error);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
    }

    @Override
    public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {
        Player.Listener.super.onPositionDiscontinuity(reason);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override
    public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {
        Player.Listener.super.onRepeatModeChanged(repeatMode);
    }

    @Override
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        Player.Listener.super.onSeekBackIncrementChanged(seekBackIncrementMs);
    }

    @Override
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        Player.Listener.super.onSeekForwardIncrementChanged(seekForwardIncrementMs);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        Player.Listener.super.onSurfaceSizeChanged(width, height);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, @Player.TimelineChangeReason int reason) {
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(parameters);
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    @Override
    public void onVolumeChanged(float volume) {
        Player.Listener.super.onVolumeChanged(volume);
    }
}
