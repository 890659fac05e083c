/*
 * Names the columns of the statistics table, which StatisticsWrapper uses by implementing it.
 */
package com.dalrarel.browser.providers;

interface StatisticsColumn {
    public static final String COLUMN_RECORD_ID = "_id";

    public static final String COLUMN_ACTION = "action";

    public static final String COLUMN_TIME = "time";

    public static final String COLUMN_DATA = "data";
}
