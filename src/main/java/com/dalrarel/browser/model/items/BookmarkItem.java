/*
 * Mutable holder that keeps a bookmark's id, title, URL and thumbnail bitmap together as public
 * fields.
 */
package com.dalrarel.browser.model.items;

import android.graphics.Bitmap;

public class BookmarkItem {

    public String mTitle;
    public String mUrl;
    public Bitmap mThumbnail;
    public long mId;

    public BookmarkItem(long id, String title, String url, Bitmap thumbnail) {
        mTitle = title;
        mUrl = url;
        mThumbnail = thumbnail;
        mId = id;
    }
}
