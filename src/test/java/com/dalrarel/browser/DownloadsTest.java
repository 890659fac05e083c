/*
 * Downloads are started from a link's context menu and followed three ways: download events from
 * EventController, DownloadItem objects in Controller's list, and rows in the finished
 * (DOWNLOAD_URI) and unfinished (UNFINISH_DOWNLOAD_URI) tables. Saved files under
 * Constants.DOWNLOADPATH are compared byte for byte with their source under StubServers.DATA.
 * StubServers.FILES is slowed where a download must still be running when it is paused, saved on
 * exit or cleared; the base class resets the rate to 4 MiB/s before each test.
 */
package com.dalrarel.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dalrarel.browser.controllers.Controller;
import com.dalrarel.browser.events.EventController;
import com.dalrarel.browser.model.items.DownloadItem;
import com.dalrarel.browser.stubs.StubServers;
import com.dalrarel.browser.ui.activities.DownloadsListActivity;
import com.dalrarel.browser.ui.activities.MainActivity;
import com.dalrarel.browser.utils.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadsTest extends BrowserTest {
    /**
     * Ends in a slash so file paths can be appended directly.
     */
    private static final String FILES = "http://files.browser.example/";

    /** Long-presses a link of the page and picks "download link". */
    private void downloadLink(MainActivity main, String url) {
        WebView webView = main.getWebView();
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        webView.createContextMenu(menu);
        // Menu item 13 is the link menu's download entry.
        main.onContextItemSelected(menu.findItem(13));
        host.settle(100);
    }

    /**
     * Returns the first item in Controller's list with that file name, or null if there is none.
     * The object returned is the same one the download updates, so progress can be polled on it.
     */
    private DownloadItem item(String fileName) {
        for (DownloadItem item : Controller.getInstance().getDownloadList()) {
            if (item.getFileName().equals(fileName)) {
                return item;
            }
        }
        return null;
    }

    private int rows(android.net.Uri table) {
        // A null projection and selection return every row, so the count is the table's full row
        // count.
        Cursor cursor = host.app.getContentResolver().query(table, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Whether a new row of the table was announced to its observers. */
    private boolean notified(android.net.Uri table) {
        // Matches only URIs that start with the table URI plus a slash, that is a single row's
        // URI; a notification for the bare table URI does not count.
        return shadowOf(host.app.getContentResolver()).getNotifiedUris().stream().anyMatch(n -> n.uri.toString().startsWith(table + "/"));
    }

    private void openDownloads(MainActivity main) {
        main.findViewById(R.id.QuickBtn).performClick();
        main.findViewById(R.id.tv_menu_download).performClick();
        // 500 ms lets the downloads list activity start and fill its list.
        host.settle(500);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
    }

    @Test
    public void aLinksFileDownloadsWithProgressAndEndsAsAFinishedRow() throws Exception {
        MainActivity main = launch();
        type("a.example.com");
        // Synchronized so the listener's adds and the test thread's reads in waitFor do not
        // interleave.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        EventController.getInstance().addDownloadListener((event, data) -> events.add(event));
        downloadLink(main, FILES + "downloads/photos.zip");
        waitFor(() -> events.contains("EVT_DOWNLOAD_ON_FINISHED"));

        // START must be the first event, with at least one PROGRESS after it.
        assertEquals("EVT_DOWNLOAD_ON_START", events.get(0));
        assertTrue(events.indexOf("EVT_DOWNLOAD_ON_PROGRESS") > 0);
        File file = new File(Constants.DOWNLOADPATH, "photos.zip");
        assertArrayEquals(Files.readAllBytes(new File(StubServers.DATA, "files/downloads/photos.zip").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(main.getString(R.string.Main_DownloadFinishedMsg), ShadowToast.getTextOfLatestToast());
        assertEquals("photos.zip", ((TextView) main.findViewById(R.id.appname)).getText().toString());
        Button open = (Button) main.findViewById(R.id.btn_ok);
        // The open button's label is chosen for a .zip file; clicking it starts an activity with
        // the saved file's URI as data.
        assertEquals("解压", open.getText().toString());
        open.performClick();
        assertEquals(android.net.Uri.fromFile(file), shadowOf(main).getNextStartedActivity().getData());

        openDownloads(main);
        assertTrue(host.top() instanceof DownloadsListActivity);
        // Once finished, the download is one row in the finished table, that row was announced,
        // and Controller's in-memory list no longer holds it.
        assertEquals(1, rows(Constants.DOWNLOAD_URI));
        assertTrue(notified(Constants.DOWNLOAD_URI));
        assertTrue(Controller.getInstance().getDownloadList().isEmpty());
    }

    @Test
    public void aPausedDownloadResumesFromTheBytesItRead() throws Exception {
        // photos.zip is 307200 bytes, so at 65536 bytes per second it takes about 4.7 s, leaving
        // time to pause it after 10 percent (about 30 KB).
        StubServers.FILES.setBytesPerSecond(64 * 1024);
        MainActivity main = launch();
        type("a.example.com");
        downloadLink(main, FILES + "downloads/photos.zip");
        final DownloadItem item = item("photos.zip");
        waitFor(() -> item.getProgress() >= 10);

        openDownloads(main);
        // The same row button pauses the download here and resumes it below.
        host.click("DownloadRow_StopBtn", 1);
        host.settle(300);
        assertTrue(item.getRunable().getPause());
        assertFalse(item.isStaus());
        long read = item.getmReadLength();
        host.settle(500);
        File file = new File(Constants.DOWNLOADPATH, "photos.zip");
        // Half a second later the file length still equals the bytes read, and so does the
        // counter, so a paused download writes nothing more.
        assertEquals(read, file.length());
        assertEquals(read, item.getmReadLength());

        StubServers.FILES.setBytesPerSecond(4 * 1024 * 1024);
        host.click("DownloadRow_StopBtn", 1);
        waitFor(() -> item.getProgress() == 100 && !item.isStaus());
        assertNull(item.getErrorMessage());
        // The finished file matching the source byte for byte shows the resumed transfer continued
        // from the bytes already read instead of adding a second copy.
        assertArrayEquals(Files.readAllBytes(new File(StubServers.DATA, "files/downloads/photos.zip").toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anUnfinishedDownloadIsSavedOnExitAndComesBackPaused() throws Exception {
        // At 32768 bytes per second the 307200-byte file needs about 9.4 s, so it is still running
        // when the browser exits.
        StubServers.FILES.setBytesPerSecond(32 * 1024);
        MainActivity main = launch();
        type("a.example.com");
        downloadLink(main, FILES + "downloads/photos.zip");
        DownloadItem item = item("photos.zip");
        waitFor(() -> item.getmReadLength() > 0);

        SecurityManager none = System.getSecurityManager();
        // Turns System.exit into a SecurityException so the exit menu returns control to the test;
        // the empty checkPermission allows everything else, including restoring the old manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            main.findViewById(R.id.QuickBtn).performClick();
            main.findViewById(R.id.tv_menu_exit).performClick();
            fail("the browser exits");
        } catch (SecurityException exit) {
            // The exit status is 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(none);
            // The download thread is still running after the exit attempt, so it is stopped here.
            item.abortDownload();
        }
        // Exiting saves the running download as one unfinished row, announces it and leaves no
        // notification ids.
        assertEquals(1, rows(Constants.UNFINISH_DOWNLOAD_URI));
        assertTrue(notified(Constants.UNFINISH_DOWNLOAD_URI));
        assertTrue(Controller.getInstance().getNotificationIdList().isEmpty());

        // the next start, in a new process
        java.lang.reflect.Field controller = Controller.class.getDeclaredField("mInstance");
        controller.setAccessible(true);
        // Clearing Controller's singleton makes the next launch build it again and reload the
        // unfinished table, as a new process would.
        controller.set(null, null);
        host.launch();
        DownloadItem restored = Controller.getInstance().getDownloadList().get(0);
        assertEquals(FILES + "downloads/photos.zip", restored.getUrl());
        assertTrue(restored.getmReadLength() > 0);
        // The restored item keeps its URL and read length and comes back not running.
        assertFalse(restored.isStaus());
    }

    @Test
    public void clearingAGroupRemovesItsDownloadsAndFiles() {
        MainActivity main = launch();
        type("a.example.com");
        downloadLink(main, FILES + "apps/game.apk");
        // game.apk finishes at full speed before the rate drops, so photos.zip alone stays
        // unfinished.
        waitFor(() -> item("game.apk") != null && item("game.apk").getProgress() == 100);
        StubServers.FILES.setBytesPerSecond(16 * 1024);
        downloadLink(main, FILES + "downloads/photos.zip");
        waitFor(() -> item("photos.zip").getmReadLength() > 0);

        openDownloads(main);
        ExpandableListView list = (ExpandableListView) host.top().findViewById(R.id.download_list);
        // The manage button acts on the expanded group: group 1 holds the finished game.apk, and
        // clearing it deletes its file and row while the running download stays listed.
        list.expandGroup(1);
        host.settle(100);
        host.top().findViewById(R.id.lk_download_mangage_btn).performClick();
        confirm();
        assertFalse(new File(Constants.DOWNLOADPATH, "game.apk").exists());
        assertEquals(0, rows(Constants.DOWNLOAD_URI));
        assertEquals(1, Controller.getInstance().getDownloadList().size());

        // Group 0 holds unfinished downloads; clearing it empties Controller's list and the
        // unfinished table.
        list.expandGroup(0);
        host.settle(100);
        host.top().findViewById(R.id.lk_download_mangage_btn).performClick();
        confirm();
        assertTrue(Controller.getInstance().getDownloadList().isEmpty());
        assertEquals(0, rows(Constants.UNFINISH_DOWNLOAD_URI));
        // The partial photos.zip is deleted some time after the confirm, so the test polls for it.
        waitFor(() -> !new File(Constants.DOWNLOADPATH, "photos.zip").exists());
    }

    @Test
    public void aMissingFileOrCardEndsWithAToast() {
        MainActivity main = launch();
        type("a.example.com");
        downloadLink(main, FILES + "downloads/missing.zip");
        // A 404 ends the download with an error toast formatted with "HTTP 404".
        waitFor(() -> main.getString(R.string.Main_DownloadErrorMsg, "HTTP 404").equals(ShadowToast.getTextOfLatestToast()));

        // With no external storage, the download is refused before an item is created, so only the
        // toast changes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        int downloads = Controller.getInstance().getDownloadList().size();
        downloadLink(main, FILES + "downloads/photos.zip");
        assertEquals(main.getString(R.string.lk_sdNoExist), ShadowToast.getTextOfLatestToast());
        assertEquals(downloads, Controller.getInstance().getDownloadList().size());
    }
}
