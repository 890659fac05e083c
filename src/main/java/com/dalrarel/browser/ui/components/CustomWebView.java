package com.dalrarel.browser.ui.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The web view of a tab. It remembers the URL it was asked to load, whether a page is loading
 * (told by CustomWebViewClient) and whether the find bar is up, and applies the web view settings.
 */
public class CustomWebView extends WebView {
    /**
     * Changed only through loadUrl(String). Pages reached by following links inside the page do
     * not update it.
     */
    private String mLoadedUrl;
    private boolean mIsLoading = false;
    private boolean mFindIsUp = false;

    public CustomWebView(Context context) {
        super(context);
        initializeOptions();
    }

    /**
     * Applies the settings of the preferences screen: JavaScript and image loading.
     */
    public void initializeOptions() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        WebSettings settings = getSettings();
        // Both settings default to on when they were never saved.
        settings.setJavaScriptEnabled(preferences.getBoolean("BrowserEnableJavascript", true));
        settings.setLoadsImagesAutomatically(preferences.getBoolean("BrowserEnableImages", true));
    }

    @Override
    public void loadUrl(String url) {
        mLoadedUrl = url;
        super.loadUrl(url);
    }

    public String getLoadedUrl() {
        return mLoadedUrl;
    }

    public void notifyPageStarted() {
        mIsLoading = true;
    }

    public void notifyPageFinished() {
        mIsLoading = false;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void doOnPause() {
        onPause();
    }

    public void doOnResume() {
        onResume();
    }

    public void doSetFindIsUp(boolean isUp) {
        mFindIsUp = isUp;
    }

    public void doNotifyFindDialogDismissed() {
        mFindIsUp = false;
        // Closing the find bar also removes the match highlights from the page.
        clearMatches();
    }
}
