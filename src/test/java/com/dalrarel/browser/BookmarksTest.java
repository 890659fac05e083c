/*
 * Drives the bookmark and history screens the way a user would, through the quick menu, the
 * bookmark editor, the grid's long-press menu and list dialogs. It then checks what the grid, the
 * history list, the URL bar's suggestions and the history table show. The private helpers read the
 * grid's titles in adapter order, open the bookmark screen, save the editor under a title and pick
 * dialog items by text. Each action is followed by a settle so the app's queued work runs before
 * the next check. The grid already holds one bookmark besides those the tests add.
 */
package com.dalrarel.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.dalrarel.browser.model.adapters.UrlSuggestionCursorAdapter;
import com.dalrarel.browser.model.items.BookmarkItem;
import com.dalrarel.browser.providers.WeaveColumns;
import com.dalrarel.browser.ui.activities.BookmarksHistoryActivity;
import com.dalrarel.browser.ui.activities.EditBookmarkActivity;
import com.dalrarel.browser.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds on BrowserTest, whose host, launch, type and urlOf these tests use.
 */
public class BookmarksTest extends BrowserTest {

    private List<String> grid() {
        GridView grid = (GridView) host.top().findViewById(R.id.lk_bookmark_gridview);
        List<String> titles = new ArrayList<String>();
        // The visibility check sits in the loop condition, so a hidden grid yields an empty list
        // whatever its adapter holds; the bookmark screen must be on top.
        for (int i = 0; grid.getVisibility() == View.VISIBLE && i < grid.getAdapter().getCount(); i++) {
            titles.add(((BookmarkItem) grid.getAdapter().getItem(i)).mTitle);
        }
        return titles;
    }

    private void openBookmarks(MainActivity main) {
        main.findViewById(R.id.QuickBtn).performClick();
        main.findViewById(R.id.tv_menu_bookmark).performClick();
        host.settle(300);
        // Fails the test unless the bookmark screen came to the top, so later helpers can read its
        // grid.
        assertTrue(host.top() instanceof BookmarksHistoryActivity);
    }

    private void saveBookmark(String title) {
        // Needs the editor on top; only the title is replaced, the URL stays as the editor filled
        // it, and OK saves.
        assertTrue(host.top() instanceof EditBookmarkActivity);
        ((EditText) host.top().findViewById(R.id.EditBookmarkActivity_TitleValue)).setText(title);
        host.top().findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
        host.settle(300);
    }

