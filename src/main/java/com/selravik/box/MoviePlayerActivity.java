/*
 * Plays a list of content items full screen through a LibVLC MediaPlayer, with on-screen controls,
 * touch gestures for seek, volume and brightness, a sleep timer and a side playlist. The list
 * comes from ContentManager in onCreate or from a later intent. MediaLoadTask mirrors it into a
 * MediaListManager, and playIndex starts an item. LibVLC events come back through
 * PlayerEventListener, which updates the seek bar, restores saved positions and advances when an
 * item completes. The UI thread, the Handler messages in uiHandler and the broadcast receiver all
 * share currentIndex, repeatMode, shuffleOrder and gestureMode. Positions, speed, volume, repeat,
 * shuffle and rotation choices are kept in PrefsUtils under the PremiumBox group and in
 * ContentDatabase.
 */
package com.selravik.box;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.selravik.box.activity.MainActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.AutoScrollTextView;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.MediaWrapper;
import com.selravik.box.player.audio.AudioService;

import db.ContentDatabase;

import listener.PlayerControlsListener;

import medialist.MediaList;
import medialist.MediaListManager;

import app.browser3.UrlUtils;

import session.PlaybackSession;

import app.dialog.ItemViewHolder;
import app.dialog.StateColorFilterDrawable;
import app.dialog.TimePickerPopup;

import app.browser2.AppUtils;
import app.browser2.BitmapUtils;
import app.browser2.ContentManager;
import app.browser2.DateFormatter;
import app.browser2.PrefsUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCUtil;

import vlc.PlayerFactory;

/**
 * The activity is its own surface callback, LibVLC output and layout listener, click handler and
 * hide-animation listener. onSleepPopupDismissed and onSleepTimerSet are the remaining overrides,
 * so they reach it through PlayerControlsListener, and the activity passes itself to
 * TimePickerPopup as that listener.
 */
public class MoviePlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback, IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, View.OnClickListener, Animation.AnimationListener, PlayerControlsListener {

    private RelativeLayout rootLayout;
    private SurfaceView videoSurface;
    private SurfaceView subtitleSurface;
    private RecycleExceptionImageView audioPlaceholder;
    private RelativeLayout contentLayout;

    private ItemViewHolder navigationBar;
    private LinearLayout headerLayout;
    private AutoScrollTextView fileNameText;

    private SeekBar playSeekBar;
    private TextView playbackTimeText;
    private TextView remainingTimeText;
    private RelativeLayout speedBar;
    private SeekBar speedSeekBar;
    private TextView speedText;
    private TextView playTimeText;
    private TextView deltaTimeText;
    private RecycleExceptionImageView rotateButton;
    private RecycleExceptionImageView goBeforeButton;
    private RecycleExceptionImageView startPauseButton;
    private RecycleExceptionImageView goAfterButton;
    private RecycleExceptionImageView repeatButton;
    private TextView sleepTimerText;
    private RecycleExceptionImageView shuffleButton;
    private RecycleExceptionImageView landRightButton;
    private LinearLayout controlPanel;
    private RelativeLayout volumeBar;
    private SeekBar volumeSeekBar;

    private GestureDetector gestureDetector;
    /**
     * Chosen on ACTION_DOWN from the UpDown preference. When true, vertical drags adjust window
     * brightness; when false, they adjust volume.
     */
    private boolean leftSideTouch = false;
    /**
     * Mirrors whether playlistView is visible. Gestures and single taps are ignored while it is
     * true. onTouchEvent and onNewIntent resync it from the view, because other paths can change
     * the visibility.
     */
    private boolean playlistShown = false;
    /**
     * Raw screen coordinates of the drag origin. They are moved to the finger after each applied
     * brightness or volume step, so the next step is measured from there.
     */
    private float touchStartX;
    private float touchStartY;
    /**
     * Last known STREAM_MUSIC index. VolumeWatcher compares against it once a second, and the
     * volume gesture steps it by a tenth of maxVolume.
     */
    private int volumeLevel = 0;
    private int maxVolume = 0;
    private AudioManager audioManager;
    private VolumeWatcher volumeWatcher;
    /**
     * Locks a drag to one action once it is chosen: 0 is undecided, 1 volume, 2 brightness, 3
     * proportional seek and 4 stepped seek. It is reset to 0 on ACTION_DOWN and ACTION_UP.
     */
    private int gestureMode;
    /**
     * Smaller side of the video surface in pixels, measured on the first touch. Every gesture
     * distance is scaled against it.
     */
    private int surfaceMinSize;
    /**
     * Set by the first PositionChanged event and cleared in onMediaCompleted. Until it is set,
     * seek bar drags, skip-button seeks and seek gestures do nothing.
     */
    private boolean seekEnabled = false;
    /**
     * Video geometry, either reported by LibVLC or taken from the item's stored video size.
     * resizeVideoSurface and updateSurfaceSize read it, and detachVideoOutput zeroes the width and
     * height.
     */
    private int videoWidth;
    private int videoHeight;
    private int visibleWidth;
    private int visibleHeight;
    private int sarNum;
    private int sarDen;
    private MediaListManager mediaList;

    /**
     * Set by playIndex so that restoreSavedPosition does its work once per started item, on that
     * item's first Playing event.
     */
    private boolean positionDirty = true;
    /**
     * Repeat mode: 0 finishes after the current item, 1 advances and stops after the last item, 2
     * wraps to the start, and 3 replays the same item. cycleRepeatMode steps through them and
     * saves the result as play_repeat_mode.
     */
    private int repeatMode = 1;
    private boolean shuffleEnabled = false;
    /**
     * Set by the player.finished broadcast. resumePlayback then restarts the saved item, and
     * losing window focus no longer starts background playback.
     */
    private boolean playbackFinished = false;
    /**
     * When set, the next Playing event pauses the player again and clears the flag.
     */
    private boolean pendingPause = false;
    /**
     * Set on EndReached so that the Stopped event that follows runs onMediaCompleted once and
     * clears the flag.
     */
    private boolean reloadPending = false;
    private boolean autoRotate = true;
    private boolean sleepTimerEnabled = false;
    /**
     * Makes restoreSavedPosition seek to the stored position even when the FinishTimeMemo
     * preference is off. It is cleared as soon as it has been used.
     */
    private boolean forceRestore = false;
    /**
     * Records whether the player was paused when a notification or header intent arrived. The
     * restored position is then applied with the player paused again.
     */
    private boolean wasPaused = false;
    /**
     * Time of ACTION_DOWN on the previous and next buttons. A release within 500 ms counts as a
     * tap, which changes the item instead of seeking.
     */
    private long backwardProcessTick;
    private long forwardProcessTick;
    /**
     * Repeated seeks for a held skip button. Each run re-posts itself every 50 ms until the button
     * is released.
     */
    private Runnable seekBackwardRunnable;
    private Runnable seekForwardRunnable;

    private Drawable playlistIcon;
    private Drawable finishIcon;
    private Animation hideAnimation;

    private SurfaceHolder surfaceHolder;
    private ListView playlistView;
    private PlaylistAdapter playlistAdapter = null;

    private Context context;
    private MediaPlayer mediaPlayer = null;
    /**
     * One listener instance is shared by every call that re-installs it: attach, resize, resume
     * and loading a new list. It is cleared when playback stops.
     */
    private final MediaPlayer.EventListener eventListener = new PlayerEventListener(this);
    private TimePickerPopup sleepTimerPopup;

    private boolean audioOnly;
    /**
     * Index into playlist of the current item, or -1 after that item was deleted. It is also
     * persisted as current_idx, where -1 means that no index is saved.
     */
    private int currentIndex = 0;
    private ArrayList<ContentItemData> playlist = new ArrayList<>();
    private int playlistSize = 0;
    /**
     * Playback order of playlist indices while shuffle is on. shuffleIndex is the position within
     * this order.
     */
    private ArrayList<Integer> shuffleOrder = new ArrayList<>();
    private int shuffleIndex = 0;
    private static final int SHUTDOWN_TIMER = 86400;
    /**
     * Remaining count, decremented by sleepTimerTick once per 1000 ms tick and shown through
     * DateFormatter.formatSeconds.
     */
    private int sleepCountdown = 0;
    /**
     * Position in ms last sent by seekToPosition. Each proportional drag step adds its offset to
     * this value.
     */
    private long seekTarget = 0L;
    /**
     * Player position when a seek drag began. It is the base of the signed delta text shown while
     * seeking.
     */
    private long seekStartTime = 0L;
    /**
     * Raw x of the last proportional seek move. It is reset to the finger after every move and
     * cleared on release.
     */
    private float seekStartX = 0.0f;
    /**
     * Set to 0 after an intent loads a new list, so that the next Stopped event reruns
     * MediaLoadTask. Notification and header launches set it to 1 and 2.
     */
    private int launchSource = -1;
    /**
     * Set by attachVideoOutput and cleared by releasePlayer, which returns early while it is
     * false.
     */
    private boolean videoAttached = false;
    private View.OnLayoutChangeListener layoutChangeListener;
    /**
     * Together with mediaActive and surfaceReady, this gates attachVideoOutput. Attaching needs
     * both the PlaybackSession onReady callback and a live Surface.
     */
    private boolean mediaCallbackRegistered = false;
    private boolean mediaActive = false;
    private boolean surfaceReady = false;
    /**
     * The Surface handed to LibVLC. surfaceChanged re-attaches only when the holder returns a
     * different Surface, and surfaceDestroyed clears it.
     */
    private Surface surface = null;

    /**
     * Loads the media list for the current playlist on a worker thread, then starts the current
     * item on the UI thread. It holds the activity only through a WeakReference, and every
     * callback checks that the reference is still set.
     */
    private static class MediaLoadTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<MoviePlayerActivity> activityRef;

        MediaLoadTask(MoviePlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void[] params) {
            MoviePlayerActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            // Adds one placeholder with an empty Uri per playlist item, so the media list stays
            // index-aligned with playlist. preloadMedia later fills entries whose Uri string is
            // empty.
            activity.mediaList.getMediaList().clear();
            for (int i = 0; i < activity.playlist.size(); i++) {
                activity.mediaList.getMediaList().add(new MediaWrapper(Uri.parse("")));
            }
            // Builds real Media only for the current item and its neighbours. The other entries
            // are filled as playback reaches them.
            activity.preloadMedia(activity.currentIndex);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            MoviePlayerActivity activity = activityRef.get();
            if (activity != null) {
                activity.hideLoadingIndicator();
                // Starts the item from position 0. Any stored position is applied afterwards by
                // restoreSavedPosition on the Playing event.
                activity.playIndex(activity.currentIndex, 0);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            if (activityRef.get() != null) {
                activityRef.get().hideLoadingIndicator();
            }
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            MoviePlayerActivity activity = activityRef.get();
            if (activity != null) {
                activity.showLoadingIndicator();
            }
        }
    }

    /**
     * Refreshes the item counter, title, play/pause icon and time labels. An index of -1, meaning
     * no current item, is ignored. The time labels are computed from currentIndex rather than from
     * index.
     */
    private void showCurrentItem(int index) {
        if (index == -1) {
            return;
        }
        // For example, index 2 in a list of 10 shows "3 / 10".
        setNavigationTitle((index + 1) + " / " + playlistSize);
        showTitle(playlist.get(index).getTitle());

        if (mediaPlayer.isPlaying()) {
            startPauseButton.setImageResource(R.drawable.player_btn_4);
        } else {
            startPauseButton.setImageResource(R.drawable.player_btn_1);
        }
        updateTimeDisplay(false);
    }

