package com.dalrarel.browser.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

/**
 * Bookmarks and history over the bookmarks table of BookmarksContentProvider: a row is a bookmark
 * when its bookmark column is 1, and history when it has visits. Values always go as parameters.
 */
public class BookmarksProviderWrapper {

    public enum BookmarksSource {
        STOCK, INTERNAL
    }

    private static final Uri BOOKMARKS_URI = WeaveColumns.CONTENT_URI;

    /**
     * favicon holds the PNG bytes written by updateFavicon.
     */
    private static final String[] BOOKMARKS_PROJECTION = {"_id", "title", "url", "visits", "date", "created", "bookmark", "favicon"};

    // Both sources are the bookmarks table of this app's provider.
    private static BookmarksSource mBookmarksSource = BookmarksSource.STOCK;

    public static void setBookmarksSource(BookmarksSource source) {
        mBookmarksSource = source;
    }

    /**
     * @param sortMode 0 by title, 1 most recently added first
     */
    public static Cursor getStockBookmarks(ContentResolver cr, int sortMode) {
        // Any other sortMode sorts by title, ignoring case.
        String order = sortMode == 1 ? "created DESC" : "title COLLATE NOCASE";
        return cr.query(BOOKMARKS_URI, BOOKMARKS_PROJECTION, "bookmark = 1", null, order);
    }

    /**
     * Visited pages, the most recent first.
     */
    public static Cursor getHistory(ContentResolver cr) {
        // Unopened bookmarks have visits 0, and rows with NULL visits also stay out.
        return cr.query(BOOKMARKS_URI, BOOKMARKS_PROJECTION, "visits > 0", null, "date DESC");
    }

    public static boolean checkBookmarkIsExist(ContentResolver cr, String url) {
        Cursor cursor = cr.query(BOOKMARKS_URI, new String[]{"_id"}, "bookmark = 1 AND url = ?", new String[]{url}, null);
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    /**
     * Saves a bookmark. An id of -1 adds one, or marks the row of a page already visited; another
     * id edits that row.
     */
    public static void setAsBookmark(ContentResolver cr, long id, String title, String url, boolean isBookmark) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("bookmark", isBookmark ? 1 : 0);
        if (id == -1) {
            values.put("created", System.currentTimeMillis());
            // Reuses the row of a URL already in history, so a URL keeps one row. That row's
            // created becomes now, so it sorts as just added.
            id = findByUrl(cr, url);
        }
        if (id == -1) {
            // Only new rows get zero visits, which keeps them out of getHistory; edited rows keep
            // their counts.
            values.put("visits", 0);
            values.put("date", 0);
            cr.insert(BOOKMARKS_URI, values);
        } else {
            cr.update(BOOKMARKS_URI, values, "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    private static long findByUrl(ContentResolver cr, String url) {
        Cursor cursor = cr.query(BOOKMARKS_URI, new String[]{"_id"}, "url = ?", new String[]{url}, null);
        // The first matching row when several exist.
        long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        return id;
    }

    /**
     * Removes a bookmark; a row that is also history stays as history.
     */
    public static void deleteStockBookmark(ContentResolver cr, long id) {
        unsetBookmarks(cr, "_id = ?", new String[]{String.valueOf(id)});
    }

    public static void deleteAllStockBookmark(ContentResolver cr) {
        unsetBookmarks(cr, "bookmark = 1", null);
    }

    private static void unsetBookmarks(ContentResolver cr, String where, String[] args) {
        // Order matters: unvisited rows are deleted first, then the rest lose the flag. Reversed,
        // a "bookmark = 1" filter would match nothing by the time of the delete.
        cr.delete(BOOKMARKS_URI, where + " AND (visits IS NULL OR visits = 0)", args);
        ContentValues values = new ContentValues();
        values.put("bookmark", 0);
        cr.update(BOOKMARKS_URI, values, where, args);
    }

    /**
     * Records a page load: one more visit and the time, on the URL's row or on a new one.
     */
    public static void updateHistory(ContentResolver cr, String title, String url) {
        long now = System.currentTimeMillis();
        Cursor cursor = cr.query(BOOKMARKS_URI, new String[]{"_id", "visits"}, "url = ?", new String[]{url}, null);
        ContentValues values = new ContentValues();
        values.put("date", now);
        // A null or empty title keeps the row's old title; a new row then uses the URL as its
        // title.
        if (title != null && title.length() > 0) {
            values.put("title", title);
        }
        if (cursor.moveToFirst()) {
            values.put("visits", cursor.getInt(1) + 1);
            cr.update(BOOKMARKS_URI, values, "_id = ?", new String[]{String.valueOf(cursor.getLong(0))});
        } else {
            values.put("url", url);
            values.put("visits", 1);
            values.put("created", now);
            values.put("bookmark", 0);
            if (!values.containsKey("title")) {
                values.put("title", url);
            }
            // Inserts and updates go through values, never through text built into the where
            // clause.
            cr.insert(BOOKMARKS_URI, values);
        }
        cursor.close();
    }

    /**
     * Stores the bitmap (a snapshot of the page) as the favicon of the rows of url and originalUrl.
     */
    public static void updateFavicon(ContentResolver cr, String url, String originalUrl, Bitmap favicon) {
        if (favicon == null) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect.
        favicon.compress(Bitmap.CompressFormat.PNG, 100, os);
        ContentValues values = new ContentValues();
        values.put("favicon", os.toByteArray());
        // Only existing rows are updated; a null originalUrl repeats url so both placeholders are
        // filled.
        cr.update(BOOKMARKS_URI, values, "url = ? OR url = ?", new String[]{url, originalUrl == null ? url : originalUrl});
    }

    /**
     * Titles and URLs of bookmarks and history that contain the pattern, bookmarks first. A null
     * pattern matches every row.
     */
    public static Cursor getUrlSuggestions(ContentResolver cr, String pattern, boolean lookInWeave) {
        // CursorAdapter needs an "_id" column; the other two names are what the adapter binds.
        MatrixCursor result = new MatrixCursor(new String[]{"_id", "URL_SUGGESTION_TITLE", "URL_SUGGESTION_URL"});
        // "abc" gives "%abc%"; % and _ typed by the user act as wildcards, and a null pattern
        // gives "%%".
        String like = "%" + (pattern == null ? "" : pattern) + "%";
        Cursor cursor = cr.query(BOOKMARKS_URI, new String[]{"_id", "title", "url"}, "title LIKE ? OR url LIKE ?",
                new String[]{like, like}, "bookmark DESC, visits DESC, date DESC");
        while (cursor.moveToNext()) {
            // Copied into the MatrixCursor so the provider's cursor can be closed before
            // returning.
            result.addRow(new Object[]{cursor.getLong(0), cursor.getString(1), cursor.getString(2)});
        }
        cursor.close();
        return result;
    }
}
