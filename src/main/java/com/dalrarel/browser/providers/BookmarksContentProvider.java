/*
 * Exposes one SQLite database with four tables (bookmarks, finished downloads, unfinished
 * downloads and statistics) to other components through content URIs under AUTHORITY. A static
 * UriMatcher turns each incoming URI into a code for either a whole table or a single row. Each of
 * query, insert, update, delete and getType switches on that code. The provider's own onCreate
 * opens the database once through the nested helper, which creates all four tables on first open,
 * and every later call shares that one handle. Inserts, updates and deletes that change rows
 * notify the content resolver, so cursors registered on the matching URI can reload.
 */
package com.dalrarel.browser.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dalrarel.browser.utils.Constants;

public class BookmarksContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.dalrarel.browser.providers.bookmarkscontentprovider";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/bookmarks";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/bookmarks";

    private static final String DATABASE_NAME = "browser.db";
    /**
     * Passed to SQLiteOpenHelper, which runs the helper's onCreate only when the database file has
     * no schema yet, so edits to the CREATE statements do not reach an existing database.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String BOOKMARKS_TABLE = "bookmarks";
    public static final String DOWNLOAD_TABLE = "download";
    public static final String UNFINISH_DOWNLOAD_TABLE = "unfinishdownload";
    public static final String STATISTICS_TABLE = "statistics";

    /**
     * Codes come in pairs for each table: the odd one means the whole table, and the even one
     * means a single row addressed by id.
     */
    private static final int BOOKMARKS = 1;
    private static final int BOOKMARKS_BY_ID = 2;
    private static final int DOWNLOAD = 3;
    private static final int DOWNLOAD_BY_ID = 4;
    private static final int UNFINISHDOWNLOAD = 5;
    private static final int UNFINISHDOWNLOAD_BY_ID = 6;
    private static final int STATISTICS = 7;
    private static final int STATISTICS_BY_ID = 8;

    /**
     * NO_MATCH makes match() return -1 for any URI not registered below, which every switch sends
     * to its default branch and an IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, BOOKMARKS_TABLE, BOOKMARKS);
        // The # wildcard matches only a numeric segment, so a BY_ID code guarantees that segment 1
        // is digits and segment 0 is one of the four table names; the CRUD methods rely on this
        // when they read the table name straight from the path.
        sUriMatcher.addURI(AUTHORITY, BOOKMARKS_TABLE + "/#", BOOKMARKS_BY_ID);
        sUriMatcher.addURI(AUTHORITY, DOWNLOAD_TABLE, DOWNLOAD);
        sUriMatcher.addURI(AUTHORITY, DOWNLOAD_TABLE + "/#", DOWNLOAD_BY_ID);
        sUriMatcher.addURI(AUTHORITY, UNFINISH_DOWNLOAD_TABLE, UNFINISHDOWNLOAD);
        sUriMatcher.addURI(AUTHORITY, UNFINISH_DOWNLOAD_TABLE + "/#", UNFINISHDOWNLOAD_BY_ID);
        sUriMatcher.addURI(AUTHORITY, STATISTICS_TABLE, STATISTICS);
        sUriMatcher.addURI(AUTHORITY, STATISTICS_TABLE + "/#", STATISTICS_BY_ID);
    }

    /**
     * Set in onCreate and used by the CRUD methods without checks, so those methods rely on the
     * platform calling onCreate first.
     */
    private Context mContext;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String BOOKMARKS_TABLE_CREATE = 
        "CREATE TABLE " + BOOKMARKS_TABLE + " (" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "title TEXT, " +
        "url TEXT, " +
        "visits INTEGER, " +
        "date LONG, " +
        "created LONG, " +
        "bookmark INTEGER, " +
        "favicon BLOB DEFAULT NULL); ";

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The four tables are created in one pass on first open, each with an autoincrement
            // _id, which is the column the BY_ID paths filter on.
            db.execSQL(BOOKMARKS_TABLE_CREATE);
            String downlaod_Finish_sql="create table "+DOWNLOAD_TABLE+" (" +
            		"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            		"url TEXT" +
            		",size TEXT);";
            String downlaod_now_sql="create table "+UNFINISH_DOWNLOAD_TABLE+" (" 
            		+"_id INTEGER PRIMARY KEY AUTOINCREMENT," 
            		+"url TEXT,"
            		+"filename TEXT," 
            		+"size TEXT,"
            		+"progress INTEGER,"
            		+"download NUMBER,"
            		+"staus TEXT);";
            db.execSQL(downlaod_Finish_sql);
            db.execSQL(downlaod_now_sql);
            db.execSQL("CREATE TABLE IF NOT EXISTS statistics" 
                    + "(_id INTEGER PRIMARY KEY autoincrement, "
                    + "action INTEGER default 0, "
                    + "time TEXT, "
                    + "data TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	
		
        }
    }

	@Override
    public boolean onCreate() {
        mContext = getContext();
        mDbHelper = new DatabaseHelper(mContext);
        // Opened once and kept for the provider's lifetime; the same handle also serves the
        // inserts, updates and deletes below.
        mDb = mDbHelper.getReadableDatabase();

        return true;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        int count = 0;

        // With a table code, where and selectionArgs pass straight to SQLiteDatabase.delete, so a
        // null where removes every row of that table and count is the number deleted.
        switch (sUriMatcher.match(uri)) {
        case BOOKMARKS:
        	count = mDb.delete(BOOKMARKS_TABLE, where, selectionArgs);
        	break;
        case DOWNLOAD:
        	count = mDb.delete(DOWNLOAD_TABLE, where, selectionArgs);
        	break;
        case UNFINISHDOWNLOAD:
        	count=mDb.delete(UNFINISH_DOWNLOAD_TABLE, where, selectionArgs);
        	break;
        case STATISTICS: {
            count = mDb.delete(STATISTICS_TABLE, where, selectionArgs);
            break;
        }
        case BOOKMARKS_BY_ID:
        case DOWNLOAD_BY_ID:
        case UNFINISHDOWNLOAD_BY_ID:
        case STATISTICS_BY_ID:
            // the path is <table>/<row id>
            count = mDb.delete(uri.getPathSegments().get(0), "_id = ?", new String[] { uri.getPathSegments().get(1) });
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified only when at least one row went away, so a delete that matches
        // nothing stays silent.
        if (count > 0) {
            mContext.getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Bookmark URIs report a weave MIME subtype, while the other tables build theirs from the
        // first path segment, so statistics/3 gives vnd.android.cursor.item/statistics.
        switch (sUriMatcher.match(uri)) {
        case BOOKMARKS:
        	return "vnd.android.cursor.dir/weave";
        case BOOKMARKS_BY_ID:
            return "vnd.android.cursor.item/weave";
        case DOWNLOAD:
        case UNFINISHDOWNLOAD:
        case STATISTICS:
            return "vnd.android.cursor.dir/" + uri.getPathSegments().get(0);
        case DOWNLOAD_BY_ID:
        case UNFINISHDOWNLOAD_BY_ID:
        case STATISTICS_BY_ID:
            return "vnd.android.cursor.item/" + uri.getPathSegments().get(0);
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri result;
        long rowID;
        // SQLiteDatabase.insert returns -1 on failure, so rowID > 0 marks success; the returned
        // URI and the notification use the table's URI constant plus the new id, not the incoming
        // uri.
        switch (sUriMatcher.match(uri)) {
        case BOOKMARKS: { 
            rowID = mDb.insert(BOOKMARKS_TABLE, null, initialValues);
            if (rowID > 0) {
                result = ContentUris.withAppendedId(
                        WeaveColumns.CONTENT_URI, 
                        rowID);
                mContext.getContentResolver().notifyChange(result, null);
                return result;
            }
            
			// A failed bookmark insert breaks out and ends up returning null, as failed download
			// and statistics inserts do.
			break;
		}
		case DOWNLOAD: { 

            rowID = mDb.insert(DOWNLOAD_TABLE, null, initialValues);
            if (rowID > 0) {
                result = ContentUris.withAppendedId(
                        Constants.DOWNLOAD_URI, 
                        rowID);
                mContext.getContentResolver().notifyChange(result, null);
                return result;
            }
        	break;
		}
		case UNFINISHDOWNLOAD: { 

            rowID = mDb.insert(UNFINISH_DOWNLOAD_TABLE, null, initialValues);
            if (rowID > 0) {
                result = ContentUris.withAppendedId(
                        Constants.UNFINISH_DOWNLOAD_URI, 
                        rowID);
                mContext.getContentResolver().notifyChange(result, null);
                return result;
            }else{
            	// A failed insert here throws instead of returning null, so callers inserting
            	// through this URI must handle SQLException.
            	throw new SQLException("Failed to insert row into " + uri);
            }
        	
		}
        case STATISTICS: {
            rowID = mDb.insert(STATISTICS_TABLE, null, initialValues);
            if (rowID > 0) {
                result = ContentUris.withAppendedId(
                        StatisticsWrapper.CONTENT_URI, 
                        rowID);
                mContext.getContentResolver().notifyChange(result, null);
                return result;
            }
            
            break;
        }
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Reached only by a failed insert into bookmarks, download or statistics.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
    	SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    	
    	switch (sUriMatcher.match(uri)) {
        case BOOKMARKS:
        	qb.setTables(BOOKMARKS_TABLE);
        	break;
        // If the incoming URI is for a single row, you can build on the
        // original query by appending a "_ID = <rowID>" clause, where
        // <rowID> is the row ID in the URI.
        case BOOKMARKS_BY_ID:
        	qb.setTables(BOOKMARKS_TABLE);
        	// The segment is concatenated unquoted, and the # pattern limits it to digits; the
        	// query builder ANDs this clause with any selection from the caller when the query
        	// runs.
        	qb.appendWhere("_id" + " = " + uri.getPathSegments().get(1));
            break;
        case DOWNLOAD:
        	qb.setTables(DOWNLOAD_TABLE);
        	break;
        case UNFINISHDOWNLOAD: {
            qb.setTables(UNFINISH_DOWNLOAD_TABLE);
            break;
        }
        case STATISTICS: {
            qb.setTables(STATISTICS_TABLE);
            break;
        }
        case DOWNLOAD_BY_ID:
        case UNFINISHDOWNLOAD_BY_ID:
        case STATISTICS_BY_ID:
            // Here the table name comes from the path, and the id is appended as a quoted string
            // literal, giving for example _id = '5', which is still ANDed with the caller's
            // selection.
            qb.setTables(uri.getPathSegments().get(0));
            qb.appendWhere("_id = ");
            qb.appendWhereEscapeString(uri.getPathSegments().get(1));
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

    	// A null projection returns all columns, and a null sortOrder leaves the row order to
    	// SQLite.
    	Cursor c = qb.query(
    	            mDb,            // The database to query
    	            projection,    // The columns to return from the query
    	            selection,     // The where clause
    	            selectionArgs, // The values for the where clause
    	            null,          // don't group the rows
    	            null,          // don't filter by row groups
    	            sortOrder);    // The sort order
    	
    	// Tells the Cursor what URI to watch, so it knows when its source data changes
    	c.setNotificationUri(getContext().getContentResolver(), uri);
    	return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] selectionArgs) {
    	int count = 0;

        // Table codes apply the caller's where to the whole table, so a null where updates every
        // row.
        switch (sUriMatcher.match(uri)) {
        case BOOKMARKS:
        	count = mDb.update(BOOKMARKS_TABLE, values, where, selectionArgs);
            break;
        case DOWNLOAD:
        	count = mDb.update(DOWNLOAD_TABLE, values, where, selectionArgs);
            break;
        case UNFINISHDOWNLOAD: {
            count = mDb.update(UNFINISH_DOWNLOAD_TABLE, values, where, selectionArgs);
            break;
        }
        case STATISTICS: {
            count = mDb.update(STATISTICS_TABLE, values, where, selectionArgs);
            break;
        }
        case BOOKMARKS_BY_ID:
        case DOWNLOAD_BY_ID:
        case UNFINISHDOWNLOAD_BY_ID:
        case STATISTICS_BY_ID:
            count = mDb.update(uri.getPathSegments().get(0), values, "_id = ?", new String[] { uri.getPathSegments().get(1) });
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Notifies on the incoming uri only when rows changed, so an observer of the table URI
        // hears row-level updates only if it registered for descendants.
        if (count > 0) {
            mContext.getContentResolver().notifyChange(uri, null);
        }

        return count;
    }
   
}
