/*
 * Runs a full-screen ExoPlayer screen that plays the shared content list as one playlist and wraps
 * the styled controller with extra buttons, a playlist side panel, a settings popup, a speed popup
 * and a sleep timer. onCreate copies the item list and calls initialize, which registers an in-app
 * receiver, wires the views, reads gesture and repeat preferences, builds the player and then
 * seeks to the requested index. The static player, the application object's current item and
 * play-from string, and the "current_idx" preference are shared with other screens and with
 * PlaybackService, so most index changes are written to all of them. PlayerEventListener turns
 * player callbacks into UI refreshes, and on item changes it saves each item's position to the
 * database, which onItemStarted reads back when position memory is on. Lifecycle methods decide
 * whether playback keeps running in the background, is paused, or is released together with the
 * service.
 */
package com.selravik.box.exoplayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AnalyticsHelper;
import app.ads.PlaybackAdHelper;
import app.ads.RemoteActionFactory;

import app.browser2.AppUtils;
import app.browser2.PrefsUtils;

import app.callback.PlayerControlsListener;

import app.dialog.ItemViewHolder;
import app.dialog.StateColorFilterDrawable;
import app.dialog.TimePickerPopup;

import app.player.PlayerFactory;

import app.theme.ThemeColors;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ShuffleOrder;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.selravik.box.R;
import com.selravik.box.activity.MainActivity;
import com.selravik.box.activity.album.PlaylistDetailActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.utils.ContentItemUtils;
import com.selravik.box.utils.DateUtils;
import com.selravik.box.exoplayer.dtpv.DoubleTapPlayerView;
import com.selravik.box.exoplayer.dtpv.youtube.YouTubeOverlay;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements PlayerControlsListener so the sleep-timer popup can report back through onTimeSet and
 * onCancel, and OnClickListener for the three buttons of the speed panel.
 */