    /** Picks an item of the list dialog that shows. */
    private void pickInDialog(String text) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every item with that exact text is clicked; no match clicks nothing and does not fail
        // here.
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItemAtPosition(i)).equals(text)) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        host.settle(300);
    }

    private void longPressBookmark(int position) {
        GridView grid = (GridView) host.top().findViewById(R.id.lk_bookmark_gridview);
        // Position counts from 0 among the grid's present children.
        grid.showContextMenuForChild(grid.getChildAt(position));
        host.settle(100);
    }

    @Test
    public void bookmarksAreAddedEditedAndDeletedThroughTheScreens() {
        MainActivity main = launch();
        type("a.example.com");
        main.findViewById(R.id.QuickBtn).performClick();
        main.findViewById(R.id.tv_menu_add_bookmark).performClick();
        host.settle(300);
        // The editor is filled from the page shown: the typed host comes back with its scheme
        // added.
        assertEquals("http://a.example.com", ((EditText) host.top().findViewById(R.id.EditBookmarkActivity_UrlValue)).getText().toString());
        saveBookmark("Example A");

        openBookmarks(main);
        // The new bookmark sorts before the one the grid already held.
        assertEquals("[Example A, 示例公司官方网站]", grid().toString());

        longPressBookmark(0);
        pickInDialog(main.getString(R.string.BookmarksListActivity_MenuEditBookmark));
        saveBookmark("Example AA");
        // Editing through the long-press menu keeps the bookmark in its place.
        assertEquals("[Example AA, 示例公司官方网站]", grid().toString());

        longPressBookmark(0);
        pickInDialog(main.getString(R.string.BookmarksListActivity_MenuDeleteBookmark));
        assertEquals("[示例公司官方网站]", grid().toString());

        // Position 1 is the only bookmark left, and tapping it opens its page in the main screen.
        host.tapItem("lk_bookmark_gridview", 1);
        host.settle(300);
        assertEquals("http://apps.example", urlOf(main));
    }

    @Test
    public void leavingTheScreenWhileItsListLoadsIsQuiet() {
        launch();
        List<Runnable> loads = new ArrayList<Runnable>();
        // The screen's background loads are collected here instead of run, so the test chooses
        // when each one happens.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<BookmarksHistoryActivity> screen = Robolectric.buildActivity(BookmarksHistoryActivity.class).setup();
        // the list is read; what it read waits for the main thread while the user leaves
        loads.forEach(Runnable::run);
        // The screen is destroyed while the results of those loads still wait for the main thread;
        // the settle then delivers them, and the test passes as long as nothing throws.
        screen.pause().stop().destroy();
        host.settle(300);
    }

    @Test
    public void clearingAllBookmarksAsksFirst() {
        MainActivity main = launch();
        openBookmarks(main);
        host.top().findViewById(R.id.lk_bookmark_mangage_btn).performClick();
        host.settle(100);
        pickInDialog("清空书签");
        // The choice only opens a confirmation, so the grid still holds its bookmark until the
        // positive button is pressed.
        assertEquals(1, grid().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
        assertEquals(0, grid().size());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.lk_BookmarksListActivity_EmptyTextView).getVisibility());
    }

    @Test
    public void aPageLoadRecordsOneHistoryRowWithItsSnapshotAndTheHistoryPageOpensIt() {
        MainActivity main = launch();
        type("a.example.com");
        type("b.example.com");
        // Visiting a twice, with b between, must update one row rather than add a second.
        type("a.example.com");
        host.settle(300);
        Cursor row = host.app.getContentResolver().query(WeaveColumns.CONTENT_URI, new String[]{"visits", "favicon"},
                "url = ?", new String[]{"http://a.example.com"}, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(2, row.getInt(0));
        // The favicon column holds the page's snapshot.
        assertNotNull("the page's snapshot", row.getBlob(1));
        row.close();

        openBookmarks(main);
        host.top().findViewById(R.id.bookmark_viewpager_text2).performClick();
        host.settle(300);
        ListView history = (ListView) host.find("list").get(0);
        // History lists the latest visit first, so a, visited last, heads it and b comes second.
        assertEquals("http://a.example.com", ((Cursor) history.getItemAtPosition(0)).getString(((Cursor) history.getItemAtPosition(0)).getColumnIndex("url")));
        host.tapItem("list", 2);
        host.settle(300);
        assertEquals("http://b.example.com", urlOf(main));
    }

    @Test
    public void urlSuggestionsMatchTitlesAndUrls() {
        MainActivity main = launch();
        type("news.example.com");
        main.findViewById(R.id.QuickBtn).performClick();
        main.findViewById(R.id.tv_menu_add_bookmark).performClick();
        host.settle(300);
        saveBookmark("新闻中心");
        type("shop.example.com");

        AutoCompleteTextView urlBar = (AutoCompleteTextView) main.findViewById(R.id.UrlText);
        urlBar.setText("新闻");
        UrlSuggestionCursorAdapter adapter = (UrlSuggestionCursorAdapter) urlBar.getAdapter();
        // Queries run on the adapter directly, so counts are read without waiting on the bar's own
        // filtering; the title text matches only the saved bookmark.
        Cursor byTitle = adapter.runQueryOnBackgroundThread("新闻");
        assertEquals(1, byTitle.getCount());
        byTitle.moveToFirst();
        assertEquals("http://news.example.com", byTitle.getString(byTitle.getColumnIndex("URL_SUGGESTION_URL")));
        Cursor byUrl = adapter.runQueryOnBackgroundThread("shop.ex");
        assertEquals(1, byUrl.getCount());
        assertEquals(2, adapter.runQueryOnBackgroundThread("example").getCount());
    }

    @Test
    public void theSortModeOrdersTheGrid() {
        MainActivity main = launch();
        for (String site : new String[]{"A站", "B站"}) {
            main.findViewById(R.id.QuickBtn).performClick();
            main.findViewById(R.id.tv_menu_add_bookmark).performClick();
            host.settle(300);
            ((EditText) host.top().findViewById(R.id.EditBookmarkActivity_UrlValue)).setText("http://" + site + ".example");
            saveBookmark(site);
        }
        openBookmarks(main);
        assertEquals("[A站, B站, 示例公司官方网站]", grid().toString());
        // Closed so the next openBookmarks starts a fresh screen, which reads the stored sort
        // mode.
        host.top().finish();
        host.settle(100);

        // commit writes the mode at once, before the screen reopens; mode 1 turns the order
        // around, the preset bookmark first and the newer B before A.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("BookmarksSortMode", 1).commit();
        openBookmarks(main);
        assertEquals("[示例公司官方网站, B站, A站]", grid().toString());
    }
}
