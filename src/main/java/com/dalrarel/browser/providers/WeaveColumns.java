package com.dalrarel.browser.providers;

import android.net.Uri;

/**
 * The bookmarks table of BookmarksContentProvider, which the bookmarks and the history share.
 */
public class WeaveColumns {
    /**
     * Bookmarks and history use this one URI; rows differ only in the bookmark and visits columns.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + BookmarksContentProvider.AUTHORITY + "/" + BookmarksContentProvider.BOOKMARKS_TABLE);
}
