/*
 * Exercises DatabaseManager inside the Robolectric app. Each test resets the manager singleton by
 * reflection, calls init on a new instance, writes rows through the add methods and reads them
 * back through the query methods. The content helper creates a real empty file for each item,
 * because listings drop items whose file is gone. Playlists, content, history and bookmarks are
 * checked for round trips, ordering, search filters, deletions and a bookmark export/import cycle.
 */
package com.selravik.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.HistoryEntity;
import com.selravik.box.data.PlaylistData;
import com.selravik.box.database.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The database that the Application opens at start: playlists, content items, history and bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private Application app;
    private DatabaseManager db;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Fails early if the running Application is not PremiumBoxApplication, since the manager
        // below is built from this context.
        assertTrue(app instanceof PremiumBoxApplication);
        db = freshDatabase(app);
    }

    /** The manager is a process-wide singleton; each Robolectric test has a fresh app and data dir. */
    public static DatabaseManager freshDatabase(Application app) throws Exception {
        // Clears the static _instance so that getInstance builds a manager on this test's context
        // rather than handing back one made for an earlier test's context; init is called before
        // the instance is returned, since every test uses it straight away.
        Field instance = DatabaseManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DatabaseManager db = DatabaseManager.getInstance(app);
        db.init();
        return db;
    }

    /**
     * Creates an empty file named after the hid in the app's files dir and records it as the
     * item's only sub-file path, then stores the item with the given date as its create date. For
     * example, content("c1", ..., 2048f, ...) gives a duration of 204.8 and a resolution of 640 by
     * 360.
     */
    private ContentItemData content(String hid, String title, float size, String date) throws IOException {
        File file = new File(app.getFilesDir(), hid + ".mp4");
        // createNewFile returns false when the file already exists; the exists check lets a
        // repeated hid pass.
        assertTrue(file.createNewFile() || file.exists());
        ContentItemData item = new ContentItemData();
        item.setHid(hid);
        item.setTitle(title);
        item.setContentSize(size);
        item.setDuration(size / 10);
        item.setResolution(new ArrayList<>(Arrays.asList(640, 360)));
        item.setSubFilePaths(new ArrayList<>(Arrays.asList(file.getAbsolutePath())));
        item.setMediaUri("content://media/external/video/media/" + hid);
        item.setIsNew(1);
        db.addContentData(item, date);
        return item;
    }

    /**
     * Keeps the list's order, so assertions on the result check the manager's sort order.
     */
    private static List<String> hids(List<ContentItemData> items) {
        List<String> result = new ArrayList<>();
        for (ContentItemData item : items) result.add(item.getHid());
        return result;
    }

    @Test
    public void playlistAndContentAreSavedAndReadBack() throws IOException {
        ContentItemData first = content("c1", "First clip", 2048f, "2024-01-02 10:00:00");
        ContentItemData second = content("c2", "Second clip", 1024f, "2024-01-03 10:00:00");

        // Starts with an empty hid and empty hid and name lists; the next assertion requires
        // addPlaylist to write the new hid back into this same object.
        PlaylistData album = new PlaylistData("", 0, 0, "Album", "", 0, new ArrayList<>(), new ArrayList<>(), 0);
        db.addPlaylist(album);
        assertFalse("addPlaylist gives the playlist its hid", album.getHid().isEmpty());

        // Only the items marked as selected are added to the playlist.
        first.setIsSelected(1);
        // Both items are passed, but only first has isSelected set, so the stored playlist should
        // hold c1 alone.
        db.addContentToPlaylist(album, new ArrayList<>(Arrays.asList(first, second)));

        PlaylistData stored = db.getPlaylistInfo(album.getHid());
        assertNotNull(stored);
        assertEquals("Album", stored.getName());
        assertEquals(Arrays.asList("c1"), stored.getContentHids());
        assertEquals(Arrays.asList("First clip"), stored.getContentNames());
        assertEquals(1, stored.getContentCount());
        // An empty filter string returns every playlist, here the single one.
        assertEquals(1, db.getAllPlaylistItems("").size());

        List<ContentItemData> inAlbum = db.getContentDatas(album.getHid(), "");
        assertEquals(1, inAlbum.size());
        ContentItemData read = inAlbum.get(0);
        assertEquals("c1", read.getHid());
        assertEquals("First clip", read.getTitle());
        // The path and resolution lists come back as equal lists after storing.
        assertEquals(first.getSubFilePaths(), read.getSubFilePaths());
        assertEquals(Arrays.asList(640, 360), read.getResolution());
        assertEquals(2048f, read.getContentSize(), 0f);
        assertEquals("2024-01-02 10:00:00", read.getCreateDate());
        assertEquals("content://media/external/video/media/c1", read.getMediaUri());
        assertEquals(1, read.getIsNew());

        // Clears the flag by hid; the re-read shows 0 where the item was stored with 1.
        db.deleteNewFlagAtContent("c1");
        assertEquals(0, db.getContentDatas(album.getHid(), "").get(0).getIsNew());
    }

    @Test
    public void storedListsKeepOrderAndSeparators() {
        // Names holding a slash and a hash check that the stored list form neither splits nor cuts
        // on those characters.
        PlaylistData album = new PlaylistData("", 0, 0, "Mixed", "", 3,
                new ArrayList<>(Arrays.asList("h1", "h2", "h3")),
                new ArrayList<>(Arrays.asList("one/two", "#3 song", "last")), 0);
        db.addPlaylist(album);

        PlaylistData stored = db.getPlaylistWithName("Mixed").get(0);
        assertEquals(Arrays.asList("h1", "h2", "h3"), stored.getContentHids());
        assertEquals(Arrays.asList("one/two", "#3 song", "last"), stored.getContentNames());

        // Removing by position keeps names aligned with their hids.
        db.deleteContentFromPlaylist(stored, new ArrayList<>(Arrays.asList(1)));
        // Re-reads by hid instead of relying on the object that was passed in.
        stored = db.getPlaylistInfo(album.getHid());
        assertEquals(Arrays.asList("h1", "h3"), stored.getContentHids());
        assertEquals(Arrays.asList("one/two", "last"), stored.getContentNames());
    }

    @Test
    public void contentListSortsAndSkipsMissingFiles() throws IOException {
        content("big", "Bravo", 300f, "2024-03-01 00:00:00");
        content("small", "Alpha", 100f, "2024-01-01 00:00:00");
        content("mid", "Charlie", 200f, "2024-02-01 00:00:00");
        ContentItemData gone = content("gone", "Delta", 50f, "2024-04-01 00:00:00");
        // Deleting the backing file of the newest row must drop that row from every listing below.
        assertTrue(new File(gone.getSubFilePaths().get(0)).delete());

        // Sizes and dates rise together (small 100 in January, mid 200 in February, big 300 in
        // March), so the orders asserted for 0 and 4 (ascending) and 1 and 7 (descending) hold by
        // either key. 3 gives small, big, mid, which matches the titles Alpha, Bravo, Charlie.
        assertEquals(Arrays.asList("small", "mid", "big"), hids(db.getAllContentDatas("", 0)));
        assertEquals(Arrays.asList("big", "mid", "small"), hids(db.getAllContentDatas("", 1)));
        assertEquals(Arrays.asList("small", "big", "mid"), hids(db.getAllContentDatas("", 3)));
        assertEquals(Arrays.asList("small", "mid", "big"), hids(db.getAllContentDatas("", 4)));
        assertEquals(Arrays.asList("big", "mid", "small"), hids(db.getAllContentDatas("", 7)));
        // The filter matches part of a title: "harl" finds only Charlie.
        assertEquals(Arrays.asList("mid"), hids(db.getAllContentDatas("harl", 0)));
    }

    @Test
    public void historyAndBookmarksShareTheTableButStaySeparate() {
        // The same URL is visited twice, yet the day below still lists one visit.
        db.addHistoryItem("https://example.org/visited", "Visited");
        db.addHistoryItem("https://example.org/visited", "Visited");
        // A new bookmark returns a value above 1; adding the same URL again returns exactly 1.
        assertTrue(db.addBookmark("https://example.org/saved", "Saved") > 1);
        assertEquals("an existing bookmark is only touched", 1, db.addBookmark("https://example.org/saved", "Saved"));

        assertTrue(db.checkIfBookmarkExist("https://example.org/saved"));
        // A history row does not count as a bookmark, even though both kinds share a table.
        assertFalse(db.checkIfBookmarkExist("https://example.org/visited"));

        List<HistoryEntity> bookmarks = db.getBookmarks("", true);
        assertEquals(1, bookmarks.size());
        assertEquals("https://example.org/saved", bookmarks.get(0).getUrl());

        // Both visits fall on one day, so the date list has one entry and that day lists one
        // visit.
        List<String> days = db.getHistoryDateList();
        assertEquals(1, days.size());
        List<HistoryEntity> visits = db.getHistoryList(days.get(0));
        assertEquals(1, visits.size());
        assertEquals("Visited", visits.get(0).getTitle());
        // The search covers history only; the bookmark's URL and title do not match "saved".
        assertEquals(1, db.findItemsContaining("visit").size());
        assertEquals(0, db.findItemsContaining("saved").size());

        // Clearing history leaves bookmarks in place, and the "sav" filter still finds the saved
        // one.
        db.deleteAllHistoryItem();
        assertTrue(db.getHistoryDateList().isEmpty());
        assertEquals(1, db.getBookmarks("sav", false).size());

        // Deletes by the rows read earlier; afterwards no bookmark is left.
        db.deleteBookmark(new ArrayList<>(bookmarks));
        assertTrue(db.getBookmarks("", false).isEmpty());
    }

    @Test
    public void bookmarkImportOfBrokenTextKeepsTheBookmarks() {
        db.addBookmark("https://example.org/saved", "Saved");
        // The whole export is taken so that half of it is a truncated copy of real output.
        String export = db.getBookmarks();
        // A cut-off export is not read, and the bookmarks stay as they were.
        db.saveBookmarks(export.substring(0, export.length() / 2));
        assertTrue(db.checkIfBookmarkExist("https://example.org/saved"));
        // The export of an empty set leaves none.
        db.saveBookmarks("{}");
        // The import replaces rather than merges, so the earlier bookmark is gone.
        assertTrue(db.getBookmarks("", false).isEmpty());
    }
}
