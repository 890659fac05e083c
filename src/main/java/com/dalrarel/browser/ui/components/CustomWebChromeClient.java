/*
 * Holds one tab's web view and compares it with MainActivity.getWebView(), so only the tab on
 * screen updates the shared progress bar and URL field. Fullscreen video goes to MainActivity. A
 * file chooser request becomes an ACTION_GET_CONTENT chooser, and MainActivity must route the
 * answer back through onActivityResult.
 */
package com.dalrarel.browser.ui.components;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalrarel.browser.R;
import com.dalrarel.browser.ui.activities.MainActivity;

/**
 * Shows a tab's progress and title, its fullscreen video through MainActivity, and runs the file
 * chooser of its pages.
 */
public class CustomWebChromeClient extends WebChromeClient {
    private MainActivity mMainActivity;
    private CustomWebView mWebView;
    private ViewFlipper mViewFlipper;
    private ProgressBar mProgressBar;
    private TextView mWebCount;
    /**
     * Pending callback from onShowFileChooser; cleared once answered so it receives exactly one
     * value.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    public CustomWebChromeClient(MainActivity mainActivity, CustomWebView webView, ViewFlipper viewFlipper,
                                 ProgressBar progressBar, TextView webCount) {
        mMainActivity = mainActivity;
        mWebView = webView;
        mViewFlipper = viewFlipper;
        mProgressBar = progressBar;
        mWebCount = webCount;
    }

    private boolean isShown() {
        // Reference comparison: true only for the tab whose web view MainActivity currently shows.
        return mWebView == mMainActivity.getWebView();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (isShown()) {
            mProgressBar.setProgress(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Null or empty titles are skipped, so the field keeps its previous text.
        if (isShown() && title != null && title.length() > 0) {
            ((EditText) mMainActivity.findViewById(R.id.UrlText)).setText(title);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        mMainActivity.showCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        mMainActivity.hideCustomView();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        mFilePathCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type; CATEGORY_OPENABLE limits the choice to content that can be opened as a
        // stream.
        intent.setType("*/*");
        mMainActivity.startActivityForResult(Intent.createChooser(intent, null), MainActivity.OPEN_FILE_CHOOSER_ACTIVITY);
        // Returning true tells the web view that this client will answer the callback.
        return true;
    }

    /**
     * Hands the chosen file to the page, or nothing when the choice was cancelled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (mFilePathCallback != null) {
            // A cancelled pick, or one with no data, yields null, which cancels the page's file
            // request.
            Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
            mFilePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
            mFilePathCallback = null;
        }
    }
}
