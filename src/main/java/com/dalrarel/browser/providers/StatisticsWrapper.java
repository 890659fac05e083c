/*
 * Keeps a log of usage events in a "statistics" table reached through a content provider URI, one
 * row per event with an action code, a millisecond timestamp and a text payload. addLog writes
 * events, either appending or overwriting rows matched by action or by payload. getLogs joins the
 * rows from a recent time window into one string and stores the id of the last row read in
 * SettingInfo; clearLogs deletes rows up to a given id, and clearOldLogs drops rows older than
 * that window. Instances only carry one row between ContentValues and a Cursor.
 */
package com.dalrarel.browser.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalrarel.browser.MyApp;
import com.dalrarel.browser.log.StatisticsUtil;
import com.dalrarel.browser.utils.SettingInfo;

public class StatisticsWrapper implements StatisticsColumn {

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + "statistics" + "(" + "_id"
            + " INTEGER PRIMARY KEY autoincrement, " + "action" + " INTEGER default 0, "
            + "time" + " TEXT, " + "data" + " TEXT"
            + ")";

    public static final Uri CONTENT_URI = Uri
            .parse("content://com.dalrarel.browser.providers.bookmarkscontentprovider/statistics");

    /**
     * Order matters: restore reads columns by position 0 to 3 in this order.
     */
    public static final String[] CONTENT_PROJECTION = new String[] { COLUMN_RECORD_ID,
            COLUMN_ACTION, COLUMN_TIME, COLUMN_DATA
    };

    /**
     * Row id, set only by restore; toContentValues leaves it out, so each insert gets a new
     * autoincremented id.
     */
    public long mId;

    public int action;

    public long time;

    public String data;

    /**
     * Builds a fresh ContentValues on each call, so the update and the insert in addLog each get
     * their own copy.
     */
    public ContentValues toContentValues() {
        ContentValues sContentValues = new ContentValues();
        sContentValues.put(COLUMN_ACTION, action);
        sContentValues.put(COLUMN_TIME, time);
        sContentValues.put(COLUMN_DATA, data);
        return sContentValues;
    }

    /**
     * Fills this object from the cursor's current row and returns it for chaining; the cursor must
     * come from a query using CONTENT_PROJECTION.
     */
    public StatisticsWrapper restore(Cursor cursor) {
        mId = cursor.getLong(0);
        action = cursor.getInt(1);
        time = cursor.getLong(2);
        data = cursor.getString(3);
        return this;
    }

    public String[] getContentProjection() {
        return CONTENT_PROJECTION;
    }

    /**
     * Records one event stamped with the current time. The payload is each param formatted by
     * StatisticsUtil and followed by "_", so params (3, "a") give format("3") + "_" + format("a")
     * + "_", and no params give an empty payload. Any exception, including a failed provider call,
     * is printed and swallowed.
     */
    public static void addLog(final int action, final boolean singleKey, final boolean singleValue,
            final Object... params) {
        try {
            final Context sContext = MyApp.getInstance().getApplicationContext();

            final StatisticsWrapper statistics = new StatisticsWrapper();

            statistics.action = action;

            statistics.time = System.currentTimeMillis();

            StringBuffer sBuffer = new StringBuffer();
            for (int i = 0, l = params.length; i < l; ++i) {
                sBuffer.append(StatisticsUtil.format("" + params[i])).append("_");
            }
            statistics.data = sBuffer.toString();

            // singleKey takes precedence over singleValue: rows with this action are overwritten
            // with the new time and payload, and an insert follows only when none matched.
            if (singleKey) {
                String where = COLUMN_ACTION + " = ? ";
                String[] selectionArgs = null;
                selectionArgs = new String[] { String.valueOf(action) };
                int result = sContext.getContentResolver().update(CONTENT_URI,
                        statistics.toContentValues(), where, selectionArgs);
                if (result <= 0) {
                    sContext.getContentResolver().insert(CONTENT_URI, statistics.toContentValues());
                }
            } else if (singleValue) {
                // Rows whose payload equals this payload get the new action and time; an insert
                // follows only when no row matched.
                String where = COLUMN_DATA + " = ? ";
                String[] selectionArgs = new String[] { statistics.data };
                int result = sContext.getContentResolver().update(CONTENT_URI,
                        statistics.toContentValues(), where, selectionArgs);
                if (result <= 0) {
                    sContext.getContentResolver().insert(CONTENT_URI, statistics.toContentValues());
                }
            } else {
                // With neither flag set, every call appends a new row.
                sContext.getContentResolver().insert(CONTENT_URI, statistics.toContentValues());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes each recent row as action_time_data followed by ";", e.g. action 2, time 1000,
     * data "x_" gives "2_1000_x_;". Returns an empty string when no rows match, and null when
     * reading fails, including when the provider returns no cursor.
     */
    public static String getLogs() {
        String data = null;

        Context sContext = MyApp.getInstance().getApplicationContext();

        // records of the last 5 days
        String selection = COLUMN_TIME + " > ? ";
        // 432000000 ms is 5 × 86,400,000 ms, measured back from the clock at each call.
        String[] selectionArgs = new String[] {
                String.valueOf(System.currentTimeMillis() - 432000000L)
        };

        Cursor sCursor = sContext.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                selection, selectionArgs, null);
        try {
            StringBuffer sBuffer = new StringBuffer();
            while (sCursor.moveToNext()) {
                StatisticsWrapper statistics = new StatisticsWrapper();
                statistics.restore(sCursor);
                sBuffer.append(statistics.action).append("_")
                        .append(statistics.time).append("_")
                        .append(statistics.data).append(";");

                // Overwritten per row, so it ends as the id of the last row in cursor order; the
                // query requests no sort order.
                SettingInfo.getInstance().logLastUploadId = statistics.mId;
            }

            // Saved once after the loop, and not reached if reading throws.
            SettingInfo.getInstance().save();

            data = sBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sCursor != null) {
                sCursor.close();
            }
        }

        return data;

    }

    /**
     * Deletes rows whose _id is at most id: for id 42 the clause is "_id < 43". At Long.MAX_VALUE,
     * id + 1 overflows to a negative bound and nothing is deleted.
     */
    public static void clearLogs(long id) {
        try {
            Context sContext = MyApp.getInstance().getApplicationContext();

            String where = COLUMN_RECORD_ID + " < ? ";
            String[] selectionArgs = new String[] {
                    String.valueOf(id + 1)
            };

            sContext.getContentResolver().delete(CONTENT_URI, where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes rows whose time is below now minus 432000000 ms, the same window getLogs reads;
     * errors are only printed.
     */
    public static void clearOldLogs() {
        try {
            Context sContext = MyApp.getInstance().getApplicationContext();

            // records older than 5 days
            String where = COLUMN_TIME + " < ? ";
            String[] selectionArgs = new String[] {
                    String.valueOf(System.currentTimeMillis() - 432000000L)
            };

            sContext.getContentResolver().delete(CONTENT_URI, where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
