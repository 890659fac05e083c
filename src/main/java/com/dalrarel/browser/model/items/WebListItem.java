package com.dalrarel.browser.model.items;

import android.graphics.Bitmap;

/**
 * One cell of the tab strip: the tab's thumbnail and title, and its index in the flipper when it
 * was made.
 */
public class WebListItem {
    private Bitmap mIcon;
    private String mTitle;
    private int mIndex;

    /**
     * index is the flipper position at creation; nothing here changes it when tabs move.
     */
    public WebListItem(Bitmap icon, String title, int index) {
        mIcon = icon;
        mTitle = title;
        mIndex = index;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    /**
     * Replaces the bitmap; the previous one is not recycled here.
     */
    public void setIcon(Bitmap icon) {
        mIcon = icon;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
