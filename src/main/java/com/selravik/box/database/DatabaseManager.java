/*
 * Stores the app's browsing history, bookmarks, playlists, media content records and download
 * tasks in one SQLite database, and converts rows to and from the data classes. One shared
 * instance from getInstance holds the open database in m_db, and init must run before any other
 * method because every read and write goes through that field. Columns that hold a list, such as
 * playlist members, sub file paths and download URLs, are stored as one string.
 * getContentFromArray joins such a list with a delimiter constant, and getContentToArray splits it
 * again. History and bookmarks share one table and are told apart by its type column. Most
 * playlist and content changes end with a call to StorageHelper.exportAlbumList.
 */
package com.selravik.box.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import app.browser2.StorageHelper;

import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.DownloadingGroupEntity;
import com.selravik.box.data.DownloadingItemEntity;
import com.selravik.box.data.HistoryEntity;
import com.selravik.box.data.PlaylistData;
import com.selravik.box.utils.DateUtils;
import com.selravik.box.utils.NetworkUtils;
import com.selravik.box.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseManager
{
    /**
     * Column names of the downloadinggroup table, one row per download task keyed by hid.
     * contentURLs holds the task's URL list joined with PLAYLIST_NAME_DELIMITER, and headers holds
     * the string from NetworkUtils.convertHeaderToString.
     */
    static final String DOWNLOADING_GROUP_KEY_ID = "id";
    static final String DOWNLOADING_GROUP_KEY_HID 													= "hid";
    static final String DOWNLOADING_GROUP_KEY_PRIORITY 												= "priority";
    static final String DOWNLOADING_GROUP_KEY_WEBURL 												= "webURL";
    static final String DOWNLOADING_GROUP_KEY_CONTENTSIZE 											= "contentSize";
    static final String DOWNLOADING_GROUP_KEY_CONTENTTYPE 											= "contentType";
    static final String DOWNLOADING_GROUP_KEY_TITLE 												= "title";
    static final String DOWNLOADING_GROUP_KEY_CREATEDATE 											= "createDate";
    static final String DOWNLOADING_GROUP_KEY_THUMBNAILPATH 										= "thumbnailPath";
    static final String DOWNLOADING_GROUP_KEY_DOWNLOADSTATUS 										= "downloadStatus";
    static final String DOWNLOADING_GROUP_KEY_DOWNLOADPROGRESS 										= "downloadProgress";
    static final String DOWNLOADING_GROUP_KEY_HEADERS 												= "headers";
    static final String DOWNLOADING_GROUP_KEY_CONTENTURLS 											= "contentURLs";

    /**
     * Column names of the downloadingitem table. Each row belongs to a group through groupHid,
     * which holds the group's hid, and the sequence column holds the item's order.
     */
    static final String DOWNLOADING_ITEM_KEY_ID 													= "id";
    static final String DOWNLOADING_ITEM_KEY_HID 													= "hid";
    static final String DOWNLOADING_ITEM_KEY_GROUPHID 												= "groupHid";
    static final String DOWNLOADING_ITEM_KEY_ORDER 													= "sequence";
    static final String DOWNLOADING_ITEM_KEY_STATUS 												= "status";
    static final String DOWNLOADING_ITEM_KEY_TITLE 													= "title";
    static final String DOWNLOADING_ITEM_KEY_EXTENSION 												= "extension";
    static final String DOWNLOADING_ITEM_KEY_FILEURL 												= "fileURL";
    static final String DOWNLOADING_ITEM_KEY_THUMBURL 												= "thumbURL";
    static final String DOWNLOADING_ITEM_KEY_DESTFILEPATH 											= "destFilePath";
    static final String DOWNLOADING_ITEM_KEY_DESTTHUMBPATH 											= "destThumbPath";
    static final String DOWNLOADING_ITEM_KEY_TMPDOWNLOADPATH 										= "tmpDownloadPath";
    static final String DOWNLOADING_ITEM_KEY_SUBSEQUENTINFO 										= "subSequentInfo";
    static final String DOWNLOADING_ITEM_KEY_DOWNLOADPROGRESS 										= "downloadProgress";
    static final String DOWNLOADING_ITEM_KEY_CONTENTSIZE 											= "contentSize";
    static final String DOWNLOADING_ITEM_KEY_CONTENTTYPE 											= "contentType";
    static final String DOWNLOADING_ITEM_KEY_DURATION 												= "duration";
    /**
     * Column names of the history table. It holds visited pages with type 1, written by
     * addHistoryItem, and bookmarks with type 0, written by addBookmark and saveBookmarks, so
     * every query here filters on type.
     */
    static final String HISTORY_KEY_ID 																= "id";
    static final String HISTORY_KEY_HID 															= "hid";
    static final String HISTORY_KEY_TITLE 															= "title";
    static final String HISTORY_KEY_SITE_NAME 														= "siteName";
    static final String HISTORY_KEY_URL 															= "url";
    static final String HISTORY_KEY_VISIT_DATE 														= "visitDate";
    static final String HISTORY_KEY_VISIT_COUNT 													= "visitCount";
    static final String HISTORY_KEY_TYPE 															= "type";
    static final String HISTORY_KEY_FAVICON_PATH													= "faviconPath";
    /**
     * Column names of the playlist table. contenthids and contentnames are parallel lists joined
     * with PLAYLIST_NAME_DELIMITER and PLAYLIST_CONTENTNAME_DELIMITER, and the entries at one
     * index describe the same playlist entry, so the code that edits one list edits the other at
     * the same index.
     */
    static final String PLAYLIST_KEY_ID 															= "id";
    static final String PLAYLIST_KEY_HID 															= "hid";
    static final String PLAYLIST_KEY_ORDER 															= "orderno";
    static final String PLAYLIST_KEY_EDITDISABLE													= "editdisable";
    static final String PLAYLIST_KEY_NAME 															= "name";
    static final String PLAYLIST_KEY_CREATEDATE 													= "createdate";
    static final String PLAYLIST_KEY_CONTENTCOUNT 													= "contentcount";
    static final String PLAYLIST_KEY_CONTENTHIDS 													= "contenthids";
    static final String PLAYLIST_KEY_CONTENTNAMES 													= "contentnames";
    /**
     * Column names of the content table, one row per stored media item keyed by hid. subfilepaths
     * is split with PLAYLIST_NAME_DELIMITER when it is read.
     */
    static final String CONTENT_KEY_ID 																= "id";
    static final String CONTENT_KEY_HID 															= "hid";
    static final String CONTENT_KEY_DURATION 														= "duration";
    static final String CONTENT_KEY_TITLE 															= "title";
    static final String CONTENT_KEY_VIDEOWIDTH 														= "videowidth";
    static final String CONTENT_KEY_VIDEOHEIGHT 													= "videoheight";
    static final String CONTENT_KEY_FILESIZE 														= "filesize";
    static final String CONTENT_KEY_SUBCONTENTCOUNT 												= "subcontentcount";
    static final String CONTENT_KEY_SUBFILEPATHS 													= "subfilepaths";
    static final String CONTENT_KEY_PLAYLISTS 														= "playlists";
    static final String CONTENT_KEY_PLAYBACKTIME 													= "playbacktime";
    static final String CONTENT_KEY_THUMBPATH 														= "thumbpath";
    static final String CONTENT_KEY_ISNEW 																= "isnew";
    static final String CONTENT_KEY_CREATEDATE 														= "createdate";
    static final String CONTENT_KEY_WEBURL 															= "weburl";
    static final String CONTENT_KEY_MEDIAURI														= "mediauri";
    static final String DOWNLOADING_KEY_ID 															= "id";
    static final String DOWNLOADING_KEY_HID 														= "hid";
    static final String DOWNLOADING_KEY_PRIORITY 													= "priority";
    static final String DOWNLOADING_KEY_WEBURL 														= "webURL";
    static final String DOWNLOADING_KEY_FILEURL 													= "fileURL";
    static final String DOWNLOADING_KEY_CONTENTSIZE 												= "contentSize";
    static final String DOWNLOADING_KEY_CONTENTTYPE 												= "contentType";
    static final String DOWNLOADING_KEY_TITLE 														= "title";
    static final String DOWNLOADING_KEY_CREATEDATE 													= "createdate";
    static final String DOWNLOADING_KEY_THUMBNAILPATH 												= "thumbnailPath";
    static final String DOWNLOADING_KEY_THUMBNAILPATHSMALL  										= "thumbnailPathSmall";
    static final String DOWNLOADING_KEY_THUMBNAILPATHMEDIUM 										= "thumbnailPathMedium";
    static final String DOWNLOADING_KEY_THUMBNAILPATHLARGE 											= "thumbnailPathLarge";
    static final String DOWNLOADING_KEY_DOWNLOADSTATUS 												= "downloadStatus";
    static final String DOWNLOADING_KEY_DOWNLOADPROGRESS 											= "downloadProgress";
    static final String DOWNLOADING_KEY_TEMPDOWNLOADPATH 											= "tempDownloadPath";
    static final String DOWNLOADING_KEY_SUBFILEPATHS													= "subFilePaths";
    static final String DOWNLOADING_KEY_SUBSEQUENTINFO 												= "subSequentInfo";
    static final String DOWNLOADING_KEY_M3U8PATTERN 												= "m3u8Pattern";
    static final String DOWNLOADING_KEY_M3U8DOWNLOADSEQINFO 										= "m3u8DownloadSeqInfo";
    static final String DOWNLOADING_KEY_CONTENTPARTSIZES											= "contentPartSizes";
    static final String DOWNLOADING_KEY_REMAINCONTENTINDEXS 										= "remainContentIndexs";
    static final String DOWNLOADING_KEY_IS_PARSED 													= "is_parsed";
    static final String DOWNLOADING_KEY_DURATION 													= "duration";
    static final String DOWNLOADING_KEY_VIDEOWIDTH 													= "video_width";
    static final String DOWNLOADING_KEY_VIDEOHEIGHT 												= "video_height";
    /**
     * Delimiters of the string built by getAllPlayListString and parsed by updatePlaylist(String).
     * DELIMITER1 ends each playlist, DELIMITER2 follows its name and DELIMITER3 separates content
     * titles. DELIMITER1 contains DELIMITER2 ("#" + "###///" + "/"), so the string has to be split
     * on DELIMITER1 first; a name or title that contains one of these sequences splits in the
     * wrong place.
     */
    public static final String PLAYLIST_CONTENT_DELIMITER1                                          = "####////";
    public static final String PLAYLIST_CONTENT_DELIMITER2                                          = "###///";
    private final static String PLAYLIST_CONTENT_DELIMITER3                                         = "##//";
    /**
     * PLAYLIST_NAME_DELIMITER joins hid lists, sub file paths, download URLs and sequence info.
     * PLAYLIST_CONTENTNAME_DELIMITER joins playlist entry names. String.split reads both as
     * regular expressions, but '#' and '/' have no special meaning there, so they match literally.
     */
    public final static String PLAYLIST_NAME_DELIMITER                                              = "####";
    private final static String PLAYLIST_CONTENTNAME_DELIMITER                                      = "#/#/";
    /**
     * Table names used in the queries below.
     */
    static final String TABLE_PLAYLIST 							= "playlist";
    static final String TABLE_CONTENT 							= "content";
    static final String TABLE_HISTORY 							= "history";
    static final String TABLE_DOWNLOADING 						= "downloading";
    static final String TABLE_DOWNLOADING_GROUP 				= "downloadinggroup";
    static final String TABLE_DOWNLOADING_ITEM 					= "downloadingitem";
    static final String TABLE_PAYMENT							= "payment";
    static final String TABLE_UNSUPPORTSITES					= "unsupportsites";
    /**
     * File name handed to DatabaseHelper in init. JSON_BOOKMARK is the key of the bookmark array
     * in the string from getBookmarks() and the one that saveBookmarks reads.
     */
    private static final String DB_NAME 						= "premiumbox.db";
    private static final String JSON_BOOKMARK 					= "bookmark";
    static final String		PAYMENT_KEY_ID						= "id";
    static final String		PAYMENT_KEY_HID						= "hid";
    static final String		PAYMENT_KEY_INAPPRECEIPT			= "inapp_receipt";
    static final String		PAYMENT_KEY_INAPPIDENTIFIER			= "inapp_identifier";
    static final String		PAYMENT_KEY_CHECKSUM				= "check_sum";
    static final String		PAYMENT_KEY_INAPPDATE				= "inapp_date";
    static final String		UNSUPPORTSITES_KEY_ID				= "id";
    static final String		UNSUPPORTSITES_KEY_VERSION			= "version";
    static final String		UNSUPPORTSITES_KEY_DOMAINS			= "domains";
    /**
     * Context used to build DatabaseHelper and to reach StorageHelper for file deletion and album
     * export.
     */
    private final Context 		_context;
    /**
     * Both stay null until init runs. Every method below dereferences m_db without a check, so a
     * call before init throws NullPointerException.
     */
    private DatabaseHelper m_dbHelper;
    private SQLiteDatabase m_db;
    /**
     * The instance returned by getInstance. It is separate from objects made with the public
     * constructor, which do not share its database.
     */
    private static DatabaseManager _instance = null;

    /**
     * Creates the instance on the first call with that call's context. Later calls ignore their
     * argument and return the same object. It does not call init, so callers still have to open
     * the database.
     */
    public static DatabaseManager getInstance(Context context)
    {
        if (_instance == null)
        {
            _instance = new DatabaseManager(context);
        }
        return _instance;
    }

    /**
     * Only stores the context; the database is opened later by init.
     */
    public DatabaseManager(Context context)
    {
        this._context = context;
    }

    /**
     * Safe to call more than once: when both the helper and the database exist it returns at once.
     * Otherwise it builds a new DatabaseHelper and keeps its writable database for all later
     * calls.
     */
    public void init()
    {
        if (m_dbHelper != null && m_db != null)
        {
            return;
        }

        m_dbHelper = new DatabaseHelper(_context, DB_NAME);
        m_db = m_dbHelper.getWritableDatabase();
    }

    /**
     * Records one visit. A type 1 row with the same URL gets its visitCount raised by one and its
     * visitDate refreshed, and its title is left as it was. Otherwise a new row is inserted with a
     * fresh hid, and its visitCount comes from the column's schema default because the insert does
     * not set it. Any exception is printed and swallowed, so the caller never learns whether the
     * write happened.
     */
    public void addHistoryItem(String url, String title)
    {
        try
        {
            Cursor 			cursor = null;
            int 			cnt = 0;
            int 			id = -1;
            int 			visitCount = 0;
            ContentValues 	initialValues = null;

            // The final true makes the query DISTINCT. The URL and the type "1" are bound to the
            // two ? placeholders in that order.
            cursor = query(TABLE_HISTORY, new String[] { HISTORY_KEY_ID,  HISTORY_KEY_VISIT_COUNT}, HISTORY_KEY_URL + "=? AND " + HISTORY_KEY_TYPE + "=?", new String[] { url, "1" }, true);
            if (cursor.getCount() > 0 && cursor.moveToFirst())
            {
                id = cursor.getInt(0);
                visitCount = cursor.getInt(1);
                cnt = 1;
            }
            cursor.close();

            // The same DateUtils.getCurrDate(13) string is written by addBookmark, addPlaylist and
            // addContentData. The history listing and delete methods compare and parse this
            // column, so a change here has to match them.
            String currDate = DateUtils.getCurrDate(13);

            initialValues = new ContentValues();
            initialValues.put(HISTORY_KEY_VISIT_DATE, currDate);

            if (cnt != 0)
            {
                initialValues.put(HISTORY_KEY_VISIT_COUNT, (visitCount + 1));
                m_db.update(TABLE_HISTORY, initialValues, "id=?", new String[]{ String.valueOf(id) });
            }
            else
            {
                initialValues.put(HISTORY_KEY_HID, this.createHid());
                initialValues.put(HISTORY_KEY_URL, url);
                initialValues.put(HISTORY_KEY_TITLE, title);
                initialValues.put(HISTORY_KEY_TYPE, 1);
                m_db.insert(TABLE_HISTORY, null, initialValues);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Suggestion search over visited pages. It matches key anywhere in the title or the URL and
     * returns at most five entries. The cursor is walked from its last row backwards, so the
     * result holds the last five rows in the cursor's order, reversed. An empty key gives the
     * pattern "%%", which matches any non-null title or URL.
     */
    public List<HistoryEntity> findItemsContaining(String key)
    {
        Cursor cursor = null;
        String[] table0 = new String[] { HISTORY_KEY_HID, HISTORY_KEY_URL, HISTORY_KEY_TITLE };
        // The pieces are concatenated into one WHERE clause. Pieces flagged true in table2 are
        // added with appendWhereEscapeString, which makes them quoted SQL literals with inner
        // quotes doubled. For key "cat" the clause reads (title LIKE '%cat%' OR url LIKE '%cat%')
        // AND (type=1). A '%' or '_' inside key still acts as a LIKE wildcard.
        String[] table1 = new String[] { "(" + HISTORY_KEY_TITLE + " LIKE ", "%" + key + "%", " OR ",
                HISTORY_KEY_URL + " LIKE ", "%" + key + "%", ") AND ", "(" + HISTORY_KEY_TYPE + "=1)" };
        boolean[] table2 = new boolean[] { false, true, false, false, true, false, false };
        cursor = this.query(TABLE_HISTORY, table0, table1, table2, null, true);
        List<HistoryEntity> tinyList = new ArrayList<HistoryEntity>();
        if (cursor.moveToLast())
        {
            int cnt = 0;
            do
            {
                HistoryEntity his = new HistoryEntity();
                his.setHid(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_HID)));
                his.setUrl(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_URL)));
                his.setTitle(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_TITLE)));
                tinyList.add(his);
                cnt +=1;
                if(cnt >=5)
                {
                    break;
                }
            } while (cursor.moveToPrevious() );
        }
        cursor.close();
        return tinyList;
    }

    /**
     * Gives the distinct visit days of type 1 rows, newest first, as strftime '%Y-%m-%d' strings.
     * Each string can be passed to getHistoryList to fetch that day's entries.
     */
    public List<String> getHistoryDateList()
    {
        List<String> result = new ArrayList<String>();
        String sql = "SELECT strftime('%Y-%m-%d', " + HISTORY_KEY_VISIT_DATE + ") FROM " + TABLE_HISTORY
                + " WHERE " + HISTORY_KEY_TYPE + "=1 GROUP BY strftime('%Y-%m-%d', " + HISTORY_KEY_VISIT_DATE + ") ORDER BY strftime('%Y-%m-%d', "
                + HISTORY_KEY_VISIT_DATE + ") DESC";
        Cursor cursor = m_db.rawQuery(sql, null);
        if (cursor.moveToFirst())
        {
            do
            {
                result.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Gives the type 1 rows whose visitDate text starts with date, newest first. date is bound as
     * a LIKE pattern with '%' appended, so a day string from getHistoryDateList matches every
     * visit on that day. An empty date matches every row.
     */
    public List<HistoryEntity> getHistoryList(String date)
    {
        List<HistoryEntity> result = new ArrayList<HistoryEntity>();
        String sql = "SELECT * FROM " + TABLE_HISTORY + " WHERE " + HISTORY_KEY_TYPE + "=1 AND " + HISTORY_KEY_VISIT_DATE + " like ? ORDER BY " + HISTORY_KEY_VISIT_DATE + " DESC";
        Cursor cursor = m_db.rawQuery(sql, new String[] { date + "%" });
        if (cursor.moveToFirst())
        {
            do
            {
                HistoryEntity his = new HistoryEntity();
                his.setHid(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_HID)));
                his.setUrl(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_URL)));
                his.setTitle(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_TITLE)));
                result.add(his);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Gives the type 1 row with the greatest visitDate, or null when there is none. The ordering
     * compares the stored strings.
     */
    public HistoryEntity getLastHistoryItem()
    {
        HistoryEntity history = null;
        String[] table1 = new String[] { HISTORY_KEY_HID, HISTORY_KEY_URL, HISTORY_KEY_TITLE };
        String table2 = HISTORY_KEY_TYPE + "=?";
        String[] table3 = new String[] { "1" };
        Cursor cursor = this.query(TABLE_HISTORY, table1, table2, table3, false, HISTORY_KEY_VISIT_DATE + " DESC");
        if (cursor == null)
        {
            return null;
        }

        if (cursor.moveToFirst())
        {
            history = new HistoryEntity();
            history.setHid(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_HID)));
            history.setUrl(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_URL)));
            history.setTitle(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_TITLE)));
        }
        cursor.close();
        return history;
    }

    /**
     * Removes visited pages whose visitDate is at or after the string DateUtils gives for one hour
     * ago. The comparison is between the stored text and that string. Bookmarks (type 0) are never
     * touched here.
     */
    public void deleteOneHourHistoryItem()
    {
        m_db.delete(TABLE_HISTORY, HISTORY_KEY_TYPE + "=? AND " + HISTORY_KEY_VISIT_DATE + " >= ?", new String[] { "1", DateUtils.getDateWithOffsetOfHour(-1) });
    }

    /**
     * Same comparison as above, with DateUtils.getCurrDate(9) as the lower bound, which removes
     * visits from that bound onwards.
     */
    public void deleteTodayHistoryItem()
    {
        m_db.delete(TABLE_HISTORY, HISTORY_KEY_TYPE + "=? AND " + HISTORY_KEY_VISIT_DATE + " >= ?", new String[] { "1", DateUtils.getCurrDate(9) });
    }

    /**
     * Same comparison, with the DateUtils string for one day back as the lower bound.
     */
    public void deleteTodayYesterdayHistoryItem()
    {
        m_db.delete(TABLE_HISTORY, HISTORY_KEY_TYPE + "=? AND " + HISTORY_KEY_VISIT_DATE + " >= ?", new String[] { "1", DateUtils.getDateWithOffsetOfDay(-1) });
    }

    /**
     * Removes every visited page and keeps all bookmarks, because only type 1 is matched.
     */
    public void deleteAllHistoryItem()
    {
        m_db.delete(TABLE_HISTORY, HISTORY_KEY_TYPE + "=?", new String[] { "1" });
    }

    /**
     * Caps visited history. The query skips the 1000 newest rows (LIMIT 1000, 1 means offset 1000,
     * count 1) and reads the visitDate of the 1001st. Rows with an earlier visitDate are then
     * deleted. With 1500 rows the newest 1001 stay, plus any further rows that share the 1001st
     * date. With 1000 or fewer rows the query is empty and nothing is deleted.
     */
    public void deleteOldHistory()
    {
        try
        {
            String visitDate = null;
            String sql = "SELECT " + HISTORY_KEY_VISIT_DATE + " FROM " + TABLE_HISTORY + " WHERE " + HISTORY_KEY_TYPE + "=1 ORDER BY "
                    + HISTORY_KEY_VISIT_DATE + " DESC LIMIT 1000, 1";
            Cursor cursor = m_db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
            {
                visitDate = cursor.getString(cursor.getColumnIndex(HISTORY_KEY_VISIT_DATE));
                cursor.close();
                m_db.delete(TABLE_HISTORY, HISTORY_KEY_TYPE + "=? AND " + HISTORY_KEY_VISIT_DATE + " < ?", new String[] { "1", visitDate });
            }
            else if (cursor != null)
            {
                cursor.close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //bookmark
    public boolean checkIfBookmarkExist(String url)
    {
        // Stays false when no type 0 row has this exact URL, and also when the query throws, since
        // the exception is swallowed.
        boolean exist = false;
        try
        {
            Cursor 			cursor = null;
            cursor = query(TABLE_HISTORY, new String[] { HISTORY_KEY_ID }, HISTORY_KEY_TYPE + "=? AND " + HISTORY_KEY_URL + "=?", new String[] { "0", url }, true);
            if (cursor.getCount() > 0 && cursor.moveToFirst())
            {
                exist = true;
            }
            cursor.close();
        }
        catch (Exception ex)
        {
        }

        return exist;
    }
    /**
     * Saves a bookmark as a type 0 history row. If one with the same URL exists, its visitCount
     * goes up by one and its visitDate is refreshed, the title is kept, and the result is the
     * update's row count (1). Otherwise a new row is inserted with a fresh hid and the given
     * title, and the result is the new row id cast to int, which SQLiteDatabase.insert makes -1 on
     * failure. An exception also leaves -1.
     */
    public int addBookmark(String url, String title)
    {
        int result = -1;
        try
        {
            Cursor 			cursor = null;
            int 			cnt = 0;
            int 			id = -1;
            int 			visitCount = 0;
            ContentValues 	initialValues = null;

            cursor = query(TABLE_HISTORY, new String[] { HISTORY_KEY_ID, HISTORY_KEY_VISIT_COUNT}, HISTORY_KEY_TYPE + "=? AND " + HISTORY_KEY_URL + "=?", new String[] { "0", url }, true);
            if (cursor.getCount() > 0 && cursor.moveToFirst())
            {
                id = cursor.getInt(0);
                visitCount = cursor.getInt(1);
                cnt = 1;
            }
            cursor.close();

            String currDate = DateUtils.getCurrDate(13);

            initialValues = new ContentValues();
            initialValues.put(HISTORY_KEY_VISIT_DATE, currDate);

            if (cnt != 0)
            {
                initialValues.put(HISTORY_KEY_VISIT_COUNT, (visitCount + 1));
                result = m_db.update(TABLE_HISTORY, initialValues, "id=?", new String[]{ String.valueOf(id) });
            }
            else
            {
                initialValues.put(HISTORY_KEY_HID, this.createHid());
                initialValues.put(HISTORY_KEY_TYPE, 0);
                initialValues.put(HISTORY_KEY_URL, url);
                initialValues.put(HISTORY_KEY_TITLE, title);
                result = (int) m_db.insert(TABLE_HISTORY, null, initialValues);
            }
        }
        catch (Exception ex)
        {

        }
        return result;
    }

		/**
		 * Rewrites the title of the row with this hid. The match is on hid only, with no type
		 * filter. An exception leaves the row unchanged and is not reported.
		 */
		public void updateBookmarkTitle(String hid, String title)
		{
			try
			{
				ContentValues initialValues = new ContentValues();
	      initialValues.put(HISTORY_KEY_TITLE, title);
	      m_db.update(TABLE_HISTORY, initialValues, HISTORY_KEY_HID + "=?", new String[]{ hid });
			}
			catch (Exception ex)
			{

			}
		}

		/**
		 * Deletes every history row whose hid is in the list, with one ? placeholder per item. For
		 * three items the clause is "hid in (?,?,?)" with the three hids bound in list order.
		 * Exceptions are swallowed.
		 */
		public void deleteBookmark(ArrayList<HistoryEntity> lstItems)
    {
        try
        {
            String mWhereClause = "";
            String[] mWhereArgs = new String[lstItems.size()];

            for(int i=0;i<lstItems.size();i++)
            {
            		mWhereArgs[i] = lstItems.get(i).getHid();
            }
            mWhereClause = String.format("%s in (%s)", HISTORY_KEY_HID, TextUtils.join(",", Collections.nCopies(lstItems.size(), "?")));
            m_db.delete(TABLE_HISTORY, mWhereClause, mWhereArgs);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Lists bookmarks (type 0) with hid, URL and title. A non-empty searchKey keeps rows whose
     * title or URL contains it, using the same escaped LIKE pattern as findItemsContaining.
     * Without sorting, rows come back in the cursor's order. Any exception gives the rows read so
     * far, and the cursor is closed in finally either way.
     */
    public List<HistoryEntity> getBookmarks(String searchKey, boolean sortView)
    {
        List<HistoryEntity> result = new ArrayList<HistoryEntity>();
        Cursor cursor = null;

        try
        {
            String[] columns = new String[] { HISTORY_KEY_HID, HISTORY_KEY_URL, HISTORY_KEY_TITLE };
            if (!TextUtils.isEmpty(searchKey))
            {
                cursor = query(TABLE_HISTORY, columns, new String[] { "(" + HISTORY_KEY_TITLE + " LIKE ", "%" + searchKey + "%", " OR ",
                        HISTORY_KEY_URL + " LIKE ", "%" + searchKey + "%", ") AND (", HISTORY_KEY_TYPE + "=0)" }, new boolean[] { false, true, false, false, true, false, false }, null, false);
            }
            else
            {
                cursor = query(TABLE_HISTORY, columns, HISTORY_KEY_TYPE + "=?", new String[] { "0" }, false);
            }

            if (cursor.moveToFirst())
            {
                do
                {
                    HistoryEntity his = new HistoryEntity();
                    his.setHid(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_HID)));
                    his.setUrl(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_URL)));
                    his.setTitle(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_TITLE)));
                    result.add(his);
                } while (cursor.moveToNext());
            }

            if (sortView)
            {
                // Null entries sort first, then entries with an empty title, then titles compared
                // after lowercasing in the default locale. For "beta", "" and "Alpha" the order is
                // "", "Alpha", "beta".
                Collections.sort(result, new Comparator<HistoryEntity>()
                {
                    public int compare(HistoryEntity object1, HistoryEntity object2)
                    {
                        if (object1 == null || object2 == null)
                        {
                            return object1 == object2 ? 0 : (object1 == null ? -1 : 1);
                        }

                        boolean empty1 = TextUtils.isEmpty(object1.getTitle());
                        boolean empty2 = TextUtils.isEmpty(object2.getTitle());
                        if (empty1 || empty2)
                        {
                            return empty1 == empty2 ? 0 : (empty1 ? -1 : 1);
                        }

                        try
                        {
                            Locale locale = Locale.getDefault();
                            return object1.getTitle().toLowerCase(locale).compareTo(object2.getTitle().toLowerCase(locale));
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        return -3;
                    }
                });
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Serialises all bookmarks to a JSON string of the form
     * {"bookmark":[{"hid":..,"url":..,"title":..,"visitDate":..}]}, which is the input
     * saveBookmarks reads. With no bookmarks the array key is never added and the result is "{}".
     * A JSONException while filling the array also leaves "{}".
     */
    public String getBookmarks()
    {
        JSONObject jsonResult = new JSONObject();
        String[] columns = new String[] { HISTORY_KEY_HID, HISTORY_KEY_URL, HISTORY_KEY_TITLE, HISTORY_KEY_VISIT_DATE };
        Cursor cursor = query(TABLE_HISTORY, columns, HISTORY_KEY_TYPE + "=?", new String[] { "0" }, false);

        JSONObject jsonBookmark = null;
        if (cursor.moveToFirst())
        {
            JSONArray arrayBookmark = new JSONArray();
            try
            {
                do
                {
                    jsonBookmark = new JSONObject();
                    jsonBookmark.put(HISTORY_KEY_HID, cursor.getString(cursor.getColumnIndex(HISTORY_KEY_HID)));
                    jsonBookmark.put(HISTORY_KEY_URL, cursor.getString(cursor.getColumnIndex(HISTORY_KEY_URL)));
                    jsonBookmark.put(HISTORY_KEY_TITLE, cursor.getString(cursor.getColumnIndex(HISTORY_KEY_TITLE)));
                    jsonBookmark.put(HISTORY_KEY_VISIT_DATE, cursor.getString(cursor.getColumnIndex(HISTORY_KEY_VISIT_DATE)));
                    arrayBookmark.put(jsonBookmark);
                }
                while (cursor.moveToNext());

                jsonResult.put(JSON_BOOKMARK, arrayBookmark);
            }
            catch (JSONException e)
            {
            }
        }
        cursor.close();

        return jsonResult.toString();
    }

    public void saveBookmarks(String strBookmarkList)
    {
        // An empty string returns before the transaction starts, so existing bookmarks are kept.
        if (TextUtils.isEmpty(strBookmarkList))
        {
            return;
        }

        m_db.beginTransaction();
        try
        {
            // The delete and the inserts run in one transaction. Input that is not valid JSON, or
            // an entry that cannot be read, leaves the bookmarks as they were. Input that lacks the
            // bookmark array (such as the "{}" export of an empty set) leaves no bookmarks.
            // Imported rows keep their hid and visitDate.
            m_db.delete(TABLE_HISTORY, HISTORY_KEY_TYPE + "=?", new String[] { "0" });

            JSONObject rootObj = new JSONObject(strBookmarkList);
            JSONArray arrBookmark = rootObj.optJSONArray(JSON_BOOKMARK);
            // The null check lets a missing bookmark array end the loop at once. The delete above
            // still stands, so that import leaves no bookmarks.
            for (int i = 0; arrBookmark != null && i < arrBookmark.length(); i++)
            {
                JSONObject jsonBookmark = arrBookmark.getJSONObject(i);
                ContentValues initValues	= new ContentValues();
                initValues.put(HISTORY_KEY_HID, jsonBookmark.getString(HISTORY_KEY_HID));
                initValues.put(HISTORY_KEY_TITLE, jsonBookmark.getString(HISTORY_KEY_TITLE));
                initValues.put(HISTORY_KEY_URL, jsonBookmark.getString(HISTORY_KEY_URL));
                initValues.put(HISTORY_KEY_VISIT_DATE, jsonBookmark.getString(HISTORY_KEY_VISIT_DATE));
                initValues.put(HISTORY_KEY_TYPE, 0);
                m_db.insert(TABLE_HISTORY, null, initValues);
            }
            // Only reached when every entry was read and inserted. endTransaction in finally rolls
            // back otherwise. A failure other than JSONException, such as one from insert, is not
            // caught: the rollback runs and the exception reaches the caller.
            m_db.setTransactionSuccessful();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finally
        {
            m_db.endTransaction();
        }
    }
    /**
     * Makes a hid by passing DateUtils.getCurrDate(17) joined with the string form of a new Random
     * object to UIUtils.generateMd5. Every table here gets its hid values from this method or from
     * the caller.
     */
    public String createHid()
    {
        return UIUtils.generateMd5(DateUtils.getCurrDate(17) + new Random(16).toString());
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Database for Playlist functions
    // ///////////////////////////////////////////////////////////////////////////////////////////////////
    private ArrayList<String> getContentToArray(String content, String delimiter)
    {
        // Splits a stored list string. null or "" gives an empty list. String.split drops trailing
        // empty parts, so "a####b" gives [a, b], "a########b" gives [a, "", b], and "a####" gives
        // [a].
        ArrayList<String>   arrResult = new ArrayList<String>();

        if (TextUtils.isEmpty(content))
        {
            return arrResult;
        }

        arrResult.addAll(Arrays.asList(content.split(delimiter)));
        return arrResult;
    }

    /**
     * Joins a list with the delimiter, with none after the last element. null or an empty list
     * gives "". It reverses getContentToArray only when no element contains the delimiter and the
     * list does not end in empty strings: ["a", ""] is stored as "a####" and read back as ["a"].
     */
    private String getContentFromArray(ArrayList<String> lstData, String delimiter)
    {
        if (lstData == null || lstData.size() <= 0)
        {
            return "";
        }

        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < (lstData.size() - 1); i++)
        {
            buff.append(lstData.get(i)).append(delimiter);
        }
        buff.append(lstData.get(lstData.size() - 1));

        return buff.toString();
    }

    /**
     * Counts all playlist rows; addPlaylist uses the count to pick a new playlist's order number.
     */
    private int getAllCount()
    {
        String strSQL = "SELECT COUNT(*) AS IDCOUNT FROM playlist";
        int result = 0;

        Cursor cursor = m_db.rawQuery(strSQL, null);
        if (cursor.moveToFirst())
        {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Lists every playlist, or only those whose name contains searchKey when it is non-empty,
     * through an escaped LIKE pattern that ignores ASCII case. The content count is the stored
     * column, not the length of the split hid list. The two lists are split with their delimiters,
     * and the final constructor argument is always 0.
     */
    public ArrayList<PlaylistData> getAllPlaylistItems(String searchKey)
    {
        ArrayList<PlaylistData> arrResults = new ArrayList<PlaylistData>();
        String[] field = new String[] {
                PLAYLIST_KEY_HID,
                PLAYLIST_KEY_ORDER,
                PLAYLIST_KEY_EDITDISABLE,
                PLAYLIST_KEY_NAME,
                PLAYLIST_KEY_CREATEDATE,
                PLAYLIST_KEY_CONTENTCOUNT,
                PLAYLIST_KEY_CONTENTHIDS,
                PLAYLIST_KEY_CONTENTNAMES };

        Cursor cursor = null;
        if (!TextUtils.isEmpty(searchKey))
        {
            cursor = this.query(TABLE_PLAYLIST, field, new String[] { PLAYLIST_KEY_NAME + " LIKE ", "%" + searchKey + "%" }, new boolean[] { false, true }, null, false);
        }
        else
        {
            cursor = this.query(TABLE_PLAYLIST, field, null, null, false);
        }

        if (cursor.moveToFirst())
        {
            do
            {
                arrResults.add(new PlaylistData(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_HID)),
                        cursor.getInt(cursor.getColumnIndex(PLAYLIST_KEY_ORDER)),
                        cursor.getInt(cursor.getColumnIndex(PLAYLIST_KEY_EDITDISABLE)),
                        cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_NAME)),
                        cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CREATEDATE)),
                        cursor.getInt(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTCOUNT)),
                        getContentToArray(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTHIDS)), PLAYLIST_NAME_DELIMITER),
                        getContentToArray(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTNAMES)), PLAYLIST_CONTENTNAME_DELIMITER),
                        0));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return arrResults;
    }

    /**
     * Inserts the playlist, or updates it through updatePlaylist when a row with its hid exists.
     * An empty hid is first replaced by createHid on the passed object itself, so the caller can
     * read the new hid afterwards; updatePlaylist(String) relies on this. Exceptions are
     * swallowed, including those from the export.
     */
    public void addPlaylist(PlaylistData playlist)
    {
        if (playlist == null)
        {
            return;
        }

        if (TextUtils.isEmpty(playlist.getHid()))
        {
            playlist.setHid(this.createHid());
        }

        try
        {
            String strSQL = "SELECT DISTINCT " + PLAYLIST_KEY_ID + " FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_KEY_HID + "=?";
            boolean isFind = false;
            Cursor cursor = m_db.rawQuery(strSQL, new String[] { String.valueOf(playlist.getHid()) });
            if (cursor.getCount() > 0 && cursor.moveToFirst())
            {
                isFind = true;
            }
            cursor.close();

            if (isFind)
            {
                updatePlaylist(playlist);
            }
            else
            {
                // The order number is the current row count minus one, never below zero: 0 rows
                // and 1 row both give 0, and 3 rows give 2.
                int orderNo = Math.max(getAllCount() - 1, 0);
                String playlistid = TextUtils.isEmpty(playlist.getHid()) ? this.createHid() : playlist.getHid();
                ContentValues values = new ContentValues();
                values.put(PLAYLIST_KEY_HID, playlistid);
                values.put(PLAYLIST_KEY_ORDER, orderNo);
                values.put(PLAYLIST_KEY_EDITDISABLE, playlist.getEditDisable());
                values.put(PLAYLIST_KEY_NAME, playlist.getName());
                values.put(PLAYLIST_KEY_CONTENTCOUNT, playlist.getContentCount());
                values.put(PLAYLIST_KEY_CREATEDATE, DateUtils.getCurrDate(13));
                values.put(PLAYLIST_KEY_CONTENTHIDS, getContentFromArray(playlist.getContentHids(), PLAYLIST_NAME_DELIMITER));
                values.put(PLAYLIST_KEY_CONTENTNAMES, getContentFromArray(playlist.getContentNames(), PLAYLIST_CONTENTNAME_DELIMITER));
                m_db.insert(TABLE_PLAYLIST, null, values);
            }

            StorageHelper.getInstance(_context).exportAlbumList();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Overwrites the hid, order, edit flag, name, count and both content lists of the row with
     * this hid, and leaves createdate as it was. The count comes from the object and is not
     * recomputed from the hid list.
     */
    private void updatePlaylist(PlaylistData playlist)
    {
        ContentValues values = new ContentValues();
        values.put(PLAYLIST_KEY_HID, playlist.getHid());
        values.put(PLAYLIST_KEY_ORDER, playlist.getOrder());
        values.put(PLAYLIST_KEY_EDITDISABLE, playlist.getEditDisable());
        values.put(PLAYLIST_KEY_NAME, playlist.getName());
        values.put(PLAYLIST_KEY_CONTENTCOUNT, playlist.getContentCount());
        values.put(PLAYLIST_KEY_CONTENTHIDS, getContentFromArray(playlist.getContentHids(), PLAYLIST_NAME_DELIMITER));
        values.put(PLAYLIST_KEY_CONTENTNAMES, getContentFromArray(playlist.getContentNames(), PLAYLIST_CONTENTNAME_DELIMITER));
        m_db.update(TABLE_PLAYLIST, values, PLAYLIST_KEY_HID + " = ?", new String[] { playlist.getHid() });

        StorageHelper.getInstance(_context).exportAlbumList();
    }
    /**
     * Renames the playlist with this hid and exports the album list; no other column changes.
     */
    public void updatePlaylistName(String playlistHid, String playlistName)
    {
        ContentValues values = new ContentValues();
        values.put(PLAYLIST_KEY_NAME, playlistName);
        m_db.update(TABLE_PLAYLIST, values, PLAYLIST_KEY_HID + " = ?", new String[] { playlistHid });

        StorageHelper.getInstance(_context).exportAlbumList();
    }
    /**
     * Deletes only the playlist row. Content rows and their files stay.
     */
    public void deletePlaylist(String playlistHid)
    {
        m_db.delete(TABLE_PLAYLIST, PLAYLIST_KEY_HID + " = ?", new String[] { playlistHid });

        StorageHelper.getInstance(_context).exportAlbumList();
    }

    /**
     * Builds one ? per hid: for three hids the statement ends in "IN (?, ?, ?)", and the hids are
     * bound in list order. An empty or null list returns before the statement is built.
     */
    public void deletePlaylists(ArrayList<String> lstHids)
    {
        if (lstHids == null || lstHids.size() <= 0)
        {
            return;
        }

        StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("DELETE FROM ").append(TABLE_PLAYLIST).append(" WHERE ").append(PLAYLIST_KEY_HID).append(" IN (");
        for (int i = 0; i < lstHids.size() - 1; i++)
        {
            sbSQL.append("?, ");
        }

        sbSQL.append("?)");
        m_db.execSQL(sbSQL.toString(), lstHids.toArray());

        StorageHelper.getInstance(_context).exportAlbumList();
    }

    /**
     * Loads one playlist by hid, or gives null for an empty hid or when no row matches. The
     * content count is set from the split hid list only when that list is non-empty. An empty list
     * keeps whatever PlaylistData's no-argument constructor sets for the count and hids.
     */
    public PlaylistData getPlaylistInfo(String playlistHid)
    {
        if (TextUtils.isEmpty(playlistHid))
        {
            return null;
        }

        String strSQL = "SELECT * FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_KEY_HID + "=?";
        Cursor cursor = m_db.rawQuery(strSQL, new String[] { playlistHid });

        if (cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }

        if (!cursor.moveToFirst())
        {
            cursor.close();
            return null;
        }

        ArrayList<String>   lstHids = null;
        PlaylistData 		playlistItem = new PlaylistData();
        playlistItem.setHid(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_HID)));
        playlistItem.setOrder(cursor.getInt(cursor.getColumnIndex(PLAYLIST_KEY_ORDER)));
        playlistItem.setEditDisable(cursor.getInt(cursor.getColumnIndex(PLAYLIST_KEY_EDITDISABLE)));
        playlistItem.setName(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_NAME)));
        playlistItem.setCreateDate(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CREATEDATE)));

        String hids = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTHIDS));
        if (!TextUtils.isEmpty(hids))
        {
            lstHids = getContentToArray(hids, PLAYLIST_NAME_DELIMITER);
            playlistItem.setContentHids(lstHids);
            playlistItem.setContentCount(lstHids.size());
        }

        playlistItem.setContentNames(getContentToArray(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTNAMES)), PLAYLIST_CONTENTNAME_DELIMITER));
        cursor.close();

        return playlistItem;
    }

    /**
     * Gives every playlist whose name equals playlistName exactly, or null when the name is empty
     * or no row matches. Each entry is filled as in getPlaylistInfo, and the content count column
     * is not read.
     */
    public ArrayList<PlaylistData> getPlaylistWithName(String playlistName)
    {
        ArrayList<String>               lstHids;
        ArrayList<PlaylistData>         lstResult;
        String[]                        field;
        Cursor                          cursor;
        PlaylistData                    playlistItem;

        if (TextUtils.isEmpty(playlistName))
        {
            return null;
        }

        field = new String[] {
                PLAYLIST_KEY_HID,
                PLAYLIST_KEY_ORDER,
                PLAYLIST_KEY_EDITDISABLE,
                PLAYLIST_KEY_NAME,
                PLAYLIST_KEY_CREATEDATE,
                PLAYLIST_KEY_CONTENTHIDS,
                PLAYLIST_KEY_CONTENTNAMES};

        cursor = this.query(TABLE_PLAYLIST, field, PLAYLIST_KEY_NAME + "=?", new String[] { playlistName }, false);

        if (cursor.getCount() == 0 || (cursor.moveToFirst() == false))
        {
            cursor.close();
            return null;
        }

        lstResult = new ArrayList<PlaylistData>();

        do
        {
            playlistItem = new PlaylistData();
            playlistItem.setHid(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_HID)));
            playlistItem.setOrder(cursor.getInt(cursor.getColumnIndex(PLAYLIST_KEY_ORDER)));
            playlistItem.setEditDisable(cursor.getInt(cursor.getColumnIndex(PLAYLIST_KEY_EDITDISABLE)));
            playlistItem.setName(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_NAME)));
            playlistItem.setCreateDate(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CREATEDATE)));

            String hids = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTHIDS));
            if (!TextUtils.isEmpty(hids))
            {
                lstHids = getContentToArray(hids, PLAYLIST_NAME_DELIMITER);
                playlistItem.setContentHids(lstHids);
                playlistItem.setContentCount(lstHids.size());
            }

            playlistItem.setContentNames(getContentToArray(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTNAMES)), PLAYLIST_CONTENTNAME_DELIMITER));
            lstResult.add(playlistItem);
        } while (cursor.moveToNext());

        cursor.close();

        return lstResult;
    }

    /**
     * @fn updatePlaylistWithRemovedContentHid(String removeContentHid)
     * @brief Update contenthids of playlist.
     * @param removeContentHid hid of the content to remove from every playlist.
     */
    private void updatePlaylistWithRemovedContentHid(String removeContentHid)
    {
        // Used by deleteContent before a content row is removed. The three lists gathered first
        // are parallel: entry i of each comes from the same matched playlist row.
        ArrayList<Integer> lstPlaylisIds = new ArrayList<Integer>();
        ArrayList<String> lstContentHids = new ArrayList<String>();
        ArrayList<String> lstContentNames = new ArrayList<String>();
        ArrayList<String> lstNewContentHids = new ArrayList<String>();
        ArrayList<String> lstNewContentNames = new ArrayList<String>();
        String strSQL = "SELECT " + PLAYLIST_KEY_ID + ", " + PLAYLIST_KEY_CONTENTHIDS + ", " + PLAYLIST_KEY_CONTENTNAMES + " FROM " + TABLE_PLAYLIST + " WHERE "
                + PLAYLIST_KEY_CONTENTHIDS + " LIKE ?";
        // LIKE with '%' on both sides is only a prefilter. It also matches rows where
        // removeContentHid is a substring of a longer hid. Those rows are still rewritten, but
        // their lists come out unchanged because the loop below compares whole hids.
        Cursor cursor = m_db.rawQuery(strSQL, new String[] { "%" + removeContentHid + "%" });
        if (cursor.moveToFirst())
        {
            do
            {
                lstPlaylisIds.add(cursor.getInt(cursor.getColumnIndex(PLAYLIST_KEY_ID)));
                lstContentHids.add(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTHIDS)));
                lstContentNames.add(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTNAMES)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        for (int i = 0; i < lstContentHids.size(); i++)
        {
            lstNewContentHids.clear();
            lstNewContentNames.clear();

            String content1 = lstContentHids.get(i);
            String content2 = lstContentNames.get(i);
            if (!TextUtils.isEmpty(content1))
            {
                String[] hids = content1.split(PLAYLIST_NAME_DELIMITER);
                if (hids.length > 0)
                {
                    String[] names = content2.split(PLAYLIST_CONTENTNAME_DELIMITER);
                    for (int j = 0; j < hids.length; j++)
                    {
                        String hid = hids[j];
                        // Hids are compared whole, ignoring case, and every occurrence is dropped
                        // together with the name at the same index. Hids "A####B####A" with names
                        // "x#/#/y#/#/z", removing A, give hids "B", names "y" and a count of 1.
                        if (!removeContentHid.equalsIgnoreCase(hid))
                        {
                            lstNewContentHids.add(hid);
                            // When the names list is shorter than the hid list, hids beyond its
                            // end keep no name, and the rows stay aligned from the start.
                            if(names.length>j){
                                lstNewContentNames.add(names[j]);
                            }
                        }
                    }

                    strSQL = String.valueOf(lstPlaylisIds.get(i));
                    ContentValues values = new ContentValues();
                    values.put(PLAYLIST_KEY_CONTENTCOUNT, lstNewContentHids.size());
                    values.put(PLAYLIST_KEY_CONTENTHIDS, getContentFromArray(lstNewContentHids, PLAYLIST_NAME_DELIMITER));
                    values.put(PLAYLIST_KEY_CONTENTNAMES, getContentFromArray(lstNewContentNames, PLAYLIST_CONTENTNAME_DELIMITER));
                    m_db.update(TABLE_PLAYLIST, values, PLAYLIST_KEY_ID + " = ?", new String[] { strSQL });
                }
            }
        }

        StorageHelper.getInstance(_context).exportAlbumList();
    }

    /**
     * Appends the hid and title of every item whose isSelected is non-zero to the playlist's
     * stored lists, keeping their order. Items already present are added again. The row is found
     * by the playlist's hid; when none matches, the lists start empty and the final update changes
     * no row.
     */
    public void addContentToPlaylist(PlaylistData playlist, ArrayList<ContentItemData> lstcContentItem)
    {
        if (playlist == null)
        {
            return;
        }
        if (lstcContentItem == null || lstcContentItem.size() <= 0)
        {
            return;
        }
        String strSQL = "SELECT " + PLAYLIST_KEY_CONTENTHIDS + " , " + PLAYLIST_KEY_CONTENTNAMES + " FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_KEY_HID + "=?";
        String content1 = "";
        String content2 = "";
        Cursor cursor = m_db.rawQuery(strSQL, new String[] { String.valueOf(playlist.getHid()) });
        if (cursor.getCount() > 0 && cursor.moveToFirst())
        {
            content1 = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTHIDS));
            content2 = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTNAMES));
        }
        cursor.close();

        ArrayList<String> lstContentHids = getContentToArray(content1, PLAYLIST_NAME_DELIMITER);
        ArrayList<String> lstContentNames = getContentToArray(content2, PLAYLIST_CONTENTNAME_DELIMITER);
        for (int i = 0; i < lstcContentItem.size(); i++)
        {
            ContentItemData item = lstcContentItem.get(i);
            if (item.getIsSelected() == 0)
            {
                continue;
            }

            lstContentHids.add(item.getHid());
            lstContentNames.add(item.getTitle());
        }

        ContentValues values = new ContentValues();
        values.put(PLAYLIST_KEY_CONTENTCOUNT, lstContentHids.size());
        values.put(PLAYLIST_KEY_CONTENTHIDS, getContentFromArray(lstContentHids, PLAYLIST_NAME_DELIMITER));
        values.put(PLAYLIST_KEY_CONTENTNAMES, getContentFromArray(lstContentNames, PLAYLIST_CONTENTNAME_DELIMITER));
        m_db.update(TABLE_PLAYLIST, values, PLAYLIST_KEY_HID + " = ?", new String[] { playlist.getHid() });

        StorageHelper.getInstance(_context).exportAlbumList();
    }

    /**
     * Removes entries by position from the stored hid and name lists and also updates the passed
     * playlist object. Positions at or past the end of the hid list are ignored, and a name is
     * removed only when the names list reaches that position.
     */
    public void deleteContentFromPlaylist(PlaylistData playlist, ArrayList<Integer> lstcContentItem)
    {
        if (lstcContentItem == null || lstcContentItem.size() <= 0)
        {
            return;
        }

        if (playlist == null)
        {
            return;
        }

        String strSQL = "SELECT " + PLAYLIST_KEY_CONTENTHIDS + " , " + PLAYLIST_KEY_CONTENTNAMES + " FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_KEY_HID + "=?";
        String content1 = "";
        String content2 = "";
        Cursor cursor = m_db.rawQuery(strSQL, new String[] { String.valueOf(playlist.getHid()) });
        if (cursor.getCount() > 0 && cursor.moveToFirst())
        {
            content1 = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTHIDS));
            content2 = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTNAMES));
        }
        cursor.close();

        ArrayList<String> lstContentHids = getContentToArray(content1, PLAYLIST_NAME_DELIMITER);
        ArrayList<String> lstContentNames = getContentToArray(content2, PLAYLIST_CONTENTNAME_DELIMITER);

        // Walking the position list from its end removes later positions before earlier ones, so
        // earlier indexes do not shift; this needs the list to be in ascending order. For [1, 3]
        // on [a, b, c, d], d is removed first and then b, which leaves [a, c]. index is an int, so
        // ArrayList.remove(int) removes by position, not by value.
        for (int i = lstcContentItem.size() - 1; i >= 0; i--)
        {
            int index = lstcContentItem.get(i);
            if (lstContentHids.size() > index)
            {
                lstContentHids.remove(index);
                if (lstContentNames.size() > index)
                {
                    lstContentNames.remove(index);
                }
            }
        }

        ContentValues values = new ContentValues();
        values.put(PLAYLIST_KEY_CONTENTHIDS, getContentFromArray(lstContentHids, PLAYLIST_NAME_DELIMITER));
        values.put(PLAYLIST_KEY_CONTENTNAMES, getContentFromArray(lstContentNames, PLAYLIST_CONTENTNAME_DELIMITER));
        values.put(PLAYLIST_KEY_CONTENTCOUNT, lstContentHids.size());
        m_db.update(TABLE_PLAYLIST, values, PLAYLIST_KEY_HID + " = ?", new String[] { playlist.getHid() });

        playlist.setContentCount(lstContentHids.size());
        playlist.setContentHids(lstContentHids);
        playlist.setContentNames(lstContentNames);

        StorageHelper.getInstance(_context).exportAlbumList();
    }

    /**
     * Replaces only the stored names list. The hids and the count are left as they are, and no
     * export runs, unlike most playlist writes.
     */
    public void updateContentNamesOfPlaylist(String playlistHid, ArrayList<String> lstContentNames)
    {
        if (TextUtils.isEmpty(playlistHid))
        {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(PLAYLIST_KEY_CONTENTNAMES, getContentFromArray(lstContentNames, PLAYLIST_CONTENTNAME_DELIMITER));
        m_db.update(TABLE_PLAYLIST, values, PLAYLIST_KEY_HID + " = ?", new String[] { playlistHid });
    }

    /**
     * A search shows only the entries whose names match, in playlist order, so a shown row's
     * position in the stored playlist can lie further on. Rows are matched to the stored entries
     * in order, by content and name. Gives the stored positions of the given rows, or of every
     * row for null; a row that matches none gets a position past the end.
     */
    public ArrayList<Integer> getPlaylistPositions(String playlistHid, ArrayList<ContentItemData> shown, ArrayList<Integer> rows)
    {
        // getContentDatas with an empty key returns only the entries whose content row exists. The
        // positions given here therefore index that list, not the raw hid string. That call may
        // also write completed names back to the playlist row.
        ArrayList<ContentItemData> stored = getContentDatas(playlistHid, "");
        ArrayList<Integer> positions = new ArrayList<Integer>();
        int position = 0;
        for (int row = 0; row < shown.size(); row++)
        {
            ContentItemData item = shown.get(row);
            // Advances to the next stored entry with the same hid and title. Stored A/x, B/y, A/x
            // and shown B/y, A/x: row 0 skips position 0 and matches at 1, and row 1 then starts
            // at 2 and matches there, giving [1, 2].
            while (position < stored.size() && !(stored.get(position).getHid().equals(item.getHid()) && TextUtils.equals(stored.get(position).getTitle(), item.getTitle())))
            {
                position++;
            }
            if (rows == null || rows.contains(row))
            {
                positions.add(position);
            }
            // Moving past the matched entry keeps one stored entry from serving two shown rows.
            // After a row that matched nothing, position is already at the end, so every later row
            // also gets a value past the end.
            position++;
        }
        return positions;
    }

    /**
     * Renames the entry at index in the stored names list only. The content row's own title is
     * left alone. An index at or past the end leaves the list unchanged, but it is still written
     * back and set on the playlist object. No export runs.
     */
    public void renameContentInPlaylist(PlaylistData playlist, String rename, int index)
    {
        if (playlist == null)
        {
            return;
        }

        String strSQL = "SELECT " + PLAYLIST_KEY_CONTENTNAMES + " FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_KEY_HID + "=?";
        String content2 = "";
        Cursor cursor = m_db.rawQuery(strSQL, new String[] { String.valueOf(playlist.getHid()) });
        if (cursor.getCount() > 0 && cursor.moveToFirst())
        {
            content2 = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTNAMES));
        }
        cursor.close();

        ArrayList<String> lstContentNames = getContentToArray(content2, PLAYLIST_CONTENTNAME_DELIMITER);
        if (lstContentNames.size() > index)
        {
            lstContentNames.set(index, rename);
        }

        ContentValues values = new ContentValues();
        values.put(PLAYLIST_KEY_CONTENTNAMES, getContentFromArray(lstContentNames, PLAYLIST_CONTENTNAME_DELIMITER));
        m_db.update(TABLE_PLAYLIST, values, PLAYLIST_KEY_HID + " = ?", new String[] { playlist.getHid() });

        playlist.setContentNames(lstContentNames);
    }

    /**
     * Replaces the playlist's whole content with the given items, in their order, storing each
     * item's hid and title, and updates the passed object to match. An empty or null item list
     * returns the playlist untouched with no database write. A null playlist with a non-empty list
     * gives null.
     */
    public PlaylistData mergePlaylistDetailInfo(PlaylistData playlist, ArrayList<ContentItemData> lstcContentItem)
    {
        if (lstcContentItem == null || lstcContentItem.size() <= 0)
        {
            return playlist;
        }

        if (playlist == null)
        {
            return null;
        }

        ArrayList<String> lstContentHids = new ArrayList<String>();
        ArrayList<String> lstContentNames = new ArrayList<String>();
        for (int i = 0; i < lstcContentItem.size(); i++)
        {
            ContentItemData item = lstcContentItem.get(i);
            lstContentHids.add(item.getHid());
            lstContentNames.add(item.getTitle());
        }

        ContentValues values = new ContentValues();
        values.put(PLAYLIST_KEY_CONTENTHIDS, getContentFromArray(lstContentHids, PLAYLIST_NAME_DELIMITER));
        values.put(PLAYLIST_KEY_CONTENTNAMES, getContentFromArray(lstContentNames, PLAYLIST_CONTENTNAME_DELIMITER));
        values.put(PLAYLIST_KEY_CONTENTCOUNT, lstContentHids.size());
        m_db.update(TABLE_PLAYLIST, values, PLAYLIST_KEY_HID + " = ?", new String[] { playlist.getHid() });

        playlist.setContentCount(lstContentHids.size());
        playlist.setContentHids(lstContentHids);
        playlist.setContentNames(lstContentNames);

        StorageHelper.getInstance(_context).exportAlbumList();

        return playlist;
    }

    /**
     * Serialises every named playlist with the current titles of its contents, taken from the
     * content table, not the per-playlist names. Playlist P with titles t1, t2 and playlist Q with
     * none give "P###///t1##//t2####////Q###///####////". Playlists with an empty name and
     * contents with an empty title are left out. No playlists gives "".
     */
    public String getAllPlayListString()
    {
        StringBuilder buff = new StringBuilder();
        String searchKey = "";
        ArrayList<PlaylistData> arrResults = new ArrayList<PlaylistData>();

        arrResults = getAllPlaylistItems(searchKey);
        if (arrResults == null || arrResults.size() <= 0)
        {
            return buff.toString();
        }


        for (PlaylistData playlist : arrResults)
        {
            String name = playlist.getName();
            if (TextUtils.isEmpty(name))
            {
                continue;
            }
            buff.append(name).append(PLAYLIST_CONTENT_DELIMITER2);

            ArrayList<ContentItemData> playlistSubItem;
            playlistSubItem = getOriginalContentNames(playlist.getHid(), searchKey);
            for (ContentItemData item : playlistSubItem)
            {
                String contentName = item.getTitle();
                if (TextUtils.isEmpty(contentName))
                {
                    continue;
                }
                buff.append(contentName).append(PLAYLIST_CONTENT_DELIMITER3);
            }

            // Strips the DELIMITER3 left after the last title, so titles sit only between
            // separators. A playlist with no titles leaves no trailing DELIMITER3, and this step
            // is skipped.
            if (buff.toString().endsWith(PLAYLIST_CONTENT_DELIMITER3))
            {
                int index = buff.lastIndexOf(PLAYLIST_CONTENT_DELIMITER3);
                buff = new StringBuilder(buff.substring(0, index));
            }
            buff.append(PLAYLIST_CONTENT_DELIMITER1);
        }

        return buff.toString();
    }

    /**
     * Creates playlists from a playlist string and adds the contents whose titles match.
     * @param playlist playlist string as built by getAllPlayListString()
     */
    public void updatePlaylist(String playlist)
    {
        // Imports the string from getAllPlayListString. Each playlist part creates a new playlist
        // row through addPlaylist, even when a playlist with that name already exists. Its titles
        // are then matched against the content list, which comes from getAllContentDatas and so
        // holds only items whose first sub file exists. Splitting "P###///" on DELIMITER2 gives
        // just ["P"], because split drops the trailing empty part, so such a playlist gets no
        // contents.
        if (TextUtils.isEmpty(playlist)) return;

        String[] arrPlaylistUnit = playlist.split(PLAYLIST_CONTENT_DELIMITER1);
        if (arrPlaylistUnit.length <= 0 )
        {
            return;
        }

        ArrayList<ContentItemData> allContentList = getAllContentDatas("", 0);
        for(String strPlUnit : arrPlaylistUnit)
        {
            String[] arrSubUnit = strPlUnit.split(PLAYLIST_CONTENT_DELIMITER2);
            if (arrSubUnit.length > 0){
                String plName = arrSubUnit[0];

                PlaylistData playlistData = new PlaylistData();
                // With an empty hid, addPlaylist creates one and writes it into playlistData.
                // addContentToPlaylist below then finds the new row by that hid.
                playlistData.setHid("");
                playlistData.setName(plName);
                addPlaylist(playlistData);

                if (arrSubUnit.length >1){
                    arrSubUnit = arrSubUnit[1].split(PLAYLIST_CONTENT_DELIMITER3);
                    ArrayList<ContentItemData> lstContent = new ArrayList<ContentItemData>();
                    for (String contentName : arrSubUnit)
                    {
                        for (ContentItemData item : allContentList)
                        {
                            // Titles must match exactly. Every content item with that title is
                            // marked selected and added, so two items sharing a title both join
                            // the playlist. The flag is set on the shared list's objects and stays
                            // set for later playlists, but each playlist's list is built fresh
                            // from its own titles.
                            if (item.getTitle().equals(contentName))
                            {
                                item.setIsSelected(1);
                                lstContent.add(item);
                            }
                        }
                    }
                    addContentToPlaylist(playlistData, lstContent);
                }
            }
        }

    }

    /**
     * Resolves a playlist's hids to content rows in playlist order. Titles come from the content
     * table, not from the playlist's stored names. Hids with no content row are skipped, and so
     * are rows whose title does not contain a non-empty searchKey (escaped LIKE, ignoring ASCII
     * case). An empty or unknown playlist hid gives an empty list.
     */
    public ArrayList<ContentItemData> getOriginalContentNames(String playlistHid, String searchKey)
    {
        ArrayList<ContentItemData> lstContentItem = new ArrayList<ContentItemData>();
        if (TextUtils.isEmpty(playlistHid))
        {
            return lstContentItem;
        }

        String content1 = "";
        String[] arrContent1 = null;
        String strSQL = "SELECT DISTINCT " + PLAYLIST_KEY_CONTENTHIDS + " FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_KEY_HID + "=?";
        Cursor cursor = m_db.rawQuery(strSQL, new String[] { playlistHid });
        if (cursor.moveToFirst())
        {
            content1 = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTHIDS));
        }
        cursor.close();

        if (TextUtils.isEmpty(content1))
        {
            return lstContentItem;
        }

        arrContent1 = content1.split(PLAYLIST_NAME_DELIMITER);

        String[] field = new String[] {
                CONTENT_KEY_FILESIZE,
                CONTENT_KEY_DURATION,
                CONTENT_KEY_TITLE,
                CONTENT_KEY_VIDEOWIDTH,
                CONTENT_KEY_VIDEOHEIGHT,
                CONTENT_KEY_SUBFILEPATHS,
                CONTENT_KEY_CREATEDATE,
                CONTENT_KEY_THUMBPATH,
                CONTENT_KEY_PLAYBACKTIME,
                CONTENT_KEY_ISNEW,
                CONTENT_KEY_WEBURL,
                CONTENT_KEY_MEDIAURI
        };

        for (String hid : arrContent1)
        {
            Cursor cursorContent;
            if (!TextUtils.isEmpty(searchKey))
            {
                cursorContent = query(
                        TABLE_CONTENT,
                        field,
                        new String[] {
                                CONTENT_KEY_HID + "=",
                                hid,
                                " AND ",
                                CONTENT_KEY_TITLE + " LIKE ",
                                "%" + searchKey + "%" },
                        new boolean[] {
                                false,
                                true,
                                false,
                                false,
                                true },
                        null,
                        false);
            }
            else
            {
                cursorContent = query(
                        TABLE_CONTENT,
                        field,
                        CONTENT_KEY_HID + "=?",
                        new String[] {
                                hid
                        },
                        false
                );
            }

            if (cursorContent.moveToFirst())
            {
                ArrayList<Integer> resolution = null;
                ContentItemData citem = new ContentItemData();
                citem.setHid(hid);
                // Each call gives the item a fresh subHid, so the same content listed twice in one
                // playlist yields two items with different subHids.
                citem.setSubHid(this.createHid());
                citem.setContentSize(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_FILESIZE)));
                citem.setDuration(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_DURATION)));
                citem.setTitle(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_TITLE)));

                resolution = new ArrayList<Integer>();
                resolution.add(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_VIDEOWIDTH)));
                resolution.add(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_VIDEOHEIGHT)));
                citem.setResolution(resolution);

                String subfiles = cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_SUBFILEPATHS));
                if (!TextUtils.isEmpty(subfiles))
                {
                    citem.setSubFilePaths(getContentToArray(subfiles, PLAYLIST_NAME_DELIMITER));
                }

                citem.setCreateDate(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_CREATEDATE)));
                citem.setThumbnailPath(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_THUMBPATH)));
                citem.setPlaybackTime(cursorContent.getFloat(cursorContent.getColumnIndex(CONTENT_KEY_PLAYBACKTIME)));
                citem.setIsNew(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_ISNEW)));
                citem.setWebURL(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_WEBURL)));
                citem.setMediaUri(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_MEDIAURI)));
                lstContentItem.add(citem);
            }
            cursorContent.close();
        }

        return lstContentItem;
    }

    /**
     * Resolves a playlist's hids to content items whose titles come from the playlist's stored
     * names, and repairs those names when they are missing or fewer than the hids. Missing names
     * are filled from the content rows' titles, with "" for a hid without a row, and written back
     * once at the end. Hids [A, B, C] with names [a]: position 0 uses "a", position 1 finds the
     * list too short and appends B's title, and from then on the flag sends each position through
     * the first branch. Names become [a, b, c], which are stored. searchKey is matched with
     * String.contains, which is case-sensitive.
     */
    public ArrayList<ContentItemData> getContentDatas(String playlistHid, String searchKey)
    {
        ArrayList<ContentItemData> lstContentItem = new ArrayList<ContentItemData>();
        if (TextUtils.isEmpty(playlistHid))
        {
            return lstContentItem;
        }

        String content1 = "";
        String content2 = "";
        ArrayList<String> lstContent1 = null;
        ArrayList<String> lstContent2 = null;
        String strSQL = "SELECT DISTINCT " + PLAYLIST_KEY_CONTENTHIDS + " , " + PLAYLIST_KEY_CONTENTNAMES + " FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_KEY_HID + "=?";
        Cursor cursor = m_db.rawQuery(strSQL, new String[] { playlistHid });
        if (cursor.moveToFirst())
        {
            content1 = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTHIDS));
            content2 = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTNAMES));
        }
        cursor.close();

        if (TextUtils.isEmpty(content1))
        {
            return lstContentItem;
        }

        lstContent1 = getContentToArray(content1, PLAYLIST_NAME_DELIMITER);
        lstContent2 = getContentToArray(content2, PLAYLIST_CONTENTNAME_DELIMITER);
        boolean isEmptyContent2 = lstContent2.size() <= 0;

        for (int i = 0; i < lstContent1.size(); i++)
        {
            // Only stored names can be filtered before the content query. Positions in the first
            // two cases have no stored name yet and are filtered after their title is read.
            if (isEmptyContent2)
            {
                // means lstContentNames is empty.
            }
            else if (lstContent2.size() <= i)
            {
                // means lstContentNames is not empty, but not complete.
            }
            else if (!TextUtils.isEmpty(searchKey) && !lstContent2.get(i).contains(searchKey))
            {
                continue;
            }

            String hid = lstContent1.get(i);
            Cursor cursorContent = query(
                    TABLE_CONTENT,
                    new String[] {
                            CONTENT_KEY_FILESIZE,
                            CONTENT_KEY_DURATION,
                            CONTENT_KEY_TITLE,
                            CONTENT_KEY_VIDEOWIDTH,
                            CONTENT_KEY_VIDEOHEIGHT,
                            CONTENT_KEY_SUBFILEPATHS,
                            CONTENT_KEY_CREATEDATE,
                            CONTENT_KEY_THUMBPATH,
                            CONTENT_KEY_PLAYBACKTIME,
                            CONTENT_KEY_ISNEW,
                            CONTENT_KEY_WEBURL,
                            CONTENT_KEY_MEDIAURI
                    },
                    CONTENT_KEY_HID + "=?",
                    new String[] {
                            hid
                    },
                    false
            );

            if (cursorContent.moveToFirst())
            {
                ContentItemData citem = new ContentItemData();
                // Both branches that fill in a name append the title before the search check, so a
                // skipped entry still keeps later names aligned with their hids.
                if (isEmptyContent2)
                {
                    String contentName = cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_TITLE));
                    lstContent2.add(contentName);
                    if (!TextUtils.isEmpty(searchKey))
                    {
                        if (!contentName.contains(searchKey))
                        {
                            cursorContent.close();
                            continue;
                        }
                        else
                        {
                            citem.setTitle(contentName);
                        }
                    }
                    else
                    {
                        citem.setTitle(contentName);
                    }
                }
                else if (lstContent2.size() <= i)
                {
                    // From here on isEmptyContent2 is true, so later positions take the first
                    // branch. The list has grown by one per position, so each append still lands
                    // at the index of its hid.
                    String contentName = cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_TITLE));
                    lstContent2.add(contentName);
                    if (!TextUtils.isEmpty(searchKey)){
                        if (!contentName.contains(searchKey)){
                            isEmptyContent2 = true;
                            cursorContent.close();
                            continue;
                        }else{
                            citem.setTitle(contentName);
                            isEmptyContent2 = true;
                        }
                    }
                    else
                    {
                        citem.setTitle(contentName);
                        isEmptyContent2 = true;
                    }
                }
                else
                {
                    // Stored names are complete up to this position, so the entry takes its stored
                    // name, or is skipped when a non-empty searchKey is not in it.
                    if (!TextUtils.isEmpty(searchKey) && !lstContent2.get(i).contains(searchKey))
                    {
                        cursorContent.close();
                        continue;
                    }
                    else
                    {
                        citem.setTitle(lstContent2.get(i));
                    }
                }

                ArrayList<Integer> resolution = null;
                citem.setHid(hid);
                citem.setSubHid(this.createHid());
                citem.setContentSize(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_FILESIZE)));
                citem.setDuration(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_DURATION)));

                resolution = new ArrayList<Integer>();
                resolution.add(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_VIDEOWIDTH)));
                resolution.add(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_VIDEOHEIGHT)));
                citem.setResolution(resolution);
                citem.setMediaUri(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_MEDIAURI)));

                String subfiles = cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_SUBFILEPATHS));
                if (!TextUtils.isEmpty(subfiles))
                {
                    citem.setSubFilePaths(getContentToArray(subfiles, PLAYLIST_NAME_DELIMITER));
                }

                citem.setCreateDate(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_CREATEDATE)));
                citem.setThumbnailPath(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_THUMBPATH)));
                citem.setPlaybackTime(cursorContent.getFloat(cursorContent.getColumnIndex(CONTENT_KEY_PLAYBACKTIME)));
                citem.setIsNew(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_ISNEW)));
                citem.setWebURL(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_WEBURL)));
                lstContentItem.add(citem);
            }
            else if (lstContent2.size() <= i)
            {
                // No content row: a blank name keeps the later names aligned with their hids.
                lstContent2.add("");
                isEmptyContent2 = true;
            }
            cursorContent.close();
        }

        // Written back only when some name was added. A playlist whose names were already complete
        // is never rewritten, so searches on it make no database write.
        if (isEmptyContent2)
        {
            if (lstContent2.size() > 0)
            {
                this.updateContentNamesOfPlaylist(playlistHid, lstContent2);
            }
        }

        return lstContentItem;
    }

    /**
     * Get all content items matched with search key.
     * @param sortOption 0/1: create date asc/desc, 2: localized title, 3: title,
     *                   4/5: file size asc/desc, 6/7: duration asc/desc
     */
    public ArrayList<ContentItemData> getAllContentDatas(String searchKey, int sortOption)
    {
        // Unlike the playlist readers, this drops any row with no sub file path, and any whose
        // first path does not exist on disk. Each check uses the first entry of the split path
        // list. An option outside 0 to 7 leaves the order string empty, and SQLiteQueryBuilder
        // then adds no ORDER BY.
        ArrayList<ContentItemData> lstContentItem = new ArrayList<ContentItemData>();
        String subfiles;
        String strOrderBy = "";
        String[] field = new String[] {
                CONTENT_KEY_HID,
                CONTENT_KEY_FILESIZE,
                CONTENT_KEY_DURATION,
                CONTENT_KEY_TITLE,
                CONTENT_KEY_VIDEOWIDTH,
                CONTENT_KEY_VIDEOHEIGHT,
                CONTENT_KEY_SUBFILEPATHS,
                CONTENT_KEY_CREATEDATE,
                CONTENT_KEY_THUMBPATH,
                CONTENT_KEY_PLAYBACKTIME,
                CONTENT_KEY_ISNEW,
                CONTENT_KEY_WEBURL,
                CONTENT_KEY_MEDIAURI
        };

        switch (sortOption)
        {
            case 0:
                strOrderBy = CONTENT_KEY_CREATEDATE + " ASC";
                break;
            case 1:
                strOrderBy = CONTENT_KEY_CREATEDATE + " DESC";
                break;
            case 2:
                strOrderBy = CONTENT_KEY_TITLE + " COLLATE LOCALIZED ASC";
                break;
            case 3:
                strOrderBy = CONTENT_KEY_TITLE + " ASC";
                break;
            case 4:
                strOrderBy = CONTENT_KEY_FILESIZE + " ASC";
                break;
            case 5:
                strOrderBy = CONTENT_KEY_FILESIZE + " DESC";
                break;
            case 6:
                strOrderBy = CONTENT_KEY_DURATION + " ASC";
                break;
            case 7:
                strOrderBy = CONTENT_KEY_DURATION + " DESC";
                break;
            default:
                break;
        }

        try
        {
            Cursor cursor;
            if (!TextUtils.isEmpty(searchKey))
            {
                cursor = query(TABLE_CONTENT, field, new String[] { CONTENT_KEY_TITLE + " LIKE ", "%" + searchKey + "%" }, new boolean[] { false, true }, null, false, strOrderBy);
            }
            else
            {
                cursor = query(TABLE_CONTENT, field, null, null, false, strOrderBy);
            }

            if (cursor.moveToFirst())
            {
                do
                {
                    ContentItemData citem = new ContentItemData();
                    citem.setHid(cursor.getString(cursor.getColumnIndex(CONTENT_KEY_HID)));
                    citem.setContentSize(cursor.getInt(cursor.getColumnIndex(CONTENT_KEY_FILESIZE)));
                    citem.setDuration(cursor.getInt(cursor.getColumnIndex(CONTENT_KEY_DURATION)));
                    citem.setTitle(cursor.getString(cursor.getColumnIndex(CONTENT_KEY_TITLE)));

                    ArrayList<Integer> resolution = new ArrayList<Integer>();
                    resolution.add(cursor.getInt(cursor.getColumnIndex(CONTENT_KEY_VIDEOWIDTH)));
                    resolution.add(cursor.getInt(cursor.getColumnIndex(CONTENT_KEY_VIDEOHEIGHT)));
                    citem.setResolution(resolution);
                    citem.setMediaUri(cursor.getString(cursor.getColumnIndex(CONTENT_KEY_MEDIAURI)));

                    subfiles = cursor.getString(cursor.getColumnIndex(CONTENT_KEY_SUBFILEPATHS));
                    if (!TextUtils.isEmpty(subfiles))
                    {
                        ArrayList<String> subfilePaths =getContentToArray(subfiles, PLAYLIST_NAME_DELIMITER);
                        citem.setSubFilePaths(subfilePaths);

                        File file = new File(subfilePaths.get(0));
                        if (!file.exists())
                        {
                            // Inside a do-while, continue jumps to the loop condition, so
                            // moveToNext still runs and the loop goes on with the next row.
                            continue;
                        }
                        citem.setCreateDate(cursor.getString(cursor.getColumnIndex(CONTENT_KEY_CREATEDATE)));
                        citem.setThumbnailPath(cursor.getString(cursor.getColumnIndex(CONTENT_KEY_THUMBPATH)));
                        citem.setPlaybackTime(cursor.getFloat(cursor.getColumnIndex(CONTENT_KEY_PLAYBACKTIME)));
                        citem.setIsNew(cursor.getInt(cursor.getColumnIndex(CONTENT_KEY_ISNEW)));
                        citem.setWebURL(cursor.getString(cursor.getColumnIndex(CONTENT_KEY_WEBURL)));
                        lstContentItem.add(citem);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        catch (Exception ex)
        {
        }

        return lstContentItem;
    }

    /**
     * Gives the stored playback time of the content, read as an int, or 0 when no row has this
     * hid.
     */
    public int getPlayBackTime(String contentHid)
    {
        String[] fields = new String[] {
                CONTENT_KEY_PLAYBACKTIME
        };
        Cursor cursor = query(TABLE_CONTENT, fields, CONTENT_KEY_HID + "=?", new String[] { contentHid }, false);

        if (cursor.moveToFirst() && cursor.getCount() > 0)
        {
            int playbackTime = cursor.getInt(cursor.getColumnIndex(CONTENT_KEY_PLAYBACKTIME));
            cursor.close();
            return playbackTime;
        }
        else
        {
            cursor.close();
            return 0;
        }
    }

    /**
     * For each item with a hid, the steps run in this order: its hid is stripped from every
     * playlist, its content row is deleted, its temp folder from StorageHelper.getTempPath is
     * deleted, and then StorageHelper.deleteItem runs. An exception stops the loop, leaves earlier
     * items deleted and later ones untouched, and skips the final export.
     */
    public void deleteContent(ArrayList<ContentItemData> lstContentHid)
    {
        if (lstContentHid == null || lstContentHid.size() <= 0)
        {
            return;
        }

        try
        {
            for (ContentItemData item : lstContentHid)
            {
                String contentHid = item.getHid();
                if (TextUtils.isEmpty(contentHid))
                {
                    continue;
                }

                this.updatePlaylistWithRemovedContentHid(contentHid);
                m_db.delete(TABLE_CONTENT, CONTENT_KEY_HID + " = ?", new String[] { contentHid });
                StorageHelper.getInstance(_context).deleteRecursively(new File(StorageHelper.getInstance(_context).getTempPath(contentHid)));
                StorageHelper.getInstance(_context).deleteItem(_context, item);
            }
        }
        catch (Exception ex)
        {
            return;
        }

        StorageHelper.getInstance(_context).exportAlbumList();
    }

    /**
     * Inserts a content row. When the item has no hid, a new one is created for the row only; it
     * is not set on item, so the caller cannot read it from there. An empty createDate falls back
     * to DateUtils.getCurrDate(13). Duration, size and playback time are stored through
     * Float.valueOf.
     */
    public void addContentData(ContentItemData item, String createDate)
    {
        if (item == null)
        {
            return;
        }
        String strHid = item.getHid();

        ContentValues values = new ContentValues();
        values.put(CONTENT_KEY_HID, TextUtils.isEmpty(strHid) ? this.createHid() : strHid);
        values.put(CONTENT_KEY_DURATION, Float.valueOf(item.getDuration()));
        values.put(CONTENT_KEY_FILESIZE, Float.valueOf(item.getContentSize()));
        ArrayList<String> subfiles = item.getSubFilePaths();
        if (subfiles != null && subfiles.size() > 0)
        {
            // Only the first sub file path is stored, with the path count in its own column.
            // Reading back therefore gives a single-entry path list unless that first path itself
            // contains PLAYLIST_NAME_DELIMITER.
            values.put(CONTENT_KEY_SUBFILEPATHS, subfiles.get(0));
            values.put(CONTENT_KEY_SUBCONTENTCOUNT, subfiles.size());
        }
        values.put(CONTENT_KEY_PLAYBACKTIME, Float.valueOf(item.getPlaybackTime()));
        values.put(CONTENT_KEY_ISNEW, item.getIsNew());
        values.put(CONTENT_KEY_THUMBPATH, item.getThumbnailPath());
        values.put(CONTENT_KEY_TITLE, item.getTitle());

        ArrayList<Integer> resolution = item.getResolution();
        if (resolution != null && resolution.size() > 0)
        {
            // Index 0 is the width and index 1 the height, so a non-empty resolution list must
            // hold at least two values.
            values.put(CONTENT_KEY_VIDEOWIDTH, resolution.get(0));
            values.put(CONTENT_KEY_VIDEOHEIGHT, resolution.get(1));
        }

        values.put(CONTENT_KEY_WEBURL, item.getWebURL());
        values.put(CONTENT_KEY_CREATEDATE, TextUtils.isEmpty(createDate) ? DateUtils.getCurrDate(13) : createDate);
        values.put(CONTENT_KEY_MEDIAURI, item.getMediaUri());
        m_db.insert(TABLE_CONTENT, null, values);
    }

    /**
     * Does nothing when the hid or the title is empty. Playlist entry names stored in contentnames
     * are separate and keep their old text.
     */
    public void updateContentItemTitle(String contentHid, String title)
    {
        if (TextUtils.isEmpty(contentHid))
        {
            return;
        }

        if (TextUtils.isEmpty(title))
        {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(CONTENT_KEY_TITLE, title);
        m_db.update(TABLE_CONTENT, values, CONTENT_KEY_HID + " = ?", new String[] { contentHid });

        StorageHelper.getInstance(_context).exportAlbumList();
    }

    /**
     * Empties the content table without touching playlists or files on disk, so playlists keep
     * hids that no longer resolve.
     */
    public void deleteAllContents()
    {
        m_db.delete(TABLE_CONTENT, null, null);
    }

    /**
     * Empties the playlist table without running the album export.
     */
    public void deleteAllPlaylists()
    {
        m_db.delete(TABLE_PLAYLIST, null, null);
    }

    /**
     * Sets only the fields given as non-empty, plus isnew = 1 when initNewFlag is true; false
     * leaves isnew as it was. If nothing is given and the flag is false, the values are empty, and
     * SQLiteDatabase.update rejects them with an IllegalArgumentException.
     */
    public void updateContentData(String hid, String filePath, String mediaUri, String thumbPath, boolean initNewFlag)
    {
        if (TextUtils.isEmpty(hid))
        {
            return;
        }

        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(filePath))
        {
            values.put(CONTENT_KEY_SUBFILEPATHS, filePath);
        }

        if (!TextUtils.isEmpty(mediaUri))
        {
            values.put(CONTENT_KEY_MEDIAURI, mediaUri);
        }

        if(initNewFlag) {
            values.put(CONTENT_KEY_ISNEW, 1);}

        if (!TextUtils.isEmpty(thumbPath))
        {
            values.put(CONTENT_KEY_THUMBPATH, thumbPath);
        }

        m_db.update(TABLE_CONTENT, values, CONTENT_KEY_HID + " = ?", new String[] { hid });
        StorageHelper.getInstance(_context).exportAlbumList();
    }

    /**
     * Replaces the stored sub file path with filePath as given. Does nothing when the hid or the
     * path is empty.
     */
    public void updateContentFilePath(String hid, String filePath)
    {
        if (TextUtils.isEmpty(hid))
        {
            return;
        }

        if (TextUtils.isEmpty(filePath))
        {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(CONTENT_KEY_SUBFILEPATHS, filePath);
        m_db.update(TABLE_CONTENT, values, CONTENT_KEY_HID + " = ?", new String[] { hid });

        StorageHelper.getInstance(_context).exportAlbumList();
    }

    /**
     * Stores the playback time as a long. No export follows, unlike the title and path updates.
     */
    public void updatePlayBackTime(String hid, long playbackTime)
    {
        if (TextUtils.isEmpty(hid))
        {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(CONTENT_KEY_PLAYBACKTIME, playbackTime);
        m_db.update(TABLE_CONTENT, values, CONTENT_KEY_HID + " = ?", new String[] { hid });
    }

    /**
     * Stores the duration as a long for the content with this hid; an empty hid returns at once.
     */
    public void updateDuration(String hid, long duration)
    {
        if (TextUtils.isEmpty(hid))
        {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(CONTENT_KEY_DURATION, duration);
        m_db.update(TABLE_CONTENT, values, CONTENT_KEY_HID + " = ?", new String[] { hid });
    }

    /**
     * Stores the file size as a float for the content with this hid; an empty hid returns at once.
     */
    public void updateFileSize(String hid, float filesize)
    {
        if (TextUtils.isEmpty(hid))
        {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(CONTENT_KEY_FILESIZE, filesize);
        m_db.update(TABLE_CONTENT, values, CONTENT_KEY_HID + " = ?", new String[] { hid });
    }

    /**
     * Sets isnew to 0 for the content with this hid; an empty hid returns at once.
     */
    public void deleteNewFlagAtContent(String hid)
    {
        if (TextUtils.isEmpty(hid))
        {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(CONTENT_KEY_ISNEW, 0);
        m_db.update(TABLE_CONTENT, values, CONTENT_KEY_HID + " = ?", new String[] { hid });
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Database for Downloading functions
    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    public ArrayList<DownloadingGroupEntity> getAllDownloadingTask()
    {
        // Loads every download group together with its items. getAllDownloadItems runs one extra
        // query per group, so N groups cost N + 1 queries. Headers are rebuilt by
        // NetworkUtils.convertStringToHeader, and content URLs are split with
        // PLAYLIST_NAME_DELIMITER.
        ArrayList<DownloadingGroupEntity> downloadgroupitem = new ArrayList<DownloadingGroupEntity>();
        String strSQL = "SELECT * FROM " + TABLE_DOWNLOADING_GROUP;
        Cursor cursor = m_db.rawQuery(strSQL, null);

        if (cursor.moveToFirst())
        {
            DownloadingGroupEntity groupitem = null;
            do
            {
                groupitem = new DownloadingGroupEntity();
                groupitem.setHid(cursor.getString(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_HID)));
                groupitem.setContentSize(cursor.getLong(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_CONTENTSIZE)));
                groupitem.setContentType(cursor.getString(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_CONTENTTYPE)));
                groupitem.setCreateDate(cursor.getString(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_CREATEDATE)));
                groupitem.setTitle(cursor.getString(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_TITLE)));

                String content = cursor.getString(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_CONTENTURLS));
                groupitem.setContentURLs(getContentToArray(content, PLAYLIST_NAME_DELIMITER));
                groupitem.setDownloadStatus(cursor.getInt(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_DOWNLOADSTATUS)));
                groupitem.setDownloadProgress(cursor.getFloat(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_DOWNLOADPROGRESS)));
                groupitem.setWebURL(cursor.getString(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_WEBURL)));
                groupitem.setPriority(cursor.getInt(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_PRIORITY)));
                groupitem.setDownloadItems(getAllDownloadItems(groupitem.getHid()));
                groupitem.setHeaders(NetworkUtils.convertStringToHeader(cursor.getString(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_HEADERS))));
                downloadgroupitem.add(groupitem);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return downloadgroupitem;
    }

    /**
     * Gives the item rows whose groupHid equals the given group hid, in the cursor's order. The
     * sub sequence info is split with PLAYLIST_NAME_DELIMITER.
     */
    private ArrayList<DownloadingItemEntity> getAllDownloadItems(String groupHid)
    {
        ArrayList<DownloadingItemEntity> downloaditemlist = new ArrayList<DownloadingItemEntity>();
        String strSQL = "SELECT * FROM " + TABLE_DOWNLOADING_ITEM + " WHERE " + DOWNLOADING_ITEM_KEY_GROUPHID + "=?";
        Cursor cursor = m_db.rawQuery(strSQL, new String[] { String.valueOf(groupHid) });

        if (cursor.moveToFirst())
        {
            DownloadingItemEntity downloaditem = null;
            do
            {
                downloaditem = new DownloadingItemEntity();
                downloaditem.setHid(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_HID)));
                downloaditem.setGroupHid(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_GROUPHID)));
                downloaditem.setContentSize(cursor.getLong(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_CONTENTSIZE)));
                downloaditem.setTitle(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_TITLE)));
                downloaditem.setExtension(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_EXTENSION)));
                downloaditem.setFileURL(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_FILEURL)));
                downloaditem.setThumbURL(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_THUMBURL)));
                downloaditem.setDestFilePath(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_DESTFILEPATH)));
                downloaditem.setDestThumbPath(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_DESTTHUMBPATH)));
                downloaditem.setTmpDownloadPath(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_TMPDOWNLOADPATH)));
                downloaditem.setDuration(cursor.getInt(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_DURATION)));
                downloaditem.setDownloadProgress(cursor.getFloat(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_DOWNLOADPROGRESS)));
                downloaditem.setOrder(cursor.getInt(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_ORDER)));
                downloaditem.setStatus(cursor.getInt(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_STATUS)));
                downloaditem.setContentType(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_CONTENTTYPE)));

                String content = cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_SUBSEQUENTINFO));
                downloaditem.setSubSequentInfo(getContentToArray(content, PLAYLIST_NAME_DELIMITER));
                downloaditemlist.add(downloaditem);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return downloaditemlist;
    }

    /**
     * Saves a new download task: first the group row, then one row per item. A group with no
     * items, or a null item list, is ignored entirely. An empty group hid is replaced by createHid
     * on the passed object.
     */
    public void addDownloadingTask(DownloadingGroupEntity dgroupitem)
    {
        if (dgroupitem.getDownloadItems() == null || dgroupitem.getDownloadItems().size() <= 0)
        {
            return;
        }

        if (TextUtils.isEmpty(dgroupitem.getHid()))
        {
            dgroupitem.setHid(this.createHid());
        }
        for (DownloadingItemEntity item : dgroupitem.getDownloadItems())
        {
            // Only items without a hid get a new hid and the group's hid. An item that already has
            // a hid keeps whatever groupHid it holds, and getAllDownloadItems finds it only when
            // that matches the group.
            if (TextUtils.isEmpty(item.getHid()))
            {
                item.setHid(this.createHid());
                item.setGroupHid(dgroupitem.getHid());
            }
        }

        addDownloadGroupItem(dgroupitem);

        for (int i = 0; i < dgroupitem.getDownloadItems().size(); i++)
        {
            DownloadingItemEntity subitem = dgroupitem.getDownloadItems().get(i);
            addDownloadSubItem(subitem);
        }
    }

    /**
     * The new group's priority is the current group count minus one, never below zero: 0 or 1
     * existing groups give 0, and 3 give 2.
     */
    private void addDownloadGroupItem(DownloadingGroupEntity dgroupitem)
    {
        int idx = 0;
        Cursor cursor = m_db.rawQuery("SELECT COUNT(" + DOWNLOADING_GROUP_KEY_ID + ") AS CNT FROM " + TABLE_DOWNLOADING_GROUP, null);
        if (cursor.moveToFirst())
        {
            int cnt = cursor.getInt(cursor.getColumnIndex("CNT"));
            if (cnt > 0)
            {
                idx = cnt - 1;
            }
        }
        cursor.close();

        ContentValues contentValues = new ContentValues();
        contentValues.put(DOWNLOADING_GROUP_KEY_HID, dgroupitem.getHid());
        contentValues.put(DOWNLOADING_GROUP_KEY_PRIORITY, idx);
        contentValues.put(DOWNLOADING_GROUP_KEY_WEBURL, dgroupitem.getWebURL());
        contentValues.put(DOWNLOADING_GROUP_KEY_CONTENTSIZE, dgroupitem.getContentSize());
        contentValues.put(DOWNLOADING_GROUP_KEY_CONTENTTYPE, dgroupitem.getContentType());
        contentValues.put(DOWNLOADING_GROUP_KEY_TITLE, dgroupitem.getTitle());
        contentValues.put(DOWNLOADING_GROUP_KEY_CREATEDATE, DateUtils.getCurrDate(13));
        contentValues.put(DOWNLOADING_GROUP_KEY_THUMBNAILPATH, dgroupitem.getThumbnailPath());
        contentValues.put(DOWNLOADING_GROUP_KEY_DOWNLOADSTATUS, dgroupitem.getDownloadStatus());
        contentValues.put(DOWNLOADING_GROUP_KEY_DOWNLOADPROGRESS, dgroupitem.getDownloadProgress());
        contentValues.put(DOWNLOADING_GROUP_KEY_HEADERS, NetworkUtils.convertHeaderToString(dgroupitem.getHeaders()));
        contentValues.put(DOWNLOADING_GROUP_KEY_CONTENTURLS, getContentFromArray(dgroupitem.getContentURLs(), PLAYLIST_NAME_DELIMITER));
        m_db.insert(TABLE_DOWNLOADING_GROUP, null, contentValues);
    }

    /**
     * Writes one item row from the entity. The sub sequence list is joined with
     * PLAYLIST_NAME_DELIMITER, and duration is stored through Float.valueOf.
     */
    private void addDownloadSubItem(DownloadingItemEntity downloadSubItem)
    {
        ContentValues subItemValues = new ContentValues();
        subItemValues.put(DOWNLOADING_ITEM_KEY_HID, downloadSubItem.getHid());
        subItemValues.put(DOWNLOADING_ITEM_KEY_GROUPHID, downloadSubItem.getGroupHid());
        subItemValues.put(DOWNLOADING_ITEM_KEY_ORDER, downloadSubItem.getOrder());
        subItemValues.put(DOWNLOADING_ITEM_KEY_STATUS, downloadSubItem.getStatus());
        subItemValues.put(DOWNLOADING_ITEM_KEY_TITLE, downloadSubItem.getTitle());
        subItemValues.put(DOWNLOADING_ITEM_KEY_EXTENSION, downloadSubItem.getExtension());
        subItemValues.put(DOWNLOADING_ITEM_KEY_FILEURL, downloadSubItem.getFileURL());
        subItemValues.put(DOWNLOADING_ITEM_KEY_THUMBURL, downloadSubItem.getThumbURL());
        subItemValues.put(DOWNLOADING_ITEM_KEY_DESTFILEPATH, downloadSubItem.getDestFilePath());
        subItemValues.put(DOWNLOADING_ITEM_KEY_DESTTHUMBPATH, downloadSubItem.getDestThumbPath());
        subItemValues.put(DOWNLOADING_ITEM_KEY_TMPDOWNLOADPATH, downloadSubItem.getTmpDownloadPath());
        subItemValues.put(DOWNLOADING_ITEM_KEY_SUBSEQUENTINFO, getContentFromArray(downloadSubItem.getSubSequentInfo(), PLAYLIST_NAME_DELIMITER));
        subItemValues.put(DOWNLOADING_ITEM_KEY_DOWNLOADPROGRESS, downloadSubItem.getDownloadProgress());
        subItemValues.put(DOWNLOADING_ITEM_KEY_CONTENTSIZE, downloadSubItem.getContentSize());
        subItemValues.put(DOWNLOADING_ITEM_KEY_CONTENTTYPE, downloadSubItem.getContentType());
        subItemValues.put(DOWNLOADING_ITEM_KEY_DURATION, Float.valueOf(downloadSubItem.getDuration()));

        m_db.insert(TABLE_DOWNLOADING_ITEM, null, subItemValues);
    }

    /**
     * Writes the group's size, progress and status by hid, then the file URL, size and duration of
     * each item by item hid. An exception from the group update is swallowed, so the items are
     * still updated. The item list must not be null.
     */
    public void updateDownloadingTask(DownloadingGroupEntity dgroupitem)
    {

        ContentValues groupValues = new ContentValues();
        groupValues.put(DOWNLOADING_GROUP_KEY_CONTENTSIZE, dgroupitem.getContentSize());
        groupValues.put(DOWNLOADING_GROUP_KEY_DOWNLOADPROGRESS, dgroupitem.getDownloadProgress());
        groupValues.put(DOWNLOADING_GROUP_KEY_DOWNLOADSTATUS, dgroupitem.getDownloadStatus());
        try
        {
            m_db.update(TABLE_DOWNLOADING_GROUP, groupValues, DOWNLOADING_GROUP_KEY_HID + " = ?", new String[] { dgroupitem.getHid() });
        }
        catch (Exception e)
        {
        }

        // For subItems update
        updateDownloadItems(dgroupitem.getDownloadItems());
    }

    /**
     * Writes status, progress and priority for the group with this hid; items are left alone. An
     * empty hid returns without a write.
     */
    public void updateDownloadingTaskStatus(DownloadingGroupEntity dgroupitem)
    {
        if (TextUtils.isEmpty(dgroupitem.getHid()))
        {
            return;
        }

        ContentValues groupValues = new ContentValues();
        groupValues.put(DOWNLOADING_GROUP_KEY_DOWNLOADSTATUS, dgroupitem.getDownloadStatus());
        groupValues.put(DOWNLOADING_GROUP_KEY_DOWNLOADPROGRESS, dgroupitem.getDownloadProgress());
        groupValues.put(DOWNLOADING_GROUP_KEY_PRIORITY, dgroupitem.getPriority());
        m_db.update(TABLE_DOWNLOADING_GROUP, groupValues, DOWNLOADING_GROUP_KEY_HID + " = ?", new String[] { dgroupitem.getHid() });
    }

    /**
     * Updates the item row with this hid. A failed update is printed and swallowed, so
     * updateDownloadItems continues with the next item.
     */
    private void updateDownloadItem(DownloadingItemEntity item)
    {
        ContentValues subItemValues = new ContentValues();
        subItemValues.put(DOWNLOADING_ITEM_KEY_FILEURL, item.getFileURL());
        subItemValues.put(DOWNLOADING_ITEM_KEY_CONTENTSIZE, item.getContentSize());
        subItemValues.put(DOWNLOADING_ITEM_KEY_DURATION, Float.valueOf(item.getDuration()));
        try
        {
            m_db.update(TABLE_DOWNLOADING_ITEM, subItemValues, DOWNLOADING_ITEM_KEY_HID + " = ?", new String[] { item.getHid() });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Updates each item in list order; an empty list returns without a write.
     */
    private void updateDownloadItems(ArrayList<DownloadingItemEntity> lstDownloadItems)
    {
        if (lstDownloadItems.size() <= 0)
        {
            return;
        }

        for (int i = 0; i < lstDownloadItems.size(); i++)
        {
            updateDownloadItem(lstDownloadItems.get(i));
        }
    }

    /**
     * Items are deleted before their group, and both are matched on the group hid. Calling it for
     * an unknown hid deletes nothing.
     */
    public void removeDownloadingTaskWithHid(String groupHid)
    {
        m_db.delete(TABLE_DOWNLOADING_ITEM, DOWNLOADING_ITEM_KEY_GROUPHID + " = ?", new String[] { groupHid });
        m_db.delete(TABLE_DOWNLOADING_GROUP, DOWNLOADING_GROUP_KEY_HID + " = ?", new String[] { groupHid });
    }

    /**
     * Finds a title not yet used by any download group or content row, trying title, then
     * title(1), title(2) and so on by recursion. If "clip" exists as content and "clip(1)" as a
     * download, a call with idx 0 returns "clip(2)". The comparison is exact, with the candidate
     * added as an escaped literal.
     */
    public String getTitle(int idx, String title)
    {
        String rtitle = title;
        if (idx > 0)
        {
            rtitle = title + "(" + idx + ")";
        }

        Cursor cursor = this.query(TABLE_DOWNLOADING_GROUP, new String[] { DOWNLOADING_GROUP_KEY_ID }, new String[] { DOWNLOADING_GROUP_KEY_TITLE + "=", rtitle }, new boolean[] { false, true },
                null, false, null);
        int downloadingSize = 0;
        if (cursor.moveToFirst())
        {
            downloadingSize = cursor.getCount();
        }
        cursor.close();

        cursor = this.query(TABLE_CONTENT, new String[] { CONTENT_KEY_ID }, new String[] { CONTENT_KEY_TITLE + "=", rtitle }, new boolean[] { false, true }, null, false, null);
        int contentSize = 0;
        if (cursor.moveToFirst())
        {
            contentSize = cursor.getCount();
        }
        cursor.close();

        if (downloadingSize == 0 && contentSize == 0)
        {
            return rtitle;
        }
        else
        {
            return getTitle(idx + 1, title);
        }
    }

    /**
     * True when any group's joined URL string contains url, through an escaped LIKE pattern. This
     * is a substring match that ignores ASCII case, so a url that is part of a longer stored URL
     * also counts, and '%' or '_' inside url act as wildcards.
     */
    public boolean checkIfExistDownloading(String url)
    {
        boolean isExist = false;

        Cursor cursor = this.query(TABLE_DOWNLOADING_GROUP, new String[] { DOWNLOADING_GROUP_KEY_ID }, new String[] { DOWNLOADING_GROUP_KEY_CONTENTURLS + " LIKE ", "%" + url + "%" }, new boolean[] { false, true }, null, false, null);
        if (cursor.moveToFirst() && cursor.getCount() > 0)
        {
            isExist = true;
        }
        cursor.close();

        return isExist;
    }

    /**
     * Queries one table with the raw WHERE text in where, which is appended as is, and binds
     * searchKey to its ? placeholders in order. isInit turns on DISTINCT. A null or empty where
     * leaves the query without a WHERE clause, and null or empty searchKey binds nothing.
     */
    public Cursor query(String tablename, String[] field, String where, String[] searchKey, boolean isInit)
    {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables(tablename);
        queryBuilder.setDistinct(isInit);

        if (!TextUtils.isEmpty(where))
        {
            queryBuilder.appendWhere(where);
        }

        List<String> list = new ArrayList<String>();
        if (searchKey != null && searchKey.length > 0)
        {
            list.addAll(Arrays.asList(searchKey));
        }

        String[] selectionResult = list.toArray(new String[0]);

        return queryBuilder.query(m_db, field, null, selectionResult, null, null, null);
    }

    /**
     * Same as the five-argument form, with orderBy passed through; null or empty adds no ORDER BY.
     */
    public Cursor query(String tablename, String[] field, String where, String[] searchKey, boolean isInit, String orderBy)
    {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables(tablename);
        queryBuilder.setDistinct(isInit);

        if (!TextUtils.isEmpty(where))
        {
            queryBuilder.appendWhere(where);
        }

        List<String> list = new ArrayList<String>();
        if (searchKey != null && searchKey.length > 0)
        {
            list.addAll(Arrays.asList(searchKey));
        }

        String[] selectionResult = list.toArray(new String[0]);

        return queryBuilder.query(m_db, field, null, selectionResult, null, null, orderBy);
    }

    /**
     * Builds the WHERE clause by concatenating the pieces of where in order, adding pieces flagged
     * true in escapse as quoted, escaped literals and the others as raw SQL. The clause is added
     * only when both arrays are non-null and equal in length; otherwise the query has no WHERE
     * clause. searchKey still binds ? placeholders, which none of the callers here place in the
     * pieces.
     */
    public Cursor query(String tablename, String[] field, String[] where, boolean[] escapse, String[] searchKey, boolean isInit)
    {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables(tablename);
        queryBuilder.setDistinct(isInit);

        if (where != null && escapse != null && where.length == escapse.length)
        {
            for (int i = 0; i < where.length; i++)
            {
                if (escapse[i])
                {
                    queryBuilder.appendWhereEscapeString(where[i]);
                }
                else
                {
                    queryBuilder.appendWhere(where[i]);
                }
            }
        }

        List<String> list = new ArrayList<String>();
        if (searchKey != null && searchKey.length > 0)
        {
            Collections.addAll(list, searchKey);
        }

        String[] selectionResult = list.toArray(new String[0]);

        return queryBuilder.query(m_db, field, null, selectionResult, null, null, null);
    }

    /**
     * Same as the six-argument piece form, with orderBy passed through; getAllContentDatas uses it
     * to apply its sort option to a title search.
     */
    public Cursor query(String tablename, String[] field, String[] where, boolean[] escapse, String[] searchKey, boolean isInit, String orderBy)
    {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables(tablename);
        queryBuilder.setDistinct(isInit);

        if (where != null && escapse != null && where.length == escapse.length)
        {
            for (int i = 0; i < where.length; i++)
            {
                if (escapse[i])
                {
                    queryBuilder.appendWhereEscapeString(where[i]);
                }
                else
                {
                    queryBuilder.appendWhere(where[i]);
                }
            }
        }

        List<String> list = new ArrayList<String>();
        if (searchKey != null && searchKey.length > 0)
        {
            Collections.addAll(list, searchKey);
        }

        String[] selectionResult = list.toArray(new String[0]);

        return queryBuilder.query(m_db, field, null, selectionResult, null, null, orderBy);
    }
}
