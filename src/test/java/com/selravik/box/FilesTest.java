/*
 * Drives the files tab of the main screen under Robolectric, using rows written straight into the
 * app database and real files made in the download folder. setUp resets the singletons and the
 * database before each test. addFile seeds a row and a file whose size is its title length times
 * 100 bytes, so each expected sort order can be worked out from the titles. openFilesTab starts
 * the app, switches to the tab and waits until the list holds the expected count; the menu, row
 * and intent helpers then tap through dialogs and read what the tab started. A nested provider
 * answers the picker's and MediaStore's queries and inserts, a decoder shadow reads images from
 * file descriptors, and waitFor advances the main looper's clock while giving other threads real
 * time.
 */
package com.selravik.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.selravik.box.activity.MainActivity;
import com.selravik.box.activity.file.ContentToPlaylistActivity;
import com.selravik.box.activity.file.ImageViewerActivity;
import com.selravik.box.activity.file.SortActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.HackedViewPager;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.PlaylistData;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.exoplayer.MediaPlayerActivity;
import com.selravik.box.utils.ContentItemUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import app.browser.ContentFragment;
import app.browser2.PrefsUtils;
import app.browser2.StorageHelper;
import app.dialog.ConfirmDialog;
import app.dialog.EditTextDialog;
import zoom.ZoomImageView;