public class MediaPlayerActivity extends android.app.Activity implements
        PlayerControlsListener,
        View.OnClickListener {

    //region VARIABLES
    final Rational maxAspectRatio = new Rational(239, 100);
    /**
     * Bounds used by enterPipMode: a video ratio above 239/100 (about 2.39) or below 100/239
     * (about 0.418) is clamped to these values, so a 3:1 video enters picture-in-picture at
     * 2.39:1.
     */
    final Rational minAspectRatio = new Rational(100, 239);
    /**
     * Rebuilt on every showSleepTimerPopup call and set to null again by dismissSleepTimerPopup
     * once the popup has been closed.
     */
    private TimePickerPopup sleepTimerPopup;
    public ExoPlayerView playerView;
    /**
     * Static so that the static seekPlayerTo helper and code outside this class reach the same
     * instance; releasePlayer sets it back to null and initializePlayer replaces it with
     * PlayerFactory.obtainPlayer().
     */
    public static ExoPlayer player;
    private StyledPlayerControlView controlView;
    private CoordinatorLayout rootLayout;
    private ProgressBar loadingView;
    @SuppressLint("StaticFieldLeak")
    private static ItemViewHolder navigationBarHolder;
    /**
     * Filled in only when the bound service hands back a PlaybackService.PlaybackBinder, which is
     * then given this activity as its context.
     */
    private PlaybackService.PlaybackBinder playbackBinder;
    /**
     * Bound in onStart and unbound in onStop, and only when startPlaybackService has created
     * serviceIntent.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Compares the exact runtime class, so a binder of any other class, including a
            // subclass, is ignored and playbackBinder keeps its old value.
            if (service.getClass() == PlaybackService.PlaybackBinder.class) {
                playbackBinder = (PlaybackService.PlaybackBinder) service;
                playbackBinder.attachContext(appContext);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Created once per activity by startPlaybackService, and only when the background-playback
     * preference is on; while it is null, onStart skips binding and onStop skips unbinding.
     */
    private Intent serviceIntent;

    private RecyclerView playlistView;
    /**
     * Mirrors the player's media items index for index; renameContent and removeDeletedItems
     * change both together so that list positions and player window indices stay equal.
     */
    private ArrayList<ContentItemData> playlistItems = new ArrayList<>();
    private PlaylistAdapter playlistAdapter = null;
    private RelativeLayout playlistContainer;

    //Sleep Timer
    private boolean sleepTimerActive = false;
    /**
     * Seconds left on the sleep timer, counted down by one on each run of sleepTickRunnable.
     */
    private int sleepTimerRemaining = 0;
    private final Handler sleepHandler = new Handler();
    /**
     * Ticks once a second: with 3 seconds set, the run at 0 s shows 2, the run at 1 s shows 1, and
     * the run at 2 s reaches 0, pauses playback, hides the countdown and stops rescheduling.
     */
    private final Runnable sleepTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (--sleepTimerRemaining <= 0) {
                // Pauses through togglePlayback only while playing, so a player that is already
                // paused is not started when the timer runs out.
                if (player.isPlaying())
                    togglePlayback();
                sleepTimerActive = false;
                sleepHandler.removeCallbacks(sleepTickRunnable);
                sleepTimerText.setVisibility(View.GONE);
            } else {
                // Reschedules itself; onTimeSet stops the chain early by removing the pending
                // callback.
                sleepHandler.postDelayed(this, 1000);
                sleepTimerText.setVisibility(View.VISIBLE);
                sleepTimerText.setText(DateUtils.getTimeString(sleepTimerRemaining));
            }
        }
    };
    private TextView sleepTimerText;

    /**
     * One popup instance reused for the settings list; showSettingsPopup swaps its adapter and
     * size before each showing.
     */
    PopupWindow settingsPopup;
    /**
     * Margin in pixels kept between the settings popup and the window edges, used for both
     * placement and maximum size.
     */
    private int popupOffset;
    private RecyclerView settingsList;
    private SettingsAdapter settingsAdapter;
    private SpeedAdapter speedAdapter;
    /**
     * Speeds paired by position with the exo_controls_playback_speeds string array in
     * SpeedAdapter; a click on row 2 applies 0.75, that is 75 percent.
     */
    private final static float[] speedOptions = {0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    private ImageView minusSpeedButton;
    private ImageView plusSpeedButton;
    private ImageView defaultSpeedButton;
    private TextView speedValueText;
    private SeekBar speedSeekBar;
    private LinearLayout speedControlLayout;
    private CustomDefaultTimeBar progressBar;
    private LinearLayout titleContainer;
    private TextView videoTitleText;
    /**
     * Set by initializePlayer and cleared by the first STATE_READY callback, so the time-bar key
     * step is configured once per prepared playlist.
     */
    private boolean preparing;
    private boolean viewsPending;

    private YouTubeOverlay doubleTapOverlay;

    private RecycleExceptionImageView audioArtView;
    public BrightnessController brightnessVolumeController;
    private AudioManager audioManager;
    PopupWindow playbackSpeedPopup = null;

    private ImageButton pipButton, rotateButton, playlistButton, closeButton, settingsButton, resizeButton, shuffleButton,
            playPauseButton;

    private Drawable playlistIcon, finishIcon;

    private int currentIndex = 0, itemCount = 0;
    /**
     * App-level repeat setting 0..3, mapped by applyRepeatMode: 0 and 1 to REPEAT_MODE_OFF, 2 to
     * REPEAT_MODE_ALL, 3 to REPEAT_MODE_ONE; persisted as "play_repeat_mode".
     */
    private int repeatMode = 1;
    /**
     * True leaves rotation to the sensor; false locks the orientation the screen has when the lock
     * is applied (see applyRotationMode).
     */
    private boolean autoRotate = true;

    //Play Settings
    private PlayerEventListener playerListener;
    /**
     * Enables start-up playback; the code that reads it is elsewhere.
     */
    private boolean autoPlay = true;
    /**
     * Set by the "finished" broadcast; onResumeSync reads it to restart the saved item when the
     * player is not playing, then clears it.
     */
    private boolean pendingStart = false;
    private boolean shuffleEnabled = false;
    /**
     * One-shot request, set when the same item is opened again, that makes onItemStarted seek to
     * the saved position even when the position-memory preference is off.
     */
    private boolean restorePosition = false;
    /**
     * Multiplier on the 5.33% subtitle fraction used by updateSubtitleSize; 1.0 keeps the base
     * size.
     */
    private float subtitleBaseSize = 1.0f;

    /**
     * While true, the next onScrubSeek call issues a real seek; it is set at scrub start and on
     * every STATE_READY, so during a drag at most one seek is outstanding at a time.
     */
    public boolean seekPending;
    /**
     * Becomes true once a scrub has moved more than one second from its start, after which the
     * seek delta overlay is shown.
     */
    private boolean seekDisplayed;
    private boolean scrubbing;
    /**
     * Remembers whether playback was running when a scrub began, so onScrubStop resumes only in
     * that case.
     */
    private boolean wasPlaying;
    // PiP state
    private boolean pipActive = false;
    /**
     * Picture-in-picture and background flags kept alongside the player state.
     */
    private boolean playingInBackground = false;
    private boolean activityPaused = false;
    /**
     * Index read from the "player_resize_mode" preference and passed straight to
     * playerView.setResizeMode.
     */
    private int resizeMode = 0;
    /**
     * Registered only while in picture-in-picture; it turns the RemoteAction broadcasts into play
     * and pause calls.
     */
    private BroadcastReceiver pipControlReceiver;
    /**
     * Held as Object and cast to PictureInPictureParams.Builder at each use; it is created only
     * when PlayerUtils.supportsPip is true, as is the PiP button that leads to enterPipMode.
     */
    private Object pipParamsBuilder; // Android O+

    /**
     * Mirrors whether the playlist panel is open; updatePlayingItemUi refreshes the list adapter
     * only while this is true.
     */
    private boolean playlistShown = false;
    //Variables which are needed for the seek adjustment
    // these are used to provide the correct messages during seek
    private long scrubBasePosition;
    /**
     * scrubBasePosition is the player position when the drag started and is the base for the shown
     * delta; scrubPosition follows the finger.
     */
    private long scrubPosition;

    private ArrayList<Integer> shuffleOrder = new ArrayList<>();

    /**
     * Static controller flags read across callbacks: controllerShown and controllerFullyVisible
     * come from the visibility listener, dispatchPlayPending and controllerTimeoutPending carry
     * the short hide timeout after a tap-to-play.
     */
    public static int audioSessionId;
    public static boolean controlsVisible = true, controllerShown, controllerFullyVisible, dispatchPlayPending,
            controllerTimeoutPending, pausedByUser;
    public static Snackbar snackbar;
    /**
     * Holds this activity; several places cast it to Activity to call finish().
     */
    private static Context appContext;
    public static MediaPlayerActivity instance;
    public static LoudnessEnhancer loudnessEnhancer;
    /**
     * Posted by onApplyInsets on Android 12 and later to hide the system bars again 2.5 s after
     * they appear while the controller is hidden.
     */
    Runnable systemUiRunnable = () -> {
        hideSystemUi();
    };

    /**
     * Receives app-internal broadcasts for renamed items, deleted items and a request to close the
     * player.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored.
            if (intent == null || intent.getAction() == null)
                return;
            switch (intent.getAction()) {
                case "com.selravik.box.rename.content": {
                    String title = intent.getStringExtra("title");
                    String hid = intent.getStringExtra("hid");
                    String content = intent.getStringExtra("content");
                    // A rename is applied only when all three extras are non-empty; "content" is
                    // the new path passed to renameContent.
                    if (!TextUtils.isEmpty(hid) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
                        renameContent(hid, title, content);
                    }
                    break;
                }
                case "com.selravik.box.contents.deleted": {
                    // The list sent with the broadcast; removeDeletedItems removes entries from it
                    // as they are matched.
                    ArrayList<ContentItemData> deleted = intent.getParcelableArrayListExtra("PlayData");
                    removeDeletedItems(deleted);
                    break;
                }
                case "com.selravik.box.player.finished":
                    // Marked before finishing so that, if this instance resumes again,
                    // onResumeSync restarts the saved item.
                    pendingStart = true;
                    ((Activity) appContext).finish();
                    break;
                default:
                    break;
            }
        }
    };
    //endregion


    //region GETTER & SETTER
    private void updateSpeedSubText() {
        // Shows the stored speed preference rather than asking the player; a stored 1.5 is shown
        // as "1.50 x" in row 0 of the settings list.
        if (player == null) return;
        float speed = PrefsUtils.getFloat2(appContext, "PremiumBox", "PlaySpeed", 1.0f);
        settingsAdapter.setSubTextAtPosition(0, String.format("%.2f x", Float.valueOf(speed)));  // Playback speed
    }

    /**
     * Row 1 is repeat and row 2 is shuffle, the same positions onSettingsMenuSelected switches on;
     * updateItem only writes the arrays, so the final notifyDataSetChanged is what redraws them.
     */
    private void updateSettingsItems() {
        // Shuffle
        if (shuffleEnabled) {
            settingsAdapter.updateItem(2, getResources().getString(R.string.string_shuffle),
                    getResources().getDrawable(R.drawable.exo_styled_controls_shuffle_on)
            );
        } else {
            settingsAdapter.updateItem(2, getResources().getString(R.string.string_shuffle),
                    getResources().getDrawable(R.drawable.exo_styled_controls_shuffle_off)
            );
        }

        // Repeat
        switch (repeatMode) {
            case 0:
                settingsAdapter.updateItem(1, getResources().getString(R.string.string_repeat),
                        getResources().getDrawable(R.drawable.ic_exo_player_repeat_none)
                );
                break;
            case 1:
                settingsAdapter.updateItem(1, getResources().getString(R.string.string_repeat),
                        getResources().getDrawable(R.drawable.ic_exo_player_repeat_all)
                );
                break;
            case 2:
                settingsAdapter.updateItem(1, getResources().getString(R.string.string_repeat),
                        getResources().getDrawable(R.drawable.ic_exo_player_repeat_infinite)
                );
                break;
            case 3:
                settingsAdapter.updateItem(1, getResources().getString(R.string.string_repeat),
                        getResources().getDrawable(R.drawable.ic_exo_player_repeat_one)
                );
                break;
            default:
                break;
        }
        settingsAdapter.notifyDataSetChanged();
    }

    /**
     * The views are looked up in initViews, so calls made before that or with a layout lacking the
     * title view do nothing.
     */
    private void setVideoTitle(String title) {
        if (videoTitleText != null) {
            videoTitleText.setText(title);
        }
    }

    /**
     * The label is shown in the playlist panel's navigation bar, e.g. "3 / 10".
     */
    private void updateIndexLabel(String label) {
        if (navigationBarHolder != null) {
            navigationBarHolder.setSubtitle(label);
        }
    }

    /**
     * The play-from value is a "####"-separated string; the first two fields are kept and the
     * third is replaced, so "FromPlayList####12####3" with index 5 becomes
     * "FromPlayList####12####5". Fields after the third are dropped, and a value with fewer than
     * two fields is left as is.
     */
    private void updatePlayFromIndex(int index) {
        String[] parts = PremiumBoxApplication.getInstance().getPlayFrom().split("####");
        if (parts.length >= 2) {
            String playFrom = parts[0] + "####" + parts[1] + "####" + index;
            PremiumBoxApplication.getInstance().setPlayFrom(playFrom);
        }
    }
    //endregion


    //region INITIALIZATION
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The speed popup's width was computed from the old display width in showSpeedPopup, so an
        // open popup is closed on rotation instead of being left at the wrong size.
        super.onConfigurationChanged(newConfig);
        if (playbackSpeedPopup != null && playbackSpeedPopup.isShowing()) {
            playbackSpeedPopup.dismiss();
        }
        // The rotate icon depends on the current orientation, which has just changed.
        updateRotateIcon();
    }


    /**
     * Buttons of the speed panel: the default button sets 100 percent, and minus and plus move the
     * stored speed by 5 percentage points, so 1.00x becomes 0.95x or 1.05x.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_play_default_speed_value) {
            setSpeedPercent(100); // Reset to Default
        } else if (v.getId() == R.id.iv_minus_speed) {
            adjustSpeed(-5); // Decrease by 5%
        } else if (v.getId() == R.id.iv_plus_speed) {
            adjustSpeed(5); // Increase by 5%
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        // On Android 12 and later the window draws behind the system bars, and onApplyInsets pads
        // the controls to make room for them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Window window = getWindow();
            if (window != null) {
                window.setDecorFitsSystemWindows(false);
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.setSystemBarsBehavior(
                            WindowInsetsController.BEHAVIOR_DEFAULT);
                }
            }
        }
        // Both statics must point to this instance before initialize runs, because later steps use
        // appContext as context and cast it to Activity.
        appContext = this;
        instance = this;
        // Without an intent, or later with an empty item list, the screen returns to the launcher
        // screen instead of building a player.
        if (getIntent() == null) {
            startLauncherActivity();
            finish();
        } else {
            // A new list copy, so removals made here do not change the list held by
            // ContentItemUtils; the item objects themselves are shared.
            playlistItems = new ArrayList<>(ContentItemUtils.getInstance().getItems());
            if (playlistItems.size() > 0) {
                PremiumBoxApplication.getInstance().setPlayList(playlistItems);
                initialize();
            } else {
                startLauncherActivity();
                finish();
            }
        }
    }

    /**
     * The order matters: current_idx is reset first so initializePlayer does not adopt a stale
     * index, views are built before the player because initializePlayer uses playerView,
     * doubleTapOverlay, progressBar and settingsAdapter, and preferences are read before
     * initializePlayer applies repeat and shuffle.
     */
    private void initialize() {
        PrefsUtils.setInt(appContext, "PremiumBox", "current_idx", -1);
        registerActionReceiver();
        initViews();
        applyRepeatAndControls();
        initializePlayer();
        startInitialPlayback();
        setupPlaylistView();
        autoRotate = PrefsUtils.getBoolean2(getApplicationContext(), "PremiumBox", "play_rotate_mode", true);
        applyRotationMode();
    }

    /**
     * On Android 13 and later the receiver is registered as not exported; on older versions a
     * broadcast is delivered only from senders holding the named permission. A failed registration
     * is logged and the screen continues without it.
     */
    private void registerActionReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.selravik.box.player.finished");
            filter.addAction("com.selravik.box.rename.content");
            filter.addAction("com.selravik.box.contents.deleted");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(actionReceiver, filter, "com.selravik.box.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up and configures every view, adds the extra control buttons, and installs the scrub,
     * visibility, double-tap and insets listeners; it needs no player and runs before
     * initializePlayer.
     */
    private void initViews() {
        // Both header icons are wrapped in StateColorFilterDrawable; finishIcon is later set on
        // the navigation bar by resetNavigationBar.
        playlistIcon = new StateColorFilterDrawable(
                ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_playlist, getTheme()), null, null);
        finishIcon = new StateColorFilterDrawable(
                ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_finishing, getTheme()), null, null);
        rootLayout = findViewById(R.id.coordinatorLayout);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        playerView = findViewById(R.id.video_view);
        playPauseButton = findViewById(R.id.exo_play_pause);
        loadingView = findViewById(R.id.loading);
        playlistButton = findViewById(R.id.button_playlist);
        closeButton = findViewById(R.id.button_close);
        // The controller neither auto-shows nor hides on touch, so its visibility and timeout are
        // driven by this class through setControllerShowTimeoutMs and the callbacks below.
        playerView.setShowNextButton(true);
        playerView.setShowPreviousButton(true);
        playerView.setShowFastForwardButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowShuffleButton(false);
        playerView.setControllerHideOnTouch(false);
        playerView.setControllerAutoShow(false);
        ((DoubleTapPlayerView) playerView).setDoubleTapEnabled(false);
        audioArtView = findViewById(R.id.iv_audio_play_back);
        progressBar = playerView.findViewById(R.id.exo_progress);
        // Unplayed ad markers are fully transparent and played ones semi-transparent white.
        progressBar.setAdMarkerColor(Color.argb(0, 255, 255, 255));
        progressBar.setPlayedAdMarkerColor(Color.argb(152, 255, 255, 255));
        // Scrubbing pauses a playing player, seeks with CLOSEST_SYNC while the finger moves and
        // shows the delta from the starting position, then resumes on release if playback had been
        // running.
        progressBar.addListener(new TimeBar.OnScrubListener() {
            @Override
            public void onScrubMove(TimeBar timeBar, long position) {
                // onScrubSeek seeks only while seekPending is true; each seek clears it and the
                // next STATE_READY sets it again, so fast drags skip positions instead of queuing
                // seeks.
                onScrubSeek(position);
                scrubPosition = position;
            }

            @Override
            public void onScrubStart(TimeBar timeBar, long position) {
                if (player == null) {
                    return;
                }
                wasPlaying = player.isPlaying();
                if (wasPlaying) {
                    player.pause();
                }
                scrubPosition = position;
                seekDisplayed = false;
                scrubbing = true;
                seekPending = true;
                // A timeout of -1 keeps the controller on screen for the whole drag.
                playerView.setControllerShowTimeoutMs(-1);
                scrubBasePosition = player.getCurrentPosition();
                // CLOSEST_SYNC lets each drag seek land on a nearby sync frame, which keeps
                // seeking quick.
                player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
                onScrubSeek(position);
            }

            @Override
            public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                // Clears the delta text shown during the drag.
                playerView.setCustomErrorMessage(null);
                scrubbing = false;
                // The 3.5 s hide timeout is restored only when playback is resumed; a scrub
                // started while paused leaves the controller with no timeout.
                if (wasPlaying) {
                    wasPlaying = false;
                    playerView.setControllerShowTimeoutMs(3500);
                    if (player != null) {
                        player.setPlayWhenReady(true);
                    }
                }
            }
        });
        // The first play action is installed right away; when addPipAction fails with
        // IllegalStateException, no PiP button is created and the controls row gets none.
        if (PlayerUtils.supportsPip(this)) {
            pipParamsBuilder = PlaybackAdHelper.createPipParamsBuilder();
            if (addPipAction(R.drawable.ic_play_arrow_24dp, R.string.exo_controls_play_description, 1, 1)) {
                pipButton = new ImageButton(this, null, 0, R.style.ExoStyledControls_Button_Bottom);
                pipButton.setContentDescription(getString(R.string.button_crop));
                pipButton.setImageResource(R.drawable.ic_picture_in_picture_alt_24dp);
                pipButton.setOnClickListener(this::onPipClick);
            }
        }
        resizeMode = PrefsUtils.getInt2(appContext, "PremiumBox", "player_resize_mode", 0);
        resizeButton = new ImageButton(this, null, 0, R.style.ExoStyledControls_Button_Bottom);
        resizeButton.setId(2147483547);
        resizeButton.setContentDescription(getString(R.string.button_crop));
        playerView.setResizeMode(resizeMode);
        updateResizeIcon();
        resizeButton.setOnClickListener(this::onResizeClick);
        rotateButton = new ImageButton(this, null, 0, R.style.ExoStyledControls_Button_Bottom);
        rotateButton.setContentDescription(getString(R.string.button_rotate));
        updateRotateIcon();
        rotateButton.setOnClickListener(this::onRotateClick);
        titleContainer = playerView.findViewById(R.id.titleContainer);
        sleepTimerText = playerView.findViewById(R.id.tv_sleep_timer);
        PlayerUtils.dpToPx(14);
        getResources().getDimensionPixelOffset(R.dimen.exo_styled_bottom_bar_time_padding);
        videoTitleText = playerView.findViewById(R.id.tv_video_title);
        playlistContainer = findViewById(R.id.rlyt_playlist);
        playlistView = findViewById(R.id.rv_play_video);
        playlistButton.setOnClickListener(this::onPlaylistClick);
        closeButton.setOnClickListener(this::onCloseClick);
        LinearLayout navigationBar = playlistContainer.findViewById(R.id.navigation_bar);
        // The holder is kept null when the panel layout has no navigation bar.
        if (navigationBar == null) {
            navigationBarHolder = null;
        } else {
            // The bar uses the theme's accent color as its background.
            navigationBar.setBackground(
                    new ColorDrawable(appContext.getResources().getColor(ThemeColors.getAccentColor())));
            navigationBarHolder = new ItemViewHolder(navigationBar);
            navigationBarHolder.badgeView.setOnClickListener(this::onNavigationPlaylistClick);
            // Consume touches so they don't reach the player underneath
            navigationBarHolder.rootLayout.setOnTouchListener((v, event) -> true);
        }
        controlView = playerView.findViewById(R.id.exo_controller);
        // onApplyInsets pads and moves the controller parts around system bars and display
        // cutouts.
        controlView.setOnApplyWindowInsetsListener(this::onApplyInsets);
        // Replaces the control view's private trackNameProvider by reflection with a fresh
        // DefaultTrackNameProvider; if the field is missing or not accessible the error is logged
        // and the control view keeps its own provider.
        try {
            DefaultTrackNameProvider trackNameProvider = new DefaultTrackNameProvider(getResources());
            Field field = StyledPlayerControlView.class.getDeclaredField("trackNameProvider");
            field.setAccessible(true);
            field.set(controlView, trackNameProvider);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        playPauseButton.setOnClickListener(this::onPlayPauseClick);
        // The bottom bar swallows touches, as the navigation bar does, so taps on it do not reach
        // the gesture handling of the player view.
        findViewById(R.id.exo_bottom_bar).setOnTouchListener((v, event) -> true);
        playerListener = new PlayerEventListener();
        // Re-applies the controller's current brightness once at start before handing it to the
        // player view for swipe gestures.
        BrightnessController controller = new BrightnessController(this);
        brightnessVolumeController = controller;
        controller.setBrightness(controller.getBrightness());
        playerView.setBrightnessControl(brightnessVolumeController);
        // Rearranges the stock controls: the subtitle button is removed, and the settings and
        // shuffle buttons are taken out of the bar; settings is re-added at the end of a
        // scrollable row after PiP, resize and rotate, while shuffle remains reachable only from
        // the settings menu.
        LinearLayout basicControls = playerView.findViewById(R.id.exo_basic_controls);
        basicControls.removeView(basicControls.findViewById(R.id.exo_subtitle));
        // Creates settingsAdapter, which initializePlayer later needs through updateControlIcons.
        setupSettingsMenu();
        settingsButton = basicControls.findViewById(R.id.exo_settings);
        basicControls.removeView(settingsButton);
        settingsButton.setOnClickListener(this::onSettingsClick);
        shuffleButton = basicControls.findViewById(R.id.exo_shuffle);
        basicControls.removeView(shuffleButton);
        HorizontalScrollView controlsScroll = (HorizontalScrollView) getLayoutInflater()
                .inflate(R.layout.controls, null);
        ViewGroup controls = controlsScroll.findViewById(R.id.controls);
        basicControls.addView(controlsScroll);
        if (PlayerUtils.supportsPip(this)) {
            if (pipButton != null) {
                controls.addView(pipButton);
            }
        }
        controls.addView(resizeButton);
        controls.addView(rotateButton);
        controls.addView(settingsButton);
        // Scrolling the button row restarts the 3.5 s hide timeout while playing, so the
        // controller does not vanish mid-scroll.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            controlsScroll.setOnScrollChangeListener(
                    (v, scrollX, scrollY, oldScrollX, oldScrollY) -> keepControlsVisible());
        }
        // Tracks controller visibility in the static flags, switches immersive mode with it and
        // moves focus to play/pause for D-pad users.
        playerView.setControllerVisibilityListener(new StyledPlayerView.ControllerVisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                controllerShown = visibility == View.VISIBLE;
                controllerFullyVisible = playerView.isControllerFullyVisible();
                // After a tap-to-play the controller got the short 1166 ms timeout (see
                // onIsPlayingChanged); on the next visibility change the normal value returns:
                // 3500 ms while playing, or -1, never hiding, while paused.
                if (controllerTimeoutPending) {
                    controllerTimeoutPending = false;
                    if (player != null && player.isPlaying()) {
                        playerView.setControllerShowTimeoutMs(3500);
                    } else {
                        playerView.setControllerShowTimeoutMs(-1);
                    }
                }
                PlayerUtils.setImmersive(MediaPlayerActivity.this, playerView, visibility == View.VISIBLE);
                if (visibility == View.VISIBLE) {
                    findViewById(R.id.exo_play_pause).requestFocus();
                }
            }
        });
        doubleTapOverlay = findViewById(R.id.youtube_overlay);
        // Jump lengths for double-tap are stored as strings and parsed here; both default to 10
        // seconds.
        int forwardSeconds = Integer.parseInt(PrefsUtils.getString2(appContext, "PremiumBox", "BetweenReturnTime", "10"));
        int backwardSeconds = Integer.parseInt(PrefsUtils.getString2(appContext, "PremiumBox", "BetweenSendTime", "10"));
        doubleTapOverlay.setBackwardSeconds(backwardSeconds);
        doubleTapOverlay.setForwardSeconds(forwardSeconds);
        // Shows the overlay at full opacity when a jump animation starts, then fades it out over
        // 300 ms and hides it, restoring alpha 1 for the next jump.
        doubleTapOverlay.setOverlayListener(new YouTubeOverlay.OverlayListener() {
            @Override
            public void onAnimationStart() {
                doubleTapOverlay.setAlpha(1.0f);
                doubleTapOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd() {
                doubleTapOverlay.animate().alpha(0.0f).setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                doubleTapOverlay.setVisibility(View.GONE);
                                doubleTapOverlay.setAlpha(1.0f);
                            }
                        });
            }
        });
        // Builds the speed panel whose buttons and seek bar feed setSpeedPercent.
        setupSpeedControls();
        // Initial panel state follows the layout's visibility.
        playlistShown = playlistView.getVisibility() == View.VISIBLE;
        viewsPending = false;
    }

    /**
     * Builds four settings rows at fixed positions: 0 speed, 1 repeat, 2 shuffle, 3 sleep timer.
     * updateSettingsItems and onSettingsMenuSelected depend on this order.
     */
    private void setupSettingsMenu() {
        Drawable[] icons = new Drawable[4];
        String speedLabel = getResources().getString(R.string.label_play_speed);
        icons[0] = getResources().getDrawable(R.drawable.exo_styled_controls_speed);
        String repeatLabel = getResources().getString(R.string.string_repeat);
        icons[1] = getResources().getDrawable(R.drawable.ic_exo_player_repeat_all);
        String shuffleLabel = getResources().getString(R.string.string_shuffle);
        icons[2] = getResources().getDrawable(R.drawable.exo_styled_controls_shuffle_off);
        String[] labels = {speedLabel, repeatLabel, shuffleLabel,
                getResources().getString(R.string.label_play_sleep_timer)};
        icons[3] = getResources().getDrawable(R.drawable.ic_exo_player_timer);
        settingsAdapter = new SettingsAdapter(labels, icons);
        // Margin kept between the popup and the window edges.
        popupOffset = getResources().getDimensionPixelSize(R.dimen.exo_settings_offset);
        settingsList = (RecyclerView) LayoutInflater.from(appContext).inflate(R.layout.exo_styled_settings_list, null);
        settingsList.setAdapter(settingsAdapter);
        settingsList.setLayoutManager(new LinearLayoutManager(appContext));
        // A focusable popup that also closes on outside touches.
        settingsPopup = new PopupWindow(settingsList, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        settingsPopup.setOutsideTouchable(true);
        settingsPopup.setFocusable(true);
        // A transparent background, so only the list's own item backgrounds are drawn.
        settingsPopup.setBackgroundDrawable(new ColorDrawable(0));
        // Pairs the resource speed labels with speedOptions by position.
        speedAdapter = new SpeedAdapter(getResources().getStringArray(R.array.exo_controls_playback_speeds),
                speedOptions);
    }

    /**
     * Inflates the speed panel once; showSpeedPopup creates a new PopupWindow around this same
     * layout each time.
     */
    private void setupSpeedControls() {
        speedControlLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_playback_speed_control, null);
        speedValueText = speedControlLayout.findViewById(R.id.tv_play_speed_value);
        speedSeekBar = speedControlLayout.findViewById(R.id.sb_speed_progress);
        plusSpeedButton = speedControlLayout.findViewById(R.id.iv_plus_speed);
        minusSpeedButton = speedControlLayout.findViewById(R.id.iv_minus_speed);
        defaultSpeedButton = speedControlLayout.findViewById(R.id.iv_play_default_speed_value);
        plusSpeedButton.setOnClickListener(this);
        minusSpeedButton.setOnClickListener(this);
        defaultSpeedButton.setOnClickListener(this);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are applied; setSpeedPercent itself calls setProgress, which
                // reports fromUser false, so that path does not loop back here.
                if (fromUser) {
                    setSpeedPercent(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Progress is a percentage, so the bar spans up to 400, that is 4.00x; setSpeedPercent
        // keeps values at 1 or more.
        speedSeekBar.setMax(400);
    }

    /**
     * Applies system-bar insets to the controller; side insets become margin where they match the
     * display cutout and padding otherwise.
     */
    private WindowInsets onApplyInsets(View view, WindowInsets insets) {
        if (insets != null) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.S) {
                // On Android 12 and later, visible status bars while the controller is hidden
                // schedule hideSystemUi after 2.5 s; any other state cancels that pending hide.
                if (insets.isVisible(WindowInsets.Type.statusBars()) && !controllerShown) {
                    playerView.postDelayed(systemUiRunnable, 2500);
                } else {
                    playerView.removeCallbacks(systemUiRunnable);
                }
            }
            // Top and bottom bar insets are applied as padding on the controller view.
            view.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            int insetLeft = insets.getSystemWindowInsetLeft();
            int insetRight = insets.getSystemWindowInsetRight();
            int paddingLeft;
            int paddingRight;
            // Insets matching the display cutout are applied as margin, the rest as padding
            if (sdk >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                // Example: a landscape cutout with a left system inset of 80 and a safe cutout
                // inset of 80 gives the bottom bar an 80 px margin and no padding; a left inset of
                // 120 against a cutout inset of 0 gives 120 px padding and no margin.
                if (insets.getDisplayCutout().getSafeInsetLeft() == insetLeft) {
                    paddingLeft = 0;
                } else {
                    paddingLeft = insetLeft;
                    insetLeft = 0;
                }
                if (insets.getDisplayCutout().getSafeInsetRight() == insetRight) {
                    paddingRight = 0;
                } else {
                    paddingRight = insetRight;
                    insetRight = 0;
                }
            } else {
                paddingLeft = insetLeft;
                paddingRight = insetRight;
                insetLeft = 0;
                insetRight = 0;
            }
            // Margin moves the whole bottom bar clear of the cutout, while padding keeps its
            // background under the bars and only moves its contents.
            PlayerUtils.setMarginPadding(findViewById(R.id.exo_bottom_bar), insetLeft, 0, insetRight, 0,
                    paddingLeft, 0, paddingRight, 0);
            // The time bar, title, sleep-timer text and playlist panel take the full side insets
            // as padding; the panel also takes the top inset.
            findViewById(R.id.exo_progress)
                    .setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0);
            findViewById(R.id.titleContainer)
                    .setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0);
            findViewById(R.id.tv_sleep_timer)
                    .setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0);
            findViewById(R.id.rlyt_playlist)
                    .setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                            insets.getSystemWindowInsetRight(), 0);
            // The error text sits between the bars, with half of each inset as margin; a 48 px
            // status bar gives a 24 px top margin, and the bottom margin is the fixed resource
            // value plus half the bottom inset.
            PlayerUtils.setMargins(findViewById(R.id.exo_error_message), 0, insets.getSystemWindowInsetTop() / 2, 0,
                    getResources().getDimensionPixelSize(R.dimen.exo_error_message_margin_bottom)
                            + insets.getSystemWindowInsetBottom() / 2);
            // Consumed here so the controller's children do not apply the same insets again.
            insets.consumeSystemWindowInsets();
        }
        return insets;
    }

    /**
     * Checks controllerShown again when the delayed run happens, because the controller may have
     * been opened during the 2.5 s wait.
     */
    private void hideSystemUi() {
        if (playerView != null && !controllerShown) {
            PlayerUtils.setImmersive(this, playerView, false);
        }
    }

    /**
     * Reuses the running activity: the "KillPlayer" extra closes it, and anything else sets
     * playback mode 0 and passes the intent to handleIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        if (playlistView != null) {
            playlistShown = playlistView.getVisibility() == View.VISIBLE;
        } else {
            playlistShown = false;
        }
        // A null intent leaves the activity unchanged.
        if (intent != null) {
            boolean killPlayer = intent.getBooleanExtra("KillPlayer", false);
            if (killPlayer) {
                finish();
            } else {
                PremiumBoxApplication.getInstance().setPlaybackMode(0);
                handleIntent(intent);
            }
        }


    }

    /**
     * Activates the media session and starts, then binds, the background service; with background
     * playback off no service is started and no bind takes place.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (mediaSession != null) {
            mediaSession.setActive(true);
        }
        startPlaybackService();
        if (serviceIntent != null && serviceConnection != null) {
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Each cleanup step has its own try block so one failure does not skip the rest; the position
     * is saved before the player is released because savePlaybackState returns early once the
     * player is null.
     */
    @Override
    protected void onDestroy() {
        try {
            if (actionReceiver != null) {
                unregisterReceiver(actionReceiver);
                actionReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Save Playback Position
        try {
            savePlaybackState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Release All Player Resources
        try {
            releaseOnExit();
            sleepHandler.removeCallbacks(sleepTickRunnable);
            // The stored speed returns to 1.0 and the shared playback state, current item, mode
            // and play-from value are cleared, so the next session starts fresh.
            PrefsUtils.setFloat(appContext, "PremiumBox", "PlaySpeed", 1f);
            PremiumBoxApplication.getInstance().setPlaybackState(-1);
            PremiumBoxApplication.getInstance().setCurrentItem(null);
            PremiumBoxApplication.getInstance().setPlaybackMode(-1);
            PremiumBoxApplication.getInstance().setPlayFrom("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Seeking keys jump 10 s and show the offset from the first press of a run; the center keys
     * toggle playback; the play/pause media keys act on the player; volume and back keys are
     * handled separately.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_LEFT: // 왼쪽 방향
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_BUTTON_L2: {
                // Parsed as (controllerFullyVisible && key is not REWIND) || player == null: with
                // the controller open, D-pad left moves focus as usual, while the rewind media key
                // still seeks.
                if (controllerFullyVisible && keyCode != KeyEvent.KEYCODE_MEDIA_REWIND || player == null)
                    return super.onKeyDown(keyCode, event);
                playerView.removeCallbacks(playerView.hideRunnable);
                long pos = player.getCurrentPosition();
                // seekStart keeps the position of the first press while it is not -1, so the
                // overlay shows the running total: three presses from 60 s show "-30 s" with
                // position 0:30.
                if (playerView.seekStart == -1) {
                    playerView.seekStart = pos;
                }
                // Clamped at 0 so a press near the start seeks to the beginning instead of to a
                // negative time.
                pos -= 10 * 1000;
                if (pos < 0) pos = 0;// adjust it to the timeline position
                // PREVIOUS_SYNC moves to the sync frame at or before the target, so a backward
                // jump never ends up later than requested; the forward case below uses NEXT_SYNC
                // for the same reason.
                player.setSeekParameters(SeekParameters.PREVIOUS_SYNC);
                player.seekTo(pos);
                String seekTime = PlayerUtils.formatSeekDelta(pos - playerView.seekStart) + "\n" + PlayerUtils.formatPosition(pos);
                playerView.setCustomErrorMessage(seekTime);
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: // 오른쪽 방향
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_BUTTON_R2: {
                if (controllerFullyVisible && keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || player == null)
                    return super.onKeyDown(keyCode, event);
                playerView.removeCallbacks(playerView.hideRunnable);
                long pos = player.getCurrentPosition();
                if (playerView.seekStart == -1) {
                    playerView.seekStart = pos;
                }
                pos += 10 * 1000;
                long duration = player.getDuration();
                // When the duration is TIME_UNSET, the forward jump is not clamped.
                if (duration != C.TIME_UNSET) {
                    if (pos > duration) pos = duration;// if we exceed the duration, fast forward till the end of the timeline
                }
                player.setSeekParameters(SeekParameters.NEXT_SYNC);
                player.seekTo(pos);
                String seekTime = PlayerUtils.formatSeekDelta(pos - playerView.seekStart) + "\n" + PlayerUtils.formatPosition(pos);
                playerView.setCustomErrorMessage(seekTime);
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // The player view and audio manager go to the shared handler; a repeat count of 0
                // marks the first press of a held key.
                PlayerUtils.handleVolumeKey(this, audioManager, playerView, keyCode == KeyEvent.KEYCODE_VOLUME_UP, event.getRepeatCount() == 0, true);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_START:
                // 가운데 버튼이 눌렸을 때
                if (player != null && !controllerFullyVisible) { // 컨트롤러가 보여질 때는 이벤트를 처리하지 않음
                    // Toggles only when the controller is not fully visible; otherwise the key
                    // goes to the framework so the focused control receives the click.
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.play();
                    }
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (player == null) {
                    return super.onKeyDown(keyCode, event);
                }
                // PLAY and PAUSE act directly, while the play/pause and select keys toggle based
                // on isPlaying.
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    player.pause();
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    player.play();
                } else if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
                return true;

            // onBackPressedAction returns true only when it has finished the activity; in the
            // background-playback case it returns false and the activity stays alive behind the
            // launcher screen.
            case KeyEvent.KEYCODE_BACK:
                // Back 버튼 누를 때 동작
                if (onBackPressedAction())
                    return super.onKeyDown(keyCode, event);
                else
                    return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Settings may have been changed on another screen, so preferences are read again and pushed
     * to the player before the UI is synced.
     */
    @Override
    protected void onResume() {
        applyRepeatAndControls();
        // Shuffle is re-applied only when it differs, because applyShuffle builds a new order from
        // the current item.
        if (player != null && settingsAdapter != null) {
            applyRepeatMode();
            if (player.getShuffleModeEnabled() != shuffleEnabled) {
                applyShuffle();
            }
            updateSettingsItems();
        }
        super.onResume();
        // Runs after super.onResume so the service's saved index can be applied to a resumed
        // activity.
        onResumeSync();
    }

    /**
     * Undoes onStart: the session is deactivated and the service is unbound, but not stopped, so
     * background playback continues.
     */
    @Override
    protected void onStop() {
        if (mediaSession != null) {
            mediaSession.setActive(false);
        }
        if (serviceIntent != null && serviceConnection != null) {
            unbindService(serviceConnection);
        }
        super.onStop();
    }

    /**
     * A finishing activity releases the player and service here; otherwise, with background
     * playback on, the shared mode becomes 1, and with it off, a playing player is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            releaseOnExit();
        }
        if (!isFinishing() && PrefsUtils.getBoolean2(appContext, "PremiumBox", "PlayingBackground", true)) {
            PremiumBoxApplication.getInstance().setPlaybackMode(1);
        } else if (!isFinishing() && !PrefsUtils.getBoolean2(appContext, "PremiumBox", "PlayingBackground", true) && player.isPlaying()) {
            togglePlayback();
        }
    }

    /**
     * Losing focus publishes playback mode 1 when background playback is allowed and -1 when it is
     * not.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            if (PrefsUtils.getBoolean2(appContext, "PremiumBox", "PlayingBackground", true)) {
                PremiumBoxApplication.getInstance().setPlaybackMode(1);
            } else {
                PremiumBoxApplication.getInstance().setPlaybackMode(-1);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * Entering picture-in-picture hides the controller, resets zoom, uses a larger fixed subtitle
     * fraction and listens for the window's play and pause actions; leaving it restores the
     * subtitle size, removes the receiver and re-shows or hides the controls depending on
     * playback.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {

            playerView.hideController();
            resetSubtitleSize();
            playerView.setScale(1);
            // control_type 1 plays and 2 pauses, the values addPipAction puts into its
            // PendingIntents.
            pipControlReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null || !"media_control".equals(intent.getAction()) || player == null)
                        return;
                    switch (intent.getIntExtra("control_type", 0)) {
                        case 1:
                            player.play();
                            break;
                        case 2:
                            player.pause();
                            break;
                        default:
                            break;
                    }
                }
            };
            // Registered the same way as actionReceiver, not exported on Android 13 and later and
            // permission-guarded before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(pipControlReceiver, new IntentFilter("media_control"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(pipControlReceiver, new IntentFilter("media_control"), "com.selravik.box.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        } else {
            updateSubtitleSizeForOrientation();
            if (pipControlReceiver != null) {
                unregisterReceiver(pipControlReceiver);
                pipControlReceiver = null;
            }
            // Auto-show was turned off by enterPipMode and is turned back on for the full-screen
            // player.
            playerView.setControllerAutoShow(true);
            if (player != null) {
                if (player.isPlaying()) {
                    PlayerUtils.setImmersive(this, playerView, false);
                } else {
                    playerView.showController();
                }
            }
        }
    }
    //endregion


    //region MAIN PLAYBACK CORE
    private void handleIntent(Intent intent) {
        // Handles a new intent for the running activity; only play-from values equal to
        // "FromContent" or containing "FromPlayList" reload the playlist, while other values only
        // re-apply the rotation mode.
        if (intent == null) return;


        String playFrom = "";
        try {
            if (intent.getExtras() != null)
                playFrom = intent.getExtras().getString("PlayFrom");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (playFrom != null && !TextUtils.isEmpty(playFrom)) {
            autoRotate = PrefsUtils.getBoolean2(getApplicationContext(), "PremiumBox", "play_rotate_mode", true);
            applyRotationMode();
            // The value is stored in the application object before loading, because playItem reads
            // it to decide whether to update the playlist index.
            if (playFrom.equals("FromContent") ||
                    playFrom.contains("FromPlayList")) {
                PremiumBoxApplication.getInstance().setPlayFrom(playFrom);
                loadFromIntent(intent);
                setupPlaylistView();
            }
        }
    }

    /**
     * Each call attaches a fresh PlaylistAdapter, which reads playlistItems directly, so the list
     * is rebound after a reload.
     */
    private void setupPlaylistView() {
        playlistView.setLayoutManager(new LinearLayoutManager(appContext));
        playlistView.setItemAnimator(new DefaultItemAnimator());
        PlaylistAdapter adapter = playlistAdapter = new PlaylistAdapter();
        playlistView.setAdapter(adapter);
    }

    /**
     * Reads the start index ("PlayIdx", default 0) and play-from value from the launch intent,
     * seeks the already prepared player there, starts it, then runs playItem to update the shared
     * state and UI.
     */
    private void startInitialPlayback() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        try {
            currentIndex = intent.getIntExtra("PlayIdx", 0);
            String playFrom = intent.getStringExtra("PlayFrom");
            if (playFrom.equalsIgnoreCase("FromContent") || playFrom.contains("FromPlayList")) {
                PremiumBoxApplication.getInstance().setPlayFrom(playFrom);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PremiumBoxApplication.getInstance().setCurrentItem(null);
        try {
            // initializePlayer made the shuffle order before the index was known.
            applyShuffle();
            player.seekTo(currentIndex, -1L);
            player.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // playItem is called only for an index inside the list; an index outside it leaves the UI
        // without a selected item.
        if (currentIndex >= 0 && currentIndex < playlistItems.size()) {
            playItem(playlistItems.get(currentIndex));
        }
    }

    /**
     * A launch for the same playlist (same size and each pair isSameContent) keeps the running
     * player and only changes the item; a different playlist rebuilds the player from scratch.
     */
    private void loadFromIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int playIdx = intent.getIntExtra("PlayIdx", 0);
        ArrayList<ContentItemData> items = new ArrayList<>(ContentItemUtils.getInstance().getItems());
        if (isSamePlaylist(playlistItems, items)) {
            // Same playlist: keep the running player and just switch the item
            if (PrefsUtils.getInt2(appContext, "PremiumBox", "current_idx", -1) != -1) {
                // An index saved by other code in current_idx takes precedence over this
                // activity's own currentIndex.
                currentIndex = PrefsUtils.getInt2(appContext, "PremiumBox", "current_idx", -1);
            }
            // Choosing the item that is already current makes onItemStarted return to its saved
            // position.
            if (playIdx == currentIndex) {
                restorePosition = true;
            }
            // Saves the outgoing item's position before playIndex changes currentIndex.
            savePlaybackState();
            // The seek happens 300 ms later on seekHandler, but playIndex sets currentIndex
            // immediately, so the playItem call below already uses the new index.
            playIndex(playIdx, 0);
            // playIndex has just written the index to current_idx; it is cleared again so a later
            // resume does not treat it as new.
            PrefsUtils.setInt(appContext, "PremiumBox", "current_idx", -1);
            applyRepeatAndControls();
            playItem(playlistItems.get(currentIndex));
            return;
        }
        // A different playlist: the shared list and current item are replaced and initializePlayer
        // rebuilds the media items.
        PrefsUtils.setInt(appContext, "PremiumBox", "current_idx", -1);
        savePlaybackState();
        currentIndex = intent.getIntExtra("PlayIdx", 0);
        playlistItems = items;
        PremiumBoxApplication.getInstance().setPlayList(playlistItems);
        PremiumBoxApplication.getInstance().setCurrentItem(null);
        initializePlayer();
        applyRepeatAndControls();
        player.seekTo(currentIndex, -1L);
        player.play();
        playItem(playlistItems.get(currentIndex));
    }

    /**
     * Replaces the player's media list with one MediaItem per playlist entry, prepares it and
     * re-attaches every dependent piece: views, loudness enhancer, audio-effect session, listener,
     * repeat and shuffle modes, icons and the media session.
     */
    private void initializePlayer() {
        if (PrefsUtils.getInt2(appContext, "PremiumBox", "current_idx", -1) != -1) {
            currentIndex = PrefsUtils.getInt2(appContext, "PremiumBox", "current_idx", -1);
        }
        if (player != null) {
            player.removeListener(playerListener);
            player.clearMediaItems();
        }
        player = PlayerFactory.obtainPlayer();
        // The true flag lets the player handle audio focus itself.
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(1).setContentType(3).build();
        player.setAudioAttributes(attributes, true);
        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        for (int i = 0; i < playlistItems.size(); i++) {
            ContentItemData data = playlistItems.get(i);
            // The URI is the stream URL when one is set, otherwise the first path wrapped by
            // ImageDownloader.Scheme.FILE.wrap; when the content path is a valid URL, the first
            // path is used unwrapped instead.
            String uri = !TextUtils.isEmpty(data.getStreamUrl()) ? data.getStreamUrl()
                    : ImageDownloader.Scheme.FILE.wrap((String) data.getPathList().get(0));
            if (AppUtils.isValidUrl(data.getContentPath())) {
                uri = (String) data.getPathList().get(0);
            }
            // The tag carries the ContentItemData, which onMediaItemTransition reads back to
            // update the shared state.
            mediaItems.add(new MediaItem.Builder().setUri(uri).setTag(data).build());
        }
        player.addMediaItems(mediaItems);
        // Cached for the range checks in playIndex; removeDeletedItems refreshes it after
        // removals.
        itemCount = player.getMediaItemCount();
        doubleTapOverlay.setPlayer(player);
        playerView.setPlayer(player);
        playerView.setControllerShowTimeoutMs(-1);
        progressBar.setBufferedColor(872415231);
        updateResizeIcon();
        // The previous enhancer is released before one is created for the new audio session; a
        // failed creation is logged and leaves loudnessEnhancer on the released object.
        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
        }
        try {
            loudnessEnhancer = new LoudnessEnhancer(player.getAudioSessionId());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Lets the first STATE_READY set the time-bar key step for this playlist.
        preparing = true;
        // Announces the player's audio session to equalizer apps, which need an open session to
        // attach their effects.
        sendAudioEffectSession(true);
        ((DoubleTapPlayerView) playerView).setDoubleTapEnabled(true);
        player.setHandleAudioBecomingNoisy(true);
        player.addListener(playerListener);
        player.prepare();
        // Repeat and shuffle are applied after prepare using the current currentIndex.
        applyRepeatMode();
        applyShuffle();
        updateControlIcons();
        // Creates the media session only when none is active, so repeated calls keep the first
        // session.
        initializeMediaSession();
    }

    /**
     * Brings the UI in line with the saved index after a resume: a saved index of -1 means none
     * was recorded and currentIndex is used; otherwise the saved index becomes current, is
     * published to the application object and a "select.content" broadcast, and is then cleared.
     */
    private void onResumeSync() {
        try {
            int savedIndex = PrefsUtils.getInt2(appContext, "PremiumBox", "current_idx", -1);
            // Reading the item first makes an out-of-range index fail here, inside the try, before
            // anything is changed.
            ContentItemData data = this.playlistItems.get(savedIndex <= -1 ? currentIndex : savedIndex);
            // After a "finished" broadcast, a player that is not playing is restarted at that
            // index.
            if (!player.isPlaying() && pendingStart) {
                playIndex(savedIndex <= -1 ? currentIndex : savedIndex, 0);
                pendingStart = false;
            }
            player.addListener(playerListener);
            if (savedIndex >= 0) {
                updatePlayingItemUi(savedIndex);
                currentIndex = savedIndex;
                if (playlistItems != null && playlistItems.size() > currentIndex) {
                    PremiumBoxApplication.getInstance().setCurrentItem(playlistItems.get(currentIndex));
                    sendBroadcast(new Intent("com.selravik.box.select.content").setPackage("com.selravik.box"));
                    if (PremiumBoxApplication.getInstance().getPlayFrom().contains("FromPlayList")) {
                        updatePlayFromIndex(currentIndex);
                    }
                }
                PrefsUtils.setInt(appContext, "PremiumBox", "current_idx", -1);
            } else {
                updatePlayingItemUi(currentIndex);
            }
            String path = playlistItems.get(currentIndex).getContentPath();
            File file = new File(path);
            // Album art is shown for paths that are not URLs, are non-empty, are not present as
            // files and contain ".mp3" or "audio"; everything else hides it.
            if (!AppUtils.isValidUrl(path) && !TextUtils.isEmpty(path) && !file.exists()
                    && (path.contains(".mp3") || path.contains("audio"))) {
                showAudioArt();
            } else {
                hideAudioArt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the current item's position; an index past the end is first moved to the last item,
     * and -1 saves nothing.
     */
    private void savePlaybackState() {
        if (player == null) {
            return;
        }
        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        if (playlistItems != null && playlistItems.size() > 0) {
            // Example: with 5 items and currentIndex 7, the position is stored for index 4.
            if (currentIndex >= playlistItems.size()) {
                currentIndex = playlistItems.size() - 1;
            } else if (currentIndex == -1) {
                return;
            }
            ContentItemData data = playlistItems.get(currentIndex);
            savePlaybackPosition(currentIndex, position, duration);
        }
    }

    /**
     * Writes the position to the database by hid and into the item object; items with an empty hid
     * are not stored.
     */
    private void savePlaybackPosition(int index, long position, long duration) {
        if (index >= playlistItems.size()) {
            return;
        }
        // Positions near the end are stored as 0 so playback restarts from the beginning
        if (position < 0 || duration <= 5000 + position) {
            // Example: duration 60 000 and position 56 000 give 61 000 ≥ 60 000, so 0 is stored
            // and the item restarts from the beginning; position 50 000 is stored as is. A
            // duration of 0 always stores 0.
            position = 0;
        }
        String hid = playlistItems.get(index).getHid();
        if (!TextUtils.isEmpty(hid)) {
            DatabaseManager.getInstance(appContext).updatePlayBackTime(hid, position);
            playlistItems.get(index).setLastPosition(position);
        }
    }

    /**
     * Switches to a playlist index: out-of-range values are ignored, the player seek runs 300 ms
     * later on seekHandler, and current_idx and currentIndex are updated at once; the UI follows
     * when onMediaItemTransition calls playItem.
     */
    private void playIndex(int idx, int sec) {

        // itemCount is the player's media item count, so this also guards against a list and
        // player that differ in length.
        if (idx >= itemCount || idx < 0) return;

        try {
            seekHandler.postDelayed(() -> seekPlayerTo(idx), 300);
            PrefsUtils.setInt(getApplicationContext(), "PremiumBox", "current_idx", idx);
            // Items flagged as new trigger a broadcast so other screens can clear the flag for
            // this hid.
            if (playlistItems.get(idx).getNewFlag() == 1) {
                Intent intent = new Intent("com.selravik.box.refresh.new.flag");
                intent.setPackage("com.selravik.box");
                intent.putExtra("ContentHid", playlistItems.get(idx).getHid());
                sendBroadcast(intent);
            }
            currentIndex = idx;
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Makes the given item current: finds its index by hid, publishes it as the application's
     * current item and, for playlist launches, updates the play-from index, then refreshes the UI
     * and applies per-item start behavior through onItemStarted.
     */
    private void playItem(ContentItemData data) {
        int index = 0;
        // When no hid matches, index stays 0 and the first item is treated as current.
        for (int i = 0; i < playlistItems.size(); i++) {
            if (TextUtils.equals(data.getHid(), playlistItems.get(i).getHid())) {
                index = i;
                break;
            }
        }
        if (playlistItems.get(index).getNewFlag() == 1) {
            Intent intent = new Intent("com.selravik.box.refresh.new.flag");
            intent.setPackage("com.selravik.box");
            intent.putExtra("ContentHid", playlistItems.get(index).getHid());
            sendBroadcast(intent);
        }
        if (index >= 0) {
            if (playlistItems != null && playlistItems.size() > index) {
                PremiumBoxApplication.getInstance().setCurrentItem(playlistItems.get(index));
                if (PremiumBoxApplication.getInstance().getPlayFrom().contains("FromPlayList")) {
                    updatePlayFromIndex(index);
                }
            }
        }
        if (playlistItems != null && playlistItems.size() > index) {
            PremiumBoxApplication.getInstance().setCurrentItem(playlistItems.get(index));
            if (PremiumBoxApplication.getInstance().getPlayFrom().contains("FromPlayList")) {
                updatePlayFromIndex(index);
            }
            sendBroadcast(new Intent("com.selravik.box.select.content").setPackage("com.selravik.box"));
        }
        // Set before onItemStarted, which reads the item at currentIndex.
        currentIndex = index;
        updatePlayingItemUi(index);
        onItemStarted();
    }

    /**
     * Per-item start logic: the saved position is restored when the "FinishTimeMemo" preference is
     * on or restorePosition was requested, and the stored speed is re-applied.
     */
    private void onItemStarted() {
        ContentItemData data = playlistItems.get(currentIndex);
        if (PrefsUtils.getBoolean2(appContext, "PremiumBox", "FinishTimeMemo", false) || restorePosition) {
            float savedPosition = DatabaseManager.getInstance(appContext).getPlayBackTime(data.getHid());
            // Posted on the same handler with the same 300 ms delay as playIndex's index seek, so
            // it is queued behind that seek; a saved value of 0 is ignored by seekToSavedPosition.
            seekHandler.postDelayed(() -> seekToSavedPosition(savedPosition), 300);
            restorePosition = false;
        }
        if (data.getNewFlag() == 1) {
            Intent intent = new Intent("com.selravik.box.refresh.new.flag");
            intent.setPackage("com.selravik.box");
            intent.putExtra("ContentHid", data.getHid());
            sendBroadcast(intent);
        }
        // Re-applies the stored speed so each new item plays at the chosen rate.
        restoreSpeed();
    }

    /**
     * Refreshes title, position label and album art for an index; -1 means no current item and
     * changes nothing.
     */
    private void updatePlayingItemUi(int index) {
        if (index == -1) {
            return;
        }
        // Index 2 of a 10-item list is shown as "3 / 10".
        updateIndexLabel(index + 1 + " / " + itemCount);
        setVideoTitle(playlistItems.get(index).getTitle());
        String path = playlistItems.get(index).getContentPath();
        File file = new File(path);
        if (!AppUtils.isValidUrl(path) && !TextUtils.isEmpty(path) && !file.exists()
                && (path.contains(".mp3") || path.contains("audio"))) {
            showAudioArt();
        } else {
            hideAudioArt();
        }
        // The list is redrawn only while the panel is open; showPlaylistOverlay redraws it when
        // the panel opens.
        if (playlistShown) {
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies a rename to every item with this hid: the title changes and the media item is
     * rebuilt from the new path using the same URI rule as initializePlayer, then replaced at the
     * same index.
     */
    private void renameContent(String hid, String title, String path) {
        if (playlistItems != null && playlistItems.size() > 0) {
            for (int i = 0; i < playlistItems.size(); i++) {
                ContentItemData data = playlistItems.get(i);
                if (hid.equals(data.getHid())) {
                    data.setTitle(title);
                    String uri = !TextUtils.isEmpty(data.getStreamUrl()) ? data.getStreamUrl()
                            : ImageDownloader.Scheme.FILE.wrap(path);
                    if (AppUtils.isValidUrl(data.getContentPath())) {
                        uri = path;
                    }
                    // The new URI and tag take the same slot; the playing item keeps its position.
                    MediaItem item = new MediaItem.Builder().setUri(uri).setTag(data).build();
                    // Replace the media item in place
                    boolean isCurrent = i == player.getCurrentMediaItemIndex();
                    // The position is read before the replace so the current item can be sought
                    // back to it afterwards.
                    long position = player.getCurrentPosition();
                    player.replaceMediaItem(i, item);
                    if (isCurrent) {
                        player.seekTo(i, position);
                    }
                }
            }
            // The list is bound here if it has no adapter yet, otherwise redrawn.
            if (playlistAdapter == null) {
                setupPlaylistView();
            } else {
                playlistAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes deleted items from both the list and the player and picks what stays current: the
     * current item if it survives, otherwise the first survivor after it, wrapping to the start;
     * with no survivors the activity finishes.
     */
    private void removeDeletedItems(ArrayList<ContentItemData> deleted) {
        if (PrefsUtils.getInt2(appContext, "PremiumBox", "current_idx", -1) != -1) {
            currentIndex = PrefsUtils.getInt2(appContext, "PremiumBox", "current_idx", -1);
        }
        ContentItemData currentItem = null;
        ContentItemData nextItem = null;
        // Find the first item that stays, starting at the current one
        for (int i = currentIndex; i < playlistItems.size(); i++) {
            // Example: items A B C D with B current and B, C deleted gives D; after removal the
            // list is A D, B is gone, so D at index 1 becomes current.
            nextItem = playlistItems.get(i);
            boolean remains = true;
            for (int j = 0; j < deleted.size(); j++) {
                if (deleted.get(j).getHid().equals(nextItem.getHid())) {
                    remains = false;
                    break;
                }
            }
            if (remains) {
                break;
            }
            // Reaching the last item without a survivor clears nextItem so the wrap-around search
            // below runs.
            if (i == playlistItems.size() - 1) {
                nextItem = null;
            }
        }
        if (nextItem == null) {
            for (int i = 0; i < currentIndex; i++) {
                nextItem = playlistItems.get(i);
                boolean remains = true;
                for (int j = 0; j < deleted.size(); j++) {
                    if (deleted.get(j).getHid().equals(nextItem.getHid())) {
                        remains = false;
                        break;
                    }
                }
                if (remains) {
                    break;
                }
                if (i == currentIndex - 1) {
                    nextItem = null;
                }
            }
        }
        // Remembered before removal so its new index can be found afterwards.
        if (currentIndex >= 0) {
            currentItem = playlistItems.get(currentIndex);
        }
        for (int i = 0; i < playlistItems.size(); i++) {
            ContentItemData item = playlistItems.get(i);
            for (int j = 0; j < deleted.size(); j++) {
                if (deleted.get(j).getHid().equals(item.getHid())) {
                    // The list and the player lose the same index together, and i steps back so
                    // the item that moved into slot i is checked too.
                    playlistItems.remove(i);
                    player.removeMediaItem(i);
                    i--;
                    // Each deleted entry matches at most one playlist item because it is removed
                    // once matched.
                    deleted.remove(j);
                    break;
                }
            }
        }
        // No item survives anywhere in the list, so the player closes.
        if (nextItem == null) {
            ((Activity) appContext).finish();
            return;
        }
        if (currentItem != null) {
            currentIndex = playlistItems.indexOf(currentItem);
        } else {
            currentIndex = -1;
        }
        // itemCount must follow the shrunken player for playIndex's range checks.
        int count = itemCount = player.getMediaItemCount();
        if (currentIndex == -1) {
            // When the current item was deleted, a shuffling player gets a new random order sized
            // to the remaining items.
            if (shuffleEnabled) {
                player.setShuffleOrder(new ShuffleOrder.DefaultShuffleOrder(count));
            }
            currentIndex = playlistItems.indexOf(nextItem);
        }
        // The new index is published to the preference, the application object and a
        // "select.content" broadcast, as in playItem.
        PrefsUtils.setInt(getApplicationContext(), "PremiumBox", "current_idx", currentIndex);
        PremiumBoxApplication.getInstance().setCurrentItem(playlistItems.get(currentIndex));
        if (PremiumBoxApplication.getInstance().getPlayFrom().contains("FromPlayList")) {
            updatePlayFromIndex(currentIndex);
        }
        sendBroadcast(new Intent("com.selravik.box.select.content").setPackage("com.selravik.box"));
        if (playlistAdapter == null) {
            setupPlaylistView();
        } else {
            playlistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs from seekHandler 300 ms after playIndex; a seek to an index that no longer exists in
     * the timeline throws and is only logged.
     */
    private static void seekPlayerTo(int newIndex) {
        try {
            player.seekTo(newIndex, -1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeks within the current item; saved values of 0 or less, which savePlaybackPosition writes
     * for finished items, leave playback at the start.
     */
    private void seekToSavedPosition(float savePosition) {
        if (player != null && savePosition > 0) {
            player.seekTo(currentIndex, (long) savePosition);
        }
    }

    /**
     * Used by the sleep timer and onPause; unlike dispatchPlayPause it neither prepares nor
     * restarts an idle or ended player.
     */
    private void togglePlayback() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.play();
        }
    }

    /**
     * Handles the on-screen play/pause button: it pauses when the player is active and set to
     * play, otherwise it plays and marks dispatchPlayPending so onIsPlayingChanged uses the short
     * hide timeout.
     */
    private void dispatchPlayPause() {
        if (player == null) {
            return;
        }
        int playbackState = player.getPlaybackState();
        String methodName;
        // An idle or ended player always counts as paused, so the button starts it even if
        // playWhenReady is still true.
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED && player.getPlayWhenReady()) {
            methodName = "dispatchPause";
        } else {
            dispatchPlayPending = true;
            methodName = "dispatchPlay";
        }
        if (methodName.equals("dispatchPause")) {
            Util.handlePauseButtonAction(player);
        } else {
            // Util.handlePlayButtonAction prepares an idle player and seeks an ended one to its
            // default position before playing.
            Util.handlePlayButtonAction(player);
        }
    }

    /**
     * Stops the background service and then releases the player; used when the activity finishes.
     */
    private void releaseOnExit() {
        stopPlaybackService();
        releasePlayer();
    }

    /**
     * Tears the player down in an order that matters: the effect session is closed while the
     * player can still report its audio session id, and the listener is removed before release so
     * no callback reaches this activity afterwards.
     */
    public void releasePlayer() {
        if (player != null) {
            sendAudioEffectSession(false);
            if (mediaSession != null) {
                mediaSession.release();
            }
            if (player.isPlaying()) {
                wasPlaying = true;
            }
            player.removeListener(playerListener);
            player.clearMediaItems();
            player.release();
            // The static reference is cleared so other code sees no player, and PlayerFactory is
            // told to drop its instance.
            player = null;
            PlayerFactory.releasePlayer();
        }
    }

    /**
     * Broadcasts the opening or closing of the player's audio session for equalizer apps; only the
     * opening carries a content type. It reads the id from player, so it needs a live player.
     */
    void sendAudioEffectSession(boolean open) {
        Intent effectIntent = new Intent(open
                ? android.media.audiofx.AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION
                : android.media.audiofx.AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);

        effectIntent.putExtra(android.media.audiofx.AudioEffect.EXTRA_AUDIO_SESSION, player.getAudioSessionId());
        effectIntent.putExtra(android.media.audiofx.AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());

        if (open) {
            effectIntent.putExtra(android.media.audiofx.AudioEffect.EXTRA_CONTENT_TYPE, android.media.audiofx.AudioEffect.CONTENT_TYPE_MOVIE);
        }

        // A SecurityException from the broadcast is logged and playback continues without it.
        try {
            sendBroadcast(effectIntent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts PlaybackService once per activity and only when background playback is enabled; on
     * Android 8 and later it is started as a foreground service from the application context.
     */
    private void startPlaybackService() {
        if (!PrefsUtils.getBoolean2(appContext, "PremiumBox", "PlayingBackground", true)) {
            return;
        }
        // A non-null serviceIntent means the service was already started by this instance.
        if (serviceIntent != null) {
            return;
        }
        serviceIntent = new Intent(this, PlaybackService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PremiumBoxApplication.getInstance().startForegroundService(serviceIntent);
        } else {
            PremiumBoxApplication.getInstance().startService(serviceIntent);
        }
    }

    /**
     * Stops the service whether or not this instance started it.
     */
    private void stopPlaybackService() {
        Intent intent = new Intent();
        intent.setClass(this, PlaybackService.class);
        stopService(intent);
    }

    /**
     * Returns to the screen that launched playback: the playlist detail screen when the play-from
     * value contains "FromPlayList", otherwise the main screen.
     */
    public void startLauncherActivity() {
        if (PremiumBoxApplication.getInstance().getPlayFrom().contains("FromPlayList")) {
            Intent intent = new Intent();
            intent.setClass(appContext, PlaylistDetailActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(appContext, MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Shared by the back key and the close button: the position is saved, the timer popup closes
     * and the playlist panel is hidden on the next loop pass; with background playback on, mode 1
     * is set and the launcher screen opens over a still-running player.
     */
    private boolean onBackPressedAction() {
        savePlaybackState();
        dismissSleepTimerPopup();
        seekHandler.post(this::hidePlaylistPanel);
        // Returns false here because the activity and player stay alive; the finishing path below
        // returns true.
        if (PrefsUtils.getBoolean2(appContext, "PremiumBox", "PlayingBackground", true)) {
            ((PremiumBoxApplication) getApplicationContext()).setPlaybackMode(1);
            startLauncherActivity();
            return false;
        }
        startLauncherActivity();
        ((Activity) appContext).finish();
        return true;
    }

    /**
     * Two items match when hid and path list are equal and their net paths are both empty or equal
     * non-empty strings, so an item that gained or lost that value counts as different.
     */
    private boolean isSameContent(ContentItemData first, ContentItemData second) {
        if (!first.getHid().equals(second.getHid())) {
            return false;
        }
        if (!first.getPathList().equals(second.getPathList())) {
            return false;
        }
        String firstSubtitle = first.getNetPath();
        String secondSubtitle = second.getNetPath();
        if (TextUtils.isEmpty(firstSubtitle) && TextUtils.isEmpty(secondSubtitle)) {
            return true;
        }
        return !TextUtils.isEmpty(firstSubtitle) && !TextUtils.isEmpty(secondSubtitle)
                && firstSubtitle.equals(secondSubtitle);
    }

    /**
     * Requires equal non-zero sizes and a match at every position; a null or empty list is never
     * the same, so loadFromIntent then rebuilds the player.
     */
    private boolean isSamePlaylist(ArrayList<ContentItemData> first, ArrayList<ContentItemData> second) {
        if (first != null && first.size() > 0 && second != null && second.size() > 0 && first.size() == second.size()) {
            for (int i = 0; i < first.size(); i++) {
                if (!isSameContent(first.get(i), second.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    //endregion

    //region SETTINGS SUBMENU
    private void applyRepeatAndControls() {
        // Reads repeat, shuffle and gesture preferences into fields and the player view; the
        // player itself is updated separately by applyRepeatMode and applyShuffle.
        repeatMode = PrefsUtils.getInt2(appContext, "PremiumBox", "play_repeat_mode", 1);
        shuffleEnabled = PrefsUtils.getBoolean2(appContext, "PremiumBox", "PlayShuffle", false);
        if (playerView != null) {
            // Vertical swipe: 0 = none, 1 = brightness, 2 = volume, 3 = both
            int upDown = PrefsUtils.getInt2(appContext, "PremiumBox", "UpDown", 2);
            switch (upDown) {
                case 0:
                    playerView.setEnableControlBrightness(false);
                    playerView.setEnableControlVolume(false);
                    break;
                case 1:
                    playerView.setEnableControlBrightness(true);
                    playerView.setEnableControlVolume(false);
                    break;
                case 2:
                    playerView.setEnableControlBrightness(false);
                    playerView.setEnableControlVolume(true);
                    break;
                case 3:
                    playerView.setEnableControlBrightness(true);
                    playerView.setEnableControlVolume(true);
                    break;
                default:
                    break;
            }
        }
        // Horizontal gesture: 0 = none, 1 = swipe seek, 2 = double-tap jump
        int leftRight = PrefsUtils.getInt2(appContext, "PremiumBox", "LeftRight", 2);
        // Swipe seek and double-tap jump are exclusive: value 1 enables only the first, 2 only the
        // second, and 0 neither.
        switch (leftRight) {
            case 0:
                playerView.setSeekEnabled(false);
                doubleTapOverlay.setEnableJump(false);
                break;
            case 1:
                playerView.setSeekEnabled(true);
                doubleTapOverlay.setEnableJump(false);
                break;
            case 2:
                playerView.setSeekEnabled(false);
                doubleTapOverlay.setEnableJump(true);
                break;
            default:
                break;
        }
    }

    /**
     * Maps the app repeat value to the player and writes it back to the preference; app values 0
     * and 1 both turn repeat off.
     */
    private void applyRepeatMode() {
        switch (repeatMode) {
            case 0:
            case 1:
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
                break;
            case 2:
                player.setRepeatMode(Player.REPEAT_MODE_ALL);
                break;
            case 3:
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
                break;
            default:
                break;
        }
        PrefsUtils.setInt(appContext, "PremiumBox", "play_repeat_mode", repeatMode);
        // Restarts the controller's hide timeout while playing, since the change came from a
        // control.
        keepControlsVisible();
    }

    /**
     * Writes the flag to the preference and the player; when enabled, the order from
     * AppUtils.permutationStartingWith(itemCount, currentIndex) is copied into an int array and
     * set as the player's shuffle order with random seed 0.
     */
    private void applyShuffle() {
        PrefsUtils.setBoolean(appContext, "PremiumBox", "PlayShuffle", shuffleEnabled);
        player.setShuffleModeEnabled(shuffleEnabled);
        if (shuffleEnabled) {
            ArrayList<Integer> order = AppUtils.permutationStartingWith(itemCount, currentIndex);
            int[] indices = new int[order.size()];
            for (int i = 0; i < order.size(); i++) {
                indices[i] = order.get(i).intValue();
            }
            player.setShuffleOrder(new ShuffleOrder.DefaultShuffleOrder(indices, 0L));
        }
    }

    /**
     * Acts on a settings row by position: repeat cycles, shuffle toggles, and speed and sleep
     * timer open their own popups and close the menu; repeat and shuffle leave the menu open so
     * the new icon is seen.
     */
    private void onSettingsMenuSelected(int position) {
        switch (position) {
            case 1: // Repeat
                // Cycles 1 → 2 → 3 → 1; going from 3 gives 0, which is replaced by 1, so 0 is
                // never chosen from the menu.
                repeatMode = (repeatMode + 1) % 4;
                if (repeatMode == 0) {
                    repeatMode = 1;
                }
                applyRepeatMode();
                updateSettingsItems();
                break;
            case 2: // Shuffle
                shuffleEnabled = !shuffleEnabled;
                applyShuffle();
                updateSettingsItems();
                break;
            case 3: // Sleep Timer
                showSleepTimerPopup();
                settingsPopup.dismiss();
                break;
            case 0: // Playback Speed
                showSpeedPopup();
                settingsPopup.dismiss();
                break;
            default:
                settingsPopup.dismiss();
                break;
        }
    }

    /**
     * Binds the adapter, sizes the popup to its content, then re-shows it anchored below the
     * button and aligned to the right edge.
     */
    private void showSettingsPopup(RecyclerView.Adapter<?> adapter, View anchor) {
        settingsList.setAdapter(adapter);
        resizeSettingsPopup();
        settingsPopup.dismiss();
        // Example: decor width 1080, popup width 600 and offset 16 give an x offset of 464 from
        // the anchor.
        int xOffset = getWindow().getDecorView().getWidth() - settingsPopup.getWidth() - popupOffset;
        settingsPopup.getHeight();
        settingsPopup.showAsDropDown(anchor, xOffset, 0);
    }

    /**
     * Hides the controller and shows the speed panel at the bottom center, in a new window each
     * time, with width equal to the display width minus 80 px in portrait or 400 px in landscape;
     * a 1080 px portrait display gives 1000 px.
     */
    private void showSpeedPopup() {
        playerView.hideController();
        if (playbackSpeedPopup != null) {
            playbackSpeedPopup.dismiss();
            playbackSpeedPopup = null;
        }
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int margin = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 80 : 400;
        int width = size.x - margin;
        playbackSpeedPopup = new PopupWindow(speedControlLayout, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        playbackSpeedPopup.update();
        playbackSpeedPopup.setOutsideTouchable(true);
        playbackSpeedPopup.setFocusable(true);
        playbackSpeedPopup.setBackgroundDrawable(new ColorDrawable(0));
        if (!playbackSpeedPopup.isShowing()) {
            if (playerView != null) {
                playbackSpeedPopup.showAtLocation(playerView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    }

    /**
     * Measures the list without limits, then caps width and height at the decor size minus twice
     * popupOffset, so long lists scroll inside the popup.
     */
    private void resizeSettingsPopup() {
        settingsList.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int maxWidth = getWindow().getDecorView().getWidth() - popupOffset * 2;
        int width = Math.min(settingsList.getMeasuredWidth(), maxWidth);
        settingsPopup.setWidth(width);

        int maxHeight = getWindow().getDecorView().getHeight() - popupOffset * 2;
        int height = Math.min(maxHeight, settingsList.getMeasuredHeight());
        settingsPopup.setHeight(height);
    }

    /**
     * Opens the time picker at the bottom center, using the parent activity as context when this
     * one is embedded, with this activity as the listener for onTimeSet and onCancel.
     */
    private void showSleepTimerPopup() {
        if (sleepTimerPopup != null) {
            sleepTimerPopup.dismiss();
            sleepTimerPopup = null;
        }
        // The third argument is 1 while a timer runs and 0 otherwise.
        TimePickerPopup timePickerPopup = new TimePickerPopup(
                getParent() == null ? this : getParent(),
                this,
                sleepTimerActive ? 1 : 0,
                getString(R.string.label_play_sleep_timer),
                86400
        );
        sleepTimerPopup = timePickerPopup;
        timePickerPopup.update();
        if (!sleepTimerPopup.isShowing()) {
            if (playerView != null) {
                sleepTimerPopup.showAtLocation(playerView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    }

    /**
     * Converts the stored speed to a percent, e.g. 1.25 to 125, and applies it through
     * setSpeedPercent.
     */
    private void restoreSpeed() {
        setSpeedPercent(Math.round(PrefsUtils.getFloat2(appContext, "PremiumBox", "PlaySpeed", 1.0f) * 100.0f));
    }

    /**
     * Steps from the stored speed and clamps to 1..400 percent, so 3.98x plus 5 gives 403, which
     * becomes 400 (4.00x).
     */
    private void adjustSpeed(int delta) {
        int percent = Math.round(PrefsUtils.getFloat2(appContext, "PremiumBox", "PlaySpeed", 1.0f) * 100.0f) + delta;
        if (percent > 400) {
            percent = 400;
        }
        setSpeedPercent(percent < 1 ? 1 : percent);
    }

    @SuppressLint("SetTextI18n")
    private void setSpeedPercent(int percent) {
        // Zero or negative percentages become 1, i.e. 0.01x.
        if (percent <= 0) {
            percent = 1;
        }
        // Updates the seek bar, player, label and preference together; the preference is what
        // updateSpeedSubText, adjustSpeed and restoreSpeed read later.
        speedSeekBar.setProgress(percent);
        float speed = percent / 100.0f;
        player.setPlaybackSpeed(speed);
        speedValueText.setText(String.format("%.2f x", Float.valueOf(speed)));
        PrefsUtils.setFloat(appContext, "PremiumBox", "PlaySpeed", speed);
    }
    //endregion

    //region  UI BUTTON FEATURES
    private void onRotateClick(View view) {
        // Toggles between sensor rotation and a lock on the current orientation; applyRotationMode
        // updates the icon, orientation and preference.
        autoRotate = !autoRotate;
        applyRotationMode();   // 실제 방향/언락 적용
    }

    /**
     * Opens the playlist panel and hides the controller so the two do not overlap.
     */
    private void onPlaylistClick(View view) {
        showPlaylistOverlay();
        playerView.hideController();
    }

    private void onPipClick(View view) {
        enterPipMode();
    }

    private void onSettingsClick(View view) {
        showSettingsPopup(settingsAdapter, settingsButton);
    }

    /**
     * Cycles FIT → ZOOM → FILL → FIT, with any other mode returning to FIT, after resetting pinch
     * zoom to 1 and naming the new mode in an overlay.
     */
    private void onResizeClick(View view) {
        playerView.setScale(1);
        int resizeMode = playerView.getResizeMode();
        switch (resizeMode) {
            case AspectRatioFrameLayout.RESIZE_MODE_FIT:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                PlayerUtils.showOverlayText(playerView, getString(R.string.video_resize_crop));
                break;
            case AspectRatioFrameLayout.RESIZE_MODE_ZOOM:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                PlayerUtils.showOverlayText(playerView, getString(R.string.video_resize_fill));
                break;
            default:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                PlayerUtils.showOverlayText(playerView, getString(R.string.video_resize_fit));
                break;
        }
        updateResizeIcon();
        keepControlsVisible();
    }

    /**
     * The icon reflects the current mode: FIT, ZOOM, and everything else.
     */
    private void updateResizeIcon() {
        switch (playerView.getResizeMode()) {
            case AspectRatioFrameLayout.RESIZE_MODE_FIT:
                resizeButton.setImageResource(R.drawable.ic_aspect_ratio_24dp);
                break;
            case AspectRatioFrameLayout.RESIZE_MODE_ZOOM:
                resizeButton.setImageResource(R.drawable.ic_fullscreen_24dp);
                break;
            default:
                resizeButton.setImageResource(R.drawable.ic_fit_screen_24dp);
                break;
        }
    }

    /**
     * Brings every icon and settings row into line with the current fields after the player is
     * rebuilt.
     */
    private void updateControlIcons() {
        updateRotateIcon();
        updateResizeIcon();
        updateSpeedSubText();
        updateSettingsItems();
    }

    /**
     * Picks the icon from three inputs (app lock on or off, system auto-rotate, current
     * orientation), requests SENSOR when unlocked or the sensor variant of the current orientation
     * when locked, and stores the choice.
     */
    private void applyRotationMode() {
        if (rotateButton == null) {
            return;
        }
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean systemAutoRotate = false;
        try {
            if (Settings.System.getInt(getContentResolver(), "accelerometer_rotation") == 1) {
                systemAutoRotate = true;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if (autoRotate) {
            if (systemAutoRotate) {
                rotateButton.setImageResource(R.drawable.ic_screen_rotation_24dp);
            } else if (portrait) {
                rotateButton.setImageResource(R.drawable.ic_screen_portrait_24dp);
            } else {
                rotateButton.setImageResource(R.drawable.ic_screen_landscape_24dp);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            // Locked: the activity keeps its present orientation family, and the sensor may still
            // flip it between its two opposite directions.
            if (systemAutoRotate) {
                rotateButton.setImageResource(R.drawable.ic_screen_lock_rotation_24dp);
            } else if (portrait) {
                rotateButton.setImageResource(R.drawable.ic_screen_lock_portrait_24dp);
            } else {
                rotateButton.setImageResource(R.drawable.ic_screen_lock_landscape_24dp);
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
        // Persisted so handleIntent and later launches restore the same mode.
        PrefsUtils.setBoolean(getApplicationContext(), "PremiumBox", "play_rotate_mode", autoRotate);
    }

    /**
     * Chooses the same icon as applyRotationMode but does not change orientation or preferences;
     * called after configuration changes.
     */
    private void updateRotateIcon() {
        if (rotateButton == null) {
            return;
        }
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean systemAutoRotate = false;
        try {
            if (Settings.System.getInt(getContentResolver(), "accelerometer_rotation") == 1) {
                systemAutoRotate = true;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if (!autoRotate) {
            if (systemAutoRotate) {
                rotateButton.setImageResource(R.drawable.ic_screen_lock_rotation_24dp);
            } else if (portrait) {
                rotateButton.setImageResource(R.drawable.ic_screen_lock_portrait_24dp);
            } else {
                rotateButton.setImageResource(R.drawable.ic_screen_lock_landscape_24dp);
            }
        } else if (systemAutoRotate) {
            rotateButton.setImageResource(R.drawable.ic_screen_rotation_24dp);
        } else if (portrait) {
            rotateButton.setImageResource(R.drawable.ic_screen_portrait_24dp);
        } else {
            rotateButton.setImageResource(R.drawable.ic_screen_landscape_24dp);
        }
    }

    /**
     * Enters picture-in-picture when the app-op allows it; otherwise it opens the system PiP
     * settings for this package if any activity can handle that request, and returns.
     */
    private void enterPipMode() {
        if (((AppOpsManager) getSystemService(Context.APP_OPS_SERVICE))
                .checkOpNoThrow("android:picture_in_picture", android.os.Process.myUid(), getPackageName())
                != AppOpsManager.MODE_ALLOWED) {
            Intent intent = new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS",
                    Uri.fromParts("package", getPackageName(), null));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
            return;
        }
        // With no player, nothing is shown in the small window, so the request is skipped.
        if (player == null) {
            return;
        }
        // The controller stays hidden in the PiP window; onPictureInPictureModeChanged turns
        // auto-show back on when leaving.
        playerView.setControllerAutoShow(false);
        playerView.hideController();
        Format videoFormat = player.getVideoFormat();
        if (videoFormat != null) {
            // Fixes the surface buffer to the video's own size for the small window.
            View videoSurfaceView = playerView.getVideoSurfaceView();
            if (videoSurfaceView instanceof SurfaceView) {
                ((SurfaceView) videoSurfaceView).getHolder().setFixedSize(videoFormat.width, videoFormat.height);
            }
            Rational rational = PlayerUtils.getVideoAspectRatio(videoFormat);
            // On Android 13 and later, on devices with expanded PiP, a ratio outside the allowed
            // range is also offered as the expanded ratio; a 2.4:1 video then gets 2.4 expanded
            // and 2.39 clamped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && getPackageManager().hasSystemFeature("android.software.expanded_picture_in_picture")
                    && (rational.floatValue() > maxAspectRatio.floatValue()
                    || rational.floatValue() < minAspectRatio.floatValue())) {
                ((PictureInPictureParams.Builder) pipParamsBuilder).setExpandedAspectRatio(rational);
            }
            // Clamp to the aspect ratio range PiP accepts
            if (rational.floatValue() > maxAspectRatio.floatValue()) {
                rational = maxAspectRatio;
            } else if (rational.floatValue() < minAspectRatio.floatValue()) {
                rational = minAspectRatio;
            }
            ((PictureInPictureParams.Builder) pipParamsBuilder).setAspectRatio(rational);
        }
        // With no video format known, the params keep their previous aspect ratio.
        enterPictureInPictureMode(((PictureInPictureParams.Builder) pipParamsBuilder).build());
    }

    private void onPlayPauseClick(View view) {
        dispatchPlayPause();
    }

    private void onCloseClick(View view) {
        onBackPressedAction();
    }

    private void onNavigationPlaylistClick(View view) {
        hidePlaylistPanel();
    }

    /**
     * Opens the playlist panel over the player, hiding the title and album art, and scrolls so the
     * current item is visible.
     */
    private void showPlaylistOverlay() {
        playlistShown = true;
        if (titleContainer != null) {
            titleContainer.setVisibility(View.GONE);
        }
        audioArtView.setVisibility(View.GONE);
        playlistContainer.setVisibility(View.VISIBLE);
        if (playlistAdapter != null) {
            playlistAdapter.notifyDataSetChanged();
        }
        // Scrolls when the current index is at or past the last fully laid-out row or at or before
        // the first one, so an item already in the middle does not move.
        LinearLayoutManager layoutManager = (LinearLayoutManager) playlistView.getLayoutManager();
        if (currentIndex >= layoutManager.findLastVisibleItemPosition()) {
            playlistView.smoothScrollToPosition(currentIndex);
        }
        if (currentIndex <= layoutManager.findFirstVisibleItemPosition()) {
            playlistView.smoothScrollToPosition(currentIndex);
        }
        resetNavigationBar();
    }

    /**
     * Sets the flag before the UI refresh so updatePlayingItemUi does not redraw the hidden list;
     * INVISIBLE keeps the panel's layout in place.
     */
    private void hidePlaylistPanel() {
        playlistShown = false;
        if (titleContainer != null) {
            titleContainer.setVisibility(View.VISIBLE);
        }
        updatePlayingItemUi(currentIndex);
        playlistContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Uses navigationBarHolder without a null check.
     */
    private void resetNavigationBar() {
        navigationBarHolder.badgeView.setImageDrawable(finishIcon);
    }

    private void showAudioArt() {
        audioArtView.setVisibility(View.VISIBLE);
    }

    private void hideAudioArt() {
        audioArtView.setVisibility(View.GONE);
    }
    //endregion

    //region MEDIA SESSION
    private MediaSessionCompat mediaSession = null;
    /**
     * The connector forwards the session's transport commands to the player.
     */
    private MediaSessionConnector mediaSessionConnector = null;

    /**
     * Creates a media session bound to the current player so system and hardware media controls
     * reach it; an active session is reused even after the player has been replaced.
     */
    private void initializeMediaSession() {
        if (mediaSession != null && mediaSession.isActive()) {
            return;
        }
        mediaSession = new MediaSessionCompat(this, getPackageName());
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        mediaSessionConnector.setPlayer(player);
        // Bitmask of playback actions exposed to media controllers, passed as a literal.
        mediaSessionConnector.setEnabledPlaybackActions(2360143L);
        // Queue entries carry fixed title and subtitle strings, with only the description naming
        // the window index.
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                return new MediaDescriptionCompat.Builder().setTitle("MediaDescription title")
                        .setDescription("MediaDescription description for " + windowIndex)
                        .setSubtitle("MediaDescription subtitle").build();
            }
        });
        // onStart and onStop switch this flag as the activity becomes visible or hidden.
        mediaSession.setActive(true);
    }
    //endregion

    //region CALLBACKS
    @SuppressLint("HandlerLeak")
    private final Handler seekHandler = new Handler() {
        // Messages sent to seekHandler are ignored; it is used only to post runnables, such as
        // delayed index seeks, saved-position seeks and hiding the playlist panel.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
            }
        }
    };

    /**
     * Receives player events; most callbacks only call the interface default, and the ones with
     * bodies update the UI, the shared playback state and saved positions.
     */
    private class PlayerEventListener implements Player.Listener {
        @Override
        public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
            Player.Listener.super.onAudioAttributesChanged(audioAttributes);
        }

        /**
         * A new audio session needs a new loudness enhancer and a fresh announcement to equalizer
         * apps, since both are tied to the session id.
         */
        @Override
        public void onAudioSessionIdChanged(int id) {
            if (loudnessEnhancer != null) {
                loudnessEnhancer.release();
            }

            try {
                loudnessEnhancer = new LoudnessEnhancer(id);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            sendAudioEffectSession(true);
        }

        @Override
        public void onAvailableCommandsChanged(Player.Commands availableCommands) {
            Player.Listener.super.onAvailableCommandsChanged(availableCommands);
        }

        @Override
        public void onCues(@NonNull CueGroup cueGroup) {
            Player.Listener.super.onCues(cueGroup);
        }

        @Override
        public void onDeviceInfoChanged(@NonNull DeviceInfo deviceInfo) {
            Player.Listener.super.onDeviceInfoChanged(deviceInfo);
        }

        @Override
        public void onDeviceVolumeChanged(int volume, boolean muted) {
            Player.Listener.super.onDeviceVolumeChanged(volume, muted);
        }


        /**
         * Refreshes the repeat and shuffle rows when either mode changes, and the speed row's
         * subtext when playback parameters change.
         */
        @Override
        public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
            if (events.contains(Player.EVENT_REPEAT_MODE_CHANGED) || events.contains(Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED)) {
                updateSettingsItems();
            }
            if (events.contains(Player.EVENT_PLAYBACK_PARAMETERS_CHANGED)) {
                updateSpeedSubText();
            }
            events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION);
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Player.Listener.super.onIsLoadingChanged(isLoading);
        }

        /**
         * Keeps the screen on only while playing and swaps the single PiP action: pause while
         * playing, play while paused.
         */
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            playerView.setKeepScreenOn(isPlaying);
            if (PlayerUtils.supportsPip(MediaPlayerActivity.this)) {
                // Add play/pause button action
                if (isPlaying)
                    addPipAction(R.drawable.ic_pause_24dp, R.string.exo_controls_pause_description, 2, 2);
                else
                    addPipAction(R.drawable.ic_play_arrow_24dp, R.string.exo_controls_play_description, 1, 1);
            }
            // While scrubbing, the scrub listener owns the controller timeout. Otherwise a
            // tap-to-play gets 1166 ms, later restored by the visibility listener; other plays get
            // 3500 ms, and a pause keeps the controller up indefinitely.
            if (!scrubbing) {
                if (isPlaying) {
                    if (dispatchPlayPending) {

                        playerView.setControllerShowTimeoutMs(1166);
                        dispatchPlayPending = false;
                        controllerTimeoutPending = true;
                    } else {
                        playerView.setControllerShowTimeoutMs(3500);
                    }
                } else {
                    playerView.setControllerShowTimeoutMs(-1);
                }
            }
            // Any stop of playback clears the static pausedByUser flag.
            if (!isPlaying) {
                pausedByUser = false;
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Player.Listener.super.onLoadingChanged(isLoading);
        }

        @Override
        public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
            Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
        }

        /**
         * Fires on automatic advances and on index seeks; the tag set in initializePlayer or
         * renameContent identifies the item, and a media item without local configuration is
         * ignored.
         */
        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            if ((mediaItem != null) && (mediaItem.localConfiguration != null)) {
                ContentItemData data = (ContentItemData) mediaItem.localConfiguration.tag;
                playItem(data);
            }
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
        }

        @Override
        public void onMetadata(Metadata metadata) {
            Player.Listener.super.onMetadata(metadata);
        }

        /**
         * Publishes 0 when set to play and 1 when set to pause, whether or not playback has
         * actually started.
         */
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (playWhenReady) {
                PremiumBoxApplication.getInstance().setPlaybackState(0);
            } else {
                PremiumBoxApplication.getInstance().setPlaybackState(1);
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
        }

        /**
         * Every READY allows the next scrub seek, and the first READY after prepare sets the time
         * bar's key step for this media.
         */
        @Override
        @SuppressLint("SourceLockedOrientationActivity")
        public void onPlaybackStateChanged(int playbackState) {
            long durationMs = player.getDuration();

            if (playbackState == Player.STATE_READY) {
                seekPending = true;
                if (preparing) {
                    preparing = false;
                    player.getVideoFormat();
                    // Media over 20 minutes steps one minute per arrow key, e.g. 45 minutes gives
                    // 45 steps; shorter or unknown lengths are split into 20 steps, so 10 minutes
                    // moves 30 s per press.
                    if (durationMs != C.TIME_UNSET) {
                        TimeUnit unit = TimeUnit.MINUTES;
                        if (durationMs > unit.toMillis(20)) {
                            progressBar.setKeyTimeIncrement(unit.toMillis(1));
                            return;
                        }
                    }
                    progressBar.setKeyCountIncrement(20);
                }
            }
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
        }

        @Override
        public void onPlayerError(PlaybackException error) {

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
        public void onPositionDiscontinuity(int reason) {
            Player.Listener.super.onPositionDiscontinuity(reason);
        }

        @Override
        public void onRenderedFirstFrame() {
            Player.Listener.super.onRenderedFirstFrame();
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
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
        public void onTimelineChanged(Timeline timeline, int reason) {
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
        public void onVideoSizeChanged(VideoSize size) {
            Player.Listener.super.onVideoSizeChanged(size);
        }

        @Override
        public void onVolumeChanged(float volume) {
            Player.Listener.super.onVolumeChanged(volume);
        }

        @Override
        public void onCues(List<Cue> cues) {
            Player.Listener.super.onCues(cues);
        }

        /**
         * Stores the position of the item being left: an automatic advance records 0 for the
         * finished item, and a manual change of item records its content position with its window
         * duration.
         */
        @Override
        public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
            try {
                // Passing 0 as position and duration makes savePlaybackPosition store 0, so a
                // finished item restarts from the beginning next time.
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                    savePlaybackPosition(oldPosition.mediaItemIndex, 0, 0);
                } else {
                    if (oldPosition.mediaItemIndex != newPosition.mediaItemIndex) {
                        Timeline timeline = player.getCurrentTimeline();
                        long previousPosition = oldPosition.contentPositionMs;
                        long duration = timeline.getWindow(oldPosition.mediaItemIndex, new Timeline.Window())
                                .getDurationMs();
                        // A negative duration, meaning it is not known, skips saving.
                        if (duration >= 0) {
                            savePlaybackPosition(oldPosition.mediaItemIndex, previousPosition, duration);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shows the delta once the drag has moved more than one second from its start, e.g. base 60
     * 000 ms and position 61 500 ms show "+1.5 s"; it then seeks if no earlier seek is still
     * pending.
     */
    void onScrubSeek(long position) {
        long seekDelta = position - scrubBasePosition;

        if (Math.abs(seekDelta) > 1000) {
            seekDisplayed = true;
        }

        if (seekDisplayed) {
            // Show the seek time
            playerView.showSeekOverlay();
            playerView.setCustomErrorMessage(PlayerUtils.formatSeekDelta(seekDelta));
        }

        // Cleared here and set again by the next STATE_READY, which limits seeks to one
        // outstanding at a time during a drag.
        if (seekPending) {
            seekPending = false;
            if (player != null) {
                player.seekTo(position);
            }
        }
    }

    /**
     * Re-applies the 3.5 s timeout while playing; called after control interactions, and with the
     * player paused nothing changes.
     */
    void keepControlsVisible() {

        if (player != null && player.isPlaying()) {
            playerView.setControllerShowTimeoutMs(3500);
        }

    }
    //endregion


    //region UI & INTERACTION
    private class PlaylistAdapter extends RecyclerView.Adapter<PlaylistViewHolder> {
        private final LayoutInflater inflater;

        PlaylistAdapter() {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rows come from layout_mediadata_item and are bound from playlistItems by position.
         */
        @NonNull
        @Override
        public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_mediadata_item, parent, false);

            return new PlaylistViewHolder(view);
        }

        /**
         * Binds a playlist row: a tap on the current item only closes the panel, and a tap
         * elsewhere saves the current position, closes the panel and switches with playIndex. The
         * row matching the current item is tinted in the accent color and shows a spinner while
         * playing or a static icon while paused.
         */
        @Override
        public void onBindViewHolder(@NonNull PlaylistViewHolder viewHolder, int position) {
            ContentItemData item = null;
            if (playlistItems != null && position >= 0 && position < playlistItems.size()) {

                item = playlistItems.get(position);
            }
            if (viewHolder == null) {
                return;
            }

            if (item == null) {
                return;
            }
            if (player == null) {
                return;
            }
            viewHolder.rootView.setOnClickListener(v -> {
                if (position == currentIndex) {
                    hidePlaylistPanel();
                    return;  // 현재 재생 중인 아이템이므로 재생하지 않고 패널만 닫음
                }
                savePlaybackState();
                hidePlaylistPanel();
                playIndex(position, 0);
            });
            viewHolder.numberText.setText(String.valueOf(position + 1));
            Drawable playingDrawable = appContext.getDrawable(R.drawable.ic_movie_player_animation);
            playingDrawable.setTint(appContext.getResources().getColor(ThemeColors.getAccentColor()));
            viewHolder.playingProgress.setIndeterminateTintList(
                    ColorStateList.valueOf(
                            appContext.getResources().getColor(ThemeColors.getAccentColor())));
            viewHolder.playingIcon.setImageDrawable(playingDrawable);

            // Matching uses isSameContent rather than the index, so a duplicate of the current
            // item elsewhere in the list is highlighted too.
            if (currentIndex >= 0 && isSameContent(item, playlistItems.get(currentIndex))) {
                viewHolder.playingFrame.setVisibility(View.VISIBLE);
                if (player.isPlaying()) {
                    viewHolder.playingProgress.setVisibility(View.VISIBLE);
                    viewHolder.playingIcon.setVisibility(View.GONE);
                } else {
                    viewHolder.playingProgress.setVisibility(View.GONE);
                    viewHolder.playingIcon.setVisibility(View.VISIBLE);
                }
                viewHolder.numberText.setTextColor(ContextCompat.getColor(appContext, ThemeColors.getAccentColor()));
                viewHolder.titleText.setTextColor(ContextCompat.getColor(appContext, ThemeColors.getAccentColor()));
                viewHolder.durationText.setTextColor(ContextCompat.getColor(appContext, ThemeColors.getAccentColor()));

            } else {
                // Other rows are drawn in black with no playing indicator, which resets recycled
                // views that were earlier bound to the current item.
                viewHolder.playingFrame.setVisibility(View.GONE);
                viewHolder.numberText.setTextColor(ContextCompat.getColor(appContext, R.color.BLACK));
                viewHolder.titleText.setTextColor(ContextCompat.getColor(appContext, R.color.BLACK));
                viewHolder.durationText.setTextColor(ContextCompat.getColor(appContext, R.color.BLACK));

            }
            viewHolder.titleText.setText(item.getTitle());
            viewHolder.durationText.setText(AppUtils.formatElapsedTime(appContext, (long) item.getDuration()));


        }

        @Override
        public int getItemCount() {
            return playlistItems == null ? 0 : playlistItems.size();
        }

        /**
         * Ids are positions, so they move with removals and are not stable across changes.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Caches the row views so onBindViewHolder does no lookups on each bind.
     */
    private static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView numberText;
        FrameLayout playingFrame;
        TextView titleText;
        TextView durationText;
        ProgressBar playingProgress;
        ImageView playingIcon;

        public PlaylistViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            numberText = itemView.findViewById(R.id.tv_num);
            playingFrame = itemView.findViewById(R.id.flyt_playing);
            titleText = itemView.findViewById(R.id.tv_title);
            durationText = itemView.findViewById(R.id.tv_duration);
            playingProgress = itemView.findViewById(R.id.pb_playing);
            playingIcon = itemView.findViewById(R.id.iv_playing);
        }

    }

    /**
     * Rows are three parallel arrays indexed by position: label, optional subtext and optional
     * icon; a null subtext or icon hides that view.
     */
    private class SettingsAdapter
            extends RecyclerView.Adapter<SettingsViewHolder> {

        private final String[] mainTexts;
        private final String[] subTexts;
        private final Drawable[] icons;

        public SettingsAdapter(String[] mainTexts, Drawable[] icons) {
            this.mainTexts = mainTexts;
            this.subTexts = new String[mainTexts.length];
            this.icons = icons;
        }

        @Override
        public SettingsViewHolder onCreateViewHolder(
                ViewGroup parent,
                int viewType) {

            View view = LayoutInflater.from(appContext)
                    .inflate(R.layout.exo_styled_settings_list_item, parent, false);

            return new SettingsViewHolder(view);
        }

        /**
         * The click handler captures the position at bind time, which stays valid because rows are
         * never inserted or removed.
         */
        @Override
        public void onBindViewHolder(SettingsViewHolder holder, int position) {
            holder.rootView.setOnClickListener(v -> onSettingsMenuSelected(position));
            holder.mainText.setText(mainTexts[position]);

            if (subTexts[position] == null) {
                holder.subText.setVisibility(View.GONE);
            } else {
                holder.subText.setText(subTexts[position]);
                holder.subText.setVisibility(View.VISIBLE);
            }

            if (icons[position] == null) {
                holder.iconView.setVisibility(View.GONE);
            } else {
                holder.iconView.setImageDrawable(icons[position]);
                holder.iconView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Writes only the arrays; callers such as updateSettingsItems call notifyDataSetChanged
         * afterwards.
         */
        public void updateItem(int position, String newMain, Drawable newIcon) {
            mainTexts[position] = newMain;
            icons[position] = newIcon;
        }

        @Override
        public int getItemCount() {
            return mainTexts.length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Also requires a redraw; updateSpeedSubText relies on the next updateSettingsItems or
         * rebind to show it.
         */
        public void setSubTextAtPosition(int position, String newSubText) {
            subTexts[position] = newSubText;
        }

    }

    private final class SettingsViewHolder extends RecyclerView.ViewHolder {

        private final TextView mainText;
        private final TextView subText;
        private final ImageView iconView;

        private final View rootView;

        public SettingsViewHolder(View rootView) {
            super(rootView);
            // Before API 26 the rows are made focusable so D-pad users can move through them.
            if (Util.SDK_INT < 26) {
                rootView.setFocusable(true);
            }
            mainText = rootView.findViewById(R.id.exo_main_text);
            subText = rootView.findViewById(R.id.exo_sub_text);
            iconView = rootView.findViewById(R.id.exo_icon);
            this.rootView = rootView;
        }

    }

    /**
     * Lists the preset speeds with a check mark on selectedIndex; a click on another row applies
     * that speed as a percentage and closes the settings popup.
     */
    private final class SpeedAdapter extends RecyclerView.Adapter<SubSettingsViewHolder> {

        private final String[] speedTexts;
        private final float[] speedValues;
        /**
         * Not assigned anywhere in this class, so it keeps its default of 0 and the first row is
         * checked.
         */
        private int selectedIndex;

        public SpeedAdapter(String[] speedTexts, float[] speedValues) {
            this.speedTexts = speedTexts;
            this.speedValues = speedValues;
        }

        @Override
        public SubSettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(appContext)
                    .inflate(R.layout.exo_styled_sub_settings_list_item, parent, false);

            return new SubSettingsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SubSettingsViewHolder holder, int position) {

            if (position < speedTexts.length)
                holder.textView.setText(speedTexts[position]);

            if (position == selectedIndex) {
                holder.itemView.setSelected(true);
                holder.checkView.setVisibility(View.VISIBLE);
            } else {
                holder.itemView.setSelected(false);
                holder.checkView.setVisibility(View.INVISIBLE);
            }
            holder.itemView.setOnClickListener(
                    v -> {
                        if (position != selectedIndex) {
                            float newSpeed = speedValues[position];
                            // Converted as a percentage, e.g. 1.5f gives 150 and then 1.50x in
                            // setSpeedPercent.
                            int percent = (int) (newSpeed * 100);
                            setSpeedPercent(percent);
                        }
                        settingsPopup.dismiss();
                    });
        }

        @Override
        public int getItemCount() {
            return speedTexts.length;
        }
    }

    /**
     * Row holder for sub-setting lists, focusable before API 26 like SettingsViewHolder.
     */
    private static class SubSettingsViewHolder extends RecyclerView.ViewHolder {

        public final TextView textView;
        public final View checkView;

        public SubSettingsViewHolder(View rootView) {
            super(rootView);
            if (Util.SDK_INT < 26) {
                rootView.setFocusable(true);
            }
            textView = rootView.findViewById(R.id.exo_text);
            checkView = rootView.findViewById(R.id.exo_check);
        }
    }
    //endregion


    //region SLEEP TIMER
    @Override
    public void onCancel() {
        // Closing the picker without a choice leaves any running timer unchanged.
        dismissSleepTimerPopup();
    }

    /**
     * Mode 0 with a positive duration starts the countdown at once, and mode 0 with zero or less
     * clears the counter and marks the timer inactive; any other mode stops the countdown and
     * hides its text.
     */
    @Override
    public void onTimeSet(int mode, int durationSec) {
        dismissSleepTimerPopup();                       // 팝업 닫기
        if (mode == 0) {
            if (durationSec <= 0) {
                sleepTimerRemaining = 0;
                sleepTimerActive = false;
                return;
            }
            sleepTimerRemaining = durationSec;
            sleepHandler.post(sleepTickRunnable);
        } else {
            sleepTimerRemaining = 0;
            sleepHandler.removeCallbacks(sleepTickRunnable);
            sleepTimerText.setVisibility(View.GONE);
        }
        // The active flag is flipped rather than set, after either branch.
        sleepTimerActive = !sleepTimerActive;
    }

    /**
     * The reference is cleared only when the popup was showing, so a popup that closed by itself
     * keeps its reference until the next showSleepTimerPopup.
     */
    public void dismissSleepTimerPopup() {
        if (sleepTimerPopup == null) return;
        if (sleepTimerPopup.isShowing()) {
            sleepTimerPopup.dismiss();
            sleepTimerPopup = null;
        }
    }

    /**
     * Sets subtitles as a fraction of the view height: 5.33% times subtitleBaseSize in landscape,
     * and in portrait that value divided by the screen's long-to-short ratio.
     */
    void updateSubtitleSize(int orientation) {
        SubtitleView subtitleView = playerView.getSubtitleView();
        if (subtitleView != null) {
            float sizePx = 0;
            // 앱의 기본 자막 비율: 5.33%
            float baseFraction = subtitleBaseSize * 0.0533f;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                sizePx = baseFraction;
            } else {
                // Example: a 1080×2400 portrait screen gives ratio 2.222 and a fraction of about
                // 0.024, so subtitles keep roughly the same pixel height as in landscape.
                DisplayMetrics dm = getResources().getDisplayMetrics();
                float aspect = (float) dm.heightPixels / dm.widthPixels;
                float ratio = (aspect < 1.0f) ? (1.0f / aspect) : aspect;

                sizePx = baseFraction / ratio;
            }

            subtitleView.setFractionalTextSize(sizePx);
        }
    }

    /**
     * Applies the size for the current orientation; used when leaving picture-in-picture.
     */
    void updateSubtitleSizeForOrientation() {
        updateSubtitleSize(getResources().getConfiguration().orientation);
    }

    /**
     * Used for the PiP window, whose small height needs a larger fraction; 0.1066 is twice the
     * 5.33% base.
     */
    void resetSubtitleSize() {
        SubtitleView subtitleView = playerView.getSubtitleView();
        if (subtitleView != null) {
            subtitleView.setFractionalTextSize(0.1066f);
        }
    }
    //endregion


    //region HELPERS
    @TargetApi(26)
    boolean addPipAction(int iconResId, int titleResId, int controlType, int requestCode) {
        // Replaces the whole PiP action list with a single action and pushes the params to the
        // window; returns false when the system rejects them with IllegalStateException.
        try {
            ArrayList<RemoteAction> actions = new ArrayList<>();
            // Request code and control_type are passed equal by the callers (1 play, 2 pause), so
            // the two PendingIntents stay distinct, and the intent is limited to this package.
            PendingIntent intent = PendingIntent.getBroadcast(
                    MediaPlayerActivity.this,
                    requestCode,
                    new Intent("media_control").setPackage(getPackageName()).putExtra("control_type", controlType),
                    PendingIntent.FLAG_IMMUTABLE
            );
            Icon icon = Icon.createWithResource(MediaPlayerActivity.this, iconResId);
            String title = getString(titleResId);
            AnalyticsHelper.trackUsage();
            actions.add(RemoteActionFactory.create(icon, title, title, intent));
            ((PictureInPictureParams.Builder) pipParamsBuilder).setActions(actions);
            // Applies the params right away so the action updates even while the window is already
            // in PiP.
            setPictureInPictureParams(((PictureInPictureParams.Builder) pipParamsBuilder).build());
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
    }
    //endregion
}
