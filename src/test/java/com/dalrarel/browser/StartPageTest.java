/*
 * Exercises the start page shown in each tab: the tab counter, navigation groups in an
 * ExpandableListView and hot sites in a GridView. It checks the bundled lists, their replacement
 * by the stub servers' lists with icons, a cached copy when the server is down, and the city and
 * weather from the device's place. It also covers taps that open sites and write log rows. The
 * helpers read the ViewFlipper's current child and the adapters inside it, so each check looks at
 * whichever tab is shown. Tests that need network data poll with waitFor until the 购物 group
 * appears, since it is not among the bundled groups.
 */
package com.dalrarel.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalrarel.browser.entity.NavWebInfo;
import com.dalrarel.browser.stubs.StubServers;
import com.dalrarel.browser.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class StartPageTest extends BrowserTest {

    /**
     * Start page widgets are looked up inside the current ViewFlipper child rather than the whole
     * activity, so a new tab's page is read instead of an earlier one.
     */
    private static View currentTab(MainActivity main) {
        return ((ViewFlipper) main.findViewById(R.id.ViewFlipper)).getCurrentView();
    }

    /**
     * Collects each group's title in adapter order; a title may be null, as the first bundled
     * group's is.
     */
    private static List<String> groups(View tab) {
        ExpandableListAdapter adapter = ((ExpandableListView) tab.findViewById(R.id.index_one_list)).getExpandableListAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            titles.add(((NavWebInfo) adapter.getGroup(i)).title);
        }
        return titles;
    }

    private static GridView grid(View tab) {
        return (GridView) tab.findViewById(R.id.gridview);
    }

    @Test
    public void startsWithOneTabAndTheBundledNavigationList() {
        // offline() comes before launch so that what shows is the bundled list: three groups with
        // the first untitled, and eight hot sites.
        offline();
        MainActivity main = launch();
        host.settle(500);

        assertEquals("1", ((TextView) main.findViewById(R.id.newtabtext)).getText().toString());
        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.ViewFlipper)).getChildCount());
        assertEquals("[null, 新闻, 视频]", groups(currentTab(main)).toString());
        ExpandableListView navigation = (ExpandableListView) currentTab(main).findViewById(R.id.index_one_list);
        assertTrue("the hot group opens expanded", navigation.isGroupExpanded(0));
        assertEquals(8, grid(currentTab(main)).getAdapter().getCount());
    }

    @Test
    public void networkListsReplaceTheBundledOnesAndIconsComeFromAssetsOrTheServer() throws Exception {
        final MainActivity main = launch();
        // 购物 is absent from the bundled groups [null, 新闻, 视频], so its arrival shows the server's
        // list has replaced them; the grid is likewise awaited until its first item is 微博.
        waitFor(() -> groups(currentTab(main)).contains("购物"));
        waitFor(() -> "微博".equals(((com.dalrarel.browser.entity.HotWebInfo) grid(currentTab(main)).getAdapter().getItem(0)).title));

        String cache = MyApp.getInstance().getImageCacheDir();
        String fromServer = "http://files.browser.example/icons/weibo.png";
        String inAssets = "http://files.browser.example/icons/baidu.png";
        // Downloaded icons are stored in the image cache under the URLEncoder-encoded URL, so the
        // file name tells which icon was fetched; the baidu icon found in the assets must get no
        // file there.
        waitFor(() -> new File(cache, URLEncoder.encode(fromServer)).exists());
        assertFalse("an icon of the assets is not downloaded", new File(cache, URLEncoder.encode(inAssets)).exists());
    }

    @Test
    public void aRecycledRowShowsAndOpensOnlyItsOwnSites() {
        final MainActivity main = launch();
        waitFor(() -> groups(currentTab(main)).contains("购物"));
        ExpandableListView navigation = (ExpandableListView) currentTab(main).findViewById(R.id.index_one_list);
        ExpandableListAdapter adapter = navigation.getExpandableListAdapter();
        // the hot group's second row has two sites, the news group's row three
        View hot = adapter.getChildView(0, 1, false, adapter.getChildView(0, 0, false, null, navigation), navigation);
        assertEquals("", ((TextView) hot.findViewById(R.id.tv_title3)).getText().toString());
        assertNull(hot.findViewById(R.id.layout3).getTag());
        int news = groups(currentTab(main)).indexOf("新闻");
        // The same check across groups: the view built for the group after 新闻 is reused for 新闻's
        // first row, whose three sites must leave the fourth link with empty text and no tag.
        View links = adapter.getChildView(news, 0, false, adapter.getChildView(news + 1, 0, false, null, navigation), navigation);
        assertEquals("", ((TextView) links.findViewById(R.id.lk_urlitemname4)).getText().toString());
        assertNull(links.findViewById(R.id.lk_urlitemname4).getTag());
    }

    @Test
    public void theCachedListShowsWhenTheServerIsDown() throws Exception {
        final MainActivity main = launch();
        waitFor(() -> groups(currentTab(main)).contains("购物"));
        // The servers are restarted in finally, so a failing assertion still leaves them running
        // for later tests.
        StubServers.stop();
        try {
            // the cached answer is older than its hour, so the list is asked for again, and fails
            long old = System.currentTimeMillis() - 2 * 3600 * 1000;
            // 2 * 3600 * 1000 is 7,200,000 ms; with both api/1 and api/2 aged past that, the 购物
            // group in the new tab can come only from these cached files.
            new File(host.app.getCacheDir(), "api/1").setLastModified(old);
            new File(host.app.getCacheDir(), "api/2").setLastModified(old);
            main.addTab(false, -1);
            host.settle(300);
            waitFor(() -> groups(currentTab(main)).contains("购物"));
        } finally {
            StubServers.start();
        }
    }

    @Test
    public void theReportedCityShowsWithItsWeatherAndIsKeptForTheNextStart() {
        // The place is set before launch so the first tab's weather block has coordinates and a
        // city to show.
        host.placeDevice(39.90, 116.40, "北京市");
        MainActivity main = launch();
        View tab = currentTab(main);
        waitFor(() -> tab.findViewById(R.id.weatherLayout).getVisibility() == View.VISIBLE);

        assertEquals("北京市", ((TextView) tab.findViewById(R.id.cityTxt)).getText().toString());
        assertEquals("2℃", ((TextView) tab.findViewById(R.id.nowTemperatureTxt)).getText().toString());
        assertEquals("-4~5℃", ((TextView) tab.findViewById(R.id.temperatureTxt)).getText().toString());
        assertEquals("晴", ((TextView) tab.findViewById(R.id.descTxt)).getText().toString());
        // The coordinates appear as Java prints the doubles, 39.90 as 39.9 and 116.40 as 116.4,
        // followed by an underscore.
        assertTrue(logs().contains("4010:39.9,116.4_"));

        // The new tab is built offline yet shows the same city and temperature, so they must come
        // from what the first start kept.
        offline();
        main.addTab(false, -1);
        host.settle(300);
        assertEquals("2℃", ((TextView) currentTab(main).findViewById(R.id.nowTemperatureTxt)).getText().toString());
        assertEquals("北京市", ((TextView) currentTab(main).findViewById(R.id.cityTxt)).getText().toString());
    }

    @Test
    public void aTapOpensTheSiteAndIsLoggedButOfflineOnlyToasts() {
        MainActivity main = launch();
        View tab = currentTab(main);
        GridView grid = grid(tab);
        waitFor(() -> groups(tab).contains("购物") && grid.getChildCount() > 0);
        // The active network is saved before offline() so that the same object can be restored
        // through the shadow ConnectivityManager.
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();

        offline();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.settle(100);
        assertEquals("请连接互联网", ShadowToast.getTextOfLatestToast());
        assertNull(urlOf(main));

        shadowOf(cm).setActiveNetworkInfo(network);
        String url = ((com.dalrarel.browser.entity.HotWebInfo) grid.getAdapter().getItem(0)).url;
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.settle(300);
        assertEquals(url, urlOf(main));
        // The expected row holds the tapped site's URL, then _1_.
        assertTrue(logs().contains("4002:" + url + "_1_"));

        main.navigateToUrl("about:start");
        host.settle(100);
        currentTab(main).findViewById(R.id.layout1).performClick();
        host.settle(300);
        assertEquals("http://weibo.com", urlOf(main));
        assertTrue(logs().contains("4001:微博_"));
    }
}
