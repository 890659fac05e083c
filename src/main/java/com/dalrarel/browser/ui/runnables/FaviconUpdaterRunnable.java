/*
 * Keeps the activity, both URLs and the bitmap given at construction, and when run passes them in
 * one updateFavicon call on whatever thread runs it.
 */
package com.dalrarel.browser.ui.runnables;

import android.app.Activity;
import android.graphics.Bitmap;

import com.dalrarel.browser.providers.BookmarksProviderWrapper;

/**
 * Stores a page's snapshot as the favicon of its bookmarks and history rows.
 */
public class FaviconUpdaterRunnable implements Runnable {
    private Activity mActivity;
    private String mUrl;
    private String mOriginalUrl;
    private Bitmap mFavIcon;

    public FaviconUpdaterRunnable(Activity activity, String url, String originalUrl, Bitmap favicon) {
        mActivity = activity;
        mUrl = url;
        mOriginalUrl = originalUrl;
        mFavIcon = favicon;
    }

    @Override
    public void run() {
        // The activity serves only for its content resolver, fetched at run time.
        BookmarksProviderWrapper.updateFavicon(mActivity.getContentResolver(), mUrl, mOriginalUrl, mFavIcon);
    }
}
