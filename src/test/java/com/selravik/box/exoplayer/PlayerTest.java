/*
 * Drives MediaPlayerActivity and PlaybackService end to end. setUp gives each test a fresh
 * database holding two playable items and registers the service's binder; open starts the activity
 * on a chosen item and waits until the shared static player is ready. Tests act through views,
 * keys, touches, broadcasts and preferences, then check the player, stored positions and
 * notifications. Time moves only when the main looper is idled; waitFor adds short real sleeps
 * because ExoPlayer also works on its own thread. tearDown destroys a live activity and releases
 * the static player, so playback does not carry into the next test.
 */
package com.selravik.box.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.selravik.box.DataTest;
import com.selravik.box.R;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.utils.ContentItemUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import app.browser2.PrefsUtils;
import app.player.PlayerFactory;

/**
 * The player screen and the background service, on two one-minute WAV files written here and
 * played by the real ExoPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Application app;
    private DatabaseManager db;
    private final ArrayList<ContentItemData> items = new ArrayList<>();
    /**
     * Set by open; it stays null in a test that never opens the player, and tearDown checks for
     * that.
     */
    private ActivityController<MediaPlayerActivity> controller;
    private MediaPlayerActivity activity;
    /**
     * Built here, but created and started only in the test that calls create(); until then, only
     * its binder is used.
     */
    private ServiceController<PlaybackService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PremiumBoxApplication);
        // A fresh database for each test, so positions stored in one test cannot reach another.
        db = DataTest.freshDatabase(app);
        // This flag is static and outlives a test, so it is reset before each one.
        MediaPlayerActivity.controllerFullyVisible = false;
        // As the system does, binding hands the activity the service's binder.
        service = Robolectric.buildService(PlaybackService.class, new Intent(app, PlaybackService.class));
        // onBind is called on a service that has not been created yet; the activity's bind
        // receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.get().onBind(null));
        // Both items must exist before open, which hands a copy of this list to ContentItemUtils.
        items.add(item("h1", "First"));
        items.add(item("h2", "Second"));
    }

    @After
    public void tearDown() {
        // Only an activity that is not yet destroyed is torn down, since some tests destroy it
        // themselves.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        // The player is static, so it is released here.
        PlayerFactory.releasePlayer();
    }

    private ContentItemData item(String hid, String title) throws IOException {
        // 60 s of A-law mono at 8 kHz. No decoder takes it here, so the player's own clock
        // drives the position.
        int length = 8000 * 60;
        // 44 header bytes, then one byte per sample: 8000 samples a second for 60 s makes 480000
        // bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field, which is the other 36 header bytes
        // plus the data. The fmt fields give one channel, 8000 Hz, 8000 bytes a second, 1-byte
        // blocks and 8 bits per sample.
        wav.put("RIFF".getBytes()).putInt(36 + length).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 6).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(length);
        // Every sample byte gets the same constant value.
        Arrays.fill(wav.array(), 44, 44 + length, (byte) 0xD5);
        File file = new File(app.getFilesDir(), hid + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        ContentItemData item = new ContentItemData();
        item.setHid(hid);
        item.setTitle(title);
        // The stored duration of 60 s matches the file's length.
        item.setDuration(60);
        item.setSubFilePaths(new ArrayList<>(Arrays.asList(file.getAbsolutePath())));
        db.addContentData(item, "2024-01-01 00:00:00");
        return item;
    }

    /** Starts the player the way the album screens do. */
    private void open(int index) throws Exception {
        // A copy is handed over, so the activity's list and the test's items are separate lists.
        ContentItemUtils.getInstance().setItems(new ArrayList<>(items));
        // PlayIdx is the index of the item to start with in that list.
        Intent intent = new Intent(app, MediaPlayerActivity.class)
                .putExtra("PlayIdx", index).putExtra("PlayFrom", "FromPlayList####7");
        controller = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
        activity = controller.get();
        // Returns only once the static player exists and is ready, so the test can read positions
        // at once; otherwise waitFor fails.
        waitFor(() -> player() != null && player().getPlaybackState() == Player.STATE_READY);
    }

    private static ExoPlayer player() {
        // The player lives in a static field of the activity, so it outlives any one activity
        // instance.
        return MediaPlayerActivity.player;
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds of 50 ms of looper time, 15 s in all, before it fails. The 5 ms real
        // sleep gives the player's thread time to post its results.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(5);
        }
        throw new AssertionError("condition not reached");
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String shownTitle() {
        return ((TextView) activity.findViewById(R.id.tv_video_title)).getText().toString();
    }

    private void touch(View view, float[][] points) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // The first point is the press, the last the release and any between are moves; a
            // single point sends only a press.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 20 ms apart, and all share the press time as their down time.
            MotionEvent event = MotionEvent.obtain(down, down + i * 20L, action, points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private void doubleTap(View view, float x) {
        // Taps land at mid-height; x picks the side of the view.
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The second press comes 150 ms after the first, and each tap is held for 50 ms.
        long[] times = {t, t + 50, t + 150, t + 200};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // Each tap's down time is its own press: t for the first pair of events, t + 150 for
            // the second.
            MotionEvent event = MotionEvent.obtain(i < 2 ? t : t + 150, times[i], actions[i], x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Lays the menu out and returns its row at position. */
    private View row(RecyclerView rows, int position) {
        // Rows exist only after a layout pass, so the list is measured and laid out at 600 by 800
        // first; a position outside that area has no holder.
        rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 600, 800);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void playsTheListFromTheChosenItemAndMovesToPreviousAndNext() throws Exception {
        // Index 1 queues both items and starts at the second.
        open(1);
        assertEquals(2, player().getMediaItemCount());
        assertEquals(1, player().getCurrentMediaItemIndex());
        assertTrue(player().getPlayWhenReady());
        assertEquals("Second", shownTitle());
        // The application's current item follows the one playing.
        assertEquals("h2", PremiumBoxApplication.getInstance().getCurrentItem().getHid());

        activity.findViewById(R.id.exo_prev).performClick();
        // Changing item is asynchronous, so the new index is awaited before the title is checked.
        waitFor(() -> player().getCurrentMediaItemIndex() == 0);
        assertEquals("First", shownTitle());
        assertEquals("h1", PremiumBoxApplication.getInstance().getCurrentItem().getHid());

        activity.findViewById(R.id.exo_next).performClick();
        waitFor(() -> player().getCurrentMediaItemIndex() == 1);
        assertEquals("Second", shownTitle());

        // playWhenReady flips at the click itself, without idling the looper.
        activity.findViewById(R.id.exo_play_pause).performClick();
        assertFalse(player().getPlayWhenReady());
        activity.findViewById(R.id.exo_play_pause).performClick();
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void renamingThePlayingItemKeepsItPlayingWhereItIsUnderTheNewTitle() throws Exception {
        open(0);
        player().seekTo(20_000);
        // Lets the seek settle before the rename arrives.
        idle(100);
        // As the files screen announces a rename of the playing item.
        app.sendBroadcast(new Intent("com.selravik.box.rename.content").setPackage("com.selravik.box")
                .putExtra("hid", "h1").putExtra("title", "Renamed")
                .putExtra("content", items.get(0).getSubFilePaths().get(0)));
        idle(100);
        // Same item, and the position has not moved back, so the rename did not restart playback.
        assertEquals(0, player().getCurrentMediaItemIndex());
        assertTrue(player().getCurrentPosition() >= 20_000);
        assertEquals("Renamed", shownTitle());
    }

    @Test
    public void seeksByKeysAndTheTimeBarAndJumpsByTheIntervalsFromSettings() throws Exception {
        // The settings screens store the forward ("send") interval under BetweenReturnTime.
        PrefsUtils.setString(app, "PremiumBox", "BetweenReturnTime", "30");
        // The back interval, 5 s, is stored under BetweenSendTime.
        PrefsUtils.setString(app, "PremiumBox", "BetweenSendTime", "5");
        open(0);
        player().pause();
        player().seekTo(20_000);

        // Arrow keys move 10 s either way whatever the settings: 20 s to 30 s, then back to 20 s.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(30_000, player().getCurrentPosition());
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(20_000, player().getCurrentPosition());

        View playerView = activity.findViewById(R.id.video_view);
        // A double tap on the right quarter jumps forward by the stored 30 s, from 20 s to 50 s;
        // one on the left quarter jumps back 5 s, to 45 s.
        doubleTap(playerView, playerView.getWidth() * 0.75f);
        assertEquals(50_000, player().getCurrentPosition());
        doubleTap(playerView, playerView.getWidth() * 0.25f);
        assertEquals(45_000, player().getCurrentPosition());

        // One key step on the time bar moves 1/20 of the item: 3 s.
        activity.playerView.showController();
        // The controller has to be shown before its time bar takes keys.
        idle(100);
        CustomDefaultTimeBar bar = activity.findViewById(R.id.exo_progress);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // From 45 s the step lands on 48 s.
        assertEquals(48_000, player().getCurrentPosition());
    }

    @Test
    public void gesturesFromSettingsSetBrightnessAndSeekBySwipe() throws Exception {
        // With 1 under both UpDown and LeftRight, the checks below show vertical swipes setting
        // brightness and horizontal swipes seeking.
        PrefsUtils.setInt(app, "PremiumBox", "UpDown", 1);
        PrefsUtils.setInt(app, "PremiumBox", "LeftRight", 1);
        open(0);
        player().pause();
        View view = activity.findViewById(R.id.video_view);
        float w = view.getWidth(), h = view.getHeight();
        assertTrue(w > 0 && h > 0);
        // A negative value means the window follows the system brightness before any swipe.
        assertTrue(activity.getWindow().getAttributes().screenBrightness < 0);

        // A swipe up raises the brightness level step by step from "system".
        touch(view, new float[][]{{w / 4, h * 0.9f}, {w / 4, h * 0.8f}, {w / 4, h * 0.6f}, {w / 4, h * 0.4f}, {w / 4, h * 0.4f}});
        // That swipe stays at x = w/4 and ends on a repeat of its last point, so the release adds
        // no movement.
        assertTrue(activity.brightnessVolumeController.level > 0);
        // The window's value is the controller's mapping of its level.
        assertEquals(activity.brightnessVolumeController.levelToBrightness(activity.brightnessVolumeController.level),
                activity.getWindow().getAttributes().screenBrightness, 0.0001f);

        // A swipe right seeks forward; with swipe seek on, a double tap does not jump.
        touch(view, new float[][]{{w * 0.2f, h / 2}, {w * 0.3f, h / 2}, {w * 0.5f, h / 2}, {w * 0.7f, h / 2}, {w * 0.7f, h / 2}});
        // A swipe across half the width, starting near 0 s, lands past 30 s but before the 60 s
        // end.
        long afterSwipe = player().getCurrentPosition();
        assertTrue(afterSwipe > 30_000 && afterSwipe < 60_000);
        doubleTap(view, w * 0.75f);
        // The position is unchanged, so the double tap did not seek.
        assertEquals(afterSwipe, player().getCurrentPosition());
    }

    @Test
    public void repeatShuffleAndSpeedFollowTheSettings() throws Exception {
        // Stored mode 3 gives REPEAT_MODE_ONE; below, REPEAT_MODE_ALL is stored as 2.
        PrefsUtils.setInt(app, "PremiumBox", "play_repeat_mode", 3);
        PrefsUtils.setBoolean(app, "PremiumBox", "PlayShuffle", true);
        open(1);
        assertEquals(Player.REPEAT_MODE_ONE, player().getRepeatMode());
        assertTrue(player().getShuffleModeEnabled());
        // The shuffled order starts with the playing item.
        assertEquals(1, player().getCurrentTimeline().getFirstWindowIndex(true));

        // The settings menu rows: 0 speed, 1 repeat, 2 shuffle.
        RecyclerView rows = (RecyclerView) activity.settingsPopup.getContentView();
        // Each click on the repeat row moves to the next mode, one to off to all, and the stored
        // value follows.
        row(rows, 1).performClick();
        assertEquals(Player.REPEAT_MODE_OFF, player().getRepeatMode());
        row(rows, 1).performClick();
        assertEquals(Player.REPEAT_MODE_ALL, player().getRepeatMode());
        assertEquals(2, PrefsUtils.getInt2(app, "PremiumBox", "play_repeat_mode", 0));
        // The shuffle row turns shuffle off and stores false.
        row(rows, 2).performClick();
        assertFalse(player().getShuffleModeEnabled());
        assertFalse(PrefsUtils.getBoolean2(app, "PremiumBox", "PlayShuffle", true));

        row(rows, 0).performClick();
        View speed = activity.playbackSpeedPopup.getContentView();
        speed.findViewById(R.id.iv_plus_speed).performClick();
        speed.findViewById(R.id.iv_plus_speed).performClick();
        // Two steps up from 1.0 give 1.10, so each step adds 0.05.
        assertEquals(1.10f, player().getPlaybackParameters().speed, 0.0001f);
        assertEquals("1.10 x", ((TextView) speed.findViewById(R.id.tv_play_speed_value)).getText().toString());
        speed.findViewById(R.id.iv_play_default_speed_value).performClick();
        // The default button goes back to speed 1.
        assertEquals(1f, player().getPlaybackParameters().speed, 0.0001f);
    }

    @Test
    public void theSleepTimerPausesAfterTheChosenTimeAndCanBeStopped() throws Exception {
        // Repeat-all keeps playback going past each item's 60 s end, so a pause after minutes can
        // only come from the timer.
        PrefsUtils.setInt(app, "PremiumBox", "play_repeat_mode", 2);
        open(0);
        RecyclerView rows = (RecyclerView) activity.settingsPopup.getContentView();
        TextView countdown = activity.findViewById(R.id.tv_sleep_timer);
        // The picker opens at 00:05; confirming starts a five-minute countdown.
        row(rows, 3).performClick();
        // Row 3 opens the timer picker; the latest popup window is that picker, and tv_right is
        // its confirm button.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_right).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // One second after starting, five minutes show as 00:04:59.
        assertEquals("00:04:59", countdown.getText().toString());

        // While it runs, the picker's button stops it.
        row(rows, 3).performClick();
        // Opening the picker while the countdown runs turns the same button into a stop button.
        TextView stop = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_right);
        assertEquals(app.getString(R.string.label_stop), stop.getText().toString());
        stop.performClick();
        assertEquals(View.GONE, countdown.getVisibility());
        // Looper time passes the whole five minutes, yet playback must go on because the timer was
        // stopped.
        idle(301_000);
        waitFor(() -> player().isPlaying());

        row(rows, 3).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_right).performClick();
        // 298 s plus the 3 s below crosses the 300 s mark: still playing at 298 s, paused after
        // 301 s with the countdown hidden.
        idle(298_000);
        waitFor(() -> player().isPlaying());
        idle(3000);
        assertFalse(player().getPlayWhenReady());
        assertEquals(View.GONE, countdown.getVisibility());
    }

    @Test
    public void theButtonRowResizesLocksRotationAndEntersPictureInPicture() throws Exception {
        // The feature is switched on so that entering picture-in-picture can succeed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        open(0);
        ViewGroup buttons = activity.findViewById(R.id.controls);
        // PiP, resize, rotate, settings.
        assertEquals(4, buttons.getChildCount());
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, activity.playerView.getResizeMode());
        // The resize button cycles from fit to zoom to fill.
        buttons.getChildAt(1).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, activity.playerView.getResizeMode());
        buttons.getChildAt(1).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, activity.playerView.getResizeMode());

        // The rotate button locks to sensor portrait and stores false under play_rotate_mode; a
        // second press goes back to following the sensor.
        buttons.getChildAt(2).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(PrefsUtils.getBoolean2(app, "PremiumBox", "play_rotate_mode", true));
        buttons.getChildAt(2).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        // Child 0 is the picture-in-picture button.
        buttons.getChildAt(0).performClick();
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void storesThePositionAndResumesFromItWithFinishTimeMemo() throws Exception {
        // With FinishTimeMemo on, positions are stored and reopening resumes from them.
        PrefsUtils.setBoolean(app, "PremiumBox", "FinishTimeMemo", true);
        open(0);
        player().pause();
        player().seekTo(20_000);
        // Leaving an item for the next stores where it was: 20 s for h1.
        activity.findViewById(R.id.exo_next).performClick();
        waitFor(() -> player().getCurrentMediaItemIndex() == 1);
        assertEquals(20_000, db.getPlayBackTime("h1"));
        // Within 5 s of the end counts as finished and is stored as 0.
        player().seekTo(57_000);
        // 57 s is 3 s before the 60 s end, so destroying the screen here stores 0 for h2.
        controller.pause().stop().destroy();
        assertEquals(0, db.getPlayBackTime("h2"));

        // Reopening at item 0 lands within a second of the stored 20 s.
        open(0);
        idle(400);
        assertEquals(0, player().getCurrentMediaItemIndex());
        assertTrue(Math.abs(player().getCurrentPosition() - 20_000) < 1000);
        controller.pause().stop().destroy();

        // Without FinishTimeMemo the item starts from the beginning.
        PrefsUtils.setBoolean(app, "PremiumBox", "FinishTimeMemo", false);
        // The stored 20 s is still there, but with the flag off it is ignored.
        open(0);
        idle(400);
        assertTrue(player().getCurrentPosition() < 1000);
    }

    @Test
    public void backgroundPlaybackRunsTheServiceWithItsNotificationAndDismissingItEndsThePlayer() throws Exception {
        open(0);
        // With PlayingBackground left unset, opening the player requests a PlaybackService start.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the start request, so the test creates and starts the service
        // itself.
        service.create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The notification carries the title of the item playing.
        assertEquals("First", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The screen goes; playback goes on.
        controller.pause().stop();
        // Stopping the activity leaves the player running.
        idle(500);
        assertTrue(player().getPlayWhenReady());
        assertFalse(activity.isFinishing());

        // A tap on the notification brings back the running player where it is.
        long position = player().getCurrentPosition();
        // The notification's saved intent goes to the same activity instance, which must keep the
        // player where it is rather than restart it.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).start().resume();
        idle(100);
        assertEquals(0, player().getCurrentMediaItemIndex());
        assertTrue(player().getCurrentPosition() >= position);
        assertEquals("First", shownTitle());

        // Paused, the service leaves the foreground and its notification stays; playing again
        // brings it back to the foreground.
        activity.findViewById(R.id.exo_play_pause).performClick();
        // Pausing takes the service out of the foreground, while its notification stays posted
        // under the same id.
        waitFor(() -> shadowOf(service.get()).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(shadowOf(service.get()).getLastForegroundNotificationId()));
        activity.findViewById(R.id.exo_play_pause).performClick();
        waitFor(() -> !shadowOf(service.get()).isForegroundStopped());

        // Dismissing the notification fires its deleteIntent, which makes the service stop itself;
        // destroying the service then finishes the activity.
        notification.deleteIntent.send();
        idle(100);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutBackgroundPlaybackNoServiceStartsAndLeavingPauses() throws Exception {
        PrefsUtils.setBoolean(app, "PremiumBox", "PlayingBackground", false);
        open(0);
        // With PlayingBackground false, no service start is requested.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(player().isPlaying());
        // Pausing the activity alone is enough to set playWhenReady to false.
        controller.pause();
        assertFalse(player().getPlayWhenReady());
    }
}
