package com.dalrarel.browser.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

import com.dalrarel.browser.model.items.DownloadItem;
import com.dalrarel.browser.model.items.WebListItem;
import com.dalrarel.browser.ui.components.CustomWebView;
import com.dalrarel.browser.utils.SPUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state the screens share: preferences, the running downloads and the ids of their
 * notifications, and the tab lists of MainActivity (the same list objects, not copies).
 */
public class Controller {
    private static Controller mInstance;

    /**
     * Null until setPreferences is called; getPreferences hands back whatever was last set.
     */
    private SharedPreferences mPreferences;
    private List<DownloadItem> mDownloadList = new ArrayList<DownloadItem>();
    private List<String> mNotificationIdList = new ArrayList<String>();
    private List<CustomWebView> mWebViewList;
    private List<FrameLayout> mTabHostList;
    private List<WebListItem> mBitmapsList;

    public static Controller getInstance() {
        if (mInstance == null) {
            mInstance = new Controller();
        }
        return mInstance;
    }

    public SharedPreferences getPreferences() {
        return mPreferences;
    }

    public void setPreferences(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public List<DownloadItem> getDownloadList() {
        return mDownloadList;
    }

    /**
     * Replaces the list, so a list got earlier from getDownloadList no longer sees addToDownload
     * or removeDownloadItem.
     */
    public void setDownloadList(List<DownloadItem> downloadList) {
        mDownloadList = downloadList;
    }

    public void addToDownload(DownloadItem item) {
        mDownloadList.add(item);
    }

    public void removeDownloadItem(DownloadItem item) {
        // Removes by equals, which DownloadItem does not override, so only the same object is
        // removed.
        mDownloadList.remove(item);
    }

    /**
     * @return the ids, as strings, of the download notifications now shown
     */
    public List<String> getNotificationIdList() {
        // The live list, not a copy: DownloadItem adds and removes its ids here directly.
        return mNotificationIdList;
    }

    /**
     * Keeps the caller's list itself, so later changes made by the caller show here too.
     */
    public void setWebViewList(List<CustomWebView> list) {
        mWebViewList = list;
    }

    public void setmTabHostList(List<FrameLayout> list) {
        mTabHostList = list;
    }

    public void setmBitmapsList(List<WebListItem> list) {
        mBitmapsList = list;
    }

    /**
     * @return the entries of the AdBlockerWhiteList setting
     */
    public List<String> getAdBlockWhiteList(Context context) {
        // Read from SPUtil at each call; nothing is kept in this object.
        return SPUtil.getInstant(context).getList("AdBlockerWhiteList");
    }
}
