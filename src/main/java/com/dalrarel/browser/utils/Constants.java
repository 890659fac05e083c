package com.dalrarel.browser.utils;

import android.net.Uri;
import android.os.Environment;

import com.dalrarel.browser.providers.BookmarksContentProvider;

import java.io.File;

/**
 * Download locations: the provider's two download tables and the folder finished files go to.
 */
public class Constants {

    public static final Uri DOWNLOAD_URI = Uri.parse("content://" + BookmarksContentProvider.AUTHORITY + "/" + BookmarksContentProvider.DOWNLOAD_TABLE);

    public static final Uri UNFINISH_DOWNLOAD_URI = Uri.parse("content://" + BookmarksContentProvider.AUTHORITY + "/" + BookmarksContentProvider.UNFINISH_DOWNLOAD_TABLE);

    // 存储卡根目录
    public static final File root = Environment.getExternalStorageDirectory();

    // Ends with a separator, so both "DOWNLOADPATH + name" and new File(DOWNLOADPATH, name) work.
    public static final String DOWNLOADPATH = root.getPath() + "/browser/download/";
}
