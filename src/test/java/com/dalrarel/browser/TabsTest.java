/*
 * Checks the tab strip against the ViewFlipper of tab pages and the counter text. The strip is a
 * Gallery, opened by NewTabBtn, whose cells are the tabs plus one more that adds a tab. The tests
 * cover the limit of ten tabs, switching tabs, and closing them with deleteWebPage. Cells are
 * counted from 1 while flipper children are counted from 0, so cell 2 is child 1.
 */
package com.dalrarel.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalrarel.browser.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TabsTest extends BrowserTest {

    private static String counter(MainActivity main) {
        return ((TextView) main.findViewById(R.id.newtabtext)).getText().toString();
    }

    private static ViewFlipper flipper(MainActivity main) {
        return (ViewFlipper) main.findViewById(R.id.ViewFlipper);
    }

    /** Opens the tab strip and taps a cell, counted from 1; the cell after the last tab adds one. */
    private void tapCell(MainActivity main, int cell) {
        main.findViewById(R.id.NewTabBtn).performClick();
        host.settle(100);
        host.tapItem("mygallery", cell);
        host.settle(200);
    }

    /** Opens a.example.com, b.example.com and c.example.com, a tab each; the last one shows. */
    private MainActivity threeTabs() {
        MainActivity main = launch();
        type("a.example.com");
        tapCell(main, 2);
        type("b.example.com");
        tapCell(main, 3);
        type("c.example.com");
        return main;
    }

    @Test
    public void tabsOpenUpToTenAndTheEleventhIsRefused() {
        MainActivity main = launch();
        // Nine taps, on cells 2 through 10, each land on the cell just after the last tab and take
        // the count from one to ten.
        for (int tabs = 1; tabs < 10; tabs++) {
            tapCell(main, tabs + 1);
        }
        assertEquals("10", counter(main));
        assertEquals(10, flipper(main).getChildCount());
        // Ten tabs give eleven cells, the eleventh being the add cell.
        assertEquals(11, ((Gallery) main.findViewById(R.id.mygallery)).getAdapter().getCount());

        // Cell 11, the add cell at ten tabs, is refused with the lk_full toast, and the counter
        // stays at 10.
        tapCell(main, 11);
        assertEquals("10", counter(main));
        assertEquals(main.getString(R.string.lk_full), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchingShowsTheChosenTabsPage() {
        MainActivity main = launch();
        type("a.example.com");
        tapCell(main, 2);
        type("b.example.com");

        tapCell(main, 1);
        assertEquals(0, flipper(main).getDisplayedChild());
        assertEquals("http://a.example.com", urlOf(main));
        // The toast names the tab by its number counted from 1, followed by its URL.
        assertEquals("窗口 1：http://a.example.com", ShadowToast.getTextOfLatestToast());
        tapCell(main, 2);
        assertEquals("http://b.example.com", urlOf(main));
    }

    @Test
    public void closingATabBeforeTheShownOneLeavesTheShownPageRunningAndInItsPlace() {
        MainActivity main = threeTabs();
        // Cell 2 shows b.example.com, which is flipper child 1.
        tapCell(main, 2);

        // Removing child 0 shifts b to index 0; it must stay shown with its WebView not paused,
        // and c moves up to cell 2.
        main.deleteWebPage(0);
        host.settle(200);
        assertEquals(0, flipper(main).getDisplayedChild());
        assertEquals("http://b.example.com", urlOf(main));
        assertFalse("not paused", shadowOf(main.getWebView()).wasOnPauseCalled());
        tapCell(main, 2);
        assertEquals("http://c.example.com", urlOf(main));
    }

    @Test
    public void closingTheShownTabShowsTheOneBeforeAndTheLastTabGoesHome() {
        MainActivity main = threeTabs();

        // Closing the shown last tab, index 2, leaves two tabs and three cells, with index 1,
        // b.example.com, shown.
        main.deleteWebPage(2);
        host.settle(200);
        assertEquals("2", counter(main));
        assertEquals(2, flipper(main).getChildCount());
        assertEquals(1, flipper(main).getDisplayedChild());
        assertEquals("http://b.example.com", urlOf(main));
        assertEquals(3, ((Gallery) main.findViewById(R.id.mygallery)).getAdapter().getCount());

        // Two closes at index 0 take the count from 2 to 1, not 0: the last tab is kept and shows
        // its start page.
        main.deleteWebPage(0);
        main.deleteWebPage(0);
        host.settle(200);
        assertEquals("1", counter(main));
        assertEquals(1, flipper(main).getChildCount());
        assertTrue("the last tab goes home", main.getWebView().getVisibility() != View.VISIBLE);
    }
}