/**
 * The files tab (ContentFragment) from the app's start, on rows and files made here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilesTest.ShadowFdImageDecoder.class)
public class FilesTest {
    /**
     * The application context of the current test; helpers resolve label strings, storage paths
     * and shadows through it.
     */
    private Application app;
    /**
     * Database singleton rebuilt in setUp; tests seed rows through it and read rows back to check
     * what the tab wrote.
     */
    private DatabaseManager db;
    /**
     * Set by openFilesTab; its toolbar, badge and menu item are asserted on, and its recorded
     * started intents are read by nextStarted.
     */
    private MainActivity main;
    /**
     * Set inside openFilesTab's wait loop once a resumed ContentFragment is found; list() and
     * titles() need it, so they work only after openFilesTab.
     */
    private ContentFragment tab;

    /**
     * Runs before each test, so every test starts with an empty database and an empty shared item
     * list.
     */
    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Process-wide singletons keep the first test's context and files; each test has a fresh app.
        for (Class<?> c : new Class<?>[]{DatabaseManager.class, StorageHelper.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                // Only static fields whose type is the class itself are set to null, so the
                // getInstance calls below build new instances bound to this test's application.
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        db = DatabaseManager.getInstance(app);
        db.init();
        // The shared item list also outlives a test; the viewer and player tests read it, so
        // leftover items would change their counts.
        ContentItemUtils.getInstance().clearAllContents();
        // The one-time Android 11 move has nothing to move here.
        PrefsUtils.setBoolean(app, "PremiumBox", "content_moved_r", true);
    }

    // ---- helpers ----

    private ContentItemData addFile(String hid, String title, String ext, String kind, int isNew, String date) throws IOException {
        // The file holds title.length() * 100 zero bytes, so "beach" gives 500 bytes and "boat"
        // 400; kind goes into the thumbnail-path field and date is passed to the database as
        // given.
        File dir = new File(StorageHelper.getInstance(app).getDownloadPath());
        dir.mkdirs();
        File file = new File(dir, title + ext);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[title.length() * 100]);
        }
        ContentItemData item = new ContentItemData();
        item.setHid(hid);
        item.setTitle(title);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        item.setSubFilePaths(paths);
        item.setThumbnailPath(kind);
        // Content size comes from the file just written, so size sorting agrees with what is on
        // disk.
        item.setContentSize(file.length());
        // A value of 1 marks the row as new; the tests count such rows in the files badge.
        item.setIsNew(isNew);
        db.addContentData(item, date);
        return item;
    }

    /**
     * Up to 600 rounds, each advancing the main looper by 100 ms of fake time and then sleeping 10
     * ms of real time so worker threads can finish; the condition is checked after each idle so
     * posted UI work lands first, and roughly six real seconds pass before the AssertionError.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    private ListView list() {
        // Reads the list from the fragment's own view, so it fails if called before openFilesTab
        // has set tab.
        return tab.getView().findViewById(R.id.lv_contents);
    }

    private ArrayList<String> titles() {
        // A missing adapter gives an empty list instead of an exception, which lets waitFor poll
        // before the first load.
        ArrayList<String> titles = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            titles.add(((ContentItemData) adapter.getItem(i)).getTitle());
        return titles;
    }

    private void openFilesTab(int rows) throws Exception {
        // The fragment is looked up inside the wait below, since it need not be resumed right
        // after selectTab returns.
        main = StartTest.startApp(null);
        main.selectTab(MainActivity.TAB_FILES);
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof ContentFragment && f.isResumed()) tab = (ContentFragment) f;
            // Requires exactly rows items, so a test expecting 0 rows passes as soon as an empty
            // adapter is set.
            return tab != null && list().getAdapter() != null && list().getAdapter().getCount() == rows;
        });
    }

    /** Taps the entry with this label in the newest menu dialog. */
    private void chooseInMenu(int label) {
        // Uses the latest shown dialog, so a second call after a submenu opens taps inside the new
        // dialog; the delete tests chain two calls this way.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView buttons = dialog.findViewById(R.id.lv_buttons);
        String text = app.getString(label);
        for (int i = 0; i < buttons.getAdapter().getCount(); i++) {
            // Entries are matched by their visible text, not their position, so reordering a menu
            // does not break the helper.
            if (text.equals(buttons.getAdapter().getItem(i))) {
                // Clicking by position with a null view still runs the list's item-click listener;
                // the idle then lets posted work run and any next dialog appear.
                buttons.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + text);
    }

    private ArrayList<String> menuEntries() {
        // Returns the latest dialog's entries in display order, for checks on which actions a menu
        // offers.
        ListView buttons = ShadowDialog.getLatestDialog().findViewById(R.id.lv_buttons);
        ArrayList<String> entries = new ArrayList<>();
        for (int i = 0; i < buttons.getAdapter().getCount(); i++) entries.add((String) buttons.getAdapter().getItem(i));
        return entries;
    }

    private void openFileMenu(int position) {
        // Asks the adapter for a new row view at this position rather than a laid-out child,
        // clicks its edit icon, then idles so the menu dialog shows before chooseInMenu looks for
        // it.
        View row = list().getAdapter().getView(position, null, list());
        row.findViewById(R.id.iv_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started from this one, skipping the permission requests of the start. */
    private Intent nextStarted(Activity from) {
        Intent intent;
        do {
            // Intents without a component, such as implicit requests sent at startup, are dropped;
            // null comes back once the queue is empty.
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    private void tapOtherMenu(Activity activity) {
        // The same toolbar item acts as Edit and then Done in the selection tests, and opens the
        // tab's menu in the import and reload tests.
        shadowOf(activity).clickMenuItem(R.id.other_action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- one test per job ----

    @Test
    public void listsDownloadedFilesWithCountBadgeAndSearch() throws Exception {
        // Two of the three rows are new (beach and boat), which the badge count of 2 checks below.
        addFile("h1", "beach", ".mp4", "video", 1, "2024-01-01 10:00:00");
        addFile("h2", "notes", ".pdf", "pdf", 0, "2024-01-02 10:00:00");
        addFile("h3", "boat", ".jpg", "image", 1, "2024-01-03 10:00:00");
        openFilesTab(3);

        // Default sort 1 is newest first.
        assertEquals("[boat, notes, beach]", titles().toString());
        // The toolbar shows the All label followed by the row count in parentheses, here 3.
        assertEquals(app.getString(R.string.label_all) + "(3)", main.toolbarTitle.getText().toString());
        assertTrue(main.filesBadge.isVisible());
        assertEquals(2, main.filesBadge.getNumber());
        View row = list().getAdapter().getView(2, null, list());
        // The row title shows the file name with its extension, while titles() reads the stored
        // title without it.
        assertEquals("beach.mp4", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_new_badge).getVisibility());

        ((EditText) tab.getView().findViewById(R.id.et_search)).setText("b");
        // The filter "b" keeps boat and beach and drops notes, and the newest-first order holds
        // within the result.
        waitFor(() -> titles().size() == 2);
        assertEquals("[boat, beach]", titles().toString());
    }

    @Test
    public void sortScreenChangesTheOrder() throws Exception {
        // alpha is 500 bytes and zulu 400, and zulu is newer, so the date, name and size sorts
        // each give a distinct order.
        addFile("h1", "alpha", ".mp4", "video", 0, "2024-01-01 10:00:00");
        addFile("h2", "zulu", ".mp4", "video", 0, "2024-01-02 10:00:00");
        openFilesTab(2);
        assertEquals("[zulu, alpha]", titles().toString());

        ImageButton sortButton = null;
        for (int i = 0; i < main.toolbar.getChildCount(); i++)
            if (main.toolbar.getChildAt(i) instanceof ImageButton) sortButton = (ImageButton) main.toolbar.getChildAt(i);
        // The sort button is found by type among the toolbar's children; if there are several
        // ImageButtons, the last one is used.
        sortButton.performClick();
        Intent started = nextStarted(main);
        assertEquals(SortActivity.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the start, so the recorded intent is replayed into a fresh
        // SortActivity.
        SortActivity sort = Robolectric.buildActivity(SortActivity.class, started).setup().get();
        ListView options = sort.findViewById(R.id.lv_sort);
        // Row 4 is "Name: A to Z" (sort 2); the headers take rows 0, 3, 6 and 9.
        options.performItemClick(null, 4, 4);
        assertTrue(sort.isFinishing());
        // The chosen sort is saved in preferences before the screen finishes; the default read
        // here, 1, is the newest-first value.
        assertEquals(2, PrefsUtils.getInt2(app, "PremiumBox", "sort", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper has run, the tab's list shows name order, with alpha before zulu.
        waitFor(() -> titles().toString().equals("[alpha, zulu]"));

        options.performItemClick(null, 7, 7); // File size: smallest first
        // Size order puts zulu (400 bytes) before alpha (500 bytes), reversing the name order.
        waitFor(() -> titles().toString().equals("[zulu, alpha]"));
    }

    @Test
    public void renameChangesFileAndRow() throws Exception {
        // An empty date string is enough when there is only one row.
        ContentItemData item = addFile("h1", "holiday", ".mp4", "video", 0, "");
        openFilesTab(1);

        openFileMenu(0);
        chooseInMenu(R.string.label_rename);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_name)).setText("summer");
        // OK applies the new name; the list then shows the new title.
        edit.findViewById(R.id.tv_ok).performClick();
        waitFor(() -> titles().toString().equals("[summer]"));

        // item still holds the path recorded before the rename, so it names the old file.
        File old = new File(item.getSubFilePaths().get(0));
        assertFalse(old.exists());
        assertTrue(new File(old.getParent(), "summer.mp4").exists());
        // The database row's first path is rewritten to the renamed file, which keeps the original
        // extension.
        assertEquals(new File(old.getParent(), "summer.mp4").getAbsolutePath(),
                db.getAllContentDatas("", 1).get(0).getSubFilePaths().get(0));
    }

    @Test
    public void deleteRemovesFileAndRow() throws Exception {
        // Newest first puts keep at row 0 and old at row 1, so openFileMenu(1) targets old.
        ContentItemData item = addFile("h1", "old", ".mp4", "video", 0, "2024-01-01 10:00:00");
        addFile("h2", "keep", ".mp4", "video", 0, "2024-01-02 10:00:00");
        openFilesTab(2);

        openFileMenu(1);
        chooseInMenu(R.string.label_delete);
        // Delete opens a second menu; its delete-video entry removes the file as well as the row,
        // as the checks below confirm.
        chooseInMenu(R.string.label_delete_video);
        waitFor(() -> titles().toString().equals("[keep]"));
        assertFalse(new File(item.getSubFilePaths().get(0)).exists());
        assertEquals(1, db.getAllContentDatas("", 1).size());
    }

    @Test
    public void tappingVideoStartsPlayerWithThePlayableList() throws Exception {
        // Newest first gives the rows song, picture, first; only first is new.
        addFile("h1", "first", ".mp4", "video", 1, "2024-01-01 10:00:00");
        addFile("h2", "picture", ".jpg", "image", 0, "2024-01-02 10:00:00");
        addFile("h3", "song", ".mp3", "audio", 0, "2024-01-03 10:00:00");
        openFilesTab(3);

        list().performItemClick(null, 2, 2); // "first", oldest, last row
        Intent started = nextStarted(main);
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("FromContent", started.getStringExtra("PlayFrom"));
        // The image is left out of the play list; the index points at the tapped row within it.
        ArrayList<ContentItemData> playList = ContentItemUtils.getInstance().getItems();
        assertEquals(2, playList.size());
        assertEquals("song", playList.get(0).getTitle());
        // Row 2 minus the one image row skipped above it gives play-list index 1.
        assertEquals(1, started.getIntExtra("PlayIdx", -1));
        // The tapped item also becomes the application's current item.
        assertEquals("h1", PremiumBoxApplication.getInstance().getCurrentItem().getHid());
        // Opening clears the new flag.
        waitFor(() -> !main.filesBadge.isVisible());
    }

    @Test
    public void imageOpensInViewerThatSwipesAndDeletes() throws Exception {
        // The rows run clip, two, one; the viewer gets only the two images, in list order.
        addFile("h1", "one", ".jpg", "image", 0, "2024-01-01 10:00:00");
        addFile("h2", "two", ".jpg", "image", 0, "2024-01-02 10:00:00");
        addFile("h3", "clip", ".mp4", "video", 0, "2024-01-03 10:00:00");
        openFilesTab(3);

        list().performItemClick(null, 1, 1); // "two"
        Intent started = nextStarted(main);
        assertEquals(ImageViewerActivity.class.getName(), started.getComponent().getClassName());

        // The viewer's title is the image title followed by its position and the number of images.
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, started).setup().get();
        assertEquals("two (1 / 2)", viewer.toolbarTitle.getText().toString());
        HackedViewPager pager = viewer.findViewById(R.id.hvp_pager);
        // Page 1 is the older image, one, shown as 2 of 2.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one (2 / 2)", viewer.toolbarTitle.getText().toString());

        tapOtherMenu(viewer);
        // The viewer's menu deletes the current page, one, so two remains as 1 of 1 and the tab's
        // list drops one.
        chooseInMenu(R.string.label_delete_video);
        assertEquals("two (1 / 1)", viewer.toolbarTitle.getText().toString());
        waitFor(() -> titles().toString().equals("[clip, two]"));
    }

    @Test
    public void imageViewerTapTogglesTheBarAndDoubleTapZooms() throws Exception {
        addFile("h1", "one", ".jpg", "image", 0, "2024-01-01 10:00:00");
        openFilesTab(1);
        // With a single image, row 0 opens the viewer on it.
        list().performItemClick(null, 0, 0);
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, nextStarted(main)).setup().get();
        // The first ZoomImageView under the pager is the page shown.
        ZoomImageView image = findZoomView(viewer.findViewById(R.id.hvp_pager));
        // A 200 by 100 bitmap laid out in a 400 by 400 view gives the zoom view known sizes to
        // scale against.
        image.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 400, 400);

        tap(image, 200, 200);
        // Idling a full second lets the double-tap window pass, so the tap counts as a single tap
        // and hides the toolbar; the next tap shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, viewer.toolbar.getVisibility());
        tap(image, 200, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, viewer.toolbar.getVisibility());

        // Two taps 100 ms of looper time apart fall inside the double-tap window, which zooms.
        tap(image, 200, 200);
        tap(image, 200, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // A 200-wide bitmap fitted into 400 would be at scale 2, so a horizontal scale above 2
        // shows the double tap zoomed past that.
        assertTrue(values[Matrix.MSCALE_X] > 2f);
    }

    @Test
    public void imageFromAUriIsTurnedByItsExif() throws Exception {
        // The photo is written wide, 200 by 100, then tagged as rotated by 90 degrees, so it shows
        // taller than wide only if the orientation tag is applied.
        File jpeg = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        ContentItemData photo = new ContentItemData();
        photo.setTitle("photo");
        // Only a content URI is set, with no file paths, so the viewer has to open the image
        // through the URI.
        photo.setContentUri(android.net.Uri.fromFile(jpeg).toString());
        // The viewer reads its images from this shared list; it is started with no intent extras.
        ContentItemUtils.getInstance().setItems(new ArrayList<>(java.util.Collections.singletonList(photo)));

        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class).setup().get();
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) findZoomView(viewer.findViewById(R.id.hvp_pager)).getDrawable()).getBitmap();
        // Height above width means the 200 by 100 image was turned by its orientation tag.
        assertTrue(shown.getHeight() > shown.getWidth());
    }

    /**
     * Depth-first search that returns the first ZoomImageView at or under view, or null when there
     * is none.
     */
    private static ZoomImageView findZoomView(View view) {
        if (view instanceof ZoomImageView) return (ZoomImageView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ZoomImageView found = findZoomView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tap(View view, float x, float y) {
        // Both events share one down time and one point, with the up 50 ms after the down, so they
        // form a short press; the idle then runs whatever the touch posted.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void selectedFilesGoIntoANewPlaylist() throws Exception {
        // The rows run c, b, a, so rows 0 and 2 select c (h3) and a (h1).
        addFile("h1", "a", ".mp4", "video", 0, "2024-01-01 10:00:00");
        addFile("h2", "b", ".mp4", "video", 0, "2024-01-02 10:00:00");
        addFile("h3", "c", ".mp4", "video", 0, "2024-01-03 10:00:00");
        openFilesTab(3);

        tapOtherMenu(main); // Edit
        chooseInMenu(R.string.label_add_to_playlist);
        // Done stays disabled while nothing is selected and is enabled once rows are picked.
        assertFalse(main.otherMenuItem.isEnabled());
        list().performItemClick(null, 0, 0);
        list().performItemClick(null, 2, 2);
        assertTrue(main.otherMenuItem.isEnabled());
        tapOtherMenu(main); // Done

        Intent started = nextStarted(main);
        assertEquals(ContentToPlaylistActivity.class.getName(), started.getComponent().getClassName());
        ContentToPlaylistActivity picker = Robolectric.buildActivity(ContentToPlaylistActivity.class, started).setup().get();
        ((EditText) picker.findViewById(R.id.et_playlist_name)).setText("Trip");
        // The picker's toolbar action creates the named playlist from the passed selection and
        // then finishes.
        tapOtherMenu(picker);
        waitFor(picker::isFinishing);

        // The first playlist named Trip must hold exactly the two chosen hids.
        PlaylistData playlist = db.getPlaylistWithName("Trip").get(0);
        assertEquals(2, playlist.getContentCount());
        assertTrue(playlist.getContentHids().contains("h3"));
        assertTrue(playlist.getContentHids().contains("h1"));
    }

    /** Reads an image from a file descriptor as the device does; Robolectric's decoder lacks this SDK 35 form. */
    @Implements(value = android.graphics.ImageDecoder.class, isInAndroidSdk = false)
    public static class ShadowFdImageDecoder extends org.robolectric.shadows.ShadowImageDecoder {
        /**
         * Handles the descriptor form of nCreate by wrapping the descriptor in a FileInputStream
         * and passing it to the stream form with a 4096-byte buffer; the length argument is not
         * used.
         */
        @Implementation
        protected static android.graphics.ImageDecoder nCreate(java.io.FileDescriptor fd, long length, boolean preferAnimation,
                android.graphics.ImageDecoder.Source source) {
            return nCreate(new java.io.FileInputStream(fd), new byte[4096], preferAnimation, source);
        }
    }

    @Test
    public void importedVideoAppearsInTheList() throws Exception {
        // The media read permissions are granted up front, so the import does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_VIDEO,
                android.Manifest.permission.READ_MEDIA_AUDIO, android.Manifest.permission.READ_MEDIA_IMAGES);
        // Registers Device under test.picker, so name and size queries on the picked URI return
        // trip.mp4 and 1234.
        Robolectric.buildContentProvider(Device.class).create("test.picker");
        android.net.Uri picked = android.net.Uri.parse("content://test.picker/trip.mp4");
        // Every read of the picked URI yields the 1234 zero bytes of Device.PICKED.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new java.io.ByteArrayInputStream(Device.PICKED));
        // MediaStore inserts are routed so that the copied bytes land in the download folder as
        // trip.mp4.
        mediaStoreWritesTo("trip.mp4");
        addFile("h1", "old", ".mp4", "video", 0, "2024-01-01 10:00:00");
        openFilesTab(1);

        tapOtherMenu(main);
        chooseInMenu(R.string.label_read_from_gallery);
        Intent started = nextStarted(main);
        assertEquals(MediaPickerActivity.class.getName(), started.getComponent().getClassName());
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, started).setup().get();
        // The picker asks for a document with ACTION_OPEN_DOCUMENT; the result is then fed back as
        // though the user had chosen the URI.
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        waitFor(() -> titles().size() == 2);
        assertTrue(titles().contains("trip"));
        assertTrue(picker.isFinishing());
        // The saved file's length equals the picked byte count, 1234, so the whole stream was
        // copied.
        assertEquals(Device.PICKED.length, new File(StorageHelper.getInstance(app).getDownloadFilePath("trip.mp4")).length());
        // Its thumbnail was saved, and it plays from the list.
        int row = titles().indexOf("trip");
        // The thumbnail path now names a real file, written from the PNG that Device serves for
        // the inserted row.
        assertTrue(new File(((ContentItemData) list().getAdapter().getItem(row)).getThumbnailPath()).isFile());
        list().performItemClick(null, row, row);
        Intent play = nextStarted(main);
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        // Both rows are videos, so the play-list index equals the list row.
        assertEquals(row, play.getIntExtra("PlayIdx", -1));
    }

    @Test
    public void importedVideoWithoutExtensionKeepsItsName() throws Exception {
        // Same setup, but the URI's last segment, and with it the display name, is trip with no
        // extension.
        Robolectric.buildContentProvider(Device.class).create("test.picker");
        android.net.Uri picked = android.net.Uri.parse("content://test.picker/trip");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new java.io.ByteArrayInputStream(Device.PICKED));
        // MediaStore writes still go to trip.mp4, whatever name the app chooses.
        mediaStoreWritesTo("trip.mp4");
        // The picker is started directly, without opening the files tab.
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class,
                new Intent(app, MediaPickerActivity.class)).setup().get();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // A display name with no dot is the whole title.
        waitFor(picker::isFinishing);
        // Exactly one row exists, since no file was seeded beforehand.
        ArrayList<ContentItemData> rows = db.getAllContentDatas("", 1);
        assertEquals(1, rows.size());
        assertEquals("trip", rows.get(0).getTitle());
    }

    @Test
    public void tappingHlsFileConvertsItToMp4() throws Exception {
        // The converted output is written through MediaStore to clip.mp4.
        mediaStoreWritesTo("clip.mp4");
        File dir = new File(StorageHelper.getInstance(app).getDownloadPath(), "clip");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "index.m3u8"))) {
            // The playlist lists seg0.ts and seg1.ts at five seconds each, then ends the stream.
            out.write("#EXTM3U\n#EXTINF:5,\nseg0.ts\n#EXTINF:5,\nseg1.ts\n#EXT-X-ENDLIST\n".getBytes());
        }
        // The segments are 100 and 101 bytes, so a 201-byte output shows that both were joined.
        for (int i = 0; i < 2; i++)
            try (FileOutputStream out = new FileOutputStream(new File(dir, "seg" + i + ".ts"))) { out.write(new byte[100 + i]); }
        ContentItemData item = new ContentItemData();
        item.setHid("hls");
        item.setTitle("clip");
        ArrayList<String> paths = new ArrayList<>();
        paths.add(new File(dir, "index.m3u8").getAbsolutePath());
        item.setSubFilePaths(paths);
        // The thumbnail-path field holds the HLS MIME types, just as addFile puts kind words
        // there.
        item.setThumbnailPath("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl");
        db.addContentData(item, "");
        openFilesTab(1);

        list().performItemClick(null, 0, 0);
        // It is not played: a dialog offers the conversion.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // Waits until the row's first path names the new clip.mp4 file.
        waitFor(() -> db.getAllContentDatas("", 1).get(0).getSubFilePaths().get(0).endsWith("clip.mp4"));

        assertEquals(201, new File(StorageHelper.getInstance(app).getDownloadPath(), "clip.mp4").length());
        // The segment folder is removed once the join is done.
        assertFalse(dir.exists());
        // The row now shows the output's file name with its extension.
        waitFor(() -> "clip.mp4".equals(((TextView) list().getAdapter().getView(0, null, list()).findViewById(R.id.tv_title)).getText().toString()));
    }

    @Test
    public void reloadFromAndroid11AsksForTheFolderFirst() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_VIDEO,
                android.Manifest.permission.READ_MEDIA_AUDIO, android.Manifest.permission.READ_MEDIA_IMAGES);
        // The tab opens with no rows.
        openFilesTab(0);
        tapOtherMenu(main);
        chooseInMenu(R.string.label_content_reload_all);
        // The second button of the dialog that follows leads on to the folder picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_button2).performClick();

        Intent started = nextStarted(main);
        assertEquals(MediaPickerActivity.class.getName(), started.getComponent().getClassName());
        // The picker receives type 34251 and has the reload flag set.
        assertEquals(34251, started.getIntExtra("MediaPickerType", 0));
        assertTrue(started.getBooleanExtra("ReloadType", false));

        // A folder that resolves to no path (a media document of no media type) is refused.
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, started).setup().get();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                android.net.Uri.parse("content://com.android.providers.media.documents/tree/document%3A5")));
        // The picker finishes, and a toast explains that the folder was refused.
        assertTrue(picker.isFinishing());
        assertEquals(app.getString(R.string.message_reload_directory_invalid), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The picked document's name and size ("test.picker"), and the row that MediaStore gives an
     * insert, with its length, video size and thumbnail.
     */
    public static class Device extends android.content.ContentProvider {
        /**
         * 1234 zero bytes served for every read of a picked URI; the import tests compare the
         * saved file's size with this length.
         */
        static final byte[] PICKED = new byte[1234];

        @Override public boolean onCreate() { return true; }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor;
            if ("test.picker".equals(uri.getAuthority())) {
                cursor = new android.database.MatrixCursor(new String[]{
                        android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
                cursor.addRow(new Object[]{uri.getLastPathSegment(), PICKED.length});
            } else if ("1".equals(uri.getLastPathSegment())) {
                // insert always returns a URI ending in 1, so this branch answers queries on the
                // inserted row: 10000 for duration and 320 by 240 for size.
                cursor = new android.database.MatrixCursor(new String[]{android.provider.MediaStore.MediaColumns.DURATION,
                        android.provider.MediaStore.MediaColumns.WIDTH, android.provider.MediaStore.MediaColumns.HEIGHT});
                cursor.addRow(new Object[]{10000, 320, 240});
            } else {
                // Any other URI yields a null cursor.
                return null;
            }
            return cursor;
        }

        @Override
        public android.content.res.AssetFileDescriptor openTypedAssetFile(android.net.Uri uri, String mimeTypeFilter, android.os.Bundle opts)
                throws java.io.FileNotFoundException {
            // Writes a 32 by 24 PNG to the cache with the desktop ImageIO library and returns the
            // whole file, read-only, as the typed asset.
            File png = new File(getContext().getCacheDir(), "thumb.png");
            try {
                javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 24, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
            } catch (IOException e) {
                // The IOException from ImageIO is turned into the FileNotFoundException that this
                // method is allowed to throw.
                throw new java.io.FileNotFoundException(e.getMessage());
            }
            return new android.content.res.AssetFileDescriptor(
                    android.os.ParcelFileDescriptor.open(png, android.os.ParcelFileDescriptor.MODE_READ_ONLY), 0, png.length());
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // Each insert gives the collection URI plus the segment 1, whatever values are passed.
            return uri.buildUpon().appendPath("1").build();
        }

        /**
         * Every URI reports video/mp4; updates report one row changed and deletes report none.
         */
        @Override public String getType(android.net.Uri uri) { return "video/mp4"; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 1; }
    }

    /** What is written to the inserted MediaStore row lands in Download/PremiumBox under this name. */
    private void mediaStoreWritesTo(String fileName) {
        // Registers Device as the MediaStore provider for this test's application.
        Robolectric.buildContentProvider(Device.class).create(android.provider.MediaStore.AUTHORITY);
        File target = new File(StorageHelper.getInstance(app).getDownloadFilePath(fileName));
        // This matches the URI that Device.insert returns for an insert into the primary external
        // Downloads collection.
        android.net.Uri row = android.provider.MediaStore.Downloads.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY)
                .buildUpon().appendPath("1").build();
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(row, () -> {
            try {
                // The download folder may not exist yet, and opening a stream in a missing folder
                // fails.
                target.getParentFile().mkdirs();
                return new FileOutputStream(target);
            } catch (IOException e) {
                // The supplier cannot throw checked exceptions, so the failure is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
    }

    // ---- rules the jobs rest on ----

    @Test
    public void completedDownloadShowsUpInTheList() throws Exception {
        // The tab opens with one row; the second is added afterwards, only in the database, and
        // marked as new.
        addFile("h1", "first", ".mp4", "video", 0, "2024-01-01 10:00:00");
        openFilesTab(1);
        addFile("h2", "second", ".mp4", "video", 1, "2024-01-02 10:00:00");
        // The broadcast is limited to this package; on receiving it, the tab's list shows second
        // on top and the badge counts its one new row.
        app.sendBroadcast(new Intent("com.selravik.box.downloadtask.complete").setPackage(app.getPackageName()));
        waitFor(() -> titles().toString().equals("[second, first]"));
        assertEquals(1, main.filesBadge.getNumber());
    }

    @Test
    public void fileMenuOffersOnlyTheActionsThatFit() throws Exception {
        addFile("h1", "movie", ".mp4", "video", 0, "2024-01-01 10:00:00");
        openFilesTab(1);
        openFileMenu(0);
        // An mp4 can become mp3; without a web URL there is nothing to share.
        assertEquals("[" + app.getString(R.string.label_convert_to_mp3) + ", " + app.getString(R.string.label_open_at) + ", "
                + app.getString(R.string.label_rename) + ", " + app.getString(R.string.label_delete) + "]", menuEntries().toString());
    }

    @Test
    public void failedMp3ConversionLeavesNoFileAndKeepsTheSource() throws Exception {
        // "song" gives a file of 400 zero bytes.
        ContentItemData item = addFile("h1", "song", ".mp4", "video", 0, "");
        openFilesTab(1);
        openFileMenu(0);
        chooseInMenu(R.string.label_convert_to_mp3);
        // Keep is the follow-up choice; the checks below expect the source file and its row to
        // stay.
        chooseInMenu(R.string.label_keep);
        File dir = new File(item.getSubFilePaths().get(0)).getParentFile();
        // The real sleep gives background work time to end, and the idle then runs anything it
        // posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // song(1).mp3 is the output name the check looks for.
        assertFalse(new File(dir, "song(1).mp3").exists());
        assertEquals(1, db.getAllContentDatas("", 1).size());
        assertTrue(new File(item.getSubFilePaths().get(0)).exists());
    }

    @Test
    public void openWithAnotherAppHandsOverTheFile() throws Exception {
        addFile("h1", "movie", ".mp4", "video", 1, "");
        openFilesTab(1);
        openFileMenu(0);
        chooseInMenu(R.string.label_open_at);
        // Started intents are skipped until the first ACTION_VIEW, past any earlier starts.
        Intent view = shadowOf(main).getNextStartedActivity();
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) view = shadowOf(main).getNextStartedActivity();
        assertEquals("video/*", view.getType());
        // The file is handed over as a content URI through the app's own provider authority.
        assertEquals("com.selravik.box.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/Download/PremiumBox/movie.mp4"));
        // The row was new, so opening it with another app clears the badge.
        waitFor(() -> !main.filesBadge.isVisible());
    }

    @Test
    public void playingFileCannotBeRenamed() throws Exception {
        ContentItemData item = addFile("h1", "live", ".mp4", "video", 0, "");
        openFilesTab(1);
        // Making this item the application's current one is what marks it as playing here.
        PremiumBoxApplication.getInstance().setCurrentItem(item);
        openFileMenu(0);
        chooseInMenu(R.string.label_rename);
        // No rename dialog opens; a toast gives the reason and the file stays in place.
        assertFalse(ShadowDialog.getLatestDialog() instanceof EditTextDialog);
        assertEquals(app.getString(R.string.message_name_cannot_change_during_play), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(item.getSubFilePaths().get(0)).exists());
    }

    @Test
    public void backLeavesSelectionWithoutDeleting() throws Exception {
        addFile("h1", "x", ".mp4", "video", 0, "");
        openFilesTab(1);
        // Edit, then Delete, enters selection mode; row 0 is then selected.
        tapOtherMenu(main);
        chooseInMenu(R.string.label_delete);
        list().performItemClick(null, 0, 0);
        // The back key goes straight to the fragment, with a null event.
        tab.onBackKey(android.view.KeyEvent.KEYCODE_BACK, null);
        // The menu item reads Edit again, the selection is empty and the row is still in the
        // database.
        assertEquals(app.getString(R.string.label_edit), main.otherMenuItem.getTitle().toString());
        assertTrue(ContentItemUtils.getInstance().getContentItemData().isEmpty());
        assertEquals(1, db.getAllContentDatas("", 1).size());
    }
}