    /**
     * Starts playlist item index through the media list and records it as the current index, both
     * in memory and in prefs. An out-of-range index is ignored, and any exception finishes the
     * activity.
     */
    private void playIndex(int index, int position) {
        if (index >= playlistSize || index < 0) {
            return;
        }
        // Lets restoreSavedPosition act on the next Playing event, which belongs to this item.
        positionDirty = true;
        try {
            ContentItemData item = playlist.get(index);
            String localPath = item.getLocalPath();
            File localFile = new File(localPath);

            boolean isStreaming = UrlUtils.isUrl(localPath);
            boolean localExists = !TextUtils.isEmpty(localPath) && localFile.exists();
            // The audio placeholder image is chosen only for a path that is not a URL, has no file
            // on disk, and contains ".mp3" or "audio". Every other case shows the video surface.
            boolean isAudioOnly = localPath.contains(".mp3") || localPath.contains("audio");

            if (!isStreaming && !localExists && isAudioOnly) {
                showAudioPlaceholder();
            } else {
                showVideoSurface();
            }
            // Media for index and its neighbours must exist before MediaListManager plays the
            // entry.
            preloadMedia(index);
            sendBroadcast(new Intent("com.selravik.box.player.audio.request"));
            // Playback is posted 300 ms later on uiHandler. releasePlayer's
            // removeCallbacksAndMessages also drops this pending start.
            uiHandler.postDelayed(() -> applyStartPosition(index, position), 300L);

            PrefsUtils.setInt(getApplicationContext(), "PremiumBox", "current_idx", index);
            videoSurface.setKeepScreenOn(true);

            // A new-flag item triggers a refresh broadcast addressed to this package, carrying the
            // item's hid.
            if (playlist.get(index).getNewFlag() == 1) {
                Intent badgeIntent = new Intent("com.selravik.box.refresh.new.flag");
                badgeIntent.setPackage("com.selravik.box");
                badgeIntent.putExtra("ContentHid", playlist.get(index).getHid());
                sendBroadcast(badgeIntent);
            }
            // Assigned last, so an exception earlier in the method leaves currentIndex unchanged
            // before the activity finishes.
            currentIndex = index;
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    private void applyStartPosition(int index, int position) {
        mediaList.play(index, position);
    }

    /**
     * Network items use their stored duration in seconds converted to ms. Local items take the
     * player's length and write it back to the item in seconds; for example, 125000 ms is stored
     * as 125.0.
     */
    private void updateSeekBarMax() {
        ContentItemData item = playlist.get(currentIndex);
        if (UrlUtils.isNetworkContent(item)) {
            playSeekBar.setMax((int) (playlist.get(currentIndex).getDuration() * 1000.0f));
        } else {
            playSeekBar.setMax((int) mediaPlayer.getLength());
            item.setDuration(mediaPlayer.getLength() / 1000.0f);
        }
    }

    /**
     * Removes deleted items from playlist and the media list while keeping a surviving item
     * current. It looks for the next survivor at or after the current index, then wraps to the
     * items before it. If none survives, playback stops and the activity finishes. If the current
     * item itself survived, its new index is used; otherwise the survivor becomes current.
     */
    private void handleDeletedContents(ArrayList<ContentItemData> deleted) {

        // A saved current_idx overrides the in-memory index.
        if (PrefsUtils.getInt2(context, "PremiumBox", "current_idx", -1) != -1) {
            currentIndex = PrefsUtils.getInt2(context, "PremiumBox", "current_idx", -1);
        }

        ContentItemData nextItem = null;
        ContentItemData currentItem = null;

        // For example, with playlist [A, B, C], current index 1 and deleted {B}: at i=1 B is
        // deleted, at i=2 C survives, so nextItem is C.
        for (int i = currentIndex; i < playlist.size(); i++) {
            nextItem = playlist.get(i);
            boolean isIn = false;
            for (int j = 0; j < deleted.size(); j++) {
                if (deleted.get(j).getHid().equals(nextItem.getHid())) {
                    isIn = true;
                    break;
                }
            }
            if (isIn == false) {
                break;
            }
            // If the last item is deleted too, nextItem is cleared so that the wrap-around search
            // below runs.
            if (i == playlist.size() - 1) {
                nextItem = null;
            }
        }

        if (nextItem == null) {
            for (int i = 0; i < currentIndex; i++) {
                nextItem = playlist.get(i);
                boolean isIn = false;
                for (int j = 0; j < deleted.size(); j++) {
                    if (deleted.get(j).getHid().equals(nextItem.getHid())) {
                        isIn = true;
                        break;
                    }
                }
                if (isIn == false) {
                    break;
                }
                if (i == currentIndex - 1) {
                    nextItem = null;
                }
            }
        }

        if (currentIndex >= 0) {
            currentItem = playlist.get(currentIndex);
        }

        // Items are matched by hid. Each match is removed from both lists at the same index and
        // from deleted, and i steps back so the shifted element is checked. The caller's deleted
        // list is emptied of every match.
        for (int i = 0; i < playlist.size(); i++) {
            ContentItemData item = playlist.get(i);
            for (int j = 0; j < deleted.size(); j++) {
                if (deleted.get(j).getHid().equals(item.getHid())) {
                    playlist.remove(i);
                    mediaList.getMediaList().remove(i);
                    i--;
                    deleted.remove(j);
                    break;
                }
            }
        }

        if (nextItem == null) {
            stopPlayback();
            ((Activity) context).finish();
            return;
        }

        // indexOf returns -1 when the current item itself was removed, which selects nextItem
        // below.
        if (currentItem != null) {
            currentIndex = playlist.indexOf(currentItem);
        } else {
            currentIndex = -1;
        }

        playlistSize = playlist.size();
        if (currentIndex == -1) {
            // With shuffle on, running past the end of the order finishes the activity unless
            // repeatMode is 2. Otherwise the order restarts at slot 0, and a new order is
            // generated from the shrunken playlistSize and nextItem's index.
            if (shuffleEnabled) {
                if (++shuffleIndex >= playlistSize) {
                    if (repeatMode != 2) {
                        shuffleIndex = playlistSize - 1;
                        stopPlayback();
                        ((Activity) context).finish();
                        return;
                    }
                    shuffleIndex = 0;
                }
                shuffleIndex = 0;
                currentIndex = playlist.indexOf(nextItem);
                regenerateShuffle();
            } else {
                currentIndex = playlist.indexOf(nextItem);
            }
        }

        // Publishes the resolved item to prefs, the application and listeners of select.content.
        // The playlist source string gets the new index as well.
        PrefsUtils.setInt(getApplicationContext(), "PremiumBox", "current_idx", currentIndex);
        PremiumBoxApplication.getInstance().setCurrentItem(playlist.get(currentIndex));
        if (PremiumBoxApplication.getInstance().getCurrentSource().contains("FromPlayList")) {
            updatePlaylistIndex(currentIndex);
        }

        sendBroadcast(new Intent("com.selravik.box.select.content").setPackage("com.selravik.box"));

        // Rebinds the adapter, or refreshes it, so the removed rows disappear.
        if (playlistAdapter == null) {
            bindPlaylistAdapter();
        } else {
            playlistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies a new title to every playlist item and every media wrapper whose hid matches, then
     * redraws the playlist. An empty playlist is left untouched.
     */
    private void renameContent(String contentHid, String title) {
        if (playlist == null || playlist.size() <= 0) {
            return;
        }
        for (ContentItemData item : playlist) {
            if (contentHid.equals(item.getHid())) {
                item.setTitle(title);
            }
        }
        MediaList list = mediaList.getMediaList();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                MediaWrapper wrapper = list.get(i);
                if (wrapper != null && contentHid.equals(wrapper.getHid())) {
                    wrapper.setTitle(title);
                }
            }
            if (playlistAdapter == null) {
                bindPlaylistAdapter();
            } else {
                playlistAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives LibVLC player events. In audio-only mode only Playing is handled, to publish the
     * current item. Otherwise, while the application's play position is 1 (set when the activity
     * goes to the background), all events are dropped here.
     */
    public class PlayerEventListener implements MediaPlayer.EventListener {
        PlayerEventListener(MoviePlayerActivity owner) {
            new WeakReference<>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event mediaPlayerEvent) {
            if (audioOnly) {
                if (mediaPlayerEvent.type == MediaPlayer.Event.Playing) {
                    if (currentIndex < 0 || playlist == null || playlist.size() <= currentIndex) {
                        // Do nothing.
                    } else {
                        PremiumBoxApplication.getInstance().setCurrentItem(playlist.get(currentIndex));
                        if (PremiumBoxApplication.getInstance().getCurrentSource().contains("FromPlayList")) {
                            updatePlaylistIndex(currentIndex);
                        }
                        sendBroadcast(new Intent("com.selravik.box.select.content"));
                    }
                }
                return;
            }
            if (PremiumBoxApplication.getInstance().getPlayPosition() == 1) {
                return;
            }

            switch (mediaPlayerEvent.type) {
                // Playing performs the per-item setup: seek bar maximum, the one-time position
                // restore, labels, the shared current item, and playing index 0. It then pauses
                // again if pendingPause was set.
                case MediaPlayer.Event.Playing:
                    scheduleListRefresh();
                    updateSeekBarMax();
                    restoreSavedPosition();
                    showCurrentItem(currentIndex);
                    if (playlist == null || playlist.size() <= currentIndex) {
                        // Do nothing.
                    } else {
                        PremiumBoxApplication.getInstance().setCurrentItem(playlist.get(currentIndex));
                        if (PremiumBoxApplication.getInstance().getCurrentSource().contains("FromPlayList")) {
                            updatePlaylistIndex(currentIndex);
                        }
                        sendBroadcast(new Intent("com.selravik.box.select.content"));
                    }
                    PremiumBoxApplication.getInstance().setPlayingIndex(0);
                    uiHandler.removeMessages(2);
                    uiHandler.sendEmptyMessage(2);
                    if (pendingPause) {
                        togglePlayPause();
                        pendingPause = false;
                    }
                    break;
                // Paused redraws the list and labels and marks playing index 1.
                case MediaPlayer.Event.Paused:
                    scheduleListRefresh();
                    showCurrentItem(currentIndex);
                    PremiumBoxApplication.getInstance().setPlayingIndex(1);
                    break;
                // A Stopped event after a new intent list (launchSource 0) reloads the media list.
                // A Stopped event that follows EndReached advances through onMediaCompleted
                // instead.
                case MediaPlayer.Event.Stopped:
                    PremiumBoxApplication.getInstance().setPlayingIndex(1);
                    if (launchSource == 0) {
                        AppUtils.executeTask(new MediaLoadTask(MoviePlayerActivity.this), new Void[0]);
                        launchSource = -1;
                    } else if (reloadPending) {
                        onMediaCompleted();
                        reloadPending = false;
                    }
                    break;
                case MediaPlayer.Event.EndReached:
                    // Saving 0 clears the stored position, so a finished item starts from the
                    // beginning next time. The advance itself waits for Stopped.
                    reloadPending = true;
                    savePlaybackPosition(currentIndex, 0L, 0L);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    updateTimeDisplay(true);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    // The first PositionChanged enables seeking; later ones change nothing.
                    enableSeeking();
                    break;
            }
        }
    }

    /**
     * Refreshes the seek bar and the elapsed and remaining labels. For network items the length is
     * the stored duration, and the time is the player's 0..1 position times that length; for
     * example, position 0.25 of 200000 ms gives 50000 ms. A time outside 1..length is shown as 0.
     */
    @SuppressLint("SetTextI18n")
    private void updateTimeDisplay(boolean fromPlayer) {
        int length = (int) mediaPlayer.getLength();
        long currentTime;
        boolean isNetwork = UrlUtils.isNetworkContent(playlist.get(currentIndex));
        if (isNetwork) {
            length = (int) (playlist.get(currentIndex).getDuration() * 1000.0f);
            currentTime = (long) (mediaPlayer.getPosition() * length);
        } else {
            currentTime = mediaPlayer.getTime();
        }
        if (currentTime <= 0 || currentTime > length) {
            currentTime = 0L;
        }

        playSeekBar.setMax(length);
        // During a proportional seek drag (gestureMode 3), TimeChanged updates leave the progress
        // alone. This way the thumb keeps the value set by the drag.
        if (!fromPlayer || gestureMode != 3) {
            playSeekBar.setProgress((int) currentTime);
        }
        if (currentTime <= length) {
            // For example, length 200000 and time 50000 give 150 s remaining, shown with a leading
            // minus.
            long remainingSec = (length - currentTime) / 1000;
            remainingTimeText.setText("-" + AppUtils.formatTime(context, remainingSec));
        }
        playbackTimeText.setText(AppUtils.formatTime(context, currentTime / 1000));
    }

    /**
     * Disables the video track (-1) and sets audioOnly. That reduces PlayerEventListener to
     * Playing events and makes releasePlayer hand currentIndex to PlaybackSession instead of
     * stopping the player.
     */
    public void switchToAudioOnly() {
        audioOnly = true;
        mediaPlayer.setVideoTrack(-1);
    }

    /**
     * Polls STREAM_MUSIC once a second. When it differs from volumeLevel, message 28673 makes
     * uiHandler read the system volume into the seek bar. The loop ends when the thread is
     * interrupted, which onDestroy does.
     */
    private class VolumeWatcher extends Thread {
        @Override
        public void run() {
            super.run();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1000);
                    int volumeIndex = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (volumeLevel != volumeIndex) {
                        uiHandler.sendEmptyMessageDelayed(28673, 10);
                        volumeLevel = volumeIndex;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Stores the current item's position. An empty playlist or index -1 stores nothing, and an
     * index past the end is clamped to the last item first. Network items convert the player's
     * fraction into ms of the stored duration.
     */
    private void saveCurrentPosition() {
        long time = mediaPlayer.getTime();
        long length = mediaPlayer.getLength();
        if (playlist == null || playlist.size() <= 0) {
            return;
        }
        if (currentIndex >= playlist.size()) {
            currentIndex = playlist.size() - 1;
        } else if (currentIndex == -1) {
            return;
        }
        boolean isNetwork = UrlUtils.isNetworkContent(playlist.get(currentIndex));
        if (isNetwork) {
            length = (long) (playlist.get(currentIndex).getDuration() * 1000.0f);
            time = (long) (mediaPlayer.getPosition() * length);
        }
        savePlaybackPosition(currentIndex, time, length);
    }

    /**
     * Negative positions, and positions within 5 s of the end, are stored as 0 so the item
     * restarts. For example, with length 100000, 94000 is kept and 96000 becomes 0. A length of 0
     * also stores 0. Items with an empty hid are not stored at all.
     */
    private void savePlaybackPosition(int index, long position, long maxPosition) {
        if (position < 0 || maxPosition <= 5000 + position) {
            position = 0;
        }
        String contentHid = playlist.get(index).getHid();
        if (!TextUtils.isEmpty(contentHid)) {
            ContentDatabase.getInstance(context).savePosition(contentHid, position);
            playlist.get(index).setPosition(position);
        }
    }

    /**
     * Does its work once per started item, guarded by positionDirty. It seeks to the stored
     * position when FinishTimeMemo is on or forceRestore is set, and pauses first if wasPaused.
     * Both flags are then cleared, the new-flag broadcast is sent, and the saved speed is
     * reapplied.
     */
    private void restoreSavedPosition() {
        if (!positionDirty) {
            return;
        }
        ContentItemData item = playlist.get(currentIndex);

        if (PrefsUtils.getBoolean2(context, "PremiumBox", "FinishTimeMemo", false) || forceRestore) {
            float savedData = (float) ContentDatabase.getInstance(context).getPosition(item.getHid());
            if (wasPaused) {
                // Both the seek and the pause-then-seek run 300 ms later on uiHandler.
                uiHandler.postDelayed(() -> pauseAndSeek(savedData), 300);
                startPauseButton.setImageResource(R.drawable.player_btn_1);
            } else {
                uiHandler.postDelayed(() -> restoreSeekPosition(savedData), 300);
            }
            wasPaused = false;
            forceRestore = false;
        }

        if (item.getNewFlag() == 1) {
            Intent intent = new Intent("com.selravik.box.refresh.new.flag");
            intent.putExtra("ContentHid", item.getHid());
            sendBroadcast(intent);
        }
        applySavedSpeed();
        positionDirty = false;
    }

    private void restoreSeekPosition(float position) {
        seekToTime((int) position);
    }

    private void pauseAndSeek(float position) {
        mediaPlayer.pause();
        seekToTime((int) position);
    }

    /**
     * Saves the position, then moves forward in shuffleOrder or in list order. At the end, repeat
     * mode 2 wraps to the start; any other mode keeps the current item and returns without
     * playing. For example, with playlistSize 3, currentIndex 2 and mode 1, the index becomes 3,
     * is put back to 2, and nothing plays.
     */
    private void playNext() {
        int lastIndex = currentIndex;

        saveCurrentPosition();
        if (shuffleEnabled) {
            if (++shuffleIndex >= playlistSize) {
                if (repeatMode != 2) {
                    shuffleIndex = playlistSize - 1;
                    return;
                }
                shuffleIndex = 0;
            }
            currentIndex = shuffleOrder.get(shuffleIndex);
        } else if (++currentIndex >= playlistSize) {
            if (repeatMode != 2) {
                currentIndex = lastIndex;
                return;
            }
            currentIndex = 0;
        }
        playIndex(currentIndex, 0);
    }

    /**
     * Mirror of playNext. Stepping before the first item wraps to the last only in repeat mode 2;
     * otherwise the index is restored and nothing plays.
     */
    private void playPrevious() {
        int lastIndex = currentIndex;

        saveCurrentPosition();
        if (shuffleEnabled) {
            if (--shuffleIndex < 0) {
                if (repeatMode != 2) {
                    shuffleIndex = 0;
                    return;
                }
                shuffleIndex = playlistSize - 1;
            }
            currentIndex = shuffleOrder.get(shuffleIndex);
        } else if (--currentIndex < 0) {
            if (repeatMode != 2) {
                currentIndex = lastIndex;
                return;
            }
            currentIndex = playlistSize - 1;
        }
        playIndex(currentIndex, 0);
    }

    /**
     * Flips between play and pause. The screen stays on only while playing, and the button icon
     * and the audio request or abandon broadcast follow the new state.
     */
    private void togglePlayPause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            videoSurface.setKeepScreenOn(false);
            startPauseButton.setImageResource(R.drawable.player_btn_1);
            sendBroadcast(new Intent("com.selravik.box.player.audio.abandon"));
        } else {
            mediaPlayer.play();
            videoSurface.setKeepScreenOn(true);
            startPauseButton.setImageResource(R.drawable.player_btn_4);
            sendBroadcast(new Intent("com.selravik.box.player.audio.request"));
        }
    }

    private void showLoadingIndicator() {
        findViewById(R.id.llyt_loading_progress).setVisibility(View.VISIBLE);
    }

    private void hideLoadingIndicator() {
        findViewById(R.id.llyt_loading_progress).setVisibility(View.GONE);
    }

    /**
     * Speed is stored as a rate and the seek bar works in hundredths, so 1.25 becomes progress
     * 125.
     */
    private void applySavedSpeed() {
        setPlaybackSpeed((int) (PrefsUtils.getFloat2(context, "PremiumBox", "PlaySpeed", 1.0f) * 100));
    }

    public void openMainActivity() {
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Creates LibVLC Media for index and the items on either side. It skips indexes outside the
     * playlist and entries that already hold a non-empty Uri. Each Media is built from the item's
     * first path, wrapped as a file: URI. For example, index 0 touches only entries 0 and 1.
     */
    private void preloadMedia(int index) {
        if (index == -1 || index >= playlist.size()) {
            return;
        }
        int start = index - 1;
        int end = index + 1;
        for (int i = start; i <= end; i++) {
            if (i < 0 || i >= playlist.size() || (mediaList.getMediaList().get(i) != null && !TextUtils.isEmpty(mediaList.getMediaList().get(i).getUri().toString()))) {
                continue;
            }
            ContentItemData item = playlist.get(i);
            Media media = new Media(PlayerFactory.getLibVLC(), Uri.parse(ImageDownloader.Scheme.FILE.wrap((String) item.getPaths().get(0))));
            mediaList.getMediaList().set(i, new MediaWrapper(media, item.getTitle(), item.getHid(), item.getNetPath(), (long) (item.getDuration() * 1000.0f), item.getLocalPath()));
        }
    }

    /**
     * True only when both lists are non-empty, of equal length and pairwise equal by isSameItem. A
     * null or empty list never matches.
     */
    private boolean isSamePlaylist(ArrayList<ContentItemData> oldPlaylist, ArrayList<ContentItemData> newPlaylist) {
        if (oldPlaylist == null || oldPlaylist.size() <= 0) {
            return false;
        }
        if (newPlaylist == null || newPlaylist.size() <= 0) {
            return false;
        }
        if (oldPlaylist.size() != newPlaylist.size()) {
            return false;
        }

        for (int i = 0; i < oldPlaylist.size(); i++) {
            ContentItemData oldItem = oldPlaylist.get(i);
            ContentItemData newItem = newPlaylist.get(i);
            if (isSameItem(oldItem, newItem) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Items match when their hids and paths are equal and their net paths are either both empty or
     * equal strings.
     */
    private boolean isSameItem(ContentItemData oldItem, ContentItemData newItem) {
        if (oldItem.getHid().equals(newItem.getHid()) == false) {
            return false;
        }
        if (oldItem.getPaths().equals(newItem.getPaths()) == false) {
            return false;
        }
        String oldNetPath = oldItem.getNetPath();
        String newNetPath = newItem.getNetPath();
        if (TextUtils.isEmpty(oldNetPath) && TextUtils.isEmpty(newNetPath)) {
            return true;
        }

        if (TextUtils.isEmpty(oldNetPath) || TextUtils.isEmpty(newNetPath)) {
            return false;
        }

        if (oldNetPath.equals(newNetPath) == false) {
            return false;
        }

        return true;
    }

    /**
     * Handles a PlayFrom intent delivered to the running activity; a missing or empty PlayFrom
     * does nothing. FromContent and FromPlayList sources reload the list. FromNotification and
     * FromHeader restart the saved item, remembering whether the player was paused so that the
     * forced restore keeps that state.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String playFrom = "";
        try {
            if (intent.getExtras() != null) {
                playFrom = intent.getExtras().getString("PlayFrom");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (playFrom == null || TextUtils.isEmpty(playFrom)) {
            return;
        }

        // Rotation lock is re-read and reapplied for every launch intent.
        autoRotate = PrefsUtils.getBoolean2(getApplicationContext(), "PremiumBox", "play_rotate_mode", true);
        applyRotationLock();

        if (playFrom.equals("FromContent") || playFrom.contains("FromPlayList")) {
            PremiumBoxApplication.getInstance().setCurrentSource(playFrom);
            // The adapter is rebound afterwards because loadIntentPlaylist may replace playlist.
            loadIntentPlaylist(intent);
            bindPlaylistAdapter();

        } else if (playFrom.equals("FromNotification")) {
            launchSource = 1;
            forceRestore = true;
            if (mediaPlayer == null) {
                mediaPlayer = PlayerFactory.getMediaPlayer();
                wasPaused = false;
            } else {
                wasPaused = !mediaPlayer.isPlaying();
            }
            int savedIndex = PrefsUtils.getInt2(getApplicationContext(), "PremiumBox", "current_idx", -1);
            if (savedIndex >= 0) {
                currentIndex = savedIndex;
            }
            // Stores the current position first, so the forced restore on the next Playing event
            // seeks back to where playback was.
            saveCurrentPosition();
            playIndex(currentIndex, 0);

        } else if (playFrom.equalsIgnoreCase("FromHeader")) {
            launchSource = 2;
            forceRestore = true;
            if (mediaPlayer == null) {
                mediaPlayer = PlayerFactory.getMediaPlayer();
                wasPaused = false;
            } else {
                wasPaused = !mediaPlayer.isPlaying();
            }
            int savedIndex = PrefsUtils.getInt2(getApplicationContext(), "PremiumBox", "current_idx", -1);
            if (savedIndex >= 0) {
                currentIndex = savedIndex;
            }
            saveCurrentPosition();
            playIndex(currentIndex, 0);
        }
    }

    /**
     * Compares ContentManager's items with the current playlist. If they are the same, it only
     * switches to PlayIdx and forces a position restore when that item is already current.
     * Otherwise it replaces playlist, creates a new media list on the same player and reloads it
     * in MediaLoadTask. launchSource 0 then makes the next Stopped event reload it again.
     */
    private void loadIntentPlaylist(Intent intent) {
        if (intent == null) {
            return;
        }
        int selectedIndex = intent.getIntExtra("PlayIdx", 0);
        ArrayList<ContentItemData> intentPlaylist = new ArrayList<ContentItemData>();

        intentPlaylist.addAll(ContentManager.getInstance().getItems());

        if (isSamePlaylist(playlist, intentPlaylist)) {
            if (PrefsUtils.getInt2(context, "PremiumBox", "current_idx", -1) != -1) {
                currentIndex = PrefsUtils.getInt2(context, "PremiumBox", "current_idx", -1);
            }
            if (selectedIndex == currentIndex) {
                forceRestore = true;
            }
            saveCurrentPosition();
            playIndex(selectedIndex, 0);

            // -1 clears the saved index, so later resumes fall back to currentIndex.
            PrefsUtils.setInt(context, "PremiumBox", "current_idx", -1);
            initPlaybackModes();

        } else {
            PrefsUtils.setInt(context, "PremiumBox", "current_idx", -1);
            saveCurrentPosition();
            currentIndex = intent.getIntExtra("PlayIdx", 0);
            playlist = intentPlaylist;
            playlistSize = intentPlaylist.size();
            PremiumBoxApplication.getInstance().setPlayList(playlist);
            PremiumBoxApplication.getInstance().setCurrentItem(null);
            mediaList = MediaListManager.create(mediaPlayer);
            AppUtils.executeTask(new MediaLoadTask(MoviePlayerActivity.this), new Void[0]);
            mediaPlayer.setEventListener(eventListener);
            launchSource = 0;
            initPlaybackModes();
        }
    }

    /**
     * Rebinds every control view for the new orientation, then reapplies modes, adapter and
     * labels. The auto-hide is cancelled around the rebuild and scheduled again at the end.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        cancelHideControls();
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        setupLayoutForOrientation(isPortrait);
        initPlaybackModes();
        bindPlaylistAdapter();
        showCurrentItem(currentIndex);
        scheduleHideControls();
    }

    /**
     * Rewrites the current source string so that its third "####" field is index. For example,
     * "X####Y####2" with index 5 becomes "X####Y####5". A string with fewer than two fields is
     * left unchanged.
     */
    private void updatePlaylistIndex(int index) {
        String currentSource = PremiumBoxApplication.getInstance().getCurrentSource();
        String[] parts = currentSource.split("####");
        if (parts.length >= 2) {
            String contentsId = parts[0];
            String playlistId = parts[1];
            String newPlayFrom = contentsId + "####" + playlistId + "####" + index;
            PremiumBoxApplication.getInstance().setCurrentSource(newPlayFrom);
        }
    }

    /**
     * Creation-time setup. The player must exist before setupLayoutForOrientation, which installs
     * the event listener. The views must be bound before initPlaybackModes and applyRotationLock
     * touch the buttons.
     */
    private void init() {
        PrefsUtils.setInt(context, "PremiumBox", "current_idx", -1);
        registerCommandReceiver();
        initPlayer();
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        setupLayoutForOrientation(isPortrait);
        loadPlaylistData();
        initPlaybackModes();
        bindPlaylistAdapter();
        autoRotate = PrefsUtils.getBoolean2(getApplicationContext(), "PremiumBox", "play_rotate_mode", true);
        applyRotationLock();
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.player_hide);
        hideAnimation.setAnimationListener(this);
        scheduleHideControls();
    }

    /**
     * Takes the start index from PlayIdx and records list sources. A missing PlayFrom throws
     * inside the try and is only logged. playlist itself was filled in onCreate.
     */
    private void loadPlaylistData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        try {
            currentIndex = intent.getIntExtra("PlayIdx", 0);
            String playFrom = intent.getStringExtra("PlayFrom");
            if (playFrom.equalsIgnoreCase("FromContent") || playFrom.contains("FromPlayList")) {
                PremiumBoxApplication.getInstance().setCurrentSource(playFrom);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        playlistSize = playlist.size();
        PremiumBoxApplication.getInstance().setCurrentItem(null);

        mediaList = MediaListManager.create(mediaPlayer);
        AppUtils.executeTask(new MediaLoadTask(this), new Void[0]);
    }

    /**
     * Hardware volume keys affect STREAM_MUSIC while this activity is in front.
     */
    private void initPlayer() {
        mediaPlayer = PlayerFactory.getMediaPlayer();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Reapplies the saved volume (default half of maxVolume), the repeat mode and the shuffle
     * state to the current views. VolumeWatcher is started only the first time. With shuffle on, a
     * new order is built and playback position resets to its first slot.
     */
    private void initPlaybackModes() {
        volumeLevel = PrefsUtils.getInt2(context, "PremiumBox", "PlaySoundVolumn", maxVolume / 2);
        applySystemVolume(volumeLevel);

        if (volumeWatcher == null) {
            volumeWatcher = new VolumeWatcher();
            volumeWatcher.start();
        }

        repeatMode = PrefsUtils.getInt2(context, "PremiumBox", "play_repeat_mode", 1);
        updateRepeatButton();

        shuffleEnabled = PrefsUtils.getBoolean2(context, "PremiumBox", "PlayShuffle", false);
        if (shuffleEnabled) {
            shuffleButton.setColorFilter(ContextCompat.getColor(context, R.color.white));
            shuffleButton.setBackgroundResource(R.drawable.player_button_round_background);
            regenerateShuffle();
            shuffleIndex = 0;
        } else {
            shuffleButton.setColorFilter(ContextCompat.getColor(context, R.color.dialog_button));
            shuffleButton.setBackgroundResource(R.color.TRANSPARENT);
        }
    }

    /**
     * Registers for the app's internal commands as a not-exported receiver. onDestroy unregisters
     * it, and registration failures are only logged.
     */
    private void registerCommandReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selravik.box.player.finished");
            intentFilter.addAction("com.selravik.box.audioservice.play.index");
            intentFilter.addAction("com.selravik.box.rename.content");
            intentFilter.addAction("com.selravik.box.contents.deleted");
            intentFilter.addAction("com.selravik.box.player.remote.Backward");
            intentFilter.addAction("com.selravik.box.player.remote.Play");
            intentFilter.addAction("com.selravik.box.player.remote.Pause");
            intentFilter.addAction("com.selravik.box.player.remote.Stop");
            intentFilter.addAction("com.selravik.box.player.remote.Forward");
            ContextCompat.registerReceiver(this, commandReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remote Play, Pause, Stop, Backward and Forward act only while the application's play
     * position is 0, which onResume, onNewIntent and focus gain set.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "com.selravik.box.player.finished":
                        playbackFinished = true;
                        stopPlayback();
                        ((Activity) MoviePlayerActivity.this.context).finish();
                        break;
                    case "com.selravik.box.audioservice.play.index":
                        // Only updates the index; nothing is restarted here.
                        currentIndex = intent.getIntExtra("PlayIndex", 0);
                        break;
                    case "com.selravik.box.rename.content":
                        String title = intent.getStringExtra("title");
                        String contentHid = intent.getStringExtra("hid");
                        // A rename without both a hid and a title is dropped.
                        if (TextUtils.isEmpty(contentHid) || TextUtils.isEmpty(title)) {
                            return;
                        }
                        renameContent(contentHid, title);
                        break;
                    case "com.selravik.box.contents.deleted":
                        ArrayList<ContentItemData> deleted = intent.getParcelableArrayListExtra("PlayData");
                        handleDeletedContents(deleted);
                        break;
                    case "com.selravik.box.player.remote.Backward":
                        if (PremiumBoxApplication.getInstance().getPlayPosition() != 0) {
                            // Do nothing.
                        } else {
                            playPrevious();
                        }
                        break;
                    case "com.selravik.box.player.remote.Play":
                        if (PremiumBoxApplication.getInstance().getPlayPosition() != 0) {
                            // Do nothing.
                        } else {
                            if (!mediaPlayer.isPlaying()) {
                                togglePlayPause();
                            }
                        }
                        break;
                    case "com.selravik.box.player.remote.Pause":
                        if (PremiumBoxApplication.getInstance().getPlayPosition() != 0) {
                            // Do nothing.
                        } else {
                            if (mediaPlayer.isPlaying()) {
                                togglePlayPause();
                            }
                        }
                        break;
                    case "com.selravik.box.player.remote.Stop":
                        if (PremiumBoxApplication.getInstance().getPlayPosition() != 0) {
                            // Do nothing.
                        } else {
                            releasePlayer();
                        }
                        break;
                    case "com.selravik.box.player.remote.Forward":
                        if (PremiumBoxApplication.getInstance().getPlayPosition() != 0) {
                            // Do nothing.
                        } else {
                            playNext();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Shows the list and swaps the list button to the finish icon for the current orientation
     * (orientation 1 is portrait). It scrolls the current item into view and keeps the controls
     * and header visible.
     */
    private void showPlaylist() {
        playlistShown = true;

        if (getResources().getConfiguration().orientation == 1) {
            navigationBar.badgeView.setImageDrawable(finishIcon);
        } else {
            landRightButton.setImageDrawable(finishIcon);
        }
        playlistView.setVisibility(View.VISIBLE);
        // Scrolls only when the current item is at or beyond either visible edge.
        if (currentIndex >= playlistView.getLastVisiblePosition()) {
            playlistView.smoothScrollToPosition(currentIndex);
        }

        if (currentIndex <= playlistView.getFirstVisiblePosition()) {
            playlistView.smoothScrollToPosition(currentIndex);
        }
        setControlsVisible(true);
        showHeader();
    }

    /**
     * Hides the list and restores the list icon. Icon failures are swallowed, and header and
     * controls are shown again.
     */
    private void hidePlaylist() {
        playlistShown = false;

        try {
            if (getResources().getConfiguration().orientation == 1) {
                if (navigationBar.badgeView != null) {
                    navigationBar.badgeView.setImageDrawable(playlistIcon);
                }
            } else {
                if (landRightButton != null) {
                    landRightButton.setImageDrawable(playlistIcon);
                }
            }
        } catch (Exception e) {
        }
        playlistView.setVisibility(View.INVISIBLE);
        setHeaderVisible(true);
        setControlsVisible(true);
    }

    /**
     * Binds every control field to either the portrait or the landscape view set; both live in the
     * same layout, with one of them hidden. It also attaches listeners, surface callbacks, limits
     * and gesture detectors. It must run again after each orientation change, because the fields
     * still point at the set that was just hidden.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupLayoutForOrientation(boolean portraitSize) {
        playlistIcon = new StateColorFilterDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_playlist, getTheme()), null, null);
        finishIcon = new StateColorFilterDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_finishing, getTheme()), null, null);
        Drawable volumeMinimum = BitmapUtils.scaleDrawable(context, ResourcesCompat.getDrawable(getResources(), R.drawable.player_volume_min, getTheme()), 0.8f);
        Drawable volumeMaximum = BitmapUtils.scaleDrawable(context, ResourcesCompat.getDrawable(getResources(), R.drawable.player_volume_max, getTheme()), 0.8f);

        // The video and subtitle surfaces are shared by both orientations, so they are looked up
        // only once.
        if (videoSurface == null) {
            videoSurface = (SurfaceView) findViewById(R.id.sv_video);
        }
        if (subtitleSurface == null) {
            subtitleSurface = (SurfaceView) findViewById(R.id.sv_subtitle);
        }

        TextView speedDefaultText;
        RecycleExceptionImageView speedButton;
        if (portraitSize) {
            findViewById(R.id.rlyt_port).setVisibility(View.VISIBLE);
            findViewById(R.id.rlyt_land).setVisibility(View.GONE);

            rootLayout = (RelativeLayout) findViewById(R.id.rlyt_port);
            initNavigationBar();
            navigationBar.badgeView.setImageDrawable(playlistIcon);
            navigationBar.badgeView.setOnClickListener(this::onPlaylistButtonClick);
            // This listener returns true, consuming every touch on the navigation bar so it does
            // not fall through.
            navigationBar.rootLayout.setOnTouchListener((view, motionEvent) -> swallowTouchNavBar(view, motionEvent));

            ((ImageView) findViewById(R.id.iv_volumn_min)).setImageDrawable(volumeMinimum);
            ((ImageView) findViewById(R.id.iv_volumn_max)).setImageDrawable(volumeMaximum);

            speedSeekBar = (SeekBar) findViewById(R.id.sb_speed_progress);
            volumeSeekBar = (SeekBar) findViewById(R.id.sb_volumn_progress);
            playSeekBar = (SeekBar) findViewById(R.id.sb_play_progress);
            playbackTimeText = (TextView) findViewById(R.id.tv_playback);
            remainingTimeText = (TextView) findViewById(R.id.tv_length);
            speedText = (TextView) findViewById(R.id.tv_play_speed_value);
            fileNameText = (AutoScrollTextView) findViewById(R.id.tv_file);
            speedDefaultText = (TextView) findViewById(R.id.tv_play_default_speed_value);
            rotateButton = (RecycleExceptionImageView) findViewById(R.id.iv_rotate_onoff);
            goBeforeButton = (RecycleExceptionImageView) findViewById(R.id.iv_go_before);
            startPauseButton = (RecycleExceptionImageView) findViewById(R.id.iv_startpause);
            goAfterButton = (RecycleExceptionImageView) findViewById(R.id.iv_go_after);
            speedButton = (RecycleExceptionImageView) findViewById(R.id.iv_speed);
            repeatButton = (RecycleExceptionImageView) findViewById(R.id.iv_repeat);
            sleepTimerText = (TextView) findViewById(R.id.tv_sleep_timer);
            shuffleButton = (RecycleExceptionImageView) findViewById(R.id.iv_shuffle);
            playlistView = (ListView) findViewById(R.id.lv_play_video);
            controlPanel = (LinearLayout) findViewById(R.id.llyt_control_panel);
            volumeBar = (RelativeLayout) findViewById(R.id.rlyt_volumn_bar);
            speedBar = (RelativeLayout) findViewById(R.id.rlyt_speed_bar);
            playTimeText = (TextView) findViewById(R.id.tv_play_time);
            deltaTimeText = (TextView) findViewById(R.id.tv_delta_time);
        } else {
            findViewById(R.id.rlyt_port).setVisibility(View.GONE);
            findViewById(R.id.rlyt_land).setVisibility(View.VISIBLE);

            rootLayout = (RelativeLayout) findViewById(R.id.rlyt_land);
            ((ImageView) findViewById(R.id.iv_land_volumn_min)).setImageDrawable(volumeMinimum);
            ((ImageView) findViewById(R.id.iv_land_volumn_max)).setImageDrawable(volumeMaximum);
            speedSeekBar = (SeekBar) findViewById(R.id.sb_land_speed_progress);

            volumeSeekBar = (SeekBar) findViewById(R.id.sb_land_volumn_progress);
            playSeekBar = (SeekBar) findViewById(R.id.sb_land_play_progress);
            playbackTimeText = (TextView) findViewById(R.id.tv_land_playback);
            remainingTimeText = (TextView) findViewById(R.id.tv_land_length);
            speedText = (TextView) findViewById(R.id.tv_land_play_speed_value);
            fileNameText = (AutoScrollTextView) findViewById(R.id.tv_land_file);
            speedDefaultText = (TextView) findViewById(R.id.tv_land_play_default_speed_value);
            rotateButton = (RecycleExceptionImageView) findViewById(R.id.iv_land_rotate_onoff);
            goBeforeButton = (RecycleExceptionImageView) findViewById(R.id.iv_land_go_before);
            startPauseButton = (RecycleExceptionImageView) findViewById(R.id.iv_land_startpause);
            goAfterButton = (RecycleExceptionImageView) findViewById(R.id.iv_land_go_after);
            speedButton = (RecycleExceptionImageView) findViewById(R.id.iv_land_speed);
            repeatButton = (RecycleExceptionImageView) findViewById(R.id.iv_land_repeat);
            sleepTimerText = (TextView) findViewById(R.id.tv_land_sleep_timer);
            shuffleButton = (RecycleExceptionImageView) findViewById(R.id.iv_land_shuffle);
            playlistView = (ListView) findViewById(R.id.lv_land_play_video);
            controlPanel = (LinearLayout) findViewById(R.id.llyt_land_control_panel);
            volumeBar = (RelativeLayout) findViewById(R.id.rlyt_land_volumn_bar);
            speedBar = (RelativeLayout) findViewById(R.id.rlyt_land_speed_bar);
            playTimeText = (TextView) findViewById(R.id.tv_land_play_time);
            deltaTimeText = (TextView) findViewById(R.id.tv_land_delta_time);

            // Only the landscape set has headerLayout and landRightButton; in portrait the
            // navigation bar plays that role.
            headerLayout = (LinearLayout) findViewById(R.id.llyt_header);
            landRightButton = (RecycleExceptionImageView) findViewById(R.id.iv_land_right);
            landRightButton.setImageDrawable(playlistIcon);
            landRightButton.setOnClickListener(this::onLandRightClick);
            headerLayout.setOnTouchListener((view, motionEvent) -> swallowTouchHeader(view, motionEvent));
        }


        playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seeks live while dragging, but only once seeking has been enabled.
                if (fromUser && seekEnabled) {
                    cancelHideControls();
                    seekToPosition(progress);
                    scheduleHideControls();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Shows the time and delta labels (message 10) and records the position at drag
                // start for the delta text. On release the labels are hidden after 2 s (message
                // 11).
                uiHandler.removeMessages(11);
                uiHandler.sendEmptyMessage(10);
                long currentTime = mediaPlayer.getTime();
                boolean isNetwork = UrlUtils.isNetworkContent(playlist.get(currentIndex));
                if (isNetwork) {
                    long length = (long) (playlist.get(currentIndex).getDuration() * 1000.0f);
                    currentTime = (long) (mediaPlayer.getPosition() * length);
                }
                seekStartTime = currentTime;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                uiHandler.removeMessages(11);
                uiHandler.sendEmptyMessageDelayed(11, 2000L);
            }
        });

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    cancelHideControls();
                    applySystemVolume(progress);
                    scheduleHideControls();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    cancelHideControls();
                    setPlaybackSpeed(progress);
                    scheduleHideControls();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        fileNameText.setOnClickListener(this);
        speedDefaultText.setOnClickListener(this);
        rotateButton.setOnClickListener(this);

        goBeforeButton.setOnTouchListener((view, motionEvent) -> onGoBeforeTouch(view, motionEvent));
        // Posted 500 ms after the previous button is pressed; it then seeks back every 50 ms until
        // release.
        seekBackwardRunnable = new Runnable() {
            @Override
            public void run() {
                cancelHideControls();
                seekBackward();
                scheduleHideControls();
                uiHandler.postDelayed(this, 50L);
            }
        };
        startPauseButton.setOnClickListener(this);

        goAfterButton.setOnTouchListener((view, motionEvent) -> onGoAfterTouch(view, motionEvent));
        // Same as the backward repeat, but seeking forward.
        seekForwardRunnable = new Runnable() {
            @Override
            public void run() {
                cancelHideControls();
                seekForward();
                scheduleHideControls();
                uiHandler.postDelayed(this, 50L);
            }
        };

        speedButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        sleepTimerText.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        videoSurface.setOnTouchListener((view, motionEvent) -> onVideoTouch(view, motionEvent));
        playlistView.setOnItemClickListener((parent, view, position, id) -> onPlaylistItemClick(parent, view, position, id));
        controlPanel.setOnTouchListener((view, motionEvent) -> swallowTouchControls(view, motionEvent));

        audioPlaceholder = (RecycleExceptionImageView) findViewById(R.id.iv_audio_play_back);
        surfaceHolder = videoSurface.getHolder();
        // Gives the video surface an RGBX_8888 format and registers this activity for its
        // lifecycle callbacks.
        surfaceHolder.setFormat(PixelFormat.RGBX_8888);
        surfaceHolder.addCallback(this);

        contentLayout = (RelativeLayout) findViewById(R.id.rlyt_content);

        mediaPlayer.setEventListener(eventListener);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The volume seek bar uses STREAM_MUSIC's own index range.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setMax(maxVolume);
        audioOnly = false;
        // Speed progress 0..400 maps to rates from 0.00x to 4.00x in setPlaybackSpeed.
        speedSeekBar.setMax(400);
        playlistShown = playlistView.getVisibility() == 0;

        gestureDetector = new GestureDetector(context, new SimpleGestureListener());

        gestureDetector.setOnDoubleTapListener(new TapGestureListener());
        // The seek time labels start hidden.
        uiHandler.sendEmptyMessage(11);
    }

    private void enableSeeking() {
        if (seekEnabled) {
            return;
        }
        seekEnabled = true;
    }

    /**
     * Consumes every touch on the bar.
     */
    private static boolean swallowTouchNavBar(View view, MotionEvent motionEvent) {
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    private static boolean swallowTouchControls(View view, MotionEvent motionEvent) {
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    private static boolean swallowTouchHeader(View view, MotionEvent motionEvent) {
        return true;
    }

    /**
     * A single tap toggles the controls. When they are hidden, it shows header and controls, and
     * setHeaderVisible schedules the auto-hide. When they are shown, it starts the hide animation
     * at once. Taps are ignored while the playlist is open.
     */
    public class TapGestureListener implements GestureDetector.OnDoubleTapListener {
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            if (playlistShown) {
                return true;
            }
            if (controlPanel.getVisibility() != 0) {
                setHeaderVisible(true);
                setControlsVisible(true);
            } else {
                cancelHideControls();
                uiHandler.sendEmptyMessage(4);
            }
            return false;
        }
    }

    /**
     * Every callback is a no-op. The GestureDetector gets its tap behaviour from the double-tap
     * listener installed next to it.
     */
    public static class SimpleGestureListener
            implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float distX, float distY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }
    }

    /**
     * On a taller-than-wide display the title scrolls across the full width at speed 1.5.
     * Otherwise it scrolls within 90% of the width.
     */
    private void showTitle(String title) {
        fileNameText.setText(title);

        Point point = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(point);
        if (point.y > point.x) {
            fileNameText.setupScroll(point.x);
            fileNameText.setSpeed(1.5f);
            fileNameText.startScrolling();
            fileNameText.setSelected(true);
        } else {
            fileNameText.setupScroll((float) point.x * 0.9f);
            fileNameText.enableScrolling();
        }
    }

    /**
     * Creates a new adapter each time, so that a rebind after rotation attaches to the list view
     * of the new view set.
     */
    private void bindPlaylistAdapter() {
        playlistAdapter = new PlaylistAdapter();
        playlistView.setAdapter(playlistAdapter);
    }

    private void showAudioPlaceholder() {
        audioPlaceholder.setVisibility(View.VISIBLE);
        videoSurface.setVisibility(View.INVISIBLE);
    }

    private void showVideoSurface() {
        audioPlaceholder.setVisibility(View.GONE);
        videoSurface.setVisibility(View.VISIBLE);
    }

    /**
     * Message codes: 3 resizes the surface; 4 starts the hide animation; 5 tries to attach video
     * output; 6 finishes; 8 switches to audio-only when there is no video track but audio; 10 and
     * 11 show and hide the seek labels; 28673 reads the system volume. The handler is created
     * during field initialisation, on the thread that constructs the activity.
     */
    @SuppressLint("HandlerLeak")
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 3:
                    resizeVideoSurface();
                    break;
                case 4:
                    hideControlsAnimated();
                    break;
                case 5:
                    attachVideoOutput();
                    break;
                case 6:
                    finish();
                    break;
                case 8:
                    if (mediaPlayer.getVideoTracksCount() < 1 && mediaPlayer.getAudioTracksCount() > 0) {
                        switchToAudioOnly();
                    }
                    break;
                case 10:
                    playTimeText.setVisibility(View.VISIBLE);
                    deltaTimeText.setVisibility(View.VISIBLE);
                    break;
                case 11:
                    playTimeText.setVisibility(View.GONE);
                    deltaTimeText.setVisibility(View.GONE);
                    break;
                case 28673:
                    applySystemVolume(-1);
                    break;
            }
        }
    };

    /**
     * Registers with PlaybackSession only once until it is unregistered. onReady marks media
     * active and tries to attach video (message 5). onReleased clears both flags and finishes the
     * activity (message 6).
     */
    private void registerMediaCallback() {
        if (mediaCallbackRegistered) {
            return;
        }
        mediaCallbackRegistered = true;

        PlaybackSession.PlaybackCallback playbackCallback = new PlaybackSession.PlaybackCallback() {
            @Override
            public void onReleased() {
                mediaCallbackRegistered = false;
                mediaActive = false;
                uiHandler.sendEmptyMessage(6);
            }

            @Override
            public void onReady() {
                mediaActive = true;
                uiHandler.sendEmptyMessage(5);
            }
        };
        PlaybackSession.getInstance().register(this, playbackCallback);
    }

    /**
     * Does nothing unless video was attached. In audio-only mode, currentIndex goes to
     * PlaybackSession.startBackgroundPlayback and the play position becomes 1. Otherwise the
     * listener and all pending messages are dropped and the player is stopped. In both cases the
     * session callback is unregistered.
     */
    private void releasePlayer() {
        if (videoAttached == false) {
            return;
        }
        videoAttached = false;
        if (audioOnly) {
            PlaybackSession.getInstance().startBackgroundPlayback(currentIndex);
            PremiumBoxApplication.getInstance().setPlayPosition(1);
            unregisterMediaCallback();
            return;
        }
        mediaPlayer.setEventListener(null);
        // removeCallbacksAndMessages(null) also cancels pending auto-hide, skip-repeat and delayed
        // playIndex runnables.
        uiHandler.removeCallbacksAndMessages(null);
        videoSurface.setKeepScreenOn(false);
        mediaPlayer.stop();
        unregisterMediaCallback();
    }

    /**
     * Stops the player, detaches LibVLC from the views and forgets the holder and video size.
     * updateSurfaceSize fetches the holder again if it is needed later.
     */
    private void detachVideoOutput() {
        mediaPlayer.stop();
        IVLCVout vlcVout = mediaPlayer.getVLCVout();
        vlcVout.removeCallback(this);
        vlcVout.detachViews();
        surfaceHolder = null;
        videoWidth = 0;
        videoHeight = 0;
    }

    private void stopAudioService() {
        Intent intent = new Intent();
        intent.setClass(this, AudioService.class);
        stopService(intent);
    }

    private void unregisterMediaCallback() {
        PlaybackSession.getInstance().unregister(this);
        mediaActive = false;
        mediaCallbackRegistered = false;
    }

    /**
     * A press shorter than 500 ms plays the previous item. A longer hold runs seekBackwardRunnable
     * until release. Action codes 0 and 1 are ACTION_DOWN and ACTION_UP.
     */
    private boolean onGoBeforeTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case 0: {
                backwardProcessTick = System.currentTimeMillis();
                uiHandler.postDelayed(seekBackwardRunnable, 500);
                break;
            }
            case 1: {
                if (System.currentTimeMillis() - backwardProcessTick < 500) {
                    cancelHideControls();
                    playPrevious();
                    scheduleHideControls();
                }
                uiHandler.removeCallbacks(seekBackwardRunnable);
                break;
            }
        }
        return true;
    }

    /**
     * Same scheme as the previous button: a tap of under 500 ms plays the next item, and a longer
     * hold seeks forward repeatedly.
     */
    private boolean onGoAfterTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case 0:
                forwardProcessTick = System.currentTimeMillis();
                uiHandler.postDelayed(seekForwardRunnable, 500);
                break;
            case 1:
                if (System.currentTimeMillis() - forwardProcessTick < 500) {
                    cancelHideControls();
                    playNext();
                    scheduleHideControls();
                }
                uiHandler.removeCallbacks(seekForwardRunnable);
                break;
        }
        return true;
    }

    /**
     * Sends surface touches through onTouchEvent and always consumes them.
     */
    private boolean onVideoTouch(View view, MotionEvent motionEvent) {
        onTouchEvent(motionEvent);
        return true;
    }

    /**
     * Tapping the current item only closes the list. Any other item saves the current position
     * first and then plays the chosen item from 0.
     */
    private void onPlaylistItemClick(AdapterView<?> parent, View view, int position, long id) {
        cancelHideControls();
        if (position == currentIndex) {
            hidePlaylist();
            return;
        }
        saveCurrentPosition();
        hidePlaylist();
        playIndex(position, 0);
    }

    /**
     * Progress is in hundredths of the rate, so 150 sets rate 1.5 and shows "1.50x". The rate is
     * saved to PlaySpeed, and onDestroy resets it to 1.0.
     */
    @SuppressLint("SetTextI18n")
    private void setPlaybackSpeed(int speed) {
        speedSeekBar.setProgress(speed);
        float smrate = (float) speed / 100;
        mediaPlayer.setRate(smrate);
        speedText.setText(String.format("%.2fx", smrate));
        PrefsUtils.setFloat(context, "PremiumBox", "PlaySpeed", smrate);
    }

    private void onLandRightClick(View view) {
        if (playlistShown) {
            cancelHideControls();
            hidePlaylist();
            scheduleHideControls();
        } else {
            cancelHideControls();
            showPlaylist();
        }
    }

    /**
     * Replaces any open popup with a new one whose mode reflects whether a timer is running. It is
     * shown at the bottom centre of rootLayout, and not at all if rootLayout is null. The choice
     * comes back through onSleepTimerSet or onSleepPopupDismissed.
     */
    private void showSleepTimerPopup() {
        if (sleepTimerPopup != null) {
            sleepTimerPopup.dismiss();
            sleepTimerPopup = null;
        }

        sleepTimerPopup = new TimePickerPopup(getParent() == null ? this : getParent(), this,
                sleepTimerEnabled ? 1 : 0,
                getString(R.string.label_play_sleep_timer),
                SHUTDOWN_TIMER);
        sleepTimerPopup.update();
        if (!sleepTimerPopup.isShowing() && rootLayout != null) {
            sleepTimerPopup.showAtLocation(rootLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * A popup that exists but is not showing is kept rather than cleared.
     */
    public void dismissSleepPopup() {
        if (sleepTimerPopup == null) {
            return;
        }
        if (sleepTimerPopup.isShowing()) {
            sleepTimerPopup.dismiss();
            sleepTimerPopup = null;
        }
    }

    /**
     * -1 reads the system volume into the seek bar without writing it. Any other value is written
     * to STREAM_MUSIC without a UI flag. Either value is then saved as PlaySoundVolumn.
     */
    private void applySystemVolume(int volume) {
        try {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            if (volume == -1) {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                volumeSeekBar.setProgress(volume);
            } else {
                volumeSeekBar.setProgress(volume);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
            PrefsUtils.setInt(context, "PremiumBox", "PlaySoundVolumn", volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Portrait counterpart of onLandRightClick. Closing the list reschedules the auto-hide;
     * opening it leaves the controls up.
     */
    private void onPlaylistButtonClick(View view) {
        if (playlistShown) {
            cancelHideControls();
            hidePlaylist();
            scheduleHideControls();
        } else {
            cancelHideControls();
            showPlaylist();
        }
    }

    private void showHeader() {
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait) {
            this.navigationBar.setVisibility(View.VISIBLE);
        } else {
            headerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only visible views animate. The end of the shared hideAnimation is what hides header and
     * controls.
     */
    private void animateViewHide(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        view.startAnimation(hideAnimation);
    }

    private void hideControlsAnimated() {
        if (navigationBar != null) {
            animateViewHide(navigationBar.rootLayout);
        }

        if (headerLayout != null) {
            animateViewHide(headerLayout);
        }

        animateViewHide(controlPanel);
    }

    /**
     * Detaches hideAnimation from the header bars and the control panel.
     */
    private void clearControlAnimations() {
        if (navigationBar != null) {
            navigationBar.rootLayout.setAnimation(null);
        }
        if (headerLayout != null) {
            headerLayout.setAnimation(null);
        }
        controlPanel.setAnimation(null);
    }

    /**
     * Removes the pending auto-hide (message 4) and detaches the hide animation. Most user actions
     * call this before and scheduleHideControls after.
     */
    private void cancelHideControls() {
        uiHandler.removeMessages(4);
        clearControlAnimations();
    }

    /**
     * Hides the controls 5 s later unless the playlist is open. Each call queues another message,
     * which is why callers cancel first.
     */
    private void scheduleHideControls() {
        if (playlistView.getVisibility() == View.VISIBLE) {
            return;
        }
        uiHandler.sendEmptyMessageDelayed(4, 5000L);
    }

    /**
     * Refreshes the list 100 ms later on uiHandler.
     */
    private void scheduleListRefresh() {
        uiHandler.postDelayed(() -> refreshPlaylistView(), 100);
    }

    /**
     * Builds a new order for playlistSize items from currentIndex and stores it, joined by
     * AppUtils.joinNumbers, under PlayShuffleNums.
     */
    private void regenerateShuffle() {
        ArrayList<Integer> generated = AppUtils.createShuffleOrder(playlistSize, currentIndex);
        shuffleOrder = generated;
        PrefsUtils.setString(context, "PremiumBox", "PlayShuffleNums", AppUtils.joinNumbers(generated));
    }

    /**
     * Cycles through 0, 1, 2, 3 and back to 0, then saves the mode and updates the button.
     */
    private void cycleRepeatMode() {
        int mode = repeatMode + 1;
        repeatMode = mode;
        if (mode > 3) {
            repeatMode = 0;
        }
        PrefsUtils.setInt(context, "PremiumBox", "play_repeat_mode", repeatMode);
        updateRepeatButton();
    }

    /**
     * Mode 0 dims the button, and modes 1 to 3 highlight it with their own icon. Modes 0, 1 and 2
     * enable the skip buttons; mode 3 leaves their enabled state as it was.
     */
    private void updateRepeatButton() {
        if (repeatMode != 0) {
            switch (repeatMode) {
                case 1:
                    repeatButton.setImageResource(R.drawable.player_btn_repeat_none);
                    repeatButton.setColorFilter(ContextCompat.getColor(context, R.color.white));
                    repeatButton.setBackgroundResource(R.drawable.player_button_round_background);
                    goAfterButton.setEnabled(true);
                    goBeforeButton.setEnabled(true);

                    break;
                case 2:
                    repeatButton.setImageResource(R.drawable.player_btn_repeat_all);
                    repeatButton.setColorFilter(ContextCompat.getColor(context, R.color.white));
                    repeatButton.setBackgroundResource(R.drawable.player_button_round_background);
                    goAfterButton.setEnabled(true);
                    goBeforeButton.setEnabled(true);

                    break;
                case 3:
                    repeatButton.setImageResource(R.drawable.player_btn_repeat_one);
                    repeatButton.setColorFilter(ContextCompat.getColor(context, R.color.white));
                    repeatButton.setBackgroundResource(R.drawable.player_button_round_background);

                    break;
            }
        } else {
            repeatButton.setImageResource(R.drawable.player_btn_repeat_none);
            repeatButton.setColorFilter(ContextCompat.getColor(context, R.color.dialog_button));
            repeatButton.setBackgroundResource(R.color.TRANSPARENT);
            goAfterButton.setEnabled(true);
            goBeforeButton.setEnabled(true);
        }
    }

    /**
     * Every toggle builds a new order. When shuffle turns on, shuffleIndex is set to the current
     * item's slot so that next and previous continue from it.
     */
    private void toggleShuffle() {
        shuffleEnabled = !shuffleEnabled;
        PrefsUtils.setBoolean(context, "PremiumBox", "PlayShuffle", shuffleEnabled);
        regenerateShuffle();
        if (shuffleEnabled) {
            shuffleIndex = AppUtils.indexOf(shuffleOrder, currentIndex);
            shuffleButton.setColorFilter(ContextCompat.getColor(context, R.color.white));
            shuffleButton.setBackgroundResource(R.drawable.player_button_round_background);

        } else {
            shuffleButton.setColorFilter(ContextCompat.getColor(context, R.color.dialog_button));
            shuffleButton.setBackgroundResource(R.color.TRANSPARENT);
        }
    }

    /**
     * Speed and volume bars are exclusive: opening the speed bar closes the volume bar.
     */
    private void toggleSpeedBar() {
        if (speedBar.getVisibility() == View.VISIBLE) {
            speedBar.setVisibility(View.GONE);
        } else {
            speedBar.setVisibility(View.VISIBLE);
            volumeBar.setVisibility(View.GONE);
        }
    }

    /**
     * When unlocked, orientation follows the sensor. When locked, it keeps the current orientation
     * class, portrait or landscape, and still allows that class's reversed variant. The setting is
     * saved as play_rotate_mode, except when the views are not yet bound and the method returns
     * early.
     */
    private void applyRotationLock() {
        if (rotateButton == null) {
            return;
        }
        if (autoRotate) {
            rotateButton.setImageResource(R.drawable.player_btn_rotate_unlock);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            rotateButton.setImageResource(R.drawable.player_btn_rotate_lock);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
        PrefsUtils.setBoolean(getApplicationContext(), "PremiumBox", "play_rotate_mode", autoRotate);
    }

    /**
     * Changes window brightness in 5% steps from a vertical drag offset. The offset is doubled,
     * taken as a percentage of surfaceMinSize and negated, so an upward drag is positive. For
     * example, with surfaceMinSize 1000, 15 px up gives 3%, which raises brightness by 5. Moves
     * under 2% return false and keep the drag origin, so movement accumulates.
     */
    private boolean adjustBrightness(float offsetX) {
        // Accepted only while the gesture is undecided or already brightness, and the playlist is
        // closed.
        if (gestureMode != 0 && gestureMode != 2 || playlistShown) {
            return false;
        }

        gestureMode = 2;
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        float brightness = windowParams.screenBrightness;
        if (brightness < 0) {
            // A negative window brightness means none is set, so the 0..255 system setting is used
            // instead; for example, 128 gives 0.50.
            brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255.0f;
        }
        int currentBrightness = (int) (brightness * 100);
        int updatedBrightness = 0;
        float percent = -(offsetX * 2.0f / surfaceMinSize * 100);
        if (percent >= 2.0f) {
            currentBrightness = currentBrightness + 5;
        } else {
            if (percent <= -2.0f) {
                currentBrightness = currentBrightness - 5;
            } else {
                return false;
            }
        }

        if (currentBrightness < 0) {
            updatedBrightness = 0;
        } else {
            updatedBrightness = currentBrightness;
        }

        // Clamped to 0..100 and applied as a fraction from 0.0 to 1.0.
        updatedBrightness = Math.min(updatedBrightness, 100);

        showToast(getString(R.string.label_setting_gestures_brightness) + " : " + updatedBrightness + "%");
        windowParams.screenBrightness = (float) updatedBrightness / 100;
        getWindow().setAttributes(windowParams);
        return true;
    }

    /**
     * Jumps ahead by BetweenReturnTime seconds (default "10"). It acts only when the length is
     * known, seeking is enabled and the position is before the end. seekToTime restarts the item
     * when the target lands within 5 s of the end.
     */
    private void seekForward() {
        long position = mediaPlayer.getTime();
        long mediaLength = mediaPlayer.getLength();
        boolean isCurrentPlaying = UrlUtils.isNetworkContent(playlist.get(currentIndex));
        if (isCurrentPlaying) {
            mediaLength = (long) (playlist.get(currentIndex).getDuration() * 1000.0f);
            position = (long) (mediaPlayer.getPosition() * mediaLength);
        }

        if (mediaLength > 0 && seekEnabled == true && position < mediaLength) {
            // For example, 60000 ms with "10" seeks to 70000.
            position = position + (Integer.parseInt(PrefsUtils.getString2(context, "PremiumBox", "BetweenReturnTime", "10")) * 1000L);
            if (position < 0) {
                position = 0;
            }

            seekToTime((int) position);
        }
    }

    /**
     * Applies a seek value in ms. It clamps the value to 0..length and shows the target and its
     * signed difference from seekStartTime. It then seeks by fraction for network items and by
     * time for others, and keeps the value in seekTarget for the next drag step.
     */
    @SuppressLint("SetTextI18n")
    private void seekToPosition(int progress) {
        int newPosition = progress;
        long delta;
        int mediaLength = (int) mediaPlayer.getLength();
        ContentItemData currentItem = playlist.get(currentIndex);
        boolean isCurrentPlaying = UrlUtils.isNetworkContent(currentItem);
        if (isCurrentPlaying) {
            mediaLength = (int) (playlist.get(currentIndex).getDuration() * 1000.0f);
        }
        // A value within 1 ms of the end snaps to the length; for example, with length 100000,
        // 99999 becomes 100000.
        if (newPosition + 1 >= mediaLength) {
            newPosition = mediaLength;
        }

        if (newPosition <= 0) {
            newPosition = 0;
        }

        playTimeText.setText(AppUtils.formatTime(context, newPosition / 1000));

        delta = newPosition - seekStartTime;

        // For example, seekStartTime 30000 and target 45000 show a plus sign and 15 s. A zero
        // delta is shown with a minus sign.
        deltaTimeText.setText("[" + (delta > 0 ? "+" : "-") + AppUtils.formatTime(context, Math.abs(delta) / 1000) + "]");

        if (isCurrentPlaying) {
            mediaPlayer.setPosition((float) newPosition / mediaLength);
        } else {
            mediaPlayer.setTime(newPosition);
        }
        seekTarget = newPosition;
        updateTimeDisplay(false);
    }

    /**
     * Jumps back by BetweenSendTime seconds (default "10"), clamped at 0. It does nothing at
     * position 0, while the length is unknown, or before seeking is enabled.
     */
    private void seekBackward() {
        long position = mediaPlayer.getTime();
        long mediaLength = mediaPlayer.getLength();
        boolean isCurrentPlaying = UrlUtils.isNetworkContent(playlist.get(currentIndex));
        if (isCurrentPlaying) {
            mediaLength = (long) (playlist.get(currentIndex).getDuration() * 1000.0f);
            position = (long) (mediaPlayer.getPosition() * mediaLength);
        }

        if (mediaLength > 0 && seekEnabled == true && position != 0) {
            position = position - (Integer.parseInt(PrefsUtils.getString2(context, "PremiumBox", "BetweenSendTime", "10")) * 1000L);
            if (position < 0) {
                position = 0;
            }

            seekToTime((int) position);
        }
    }

    /**
     * Seeks to an absolute position in ms. Targets within 5 s of the end restart at 0; for
     * example, with length 100000, 94000 seeks and 96000 restarts. With a length of 0, every
     * non-negative target becomes 0.
     */
    private void seekToTime(int position) {
        int newPosition = position;
        int mediaLength = (int) mediaPlayer.getLength();
        boolean isCurrentPlaying = UrlUtils.isNetworkContent(playlist.get(currentIndex));
        if (isCurrentPlaying) {
            mediaLength = (int) (playlist.get(currentIndex).getDuration() * 1000.0f);
        }

        if ((newPosition + 5000) >= mediaLength) {
            newPosition = 0;
        }
        if (isCurrentPlaying) {
            mediaPlayer.setPosition((float) newPosition / mediaLength);
        } else {
            mediaPlayer.setTime(newPosition);
        }
        updateTimeDisplay(false);
    }

    // release
    private void stopPlayback() {
        // Stops the audio service before detaching the video output. It is called wherever
        // playback ends together with the activity.
        stopAudioService();
        detachVideoOutput();
    }

    /**
     * Changes volume from a vertical drag by a tenth of maxVolume per step. The drag is doubled,
     * scaled by surfaceMinSize and maxVolume, and negated. For example, with surfaceMinSize 1000
     * and maxVolume 15, 70 px up gives 2.1, a raise of one index. Steps between -2 and 2 return
     * false. The system volume UI is shown, then the clamped level is written.
     */
    private boolean adjustVolumeGesture(float positionFloat) {
        // Accepted only while the gesture is undecided or already volume, and the playlist is
        // closed.
        if (gestureMode != 0 && gestureMode != 1 || playlistShown) {
            return false;
        }
        gestureMode = 1;
        float step = 2.0f * positionFloat / (float) surfaceMinSize * maxVolume;
        step = -step;
        if (step >= 2.0f) {
            volumeLevel = volumeLevel + maxVolume / 10;
        } else {
            if (step <= -2.0f) {
                volumeLevel = volumeLevel - maxVolume / 10;
            } else {
                return false;
            }
        }

        if (volumeLevel < 0) {
            volumeLevel = 0;
        }
        int volume = Math.min(volumeLevel, maxVolume);
        if (step > 0) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        } else {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
        setVolumeFromGesture(volume);
        return true;
    }

    /**
     * Horizontal seek in two styles. With x true (LeftRight 1), each move shifts the target in
     * proportion to the finger's travel. With x false (LeftRight 2), moves only claim the gesture,
     * and on release a single jump of BetweenReturnTime or BetweenSendTime seconds is made. The
     * sign of the clamped offset chooses the direction.
     */
    @SuppressLint("SetTextI18n")
    private void seekByGesture(float amountSeek, boolean isGestureStep, boolean x) {
        // A drag already claimed by volume or brightness cannot turn into a seek.
        if (gestureMode != 0 && gestureMode != 3 && gestureMode != 4) {
            return;
        }
        if (playlistShown) {
            return;
        }

        if (seekEnabled == false) {
            return;
        }

        if (x == true) {
            gestureMode = 3;
        } else {
            gestureMode = 4;
            if (isGestureStep) {
                return;
            }
        }
        long mediaLength = mediaPlayer.getLength();
        if (x == true) {
            boolean isCurrentPlaying = UrlUtils.isNetworkContent(playlist.get(currentIndex));
            long totalLength = (isCurrentPlaying ? (long) (playlist.get(currentIndex).getDuration() * 1000.0f) : mediaLength) / 1000L;

            float pixelGap = amountSeek + touchStartX - seekStartX;
            float absGap = Math.abs(pixelGap);
            float gapFactor;
            // Larger drags move further per pixel
            if (absGap <= 20) {
                gapFactor = 1.0f;
            } else if (absGap <= 50) {
                gapFactor = 1.5f;
            } else if (absGap <= 100) {
                gapFactor = 2.0f;
            } else if (absGap <= 200) {
                gapFactor = 2.5f;
            } else if (absGap <= 400) {
                gapFactor = 3.0f;
            } else if (absGap <= 800) {
                gapFactor = 4.0f;
            } else {
                gapFactor = 5.0f;
            }

            // The step grows with the item length, and gapFactor scales it. For example, a 1200 s
            // item gives 1200/9 = 133 s; a 30 px gap (factor 1.5) makes that 199 s, capped at the
            // total length.
            long positionStep;
            if (totalLength <= 100) {
                positionStep = totalLength;
            } else if (totalLength <= 600) {
                positionStep = totalLength / 3;
            } else if (totalLength <= 3000) {
                positionStep = totalLength / 9;
            } else if (totalLength <= 6000) {
                positionStep = totalLength / 12;
            } else {
                positionStep = totalLength / 16;
            }
            positionStep = (long) (positionStep * gapFactor);

            if (positionStep > totalLength) {
                positionStep = totalLength;
            }

            float stepLength = positionStep;
            // distanceStep is this move's share of the step, in seconds. Moves worth less than 3 s
            // in either direction are skipped without seeking.
            float distanceStep = amountSeek / surfaceMinSize * stepLength;
            cancelHideControls();

            if (!(distanceStep >= 3.0f) && !(distanceStep <= -3.0f)) {
                return;
            }
            // The new target is seekTarget plus the gap's share of the step, in ms. For example,
            // seekTarget 60000, a 100 px gap, surfaceMinSize 1000 and a 200 s step give 60000 +
            // 0.1 * 200 * 1000 = 80000.
            seekToPosition((int) (seekTarget + pixelGap / surfaceMinSize * stepLength * 1000.0f));

            uiHandler.removeMessages(11);
            // During a move the labels stay visible; on release they hide 2 s later.
            if (isGestureStep) {
                uiHandler.sendEmptyMessage(10);
            } else {
                uiHandler.sendEmptyMessageDelayed(11, 2000L);
            }
        } else {
            long position = mediaPlayer.getTime();
            boolean isCurrentPlaying = UrlUtils.isNetworkContent(playlist.get(currentIndex));
            if (isCurrentPlaying) {
                mediaLength = (long) (playlist.get(currentIndex).getDuration() * 1000.0f);
                position = (long) (mediaPlayer.getPosition() * mediaLength);
            }

            // The offset grows with the fourth power of the drag in cm. For example, 1 cm gives
            // 3000 + 600000/4096, about 3146 ms. Only its sign, after clamping, decides the jump
            // below.
            int newPosition = (int) (Math.signum(amountSeek) * (Math.pow(amountSeek / 8.0f, 4.0) * 600000.0 + 3000.0));

            if (newPosition > 0 && (newPosition + position) > mediaLength) {
                newPosition = (int) (mediaLength - position);
            }

            long targetPosition = 0L;
            if (newPosition < 0 && (newPosition + position) < 0L) {
                newPosition = (int) -position;
            }

            long deltaSeconds;
            if (mediaLength > 0) {
                if (newPosition > 0) {
                    deltaSeconds = Integer.parseInt(PrefsUtils.getString2(context, "PremiumBox", "BetweenReturnTime", "10"));
                    targetPosition = position + deltaSeconds * 1000L;
                } else {
                    deltaSeconds = Integer.parseInt(PrefsUtils.getString2(context, "PremiumBox", "BetweenSendTime", "10"));
                    targetPosition = position - deltaSeconds * 1000L;
                }
                // The jump is clamped to the 0..length range.
                targetPosition = Math.max(0L, Math.min(targetPosition, mediaLength));
                if (isCurrentPlaying) {
                    mediaPlayer.setPosition((float) targetPosition / mediaLength);
                } else {
                    mediaPlayer.setTime(targetPosition);
                }
            } else {
                deltaSeconds = 0L;
            }

            if (mediaLength > 0) {
                uiHandler.removeMessages(11);
                uiHandler.sendEmptyMessage(10);
                uiHandler.sendEmptyMessageDelayed(11, 2000L);

                playTimeText.setText(AppUtils.formatTime(context, targetPosition / 1000L));
                deltaTimeText.setText("[" + (newPosition >= 0 ? "+" : "-") + AppUtils.formatTime(context, deltaSeconds) + "]");
            }

            updateTimeDisplay(false);
        }

        scheduleHideControls();
    }

    /**
     * Interprets drags on the video. ACTION_DOWN records the origin and reads, from preferences,
     * which vertical action applies and which seek style. The first move beyond 20 px chooses a
     * gesture by its angle, and later moves keep it. ACTION_UP completes a seek. Every event is
     * also forwarded to LibVLC as a mouse event in video pixels.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        playlistShown = playlistView.getVisibility() == View.VISIBLE;
        if (playlistShown) {
            return false;
        }

        gestureDetector.onTouchEvent(motionEvent);

        if (surfaceMinSize == 0) {
            surfaceMinSize = Math.min(videoSurface.getWidth(), videoSurface.getHeight());
        }

        float centimeter = motionEvent.getRawY() - touchStartY;
        float seekDelta = motionEvent.getRawX() - touchStartX;
        // Ratio of vertical to horizontal travel. A zero horizontal delta makes it infinite, which
        // counts as vertical.
        float angle = Math.abs(centimeter / seekDelta);
        DisplayMetrics displayMetrics;
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float screenSquaredX = (displayMetrics.xdpi);
        // Horizontal delta converted to centimetres through the screen's x dpi. For example, 160
        // px at 320 dpi is 0.5 in, or 1.27 cm.
        float cmSeekDelta = (seekDelta / screenSquaredX);
        cmSeekDelta = cmSeekDelta * 2.54f;

        int lTemp[] = new int[2];
        int remoteY;
        int remoteX;
        videoSurface.getLocationOnScreen(lTemp);
        // Maps the touch into video pixels. For example, x 540 on a 1080-wide surface showing
        // 1920-wide video gives 960.
        remoteX = Math.round((motionEvent.getRawX() - lTemp[0]) * videoWidth / videoSurface.getWidth());
        remoteY = Math.round((motionEvent.getRawY() - lTemp[1]) * videoHeight / videoSurface.getHeight());

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                cancelHideControls();
                touchStartX = motionEvent.getRawX();
                touchStartY = motionEvent.getRawY();
                // UpDown 0 disables vertical gestures, and 1 gives brightness on the whole screen.
                // 2, the default, gives volume and re-reads the current level. 3 gives brightness
                // on the left half and volume on the right.
                int upDown = PrefsUtils.getInt2(context, "PremiumBox", "UpDown", 2);
                switch (upDown) {
                    case 0:
                        leftSideTouch = false;
                        break;
                    case 1:
                        leftSideTouch = true;
                        break;
                    case 2:
                        leftSideTouch = false;
                        volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        break;
                    case 3:
                        int[] resolution = BitmapUtils.getScreenSize(context);
                        if (motionEvent.getRawX() < (resolution[0] / 2.0f)) {
                            leftSideTouch = true;
                        } else {
                            leftSideTouch = false;
                        }
                        break;
                }
                // LeftRight 1 prepares a proportional seek from the current position. 2 records
                // only the start x, for a stepped seek. 0 disables horizontal seeking.
                int leftRight = PrefsUtils.getInt2(context, "PremiumBox", "LeftRight", 2);
                switch (leftRight) {
                    case 1:
                        long position = mediaPlayer.getTime();
                        boolean isCurrentPlaying = UrlUtils.isNetworkContent(playlist.get(currentIndex));
                        if (isCurrentPlaying) {
                            long length = (long) (playlist.get(currentIndex).getDuration() * 1000.0f);
                            position = (long) (mediaPlayer.getPosition() * length);
                        }
                        seekStartTime = position;
                        seekTarget = position;
                        seekStartX = motionEvent.getRawX();
                        break;
                    case 2:
                        touchStartX = motionEvent.getRawX();
                        break;
                    case 0:
                        break;
                }
                gestureMode = 0;
                mediaPlayer.getVLCVout().sendMouseEvent(0, 0, remoteX, remoteY);
                break;
            }
            case MotionEvent.ACTION_UP: {
                IVLCVout vlcVout = mediaPlayer.getVLCVout();
                if (controlPanel.getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    scheduleHideControls();
                }

                vlcVout.sendMouseEvent(MotionEvent.ACTION_UP, 0, remoteX, remoteY);
                // Releasing a proportional seek applies a last step and clears the drag start.
                // Releasing a stepped seek performs its single jump.
                if (gestureMode == 3) {
                    seekByGesture(seekDelta, false, true);
                    uiHandler.removeMessages(11);
                    uiHandler.sendEmptyMessageDelayed(11, 2000L);
                    seekStartTime = 0;
                    seekStartX = 0;
                } else if (gestureMode == 4) {
                    seekByGesture(cmSeekDelta, false, false);
                }
                gestureMode = 0;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                mediaPlayer.getVLCVout().sendMouseEvent(MotionEvent.ACTION_MOVE, 0, remoteX, remoteY);
                boolean isFirstActionProcess = false;
                // Moves within 20 px on both axes are ignored until a gesture has been chosen.
                if (Math.abs(seekDelta) < 20 && (Math.abs(centimeter) < 20) && gestureMode == 0) {
                    isFirstActionProcess = true;
                }
                if (isFirstActionProcess) {
                    break;
                }

                boolean actionUp = false;
                boolean actionLeftRight = false;
                if (gestureMode == 0) {
                    // Steeper than 2:1 counts as vertical and flatter than 1:2 as horizontal.
                    // Angles in between choose nothing yet.
                    if (angle > 2.0) {
                        actionUp = true;
                    } else if (angle < 0.5) {
                        actionLeftRight = true;
                    }
                } else {
                    if (gestureMode == 1 || gestureMode == 2) {
                        actionUp = true;
                    }

                    if (gestureMode == 3 || gestureMode == 4) {
                        actionLeftRight = true;
                    }
                }

                if (actionUp == true) {
                    int upDown = PrefsUtils.getInt2(context, "PremiumBox", "UpDown", 2);
                    switch (upDown) {
                        case 0:
                            break;
                        case 1:
                            if (angle > 2.0 || (gestureMode == 2)) {
                                if (leftSideTouch == true) {
                                    if (adjustBrightness(centimeter) == true) {
                                        // The origin moves only after a step is applied, so small
                                        // moves add up until they cross the threshold.
                                        touchStartY = motionEvent.getRawY();
                                        touchStartX = motionEvent.getRawX();
                                    }
                                }
                            }
                            break;
                        case 3:
                            if (angle > 2.0 || (gestureMode == 2) || (gestureMode == 1)) {
                                if (leftSideTouch == true) {
                                    if (adjustBrightness(centimeter) == true) {
                                        touchStartY = motionEvent.getRawY();
                                        touchStartX = motionEvent.getRawX();
                                    }
                                } else {
                                    if (adjustVolumeGesture(centimeter) == true) {
                                        touchStartY = motionEvent.getRawY();
                                        touchStartX = motionEvent.getRawX();
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (angle > 2.0 || (gestureMode == 1)) {
                                if (leftSideTouch == false) {
                                    if (adjustVolumeGesture(centimeter) == true) {
                                        touchStartY = motionEvent.getRawY();
                                        touchStartX = motionEvent.getRawX();
                                    }
                                }
                            }
                            break;
                    }
                }

                if (actionLeftRight == true) {
                    int leftRight = PrefsUtils.getInt2(context, "PremiumBox", "LeftRight", 2);
                    switch (leftRight) {
                        case 0:
                            break;
                        case 1:
                            seekByGesture(seekDelta, true, true);
                            seekStartX = motionEvent.getRawX();
                            break;
                        case 2:
                            seekByGesture(cmSeekDelta, true, false);
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }

        // Reports the touch as handled only while a gesture is in progress.
        return gestureMode != 0;
    }

    public void showToast(String message) {
        AppUtils.showToast(context, message, Toast.LENGTH_SHORT);
    }

    private void setVolumeFromGesture(int volume) {
        applySystemVolume(volume);
    }

    /**
     * Whenever the holder returns a different Surface, attaches LibVLC to it and to the subtitle
     * view. It then marks the surface ready and requests an attach (message 5), which proceeds
     * only after PlaybackSession has reported ready.
     */
    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {
        this.surfaceHolder = surfaceHolder;
        if (mediaPlayer == null) {
            return;
        }
        Surface newSurface = surfaceHolder.getSurface();
        if (surface != newSurface) {
            surface = newSurface;
            IVLCVout vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoSurface(surface, this.surfaceHolder);
            vlcVout.setSubtitlesView(subtitleSurface);
            vlcVout.addCallback(this);
            vlcVout.attachViews(this);
            surfaceReady = true;
            uiHandler.sendEmptyMessage(5);
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
        if (mediaPlayer == null) {
            return;
        }
        this.surfaceHolder = surfaceHolder;
    }

    /**
     * Detaches LibVLC from the views and clears surface, so the next surfaceChanged attaches
     * again.
     */
    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
        if (mediaPlayer == null) {
            return;
        }
        surface = null;
        IVLCVout vlcVout = mediaPlayer.getVLCVout();
        vlcVout.removeCallback(this);
        vlcVout.detachViews();
        surfaceReady = false;
    }

    /**
     * Proceeds only when nothing is attached yet, media is active and the surface is ready. It
     * installs the layout listener, lays out with the last known geometry and re-installs the
     * event listener. releasePlayer resets videoAttached for the next cycle.
     */
    private void attachVideoOutput() {
        if (videoAttached || !mediaActive || !surfaceReady) {
            return;
        }
        videoAttached = true;
        if (layoutChangeListener == null) {
            layoutChangeListener = (view, l, t, r, b, oldLeft, oldTop, oldRight, oldBottom) -> onVideoLayoutChanged(view, l, t, r, b, oldLeft, oldTop, oldRight, oldBottom);
        }
        contentLayout.addOnLayoutChangeListener(layoutChangeListener);
        onNewVideoLayout(null, videoWidth, videoHeight, visibleWidth, visibleHeight, sarNum, sarDen);
        mediaPlayer.setEventListener(eventListener);
    }

    /**
     * Recomputes the video layout only when the content layout's bounds actually changed.
     */
    private void onVideoLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        boolean layoutChanged = left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom;
        if (layoutChanged) {
            onNewVideoLayout(null, videoWidth, videoHeight, visibleWidth, visibleHeight, sarNum, sarDen);
        }
    }

    /**
     * Called by LibVLC with the decoded size, and internally with the cached size. A zero width or
     * height falls back to the item's stored video size, read as [width, height]. The SAR values
     * are stored in every case. The resize runs on uiHandler as message 3, with any pending one
     * removed first.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        if (width == 0 || height == 0) {
            // Clamps an index left past the end after the list shrank.
            if (currentIndex >= playlist.size()) {
                currentIndex = playlist.size() - 1;
            }
            ArrayList<Integer> size = playlist.get(currentIndex).getVideoSize();
            if (size != null && size.size() >= 2) {
                videoHeight = size.get(1);
                videoWidth = size.get(0);
                this.visibleHeight = size.get(1);
                this.visibleWidth = size.get(0);
            }
        } else {
            videoHeight = height;
            videoWidth = width;
            this.visibleHeight = visibleHeight;
            this.visibleWidth = visibleWidth;
        }
        this.sarNum = sarNum;
        this.sarDen = sarDen;
        uiHandler.removeMessages(3);
        uiHandler.sendEmptyMessage(3);
    }

    /**
     * Fits the video to the screen while keeping its aspect ratio. Screen dimensions are swapped
     * to match the current orientation, then the limiting side is kept. For example, on a
     * 1080x1920 portrait screen, 1280x720 video (ratio 1.78) gives 1080/1920 = 0.56 < 1.78, so the
     * height becomes 1080/1.78 = 607.
     */
    private void resizeVideoSurface() {
        int[] screenSize = BitmapUtils.getScreenSize(context);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        boolean isVerticalOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if ((screenWidth > screenHeight && isVerticalOrientation) || (screenWidth < screenHeight && !isVerticalOrientation)) {
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }
        // In the foreground (play position 0), the event listener is installed again here.
        if (PremiumBoxApplication.getInstance().getPlayPosition() == 0) {
            mediaPlayer.setEventListener(eventListener);
        }

        // Nothing is resized until both the screen size and the video size are known.
        if (screenWidth * screenHeight == 0.0 || videoHeight * videoWidth == 0) {
            return;
        }
        double videoRatio = (double) videoWidth / (double) videoHeight;
        if ((double) screenWidth / screenHeight < videoRatio) {
            screenHeight = (int) ((double) screenWidth / videoRatio);
        } else {
            screenWidth = (int) ((double) screenHeight * videoRatio);
        }

        // The surface buffer is set to the video size 300 ms later, in updateSurfaceSize.
        uiHandler.postDelayed(() -> updateSurfaceSize(), 300);
        ViewGroup.LayoutParams layoutParams = videoSurface.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;
        videoSurface.setLayoutParams(layoutParams);
        videoSurface.invalidate();
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
    }

    private void updateSurfaceSize() {
        if (surfaceHolder == null) {
            surfaceHolder = videoSurface.getHolder();
        }
        if (surfaceHolder != null) {
            surfaceHolder.setFixedSize(videoWidth, videoHeight);
        }
    }

    /**
     * Shows playlist rows with number, title and duration. The current item is matched by content
     * through isSameItem, not by position. It is drawn in blue, with a progress bar while playing
     * or a static icon while paused.
     */
    private class PlaylistAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        PlaylistAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return playlist.size();
        }

        @Override
        public Object getItem(int i) {
            return playlist.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View itemView;
            PlaylistItemHolder itemHolder;
            ContentItemData item;

            // Out-of-range positions return the row without filling it in.
            if (playlist == null || i < 0 || i >= playlist.size()) {
                item = null;
            } else {
                item = playlist.get(i);
            }

            if (view == null) {
                itemHolder = new PlaylistItemHolder();
                itemView = inflater.inflate(R.layout.layout_mediadata_item, viewGroup, false);

                itemHolder.numberText = (TextView) itemView.findViewById(R.id.tv_num);
                itemHolder.playingFrame = (FrameLayout) itemView.findViewById(R.id.flyt_playing);
                itemHolder.titleText = (TextView) itemView.findViewById(R.id.tv_title);
                itemHolder.durationText = (TextView) itemView.findViewById(R.id.tv_duration);
                itemHolder.playingProgress = (ProgressBar) itemView.findViewById(R.id.pb_playing);
                itemHolder.playingIcon = (ImageView) itemView.findViewById(R.id.iv_playing);
                itemView.setTag(itemHolder);
            } else {
                itemView = view;
                itemHolder = (PlaylistItemHolder) view.getTag();
            }
            if (itemHolder == null || item == null) {
                return itemView;
            }

            itemHolder.numberText.setText(String.valueOf(i + 1));
            if (currentIndex >= 0 && isSameItem(item, playlist.get(currentIndex))) {
                itemHolder.playingFrame.setVisibility(View.VISIBLE);
                if (mediaPlayer.isPlaying()) {
                    itemHolder.playingProgress.setVisibility(View.VISIBLE);
                    itemHolder.playingIcon.setVisibility(View.GONE);
                } else {
                    itemHolder.playingProgress.setVisibility(View.GONE);
                    itemHolder.playingIcon.setVisibility(View.VISIBLE);
                }
                itemHolder.numberText.setTextColor(ContextCompat.getColor(context, R.color.COLOR_FF007aff));
                itemHolder.titleText.setTextColor(ContextCompat.getColor(context, R.color.COLOR_FF007aff));
                itemHolder.durationText.setTextColor(ContextCompat.getColor(context, R.color.COLOR_FF007aff));
            } else {
                itemHolder.playingFrame.setVisibility(View.GONE);
                itemHolder.numberText.setTextColor(ContextCompat.getColor(context, R.color.BLACK));
                itemHolder.titleText.setTextColor(ContextCompat.getColor(context, R.color.BLACK));
                itemHolder.durationText.setTextColor(ContextCompat.getColor(context, R.color.BLACK));
            }
            itemHolder.titleText.setText(item.getTitle());
            // Duration is kept in seconds, and the whole seconds are formatted.
            itemHolder.durationText.setText(AppUtils.formatTime(context, (long) item.getDuration()));
            return itemView;
        }
    }

    /**
     * View references are stored in each row's tag, so recycled rows skip findViewById.
     */
    private static class PlaylistItemHolder {
        TextView numberText;
        TextView titleText;
        TextView durationText;
        FrameLayout playingFrame;
        ProgressBar playingProgress;
        ImageView playingIcon;
    }

    /**
     * Hiding also closes the speed and volume bars.
     */
    private void setControlsVisible(boolean visible) {
        if (visible) {
            controlPanel.setVisibility(View.VISIBLE);
        } else {
            controlPanel.setVisibility(View.GONE);
            speedBar.setVisibility(View.GONE);
            volumeBar.setVisibility(View.GONE);
        }
    }

    /**
     * Showing the header restarts the 5 s auto-hide. Failures, such as a missing navigation bar,
     * are only logged.
     */
    private void setHeaderVisible(boolean visible) {
        try {
            if (visible) {
                boolean isPortrait = context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT;
                if (isPortrait) {
                    this.navigationBar.setVisibility(View.VISIBLE);
                } else {
                    headerLayout.setVisibility(View.VISIBLE);
                }
                cancelHideControls();
                scheduleHideControls();
            } else {
                boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                if (isPortrait) {
                    this.navigationBar.setVisibility(View.GONE);
                } else {
                    headerLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves navigationBar null when the layout has no navigation_bar view. The callers that use
     * it check for null.
     */
    private void initNavigationBar() {
        LinearLayout view = (LinearLayout) findViewById(R.id.navigation_bar);
        if (view == null) {
            navigationBar = null;
        } else {
            navigationBar = new ItemViewHolder(view);
        }
    }

    private void setNavigationTitle(String title) {
        if (navigationBar != null) {
            navigationBar.setSubtitle(title);
        }
    }

    /**
     * Expects playlistAdapter to be bound already. It scrolls only when the current item is at or
     * past either visible edge.
     */
    private void refreshPlaylistView() {
        if (playlist != null && playlist.size() > 0) {
            playlistAdapter.notifyDataSetChanged();
            if (currentIndex >= playlistView.getLastVisiblePosition()) {
                playlistView.smoothScrollToPosition(currentIndex);
            }
            if (currentIndex <= playlistView.getFirstVisiblePosition()) {
                playlistView.smoothScrollToPosition(currentIndex);
            }
        }
    }

    /**
     * Finishes at once on a CPU that LibVLC does not support. With no intent, or an empty
     * ContentManager list, it opens MainActivity and finishes. Otherwise the items are copied into
     * a new list, published to the application, and init runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_video_player);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (!VLCUtil.hasCompatibleCPU(this)) {
            finish();
            return;
        }
        initNavigationBar();

        if (getIntent() == null) {
            openMainActivity();
            finish();
            return;
        }
        playlist = new ArrayList<ContentItemData>();
        playlist.addAll(ContentManager.getInstance().getItems());
        if (playlist.size() <= 0) {
            openMainActivity();
            finish();
            return;
        }
        PremiumBoxApplication.getInstance().setPlayList(playlist);
        init();
    }

    /**
     * Back (4) saves the position. When PlayingBackground is on, it opens MainActivity, sets play
     * position 1 and returns false without finishing; otherwise it finishes. Volume up and down
     * (24 and 25) adjust STREAM_MUSIC with the system UI and sync the seek bar. All other keys are
     * consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case 4:
                saveCurrentPosition();
                dismissSleepPopup();
                uiHandler.post(() -> hidePlaylist());
                if (PrefsUtils.getBoolean2(context, "PremiumBox", "PlayingBackground", true)) {
                    ((PremiumBoxApplication) getApplicationContext()).setPlayPosition(1);
                    openMainActivity();
                    return false;
                }
                openMainActivity();
                ((Activity) context).finish();
                return super.onKeyDown(keyCode, keyEvent);

            case 24:
                audioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI
                );
                applySystemVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                return true;
            case 25:
                audioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI
                );
                applySystemVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                return true;
            default:
                return true;
        }
    }

    /**
     * KillPlayer finishes the activity. Any other intent marks it as foreground (play position 0)
     * and is handled as a launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (playlistView != null) {
            playlistShown = playlistView.getVisibility() == View.VISIBLE;
        } else {
            playlistShown = false;
        }

        if (intent == null) {
            return;
        }
        boolean killPlayer = intent.getBooleanExtra("KillPlayer", false);
        if (killPlayer) {
            finish();
        } else {
            PremiumBoxApplication.getInstance().setPlayPosition(0);
            handleLaunchIntent(intent);
        }
    }

    /**
     * Unregisters the receiver, interrupts VolumeWatcher, stops playback and the sleep timer, and
     * resets the stored speed to 1.0. It also clears the application's playback state. Failures
     * are logged rather than thrown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (commandReceiver != null) {
                unregisterReceiver(commandReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (volumeWatcher != null && volumeWatcher.isAlive()) {
            try {
                volumeWatcher.interrupt();
                volumeWatcher = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            stopPlayback();
            mediaPlayer.setEventListener(null);
            sleepTimerHandler.removeCallbacks(sleepTimerTick);
            PrefsUtils.setFloat(context, "PremiumBox", "PlaySpeed", 1.0f);
            audioManager = null;
            PremiumBoxApplication.getInstance().setPlayingIndex(-1);
            PremiumBoxApplication.getInstance().setCurrentItem(null);
            PremiumBoxApplication.getInstance().setPlayPosition(-1);
            PremiumBoxApplication.getInstance().setCurrentSource("");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final Handler sleepTimerHandler = new Handler();

    /**
     * Counts down once per second and updates the label. At zero it pauses if playing, clears the
     * timer flag and puts back the label text.
     */
    private final Runnable sleepTimerTick = new Runnable() {
        @Override
        public void run() {
            sleepCountdown--;
            if (sleepCountdown <= 0) {
                if (mediaPlayer.isPlaying()) {
                    togglePlayPause();
                }
                sleepTimerEnabled = false;
                sleepTimerHandler.removeCallbacks(sleepTimerTick);
                sleepTimerText.setText(getResources().getString(R.string.label_play_sleep_timer));
            } else {
                sleepTimerHandler.postDelayed(sleepTimerTick, 1000);
                sleepTimerText.setText(DateFormatter.formatSeconds(sleepCountdown));
            }
        }
    };

    @Override
    public void onSleepPopupDismissed() {
        dismissSleepPopup();
    }

    /**
     * Mode 0 with a positive count starts the countdown, and mode 0 with zero or less clears it.
     * Any other mode cancels a running timer. sleepTimerEnabled flips when the timer starts and
     * when it is cancelled, so it matches the popup, which opens in mode 1 only while a timer
     * runs.
     */
    @Override
    public void onSleepTimerSet(int mode, int minutesOrSeconds) {
        dismissSleepPopup();
        if (mode == 0) {
            if (minutesOrSeconds <= 0) {
                sleepCountdown = 0;
                sleepTimerEnabled = false;
                return;
            }
            sleepCountdown = minutesOrSeconds;
            sleepTimerHandler.post(sleepTimerTick);
        } else {
            sleepCountdown = 0;
            sleepTimerHandler.removeCallbacks(sleepTimerTick);
            sleepTimerText.setText(getResources().getString(R.string.label_play_sleep_timer));
        }
        sleepTimerEnabled ^= true;
    }

    /**
     * Each control is matched by both its portrait and its landscape id. The auto-hide is
     * cancelled first if the controls are up, and scheduled again at the end.
     */
    @Override
    public void onClick(View view) {
        if (controlPanel.getVisibility() == View.VISIBLE) {
            cancelHideControls();
        }

        if (view.getId() == R.id.tv_play_default_speed_value || view.getId() == R.id.tv_land_play_default_speed_value) {
            setPlaybackSpeed(100);
        } else if (view.getId() == R.id.iv_startpause || view.getId() == R.id.iv_land_startpause) {
            togglePlayPause();
        } else if (view.getId() == R.id.iv_speed || view.getId() == R.id.iv_land_speed) {
            toggleSpeedBar();
        } else if (view.getId() == R.id.iv_repeat || view.getId() == R.id.iv_land_repeat) {
            cycleRepeatMode();
        } else if (view.getId() == R.id.tv_sleep_timer || view.getId() == R.id.tv_land_sleep_timer) {
            showSleepTimerPopup();
        } else if (view.getId() == R.id.iv_shuffle || view.getId() == R.id.iv_land_shuffle) {
            toggleShuffle();

        } else if (view.getId() == R.id.iv_rotate_onoff || view.getId() == R.id.iv_land_rotate_onoff) {
            autoRotate = !autoRotate;
            applyRotationLock();
        }
        scheduleHideControls();
    }

    /**
     * On focus loss with PlayingBackground on and nothing having finished playback, currentIndex
     * goes to PlaybackSession and the play position becomes 1. With the setting off, the play
     * position becomes -1. On focus gain, a saved index is restored and an out-of-range index
     * falls back to 0. The activity then returns to video mode and re-registers the session
     * callback.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus == false) {
            if (PrefsUtils.getBoolean2(context, "PremiumBox", "PlayingBackground", true)) {
                if (playbackFinished == false) {
                    PlaybackSession.getInstance().startBackgroundPlayback(currentIndex);
                    PremiumBoxApplication.getInstance().setPlayPosition(1);
                    unregisterMediaCallback();
                }
            } else {
                PremiumBoxApplication.getInstance().setPlayPosition(-1);
            }
            return;
        }
        if (currentIndex == -1 && PrefsUtils.getInt2(context, "PremiumBox", "current_idx", -1) != -1) {
            currentIndex = PrefsUtils.getInt2(context, "PremiumBox", "current_idx", -1);
        }
        if (playlist != null && playlist.size() > 0) {
            boolean playIndexInvalid = false;
            if (currentIndex < 0 || currentIndex >= playlist.size()) {
                playIndexInvalid = true;
            }
            if (playIndexInvalid) {
                currentIndex = 0;
            }
        } else {
            return;
        }

        audioOnly = false;
        PremiumBoxApplication.getInstance().setPlayPosition(0);
        registerMediaCallback();

        scheduleListRefresh();
        showCurrentItem(currentIndex);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Completion of the hide animation is what actually hides the header and controls.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        setHeaderVisible(false);
        setControlsVisible(false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * A finishing activity releases the player. Otherwise, with PlayingBackground on, the play
     * position becomes 1 and playback continues; with it off, a playing item is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isFinishing()) {
            releasePlayer();
        }

        if (!isFinishing() && PrefsUtils.getBoolean2(context, "PremiumBox", "PlayingBackground", true)) {
            PremiumBoxApplication.getInstance().setPlayPosition(1);

        } else if (!isFinishing() && !PrefsUtils.getBoolean2(context, "PremiumBox", "PlayingBackground", true)) {
            if (mediaPlayer.isPlaying()) {
                togglePlayPause();
            }
        }
    }

    /**
     * Returns to video mode, registers with PlaybackSession (onReady then triggers the attach) and
     * resynchronises the UI. It is skipped when onCreate returned before initPlayer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mediaPlayer == null) {
            return;
        }

        audioOnly = false;
        registerMediaCallback();
        resumePlayback();
        PremiumBoxApplication.getInstance().setPlayPosition(0);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // With background playback on, video is dropped first, so releasePlayer hands the item to
        // PlaybackSession instead of stopping the player.
        if (!isFinishing() && PrefsUtils.getBoolean2(context, "PremiumBox", "PlayingBackground", true)) {
            switchToAudioOnly();
        }
        releasePlayer();
    }

    /**
     * Resynchronises the screen with the player after a return. If a finished broadcast ended
     * playback, the saved or current item restarts from 0. A saved index then becomes current, is
     * published and is cleared from prefs. Finally the audio placeholder or the video surface is
     * chosen, with the same rule as playIndex. Failures are logged.
     */
    private void resumePlayback() {
        try {
            int savedIndex = PrefsUtils.getInt2(context, "PremiumBox", "current_idx", -1);

            ContentItemData firstItem = playlist.get(savedIndex > -1 ? savedIndex : currentIndex);

            if (!mediaPlayer.isPlaying() && playbackFinished == true) {
                boolean isStream = UrlUtils.isNetworkContent(firstItem);
                if (!isStream) {
                    // Local items have their video track set to -1 and then to 0 before the
                    // restart.
                    mediaPlayer.setVideoTrack(-1);
                    mediaPlayer.setVideoTrack(0);
                }

                playIndex(savedIndex > -1 ? savedIndex : currentIndex, 0);
                playbackFinished = false;
            }
            mediaPlayer.setEventListener(eventListener);

            if (savedIndex >= 0) {
                showCurrentItem(savedIndex);
                currentIndex = savedIndex;
                if (playlist != null && playlist.size() > currentIndex) {
                    PremiumBoxApplication.getInstance().setCurrentItem(playlist.get(currentIndex));
                    sendBroadcast(new Intent("com.selravik.box.select.content").setPackage("com.selravik.box"));
                    if (PremiumBoxApplication.getInstance().getCurrentSource().contains("FromPlayList")) {
                        updatePlaylistIndex(currentIndex);
                    }
                }
                PrefsUtils.setInt(context, "PremiumBox", "current_idx", -1);
            } else {
                showCurrentItem(currentIndex);
            }

            String localPath = playlist.get(currentIndex).getLocalPath();
            File localFile = new File(localPath);

            boolean isStreaming = UrlUtils.isUrl(localPath);
            boolean localExists = !TextUtils.isEmpty(localPath) && localFile.exists();
            boolean isAudioOnly = localPath.contains(".mp3") || localPath.contains("audio");

            if (!isStreaming && !localExists && isAudioOnly) {
                showAudioPlaceholder();
            } else {
                showVideoSurface();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after EndReached followed by Stopped. Mode 0 finishes, mode 3 replays the current item,
     * and modes 1 and 2 move on through advancePlayback. Seeking stays off until the next
     * PositionChanged.
     */
    private void onMediaCompleted() {

        if (repeatMode == 0) {
            finish();
        }

        seekEnabled = false;
        replayIfRepeatOne();
        advancePlayback();
        showCurrentItem(currentIndex);
    }

    private void replayIfRepeatOne() {
        if (repeatMode != 3) {
            return;
        }
        playIndex(currentIndex, 0);
    }

    /**
     * Saves the position, then picks the next item. Without shuffle, mode 1 stops after the last
     * item: with playlistSize 5 and currentIndex 4, 5 - 4 = 1, so playback stops, pendingPause is
     * set and the activity finishes, while index 3 moves on to 4. Mode 2 wraps to 0. With shuffle,
     * mode 2 wraps the order, and mode 1 finishes past its end.
     */
    private void advancePlayback() {
        if (repeatMode == 0 || repeatMode == 3) {
            return;
        }
        saveCurrentPosition();
        boolean shouldSkip = false;
        if (shuffleEnabled) {
            shuffleIndex++;
            if (repeatMode == 2) {
                if (shuffleIndex >= playlistSize) {
                    shuffleIndex = 0;
                }
            } else if (shuffleIndex >= playlistSize) {
                stopPlayback();
                finish();
                return;
            }
            currentIndex = shuffleOrder.get(shuffleIndex);
        } else if (repeatMode == 1) {
            if (playlistSize - currentIndex <= 1) {
                shouldSkip = true;
            } else {
                currentIndex = currentIndex + 1;
            }
        } else {
            currentIndex = currentIndex + 1;
            if (currentIndex >= playlistSize)
                currentIndex = 0;
        }

        if (!shouldSkip) {
            playIndex(currentIndex, 0);
        } else {
            stopPlayback();
            pendingPause = true;
            finish();
        }
    }
}
