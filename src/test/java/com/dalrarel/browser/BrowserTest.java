package com.dalrarel.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dalrarel.browser.controllers.Controller;
import com.dalrarel.browser.events.EventController;
import com.dalrarel.browser.loadimage.FileIconHelper;
import com.dalrarel.browser.providers.StatisticsWrapper;
import com.dalrarel.browser.start.Host;
import com.dalrarel.browser.stubs.StubServers;
import com.dalrarel.browser.ui.activities.MainActivity;
import com.dalrarel.browser.utils.NotificationManager;
import com.dalrarel.browser.utils.SettingInfo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The browser on its host, with the server stand-ins up. The app's singletons outlive a test in
 * Robolectric's sandbox, so the ones that hold the last test's app are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrowserTest {
    protected Host host;

    @Before
    public void setUpDevice() throws Exception {
        // Each of these singletons keeps its instance in a static field named mInstance. Clearing
        // that field by reflection makes the next getInstance build the singleton against this
        // test's app. If a field is renamed, this line throws NoSuchFieldException.
        for (Class<?> type : new Class<?>[]{Controller.class, EventController.class, SettingInfo.class, NotificationManager.class, FileIconHelper.class}) {
            Field field = type.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // the icons cached in memory, as a new process would not have them
        FileIconHelper.getInstance().clear();
        // The stub servers are static and a test may change their settings, so refusing is turned
        // off and the file speed is set back to 4 MiB/s (4 * 1024 * 1024 bytes) before every test.
        StubServers.start();
        StubServers.LOGS.setRefusing(false);
        StubServers.FILES.setBytesPerSecond(4 * 1024 * 1024);
        host = new Host();
        host.mountStorage();
    }

    protected MainActivity launch() {
        MainActivity main = host.launch();
        host.settle(300);
        return main;
    }

    protected void offline() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the connectivity service reports that there is no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Types into the URL bar and presses Enter; the engine loads it. */
    protected void type(String text) {
        EditText urlBar = (EditText) host.main().findViewById(R.id.UrlText);
        urlBar.setText(text);
        urlBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        host.settle(300);
    }

    /** A key press that no view takes; the release is tracked, as the system marks it. */
    protected void pressKey(Activity activity, int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // An activity acts on a BACK release only when the event is tracked and not cancelled, so
        // the release carries FLAG_TRACKING.
        activity.onKeyUp(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
        host.settle(100);
    }

    /** Runs the device until the condition holds; fails after ten seconds. */
    protected void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time. The condition is checked before the deadline, so a
        // condition that already holds never fails. Each round runs the device for 50 ms so that
        // posted work can make the condition true.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.settle(50);
        }
    }

    protected String urlOf(MainActivity main) {
        return main.getWebView().getUrl();
    }

    /** The statistics table, a row per entry as "action:data". */
    protected List<String> logs() {
        List<String> rows = new ArrayList<String>();
        // The rows are sorted by _id, which is insertion order. The action column is read as an
        // int, so a row looks like "4009:天气上海_".
        Cursor cursor = host.app.getContentResolver().query(StatisticsWrapper.CONTENT_URI, new String[]{"action", "data"}, null, null, "_id");
        while (cursor.moveToNext()) {
            rows.add(cursor.getInt(0) + ":" + cursor.getString(1));
        }
        cursor.close();
        return rows;
    }
}
