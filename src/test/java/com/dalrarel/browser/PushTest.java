/*
 * Push messages are read from files under StubServers.DATA/push and broadcast to this app's
 * package as the push receiver's ACTION_MESSAGE intent with the bytes in the "msg" extra. A
 * notification is then looked up by its push id plus 10000, and a tap goes through
 * host.tapNotification. Receipt, display, tap and page open each leave statistics rows, checked
 * through logs() as "action:data".
 */
package com.dalrarel.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalrarel.browser.stubs.StubServers;
import com.dalrarel.browser.ui.activities.MainActivity;
import com.dalrarel.browser.utils.SettingInfo;
import com.huawei.android.pushagent.api.PushEventReceiver;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class PushTest extends BrowserTest {

    /** The push service hands a pass-through message of stubs/data/push to the app. */
    private void deliver(String message) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(StubServers.DATA, "push/" + message).toPath());
        host.app.sendBroadcast(new Intent(PushEventReceiver.ACTION_MESSAGE).setPackage(host.app.getPackageName()).putExtra("msg", bytes));
        host.settle(300);
    }

    private Notification shown(int pushId) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification ids are offset by 10000 from the push id, so push 7 is notification 10007.
        return shadowOf(manager).getNotification(pushId + 10000);
    }

    @Test
    public void theTokenThePushServiceSendsIsStoredAndLogged() {
        launch();
        String token = SettingInfo.getInstance().pushToken;
        // The stored token must be 32 lowercase hex characters; it is also logged under action
        // 4008.
        assertTrue(token, token.matches("[0-9a-f]{32}"));
        assertTrue(logs().stream().anyMatch(row -> row.matches("4008:[0-9a-f]+_")));
        assertTrue(SettingInfo.getInstance().pushTag.contains("版本=1.0.11"));
    }

    @Test
    public void aMessageShowsItsNotificationAndATapOpensItsPage() throws Exception {
        MainActivity main = launch();
        deliver("url.json");
        Notification notification = shown(7);
        assertEquals("今日要闻", notification.tickerText.toString());
        // On receipt, actions 4013 and 4011 are logged with the push id 7.
        assertTrue(logs().contains("4013:7_"));
        assertTrue(logs().contains("4011:7_"));

        host.tapNotification();
        host.settle(300);
        assertEquals("http://news.example.com/today", urlOf(main));
        // The tapped message opens in a new tab, so the counter reads 2; the tap logs 4012 and the
        // opened URL is logged under 4004.
        assertEquals("2", ((android.widget.TextView) main.findViewById(R.id.newtabtext)).getText().toString());
        assertTrue(logs().contains("4012:7_"));
        assertTrue(logs().contains("4004:7_http://news.example.com/today_"));
    }

    @Test
    public void aRichMessageOpensItsUnpackedPage() throws Exception {
        MainActivity main = launch();
        deliver("rich.json");
        assertEquals("新年活动", shown(8).tickerText.toString());
        host.tapNotification();
        host.settle(300);
        File page = new File(host.app.getFilesDir(), "rich/index.html");
        assertEquals("file://" + page.getAbsolutePath(), urlOf(main));
        assertTrue(new String(Files.readAllBytes(page.toPath()), "UTF-8").contains("新年快乐"));
    }

    @Test
    public void anOpenedNotificationOfTypeTwoOpensItsUrl() {
        MainActivity main = launch();
        // The opened-notification event carries its content as a JSON array in pushMsg; an entry
        // of type 2 takes its URL from the next entry.
        host.app.sendBroadcast(new Intent(PushEventReceiver.ACTION_EVENT).setPackage(host.app.getPackageName())
                .putExtra("event", "NOTIFICATION_OPENED").putExtra("receiveType", 4)
                .putExtra("pushMsg", "[{\"type\": 2}, {\"url\": \"http://event.example.com\"}]"));
        host.settle(300);
        assertEquals("http://event.example.com", urlOf(main));
        // With no push id, the 4004 row uses -1 in its place.
        assertTrue(logs().contains("4004:-1_http://event.example.com_"));
    }
}
