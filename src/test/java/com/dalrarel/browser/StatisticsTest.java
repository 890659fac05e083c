/*
 * Checks the log rows the app stores for events and how they leave the device. As read through
 * logs(), each row starts with a number and a colon. An alarm uploads the stored rows to the stub
 * log server, which can be set to refuse; the rows are cleared and the last upload time is set
 * only after an accepted upload. The update test lowers the installed version code, then expects
 * the update dialog, an APK download into the APK cache and an install intent.
 */
package com.dalrarel.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalrarel.browser.log.StatisticsUtil;
import com.dalrarel.browser.stubs.StubServers;
import com.dalrarel.browser.ui.activities.MainActivity;
import com.dalrarel.browser.ui.activities.UpdateAlertDialog;
import com.dalrarel.browser.utils.SettingInfo;

import org.junit.Test;

import java.io.File;
import java.net.URLEncoder;
import java.util.Collections;

public class StatisticsTest extends BrowserTest {

    @Test
    public void eachEventStoresARow() {
        host.placeDevice(31.23, 121.47, "上海市");
        launch();
        type("天气");
        // These two rows are waited for, whereas the bare 4000: row is expected to be present by
        // the time they are.
        waitFor(() -> logs().stream().anyMatch(row -> row.startsWith("4010:")));
        waitFor(() -> logs().stream().anyMatch(row -> row.startsWith("4008:")));
        assertTrue(logs().contains("4000:"));
        assertTrue(logs().contains("4009:天气_"));
        assertTrue(logs().contains("4010:31.23,121.47_"));
    }

    @Test
    public void anAppOpenedFromAPushIsLoggedWithThePushIdFirstEitherWay() {
        launch();
        // Both calls take the same two values in opposite order and must write an identical row,
        // push id 7 before the package name, so that row appears twice.
        StatisticsUtil.addOpenAppLog("com.example.game", 7);
        StatisticsUtil.addPushOpenAppLog(7, "com.example.game");
        assertEquals(2, Collections.frequency(logs(), "4003:7_com.example.game_"));
    }

    @Test
    public void theAlarmUploadsTheLogsWhichARefusalKeepsAndAnAcceptanceClears() throws Exception {
        launch();
        type("www.example.com");
        // The count before the refused upload lets the test pick out the first new record by index
        // later.
        int records = StubServers.LOGS.getRecords().size();
        StubServers.LOGS.setRefusing(true);
        host.fireAlarm();
        host.settle(2000);
        assertEquals(records, StubServers.LOGS.getRecords().size());
        assertTrue(logs().contains("4009:www.example.com_"));
        // After a refusal, the last update time is still 0.
        assertEquals(0, SettingInfo.getInstance().logLastUpdateTime);

        StubServers.LOGS.setRefusing(false);
        host.fireAlarm();
        waitFor(() -> StubServers.LOGS.getRecords().size() > records);
        String record = StubServers.LOGS.getRecords().get(records);
        // The record is a header of underscore-separated fields ending in the version 1.0.11 and a
        // pipe, followed by the rows; each row is opened by a semicolon and has an underscore
        // after its code instead of a colon.
        assertTrue(record, record.matches("\\d+_[^_]*_\\d+_[0-9a-f]*_official_[^_]*_11_35__1\\.0\\.11_\\|.*"));
        assertTrue(record, record.contains(";4009_") && record.contains("_www.example.com_;"));
        waitFor(() -> logs().isEmpty());
        assertTrue(SettingInfo.getInstance().logLastUpdateTime > 0);
    }

    @Test
    public void anOldVersionIsOfferedTheUpdateWhichDownloadsAndInstalls() throws Exception {
        launch();
        host.settle(1000);
        assertTrue("up to date: no offer", host.top() instanceof MainActivity);

        // Installed code 10 is lower than 11, the version code the update dialog is built with
        // below, so the relaunch gets the offer.
        host.setInstalledVersionCode(10);
        host.launch();
        waitFor(() -> host.top() instanceof UpdateAlertDialog);
        assertEquals("修复了若干问题，下载更稳定", ((TextView) host.top().findViewById(R.id.update_info)).getText().toString());
        assertEquals("发现新版本 1.0.11", host.top().getTitle().toString());

        host.top().findViewById(R.id.update_ok).performClick();
        String url = "http://update.browser.example/apk/browser-1.0.11.apk";
        // The download is saved in the APK cache under its URL encoded as UTF-8, and its length is
        // compared with that of the served file.
        File apk = new File(MyApp.getInstance().getApkCacheDir(), URLEncoder.encode(url, "UTF-8"));
        waitFor(() -> host.otherApps.stream().anyMatch(intent -> "application/vnd.android.package-archive".equals(intent.getType())));
        assertEquals(new File(StubServers.DATA, "update/browser-1.0.11.apk").length(), apk.length());

        // a file that is not the APK the check named is downloaded but not installed
        host.otherApps.clear();
        String other = "http://files.browser.example/downloads/photos.zip";
        UpdateAlertDialog.actionUpdateAlertDialog(host.app, "", other, "1.0.11", 11);
        waitFor(() -> host.top() instanceof UpdateAlertDialog);
        host.top().findViewById(R.id.update_ok).performClick();
        // 307200 bytes is the size the test expects of the served zip, so the wait ends only when
        // the whole file has arrived.
        waitFor(() -> new File(MyApp.getInstance().getApkCacheDir(), URLEncoder.encode(other)).length() == 307200);
        // The extra settle gives an install intent time to appear before the list is checked.
        host.settle(500);
        assertTrue(host.otherApps.isEmpty());
    }
}
