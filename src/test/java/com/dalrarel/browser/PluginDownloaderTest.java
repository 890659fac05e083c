/*
 * Each call clears PluginDownloader's static instance so the next getInstance builds a new one
 * bound to host.app. The listener appends each progress as "downloaded/total", then "ok" on
 * success or the error code on failure; both endings release a latch the test waits on for at most
 * 20 s. The 100 ms sleep lets any callback that comes after the ending reach the list before it is
 * returned. Tests check the list's contents and the written file.
 */
package com.dalrarel.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrarel.browser.stubs.StubServers;
import com.huawei.deviceCloud.microKernel.manager.update.DownloadListener;
import com.huawei.deviceCloud.microKernel.manager.update.PluginDownloader;
import com.huawei.deviceCloud.microKernel.manager.update.info.DownloadProgress;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginDownloaderTest extends BrowserTest {

    /** Downloads url and returns what the listener heard: sizes, then "ok" or the error code. */
    private List<String> download(String url, File target) throws Exception {
        Field instance = PluginDownloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        final List<String> heard = new ArrayList<String>();
        final CountDownLatch done = new CountDownLatch(1);
        PluginDownloader.getInstance(host.app).download(url, target.getPath(), new DownloadListener() {
            @Override
            public void onProgress(DownloadProgress progress) {
                heard.add(progress.downloadedSize + "/" + progress.totalSize);
            }

            @Override
            public void onSuccess() {
                heard.add("ok");
                done.countDown();
            }

            @Override
            public void onError(int errorCode) {
                heard.add(String.valueOf(errorCode));
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        Thread.sleep(100);
        return heard;
    }

    @Test
    public void aFileDownloadsWholeWithGrowingProgress() throws Exception {
        File target = new File(host.app.getCacheDir(), "photos.zip");
        List<String> heard = download("http://files.browser.example/downloads/photos.zip", target);
        int last = 0;
        for (String size : heard.subList(0, heard.size() - 1)) {
            // Each progress entry should read "n/307200"; stripping the total leaves n, which must
            // grow with every entry and end at 307200, the whole file.
            int downloaded = Integer.parseInt(size.replace("/307200", ""));
            assertTrue(size, downloaded > last);
            last = downloaded;
        }
        assertEquals(307200, last);
        assertEquals("ok", heard.get(heard.size() - 1));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(StubServers.DATA, "files/downloads/photos.zip").toPath()), Files.readAllBytes(target.toPath())));
    }

    @Test
    public void noServerAMissingFileAndAnEmptyOneAreErrors() throws Exception {
        File target = new File(host.app.getCacheDir(), "plugin.bin");
        // An unreachable port and a 404 both end with -2 and no progress; an empty file ends with
        // -1.
        assertEquals("[-2]", download("http://files.browser.example:81/downloads/photos.zip", target).toString());
        assertEquals("[-2]", download("http://files.browser.example/downloads/missing.zip", target).toString());
        assertEquals("[-1]", download("http://files.browser.example/downloads/empty.bin", target).toString());
    }

    @Test
    public void aFileThatCannotBeWrittenIsOneError() throws Exception {
        String icon = "http://files.browser.example/icons/qq.png";
        // A directory target fails with -1 before any progress is reported.
        assertEquals("a folder", "[-1]", download(icon, host.app.getCacheDir()).toString());
        // a full disk takes nothing, but the small file is only written when it is closed
        assertEquals("[105/105, -1]", download(icon, new File("/dev/full")).toString());
    }
}
