/*
 * Each test launches MainActivity through the base class and drives it the way a user would:
 * typing in the URL bar, pressing keys, clicking views and picking context menu items. The web
 * view's client callbacks are called directly through Robolectric's ShadowWebView, so a page's
 * start, progress, title and finish happen exactly when a test calls them. Results are checked on
 * the current URL, the visibility and state of views, started intents, dialogs and the statistics
 * rows returned by logs(). Preferences are written with commit() before the input that must obey
 * them.
 */
package com.dalrarel.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dalrarel.browser.model.items.WebListItem;
import com.dalrarel.browser.start.ShadowEngineWebView;
import com.dalrarel.browser.ui.activities.MainActivity;
import com.dalrarel.browser.ui.components.CustomWebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class BrowsingTest extends BrowserTest {

    /**
     * Counts as the start page whenever the web view is anything but VISIBLE, so both GONE and
     * INVISIBLE pass; the start page view itself is not checked.
     */
    private static boolean startPageShows(MainActivity main) {
        return main.getWebView().getVisibility() != View.VISIBLE;
    }

    @Test
    public void typedTextFollowsTheUrlRules() {
        MainActivity main = launch();
        type("192.168.1.1");
        assertEquals("http://192.168.1.1", urlOf(main));
        type("www.example.com");
        assertEquals("http://www.example.com", urlOf(main));
        // Text with a space is not treated as a host, so it becomes a search: the words are
        // percent-encoded and the space becomes '+' in the wd parameter.
        type("天气 上海");
        assertEquals("http://www.baidu.com/s?wd=%E5%A4%A9%E6%B0%94+%E4%B8%8A%E6%B5%B7", urlOf(main));
        // The search also adds a statistics row with action 4009, whose data is the query with its
        // space removed plus a trailing underscore.
        assertTrue(logs().contains("4009:天气上海_"));
        type("about:start");
        assertTrue(startPageShows(main));

        // The %s in GeneralSearchUrl is replaced by the query, and MobileViewUrlList is a
        // comma-separated host list; the space after the comma must not stop wap.example.com from
        // matching.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("GeneralSearchUrl", "http://so.example/?q=%s")
                .putString("MobileViewUrlList", "m.example.com, wap.example.com").commit();
        type("abc");
        assertEquals("http://so.example/?q=abc", urlOf(main));
        type("wap.example.com/news");
        assertEquals("http://www.google.com/gwt/x?u=http://wap.example.com/news", urlOf(main));

        // The row count is taken here so the next step can show that empty input adds no
        // statistics row.
        int logged = logs().size();
        // Empty input leaves the current page loaded and logs nothing.
        type("");
        assertEquals("http://www.google.com/gwt/x?u=http://wap.example.com/news", urlOf(main));
        assertEquals(logged, logs().size());

        main.navigateToUrl("about:start");
        // The ViewFlipper's current child is the tab's own view, which holds the start page search
        // box and button.
        View tab = ((ViewFlipper) main.findViewById(R.id.ViewFlipper)).getCurrentView();
        ((EditText) tab.findViewById(R.id.et_search)).setText("news.example.com");
        tab.findViewById(R.id.btn_search).performClick();
        assertEquals("http://news.example.com", urlOf(main));
    }

    @Test
    public void aPageLoadUpdatesTheUrlBarProgressAndButtons() {
        MainActivity main = launch();
        main.navigateToUrl("www.example.com");
        CustomWebView webView = main.getWebView();
        ShadowWebView shadow = shadowOf(webView);
        ProgressBar progress = (ProgressBar) main.findViewById(R.id.WebViewProgress);
        TextView urlBar = (TextView) main.findViewById(R.id.UrlText);

        // The callbacks are called in the order a real web view fires them: started, progress,
        // title, finished. After onPageStarted the progress bar is shown, the view reports
        // loading, Previous is enabled and Next is not.
        shadow.getWebViewClient().onPageStarted(webView, "http://www.example.com/", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(webView.isLoading());
        assertTrue(main.findViewById(R.id.PreviousBtn).isEnabled());
        assertFalse(main.findViewById(R.id.NextBtn).isEnabled());
        shadow.getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(60, progress.getProgress());
        // While a page is shown, the received title replaces the URL text in the bar.
        shadow.getWebChromeClient().onReceivedTitle(webView, "Example Domain");
        assertEquals("Example Domain", urlBar.getText().toString());
        shadow.getWebViewClient().onPageFinished(webView, "http://www.example.com/");
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(webView.isLoading());

        // Returning false for an http URL leaves the load to the web view itself; for a mailto URL
        // it returns true and the activity starts an intent with that URI as its data.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.example.com/next"));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:me@example.com"));
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("mailto:me@example.com"), mail.getData());
    }

    /**
     * Each Back press closes one layer, in this order: quick menu, tab list, full-screen custom
     * view, find bar. Once none is open, Back leaves the page for the start page, and only the
     * next Back shows the exit dialog.
     */
    @Test
    public void backClosesMenuTabListFullscreenAndFindBarThenShowsTheStartPageThenAsksToExit() {
        MainActivity main = launch();
        type("www.example.com");
        main.findViewById(R.id.QuickBtn).performClick();
        pressKey(main, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, main.findViewById(R.id.menu_full).getVisibility());
        main.findViewById(R.id.NewTabBtn).performClick();
        pressKey(main, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, main.findViewById(R.id.mygallery).getVisibility());
        final boolean[] hidden = {false};
        // The custom view callback only records its call, so the assert after Back shows that Back
        // ran onCustomViewHidden.
        shadowOf(main.getWebView()).getWebChromeClient().onShowCustomView(new View(main), () -> hidden[0] = true);
        pressKey(main, KeyEvent.KEYCODE_BACK);
        assertTrue(hidden[0]);
        pressKey(main, KeyEvent.KEYCODE_SEARCH);
        assertEquals(View.VISIBLE, main.findViewById(R.id.findControls).getVisibility());
        pressKey(main, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, main.findViewById(R.id.findControls).getVisibility());
        assertFalse(startPageShows(main));

        pressKey(main, KeyEvent.KEYCODE_BACK);
        assertTrue(startPageShows(main));
        // The first Back on the start page must not bring up a dialog: either none has been made
        // yet or the latest one is closed.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        pressKey(main, KeyEvent.KEYCODE_BACK);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void findEnablesNextAndPreviousOnlyWithTwoMatches() {
        // Set before launch so the web view created at launch searches this text. "apple" occurs
        // twice and "banana" once, which is what decides the buttons' state.
        ShadowEngineWebView.pageText = "apple banana apple cherry";
        MainActivity main = launch();
        type("www.example.com");
        pressKey(main, KeyEvent.KEYCODE_SEARCH);
        EditText find = (EditText) main.findViewById(R.id.find_value);
        // Changing the find text runs the search; two or more matches enable Next and Previous,
        // and a single match disables both.
        find.setText("apple");
        assertTrue(main.findViewById(R.id.find_next).isEnabled());
        assertTrue(main.findViewById(R.id.find_previous).isEnabled());
        find.setText("banana");
        assertFalse(main.findViewById(R.id.find_next).isEnabled());
        assertFalse(main.findViewById(R.id.find_previous).isEnabled());
    }

    @Test
    public void theLinkMenuCopiesAndOpensInANewTabAfterTheCurrentOne() {
        MainActivity main = launch();
        type("a.example.com");
        // After this call and the next type(), there are two tabs: a.example.com first,
        // b.example.com current.
        main.addTab(false, -1);
        type("b.example.com");
        main.findViewById(R.id.NewTabBtn).performClick();
        // Tapping cell 1 of the tab gallery makes the a.example.com tab current again.
        host.tapItem("mygallery", 1);
        host.settle(100);
        assertEquals("http://a.example.com", urlOf(main));

        WebView webView = main.getWebView();
        // An anchor hit result makes the context menu build its link items; items are then picked
        // by id, 14 copying the link and 12 opening it in a new tab.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://c.example.com/"));
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        webView.createContextMenu(menu);
        main.onContextItemSelected(menu.findItem(14));
        assertEquals("http://c.example.com/", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        main.onContextItemSelected(menu.findItem(12));
        host.settle(300);
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.ViewFlipper);
        // The tab counter reads 3, and displayed child 1 means the new tab went right after the
        // current tab at 0, not to the end, which would be 2.
        assertEquals("3", ((TextView) main.findViewById(R.id.newtabtext)).getText().toString());
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("http://c.example.com/", urlOf(main));
        // the tab list has the new tab's cell in the same place
        Adapter cells = ((Gallery) main.findViewById(R.id.mygallery)).getAdapter();
        // The gallery cell at index 1 is the new tab's, titled with the lk_main_page string.
        assertEquals(main.getString(R.string.lk_main_page), ((WebListItem) cells.getItem(1)).getTitle());
    }

    @Test
    public void toolbarsHideAfterTheSetTimeAndInLandscapeTheMenuButtonBringsThemBack() {
        MainActivity main = launch();
        // The duration is a string of milliseconds; 1000 lets the bars hide well inside waitFor's
        // ten seconds.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("GeneralBarsDuration", "1000").commit();
        main.navigateToUrl("www.example.com");
        host.settle(300);
        // a tap on the page moves the focus there, as a device's web view takes it
        main.getWebView().setFocusableInTouchMode(true);
        // The bars' hide timer is checked while the web view holds focus, so the focus is moved
        // there first.
        main.getWebView().requestFocus();
        waitFor(() -> main.findViewById(R.id.BarLayout).getVisibility() == View.GONE);

        // The qualifier change does not restart the activity here, so the activity is handed the
        // new configuration directly.
        RuntimeEnvironment.setQualifiers("+land");
        main.onConfigurationChanged(main.getResources().getConfiguration());
        host.settle(500);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, main.getResources().getConfiguration().orientation);
        assertEquals(View.GONE, main.findViewById(R.id.BottomBarLayout).getVisibility());
        // In landscape the bottom bar stays hidden; the menu button brings back both bars.
        main.findViewById(R.id.openMenuBtn).performClick();
        host.settle(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.BottomBarLayout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.BarLayout).getVisibility());
    }

    @Test
    public void theMenuRefreshesAndSharesThePage() {
        MainActivity main = launch();
        type("www.example.com");
        main.findViewById(R.id.QuickBtn).performClick();
        main.findViewById(R.id.tv_menu_refresh).performClick();
        // Refresh calls reload() on the web view exactly once.
        assertEquals(1, shadowOf(main.getWebView()).getReloadInvocations());
        main.findViewById(R.id.tv_menu_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Share starts a chooser intent that wraps the send intent in EXTRA_INTENT; its EXTRA_TEXT
        // is the page URL as loaded, without a trailing slash.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.example.com", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void httpAuthenticationAsksForNameAndPassword() {
        MainActivity main = launch();
        type("secure.example.com");
        final String[] given = new String[2];
        // Records what the dialog passes to proceed(), so the test can check both fields arrive in
        // order.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                given[0] = username;
                given[1] = password;
            }
        };
        shadowOf(main.getWebView()).getWebViewClient().onReceivedHttpAuthRequest(main.getWebView(), handler, "secure.example.com", "Members");
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username_edit)).setText("li");
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("secret");
        // The positive button hands the typed name and password to the handler.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(100);
        assertEquals("li", given[0]);
        assertEquals("secret", given[1]);
    }

    @Test
    public void theFileChooserHandsThePickedFileToThePage() {
        MainActivity main = launch();
        type("upload.example.com");
        final Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        WebChromeClient chrome = shadowOf(main.getWebView()).getWebChromeClient();
        // Returning true means the activity takes over the chooser; it starts an activity for
        // result.
        assertTrue(chrome.onShowFileChooser(main.getWebView(), callback, null));
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Delivering RESULT_OK with a data URI must reach the page's callback as a one-element
        // array holding that URI.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/photo.jpg")));
        assertNotNull(chosen[0]);
        assertEquals(Uri.parse("content://files/photo.jpg"), chosen[0][0]);
    }
}
