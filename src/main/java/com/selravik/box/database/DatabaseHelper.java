/*
 * Creates the five tables of the named database file when that file is first opened. The tables
 * hold history, playlists, stored content, download groups and their download items. Every column
 * name comes from DatabaseManager's constants. At version 1 there is no migration path: onUpgrade
 * leaves the existing tables untouched.
 */
package com.selravik.box.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import static com.selravik.box.database.DatabaseManager.*;

/**
 * Opens the app's database file and creates the tables DatabaseManager reads and writes. Every
 * table has an integer id; stored lists are text joined with DatabaseManager's delimiters.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. Raising it makes
     * existing files go through onUpgrade instead of onCreate.
     */
    private static final int DB_VERSION = 1;

    /**
     * name is the database file name. The null factory gives the default cursors.
     */
    public DatabaseHelper(Context context, String name) {
        super(context, name, null, DB_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the file has no tables yet, so a column added here
     * reaches new installs only and never an existing file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Visit date is stored as text and the visit count as an integer. Type is an integer code
        // whose meaning is set by the callers of DatabaseManager.
        db.execSQL("CREATE TABLE " + TABLE_HISTORY + " ("
                + HISTORY_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + HISTORY_KEY_HID + " TEXT, "
                + HISTORY_KEY_TITLE + " TEXT, "
                + HISTORY_KEY_SITE_NAME + " TEXT, "
                + HISTORY_KEY_URL + " TEXT, "
                + HISTORY_KEY_VISIT_DATE + " TEXT, "
                + HISTORY_KEY_VISIT_COUNT + " INTEGER, "
                + HISTORY_KEY_TYPE + " INTEGER, "
                + HISTORY_KEY_FAVICON_PATH + " TEXT)");
        // The member hids and names of a playlist are kept as delimited text next to a separate
        // integer count, so the count and the two lists must be written together to stay
        // consistent.
        db.execSQL("CREATE TABLE " + TABLE_PLAYLIST + " ("
                + PLAYLIST_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PLAYLIST_KEY_HID + " TEXT, "
                + PLAYLIST_KEY_ORDER + " INTEGER, "
                + PLAYLIST_KEY_EDITDISABLE + " INTEGER, "
                + PLAYLIST_KEY_NAME + " TEXT, "
                + PLAYLIST_KEY_CREATEDATE + " TEXT, "
                + PLAYLIST_KEY_CONTENTCOUNT + " INTEGER, "
                + PLAYLIST_KEY_CONTENTHIDS + " TEXT, "
                + PLAYLIST_KEY_CONTENTNAMES + " TEXT)");
        // Duration, file size and playback time are REAL. Sub-file paths and playlist membership
        // are delimited text, and isNew is an integer flag.
        db.execSQL("CREATE TABLE " + TABLE_CONTENT + " ("
                + CONTENT_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CONTENT_KEY_HID + " TEXT, "
                + CONTENT_KEY_DURATION + " REAL, "
                + CONTENT_KEY_TITLE + " TEXT, "
                + CONTENT_KEY_VIDEOWIDTH + " INTEGER, "
                + CONTENT_KEY_VIDEOHEIGHT + " INTEGER, "
                + CONTENT_KEY_FILESIZE + " REAL, "
                + CONTENT_KEY_SUBCONTENTCOUNT + " INTEGER, "
                + CONTENT_KEY_SUBFILEPATHS + " TEXT, "
                + CONTENT_KEY_PLAYLISTS + " TEXT, "
                + CONTENT_KEY_PLAYBACKTIME + " REAL, "
                + CONTENT_KEY_THUMBPATH + " TEXT, "
                + CONTENT_KEY_ISNEW + " INTEGER, "
                + CONTENT_KEY_CREATEDATE + " TEXT, "
                + CONTENT_KEY_WEBURL + " TEXT, "
                + CONTENT_KEY_MEDIAURI + " TEXT)");
        // Headers and content URLs are stored as joined text. The status and progress columns are
        // rewritten each time the download service saves a group.
        db.execSQL("CREATE TABLE " + TABLE_DOWNLOADING_GROUP + " ("
                + DOWNLOADING_GROUP_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DOWNLOADING_GROUP_KEY_HID + " TEXT, "
                + DOWNLOADING_GROUP_KEY_PRIORITY + " INTEGER, "
                + DOWNLOADING_GROUP_KEY_WEBURL + " TEXT, "
                + DOWNLOADING_GROUP_KEY_CONTENTSIZE + " INTEGER, "
                + DOWNLOADING_GROUP_KEY_CONTENTTYPE + " TEXT, "
                + DOWNLOADING_GROUP_KEY_TITLE + " TEXT, "
                + DOWNLOADING_GROUP_KEY_CREATEDATE + " TEXT, "
                + DOWNLOADING_GROUP_KEY_THUMBNAILPATH + " TEXT, "
                + DOWNLOADING_GROUP_KEY_DOWNLOADSTATUS + " INTEGER, "
                + DOWNLOADING_GROUP_KEY_DOWNLOADPROGRESS + " REAL, "
                + DOWNLOADING_GROUP_KEY_HEADERS + " TEXT, "
                + DOWNLOADING_GROUP_KEY_CONTENTURLS + " TEXT)");
        // An item points to its group only through GROUPHID text, not a foreign key, so deleting a
        // group must also delete its items by that value.
        db.execSQL("CREATE TABLE " + TABLE_DOWNLOADING_ITEM + " ("
                + DOWNLOADING_ITEM_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DOWNLOADING_ITEM_KEY_HID + " TEXT, "
                + DOWNLOADING_ITEM_KEY_GROUPHID + " TEXT, "
                + DOWNLOADING_ITEM_KEY_ORDER + " INTEGER, "
                + DOWNLOADING_ITEM_KEY_STATUS + " INTEGER, "
                + DOWNLOADING_ITEM_KEY_TITLE + " TEXT, "
                + DOWNLOADING_ITEM_KEY_EXTENSION + " TEXT, "
                + DOWNLOADING_ITEM_KEY_FILEURL + " TEXT, "
                + DOWNLOADING_ITEM_KEY_THUMBURL + " TEXT, "
                + DOWNLOADING_ITEM_KEY_DESTFILEPATH + " TEXT, "
                + DOWNLOADING_ITEM_KEY_DESTTHUMBPATH + " TEXT, "
                + DOWNLOADING_ITEM_KEY_TMPDOWNLOADPATH + " TEXT, "
                + DOWNLOADING_ITEM_KEY_SUBSEQUENTINFO + " TEXT, "
                + DOWNLOADING_ITEM_KEY_DOWNLOADPROGRESS + " REAL, "
                + DOWNLOADING_ITEM_KEY_CONTENTSIZE + " INTEGER, "
                + DOWNLOADING_ITEM_KEY_CONTENTTYPE + " TEXT, "
                + DOWNLOADING_ITEM_KEY_DURATION + " INTEGER)");
    }

    /**
     * Empty, so a higher DB_VERSION would keep the old tables and columns as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
