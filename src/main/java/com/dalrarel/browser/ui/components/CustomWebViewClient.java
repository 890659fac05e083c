/*
 * Each callback casts the view to CustomWebView and updates its loading flag before MainActivity
 * is told about the page. A finished page is also written to the history, and a message goes to
 * MainActivity.mBookmarkHandler. mailto: links go to MainActivity instead of being loaded, and
 * other links are reported and loaded by the web view. An HTTP authentication request opens a user
 * name and password dialog.
 */
package com.dalrarel.browser.ui.components;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.dalrarel.browser.R;
import com.dalrarel.browser.providers.BookmarksProviderWrapper;
import com.dalrarel.browser.ui.activities.MainActivity;

/**
 * Hands the page life of a tab's web view to MainActivity, records each loaded page in the history
 * and asks for HTTP authentication.
 */
public class CustomWebViewClient extends WebViewClient {
    private MainActivity mMainActivity;

    public CustomWebViewClient(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        ((CustomWebView) view).notifyPageStarted();
        // The flag is set first, so an isLoading() check made during this call already sees true.
        mMainActivity.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        ((CustomWebView) view).notifyPageFinished();
        // Likewise, isLoading() is already false while MainActivity handles the finish.
        mMainActivity.onPageFinished(url);
        // 记录历史，再由主线程截取页面快照存为书签图标
        BookmarksProviderWrapper.updateHistory(mMainActivity.getContentResolver(), view.getTitle(), url);
        // The message carries only what 0, with no URL or bitmap attached.
        MainActivity.mBookmarkHandler.sendEmptyMessage(0);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Checked before onUrlLoading, so mail links are never reported as page loads.
        if (url.startsWith("mailto:")) {
            mMainActivity.onMailTo(url);
            return true;
        }
        mMainActivity.onUrlLoading(url);
        // Returning false lets the web view load the URL itself.
        return false;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        final View dialogView = LayoutInflater.from(mMainActivity).inflate(R.layout.http_authentication_dialog, null);
        new AlertDialog.Builder(mMainActivity)
                .setTitle(mMainActivity.getString(R.string.HttpAuthenticationDialog_DialogTitle, host, realm))
                .setView(dialogView)
                .setPositiveButton(R.string.lk_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String username = ((EditText) dialogView.findViewById(R.id.username_edit)).getText().toString();
                        String password = ((EditText) dialogView.findViewById(R.id.password_edit)).getText().toString();
                        // The entered credentials go to MainActivity for this host and realm
                        // before the request continues with them.
                        mMainActivity.setHttpAuthUsernamePassword(host, realm, username, password);
                        handler.proceed(username, password);
                    }
                })
                .setNegativeButton(R.string.lk_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back also cancels, as the dismiss button does, so closing the dialog
                        // either way answers the handler.
                        handler.cancel();
                    }
                })
                .create().show();
    }
}
