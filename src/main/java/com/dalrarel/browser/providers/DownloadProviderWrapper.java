/*
 * Stores and reads download records through a ContentResolver, using two provider tables: one for
 * finished downloads and one for unfinished downloads with their progress. Every method is static
 * and converts between DownloadItem objects and ContentValues or cursor rows, matching single rows
 * by the "_id" column. Unfinished downloads are saved as a full snapshot, because
 * insertUnfinishDownload clears that table before writing the given list. The delete methods catch
 * provider exceptions, and those that return a string use "0" for success.
 */
package com.dalrarel.browser.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalrarel.browser.model.items.DownloadItem;
import com.dalrarel.browser.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadProviderWrapper {

    private static Uri DOWNLOAD_URI = Constants.DOWNLOAD_URI;
    private static Uri UNFINISH_DOWNLOAD_URI = Constants.UNFINISH_DOWNLOAD_URI;

    /**
     * Columns read back for finished downloads; queryDownload looks each one up by name, so their
     * order here does not matter.
     */
    private static String[] sDownloadsProjection = {
            "_id",
            "url",
            "size"
    };
    
    /**
     * Columns requested for unfinished downloads; queryUnfinishDownload reads all of them by name
     * except "filename" and "staus".
     */
    private static String[] sUnfinishDownloadsProjection = {
            "_id",
            "url",
            "filename",
            "size",
            "progress",
            "download",
            "staus"
    };

    /**
     * Writes one finished-download row: the item's file name goes into the "url" column and its
     * length into "size".
     */
    public static void insertDownload(ContentResolver cr, DownloadItem downloadItem) {
        ContentValues cv = new ContentValues();
        cv.put("url", downloadItem.getFileName());
        cv.put("size", downloadItem.getmFileLength());
        cr.insert(DOWNLOAD_URI, cv);
    }

    /**
     * Builds one DownloadItem per row, passing the "url" column to the constructor and copying
     * size and id. Returns null when the provider gives no cursor, and an empty list when the
     * table has no rows.
     */
    public static List<DownloadItem> queryDownload(ContentResolver cr) {
        Cursor cusor = cr.query(DOWNLOAD_URI, sDownloadsProjection, null, null, null);
        List<DownloadItem> downloadList = null;
        if (cusor != null) {
            downloadList = new ArrayList<DownloadItem>();
            while (cusor.moveToNext()) {
                DownloadItem di = new DownloadItem(cusor.getString(cusor.getColumnIndex("url")));
                di.setmFileLength(cusor.getString(cusor.getColumnIndex("size")));
                di.setId(cusor.getInt(cusor.getColumnIndex("_id")));
                downloadList.add(di);
            }
            cusor.close();
        }
        return downloadList;
    }
    
    /**
     * True when at least one row has the item's id; the cursor is closed in both outcomes.
     */
    public static boolean isExistDownload(ContentResolver cr, DownloadItem downloadItem) {
        String where = "_id=?";
        String[] whereArgs = new String[] { downloadItem.getId() + "" };
        boolean result = false;
        Cursor cusor = cr.query(DOWNLOAD_URI, sDownloadsProjection, where, whereArgs, null);
        if (cusor != null && cusor.moveToNext()) {
            result = true;
        }
        if (cusor != null) {
            cusor.close();
        }
        return result;
    }

    /**
     * Removes the row by id, then the file named by the item under Constants.DOWNLOADPATH. Returns
     * "1" if the provider delete throws, and the file is then left alone; "2" if the file step
     * throws; otherwise "0". The file is removed only when Constants.root is writable and the file
     * exists, and the boolean from File.delete is not checked, so a file that stays on disk still
     * yields "0".
     */
    public static String deleteDownload(ContentResolver cr, DownloadItem downloadItem) {
        String where = "_id=?";
        String[] whereArgs = new String[] { downloadItem.getId() + "" };
        String fileName = downloadItem.getFileName();
        String result = "0";
        try {
            cr.delete(DOWNLOAD_URI, where, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return "1";
        }

        try {
            File delFile = new File(Constants.DOWNLOADPATH, fileName);
            if (Constants.root.canWrite() && delFile.exists()) {
                delFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "2";
        }

        return result;
    }

    /**
     * A null where clause matches every row, and any exception is only printed.
     */
    public static void deleteAllDownloads(ContentResolver cr) {
        try {
            cr.delete(DOWNLOAD_URI, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the unfinished table first so earlier snapshots are not kept alongside this one; an
     * empty list therefore leaves the table empty. Each item becomes one row holding url, file
     * name, length, progress, bytes read and status.
     */
    public static void insertUnfinishDownload(ContentResolver cr, List<DownloadItem> downloads) {
        deleteAllUnfinishDownload(cr);
        for (DownloadItem item : downloads) {
            ContentValues cv = new ContentValues();
            cv.put("url", item.getUrl());
            cv.put("filename", item.getFileName());
            cv.put("size", item.getmFileLength());
            cv.put("progress", item.getProgress());
            cv.put("download", item.getmReadLength());
            cv.put("staus", item.isStaus());
            cr.insert(UNFINISH_DOWNLOAD_URI, cv);
        }
    }
    
    /**
     * Sets only the "progress" column of the row whose _id equals id; other columns keep their
     * values, and an id with no row changes nothing.
     */
    public static void updateUnfinishDownloadProgress(ContentResolver cr, int id, int downloadProgress) {
        String where = "_id=?";
        String[] whereArgs = new String[] {id + ""};
        ContentValues cv = new ContentValues();
        cv.put("progress", downloadProgress);
        cr.update(UNFINISH_DOWNLOAD_URI, cv, where, whereArgs);
    }

    /**
     * Rebuilds unfinished items with the given Context, restoring length, progress, id and bytes
     * read by column name. Every restored item gets status false whatever was stored. As in
     * queryDownload, the result is null without a cursor and empty when there are no rows.
     */
    public static List<DownloadItem> queryUnfinishDownload(ContentResolver cr, Context context) {
        Cursor cusor = cr.query(UNFINISH_DOWNLOAD_URI, sUnfinishDownloadsProjection, null, null, null);
        List<DownloadItem> downloadList = null;
        if (cusor != null) {
            downloadList = new ArrayList<DownloadItem>();
            while (cusor.moveToNext()) {
                DownloadItem di = new DownloadItem(context, cusor.getString(cusor.getColumnIndex("url")));
                di.setmFileLength(cusor.getString(cusor.getColumnIndex("size")));
                di.setmProgress(cusor.getInt(cusor.getColumnIndex("progress")));
                di.setId(cusor.getInt(cusor.getColumnIndex("_id")));
                di.setmReadLength(cusor.getLong(cusor.getColumnIndex("download")));
                di.setStaus(false);
                downloadList.add(di);
            }
            cusor.close();
        }
        return downloadList;
    }
    
    /**
     * Deletes only the provider row for the item's id and does not touch files; returns "1" if the
     * delete throws, else "0".
     */
    public static String deleteUnfinishDownload(ContentResolver cr, DownloadItem downloadItem) {
        String where = "_id=?";
        String[] whereArgs = new String[] { downloadItem.getId() + "" };
        downloadItem.getFileName();
        String state = "0";
        try {
            cr.delete(UNFINISH_DOWNLOAD_URI, where, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            state = "1";
        }
        return state;
    }

    /**
     * Returns "1" when the provider throws and "0" otherwise.
     */
    public static String deleteAllUnfinishDownload(ContentResolver cr) {
        String state = "0";
        try {
            cr.delete(UNFINISH_DOWNLOAD_URI, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            state = "1";
        }
        return state;
    }
}
