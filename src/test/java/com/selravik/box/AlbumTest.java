/*
 * Drives the album screens under Robolectric: the main tab, then the add, pick and detail screens.
 * Each result is checked both on screen and in DatabaseManager. Before every test, setUp empties
 * the playlists and contents, clears the app's current item and source, and makes async tasks run
 * inline. Each test then seeds rows through content and playlist before it starts the app, because
 * the screens read the database when they open. After each tap, the helpers flush the main looper,
 * so the dialogs, started intents and list layouts it produced can be read at once.
 */
package com.selravik.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selravik.box.activity.MainActivity;
import com.selravik.box.activity.album.PlaylistAddActivity;
import com.selravik.box.activity.album.PlaylistAddContentActivity;
import com.selravik.box.activity.album.PlaylistDetailActivity;
import com.selravik.box.activity.file.ImageViewerActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.PlaylistData;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.exoplayer.MediaPlayerActivity;
import com.selravik.box.utils.ContentItemUtils;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.browser.PlaylistFragment;
import app.dialog.ActionListDialog;

/**
 * Album tab: playlists made, listed, renamed, deleted, filled, reordered and played, from the
 * app's start with content rows made for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    private PremiumBoxApplication app;
    private DatabaseManager db;

    @Before
    public void setUp() {
        // AsyncTask background work runs on the calling thread. A load or save started by a tap is
        // therefore finished before the test idles the looper and checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = PremiumBoxApplication.getInstance();
        db = DatabaseManager.getInstance(app);
        // The database and the application outlive a single test. Rows and a playing item left
        // over would change which playlists and items may be renamed or deleted.
        db.deleteAllPlaylists();
        db.deleteAllContents();
        app.setCurrentItem(null);
        app.setCurrentSource("");
    }

    // ---- helpers -------------------------------------------------------------------------

    private ContentItemData content(String hid, String title, String ext) throws Exception {
        // Each content row gets a real 16-byte file in the app's files directory, named title plus
        // extension. The last test relies on .mp4 and .jpg rows opening different screens.
        File file = new File(app.getFilesDir(), title + ext);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        ContentItemData item = new ContentItemData();
        item.setHid(hid);
        item.setTitle(title);
        item.setSubFilePaths(new ArrayList<>(Arrays.asList(file.getAbsolutePath())));
        item.setThumbnailPath("");
        item.setMediaUri("");
        item.setWebURL("");
        db.addContentData(item, "2024-01-01");
        return item;
    }

    private PlaylistData playlist(String name, ContentItemData... items) {
        // After addPlaylist, the playlist is read back through data's hid. The returned copy then
        // carries the content count that the database now holds.
        PlaylistData data = new PlaylistData("", 0, 0, name, "", 0, new ArrayList<>(), new ArrayList<>(), 0, 0);
        db.addPlaylist(data);
        // Every item passed is marked with select state 1, and then the whole list is added in
        // argument order. The reorder tests expect that order back: a, b, c stored as h1, h2, h3.
        for (ContentItemData item : items) item.setSelectState(1);
        db.addContentToPlaylist(data, new ArrayList<>(Arrays.asList(items)));
        return db.getPlaylistInfo(data.getHid());
    }

    private static void idle() {
        // Runs the tasks that are due on the paused main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PlaylistFragment albumTab(MainActivity main) {
        // The fragment shows up only after looper work, so the fragment list is scanned after
        // idle. The first PlaylistFragment found is returned; if there is none, the test fails.
        main.selectTab(MainActivity.TAB_ALBUM);
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlaylistFragment) return (PlaylistFragment) f;
        }
        throw new AssertionError("no album tab");
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));    // a pending layout pass
        // A row that is not laid out yet gives null, so the assert names the failing position
        // rather than letting a NullPointerException come later.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder;
    }

    private static ArrayList<String> rowTitles(RecyclerView list) {
        ArrayList<String> titles = new ArrayList<>();
        // Reads the tv_title of every adapter position. Playlist rows read as the name followed by
        // the content count in brackets, for example "Road trip (1)".
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(list, i).itemView.findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    /** Taps an action of the ActionListDialog on screen. */
    private static void chooseAction(int position) {
        // A null view, with the position used as both position and id, is enough for the dialog's
        // item listener. The positions follow the dialog's order: on the playlist menu 0 renames
        // and 1 deletes, and on the item menu 1 renames and 2 removes.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView actions = dialog.findViewById(R.id.lv_buttons);
        actions.performItemClick(null, position, position);
        idle();
    }

    /** Types into the EditTextDialog on screen and confirms. */
    private static void enterName(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        dialog.findViewById(R.id.tv_ok).performClick();
        idle();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible. The idle
        // afterwards lets the loads posted by those steps finish.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    private static ArrayList<String> hids(ArrayList<ContentItemData> items) {
        ArrayList<String> result = new ArrayList<>();
        for (ContentItemData item : items) result.add(item.getHid());
        return result;
    }

    /** Taps a control and returns the screen it asks for. */
    private static Intent started(Activity from, View control) {
        // Clearing first means the returned intent is the one this tap started, or null if it
        // started none, never one left over from an earlier tap.
        shadowOf(from).clearNextStartedActivities();
        control.performClick();
        idle();
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts the app and opens the playlist in the first row of the album tab. */
    private static PlaylistDetailActivity openDetail() {
        // Each call builds a new detail screen from the intent that the first row's tap started.
        // That screen reads the database afresh, which the reorder test uses to see the saved
        // order.
        MainActivity main = StartTest.startApp(null);
        RecyclerView list = albumTab(main).getView().findViewById(R.id.recycler_view);
        return start(PlaylistDetailActivity.class, started(main, row(list, 0).itemView));
    }

    private static RecyclerView detailList(PlaylistDetailActivity detail) {
        // The detail list is a DragListView. Rows and positions are read from its inner
        // RecyclerView.
        return ((DragListView) detail.findViewById(R.id.lv_playlistdetail)).getRecyclerView();
    }

    // ---- jobs ----------------------------------------------------------------------------

    @Test
    public void albumTabListsAndSearchesPlaylists() throws Exception {
        playlist("Road trip", content("h1", "song", ".mp4"));
        playlist("Work");
        MainActivity main = StartTest.startApp(null);
        PlaylistFragment tab = albumTab(main);
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);

        assertEquals(Arrays.asList("Road trip (1)", "Work (0)"), rowTitles(list));

        ((EditText) tab.getView().findViewById(R.id.et_search)).setText("Wor");
        // The idle lets the filtered list be posted before its rows are read. The search "Wor"
        // leaves only the Work row.
        idle();
        assertEquals(Arrays.asList("Work (0)"), rowTitles(list));
    }

    @Test
    public void newPlaylistIsNamedThenFilledWithPickedFiles() throws Exception {
        content("h1", "first", ".mp4");
        content("h2", "second", ".mp4");
        content("h3", "third", ".mp4");
        MainActivity main = StartTest.startApp(null);
        PlaylistFragment tab = albumTab(main);

        // The add button must ask for PlaylistAddActivity, which is checked before the screen is
        // built from that intent.
        Intent next = started(main, tab.getView().findViewById(R.id.add_button));
        assertEquals(PlaylistAddActivity.class.getName(), next.getComponent().getClassName());
        PlaylistAddActivity add = start(PlaylistAddActivity.class, next);
        ((EditText) add.findViewById(R.id.et_playlist)).setText("Holiday");
        // Clears the intent from the earlier tap, so that getNextStartedActivity below returns the
        // one the menu action starts.
        shadowOf(add).clearNextStartedActivities();
        shadowOf(add).clickMenuItem(R.id.other_action);

        // With a name typed and files present, the add screen closes itself and hands over to the
        // picker.
        assertTrue(add.isFinishing());
        next = shadowOf(add).getNextStartedActivity();
        assertEquals(PlaylistAddContentActivity.class.getName(), next.getComponent().getClassName());
        PlaylistAddContentActivity pick = start(PlaylistAddContentActivity.class, next);
        RecyclerView files = pick.findViewById(R.id.rv_add_file);
        // Rows 0, 2 and 1 are tapped, then row 1 again, which unpicks it. That leaves two of the
        // three files picked, so both the count and the contents listing come to 2.
        row(files, 0).itemView.performClick();
        row(files, 2).itemView.performClick();
        row(files, 1).itemView.performClick();
        row(files, 1).itemView.performClick();    // a second tap takes it back out
        shadowOf(pick).clickMenuItem(R.id.other_action);

        // get(0) takes the only playlist named Holiday, which is unique because setUp emptied the
        // table.
        PlaylistData made = db.getPlaylistWithName("Holiday").get(0);
        assertEquals(2, made.getContentCount());
        assertEquals(2, db.getContentDatas(made.getHid(), "").size());
    }

    @Test
    public void emptyNameMakesNoPlaylistAndNoFilesLeadsToTheDetail() {
        MainActivity main = StartTest.startApp(null);
        PlaylistAddActivity add = start(PlaylistAddActivity.class, started(main, albumTab(main).getView().findViewById(R.id.add_button)));
        // With the name field empty, the menu action makes no playlist and keeps the screen open.
        shadowOf(add).clickMenuItem(R.id.other_action);
        assertFalse(add.isFinishing());
        assertEquals(0, db.getAllPlaylistItems("").size());

        // With no file to pick, the new playlist opens its detail screen instead of the picker.
        ((EditText) add.findViewById(R.id.et_playlist)).setText("Empty");
        shadowOf(add).clickMenuItem(R.id.other_action);
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(PlaylistDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, db.getAllPlaylistItems("").size());
    }

    @Test
    public void longPressMenuRenamesThenDeletesAPlaylist() throws Exception {
        PlaylistData data = playlist("Old", content("h1", "clip", ".mp4"));
        MainActivity main = StartTest.startApp(null);
        RecyclerView list = albumTab(main).getView().findViewById(R.id.recycler_view);

        // A long press opens the playlist's action dialog, and action 0 leads to the name dialog.
        row(list, 0).itemView.performLongClick();
        chooseAction(0);
        enterName("New");
        assertEquals("New", db.getPlaylistInfo(data.getHid()).getName());
        // The row text follows the rename and keeps the count of 1.
        assertEquals(Arrays.asList("New (1)"), rowTitles(list));

        row(list, 0).itemView.performLongClick();
        // Delete takes effect with no confirm dialog between: after a single idle, both the
        // database record and the row are gone.
        chooseAction(1);
        assertNull(db.getPlaylistInfo(data.getHid()));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void editModeDeletesTheCheckedPlaylistsButNotThePlayingOne() throws Exception {
        ContentItemData playing = content("h1", "clip", ".mp4");
        PlaylistData kept = playlist("Playing", playing);
        PlaylistData gone = playlist("Other");
        PlaylistData left = playlist("Unchecked");
        // A playing item counts only with both its key and a URL.
        playing.setMediaUri("content://media/external/video/media/1");
        app.setCurrentItem(playing);
        MainActivity main = StartTest.startApp(null);
        RecyclerView list = albumTab(main).getView().findViewById(R.id.recycler_view);

        shadowOf(main).clickMenuItem(R.id.other_action);    // enter edit mode
        // Rows 0 and 1 are the Playing and Other playlists. Both are checked, yet only Other is
        // deleted, because Playing holds the current item.
        row(list, 0).itemView.performClick();
        row(list, 1).itemView.performClick();
        shadowOf(main).clickMenuItem(R.id.other_action);    // done: delete the checked ones

        assertNotNull(db.getPlaylistInfo(kept.getHid()));
        assertNull(db.getPlaylistInfo(gone.getHid()));
        assertNotNull(db.getPlaylistInfo(left.getHid()));
    }

    @Test
    public void dragInEditModeReordersThePlaylistAndTheOrderIsKept() throws Exception {
        PlaylistData data = playlist("Mix", content("h1", "a", ".mp4"), content("h2", "b", ".mp4"), content("h3", "c", ".mp4"));
        PlaylistDetailActivity detail = openDetail();

        detail.findViewById(R.id.tv_edit).performClick();    // edit mode shows the drag handles
        idle();
        // Moves the first row to the third place: a, b, c becomes b, c, a, saved as h2, h3, h1.
        drag(detail.findViewById(R.id.lv_playlistdetail), 0, 2);

        assertEquals(Arrays.asList("h2", "h3", "h1"), hids(db.getContentDatas(data.getHid(), "")));
        // On a fresh detail screen the rows show file names with their extension, in the saved
        // order.
        assertEquals(Arrays.asList("b.mp4", "c.mp4", "a.mp4"), rowTitles(detailList(openDetail())));
    }

    @Test
    public void itemMenuRenamesAndRemovesAnItemButNotThePlayingOne() throws Exception {
        ContentItemData a = content("h1", "a", ".mp4");
        PlaylistData data = playlist("Mix", a, content("h2", "b", ".mp4"));
        PlaylistDetailActivity detail = openDetail();
        RecyclerView list = detailList(detail);

        // The info icon opens the item's action dialog. Action 1 renames through the name dialog;
        // row 0 is h1, titled a, until then.
        row(list, 0).itemView.findViewById(R.id.iv_info).performClick();
        chooseAction(1);
        enterName("renamed");
        assertEquals("renamed", db.getContentDatas(data.getHid(), "").get(0).getTitle());

        row(list, 1).itemView.findViewById(R.id.iv_info).performClick();
        // Action 2 removes row 1, which is h2, and leaves h1 alone.
        chooseAction(2);
        assertEquals(Arrays.asList("h1"), hids(db.getContentDatas(data.getHid(), "")));

        // The item that is playing keeps its name and its place.
        app.setCurrentItem(db.getContentDatas(data.getHid(), "").get(0));
        detail = openDetail();
        row(detailList(detail), 0).itemView.findViewById(R.id.iv_info).performClick();
        // For the playing item, rename opens no name dialog: the action dialog is still the latest
        // dialog and the title stays unchanged.
        chooseAction(1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ActionListDialog);
        assertEquals("renamed", db.getContentDatas(data.getHid(), "").get(0).getTitle());
    }

    @Test
    public void editModeRemovesTheCheckedItems() throws Exception {
        PlaylistData data = playlist("Mix", content("h1", "a", ".mp4"), content("h2", "b", ".mp4"), content("h3", "c", ".mp4"));
        PlaylistDetailActivity detail = openDetail();
        RecyclerView list = detailList(detail);

        View delete = detail.findViewById(R.id.tv_delete);
        detail.findViewById(R.id.tv_edit).performClick();
        // Delete stays disabled until a row is checked. Checking rows 0 and 2 (h1 and h3) leaves
        // h2, and the stored count drops to 1.
        assertFalse(delete.isEnabled());
        row(list, 0).itemView.performClick();
        row(list, 2).itemView.performClick();
        assertTrue(delete.isEnabled());
        delete.performClick();

        assertEquals(Arrays.asList("h2"), hids(db.getContentDatas(data.getHid(), "")));
        assertEquals(1, db.getPlaylistInfo(data.getHid()).getContentCount());
    }

    @Test
    public void underASearchTheShownItemsAreRenamedMovedAndRemovedInTheirOwnPlaces() throws Exception {
        PlaylistData data = playlist("Mix", content("h1", "a1", ".mp4"), content("h2", "b", ".mp4"), content("h3", "a2", ".mp4"));
        PlaylistDetailActivity detail = openDetail();
        RecyclerView list = detailList(detail);
        ((EditText) detail.findViewById(R.id.et_search)).setText("a");
        idle();
        // The search "a" matches a1 and a2. Shown rows 0 and 1 are therefore h1 and h3, which sit
        // at places 0 and 2 of the whole playlist.
        assertEquals(Arrays.asList("h1", "h3"), hids(db.getContentDatas(data.getHid(), "a")));

        // Renaming shown row 1 changes h3, at full place 2, to a3, while b at place 1 is
        // untouched.
        row(list, 1).itemView.findViewById(R.id.iv_info).performClick();
        chooseAction(1);
        enterName("a3");
        assertEquals("b", db.getContentDatas(data.getHid(), "").get(1).getTitle());
        assertEquals("a3", db.getContentDatas(data.getHid(), "").get(2).getTitle());

        detail.findViewById(R.id.tv_edit).performClick();
        idle();
        // Dragging shown row 0 below shown row 1 swaps h1 and h3 in their own places, with b
        // staying between them: h3, h2, h1.
        drag(detail.findViewById(R.id.lv_playlistdetail), 0, 1);
        assertEquals(Arrays.asList("h3", "h2", "h1"), hids(db.getContentDatas(data.getHid(), "")));

        // After the drag, shown row 0 is h3. Checking it and deleting leaves h2, h1.
        row(list, 0).itemView.performClick();
        detail.findViewById(R.id.tv_delete).performClick();
        assertEquals(Arrays.asList("h2", "h1"), hids(db.getContentDatas(data.getHid(), "")));
    }

    @Test
    public void openingAVideoPlaysThePlaylistAndAnImageOpensTheViewer() throws Exception {
        PlaylistData data = playlist("Mix", content("h1", "a", ".mp4"), content("h2", "pic", ".jpg"), content("h3", "b", ".mp4"));
        PlaylistDetailActivity detail = openDetail();
        RecyclerView list = detailList(detail);

        // Tapping row 2, the video b, plays only the playlist's videos. The image is left out, so
        // b is index 1 of h1, h3, and PlayFrom names the playlist by its hid.
        Intent play = started(detail, row(list, 2).itemView);
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("FromPlayList####" + data.getHid(), play.getStringExtra("PlayFrom"));
        assertEquals(1, play.getIntExtra("PlayIdx", -1));
        assertEquals(Arrays.asList("h1", "h3"), hids(ContentItemUtils.getInstance().getItems()));

        // The image row opens the viewer with a list that holds only that image.
        Intent view = started(detail, row(list, 1).itemView);
        assertEquals(ImageViewerActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(Arrays.asList("h2"), hids(ContentItemUtils.getInstance().getItems()));
    }

    /** Presses a row's drag handle and moves it down over another row, then lets go. */
    private static void drag(DragListView dragList, int from, int to) {
        // The positions are taken in window space and made relative to the DragListView, because
        // the events are dispatched to that view.
        View handle = row(dragList.getRecyclerView(), from).itemView.findViewById(R.id.iv_sort);
        View target = row(dragList.getRecyclerView(), to).itemView;
        int[] origin = new int[2], start = new int[2], end = new int[2];
        dragList.getLocationInWindow(origin);
        handle.getLocationInWindow(start);
        target.getLocationInWindow(end);
        float x = start[0] - origin[0] + handle.getWidth() / 2f;
        float y = start[1] - origin[1] + handle.getHeight() / 2f;
        // Aims at 90% down the target row so that the dragged row passes the row's middle. For
        // example, with 100 px rows and a target starting 200 px below the list top, toY is 290.
        float toY = end[1] - origin[1] + target.getHeight() * 0.9f;
        long t = SystemClock.uptimeMillis();
        dragList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 16 ms apart, each a tenth of the way. The looper advances 16 ms per step, so
        // the drag scroll and animation frames run between the events.
        for (int i = 1; i <= 10; i++) {
            dragList.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        dragList.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, toY, 0));
        // A second of looper time lets the drop animation end and the new order be written before
        // the test reads the database.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
