package com.dalrarel.browser.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dalrarel.browser.R;
import com.dalrarel.browser.entity.NavWebInfo;
import com.dalrarel.browser.entity.HotWebInfo;
import com.dalrarel.browser.model.items.TabMain;
import com.dalrarel.browser.stubs.StubServers;
import com.dalrarel.browser.ui.activities.MainActivity;
import com.huawei.android.pushagent.api.PushEventReceiver;
import com.huawei.deviceCloud.microKernel.manager.update.DownloadListener;
import com.huawei.deviceCloud.microKernel.manager.update.PluginDownloader;
import com.huawei.deviceCloud.microKernel.manager.update.info.DownloadProgress;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the start does inside the sandbox: brings the server stand-ins up, sets up the device,
 * launches the browser, then plays the user's steps, printing the screen and writing a screenshot
 * after each.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {
    /**
     * One Host drives the app for the whole run; perform, report and the helpers reach the app,
     * its activities, dialogs and the device only through it.
     */
    private final Host host = new Host();
    /**
     * Filled by a longpress step and read by a later menu step, so a menu step needs a longpress
     * somewhere before it; it keeps the last menu built.
     */
    private ContextMenuBuilder contextMenu;
    /**
     * Counts the screenshots written; its value before the increment becomes the file's two-digit
     * prefix, so files run 00, 01, 02 in the order taken.
     */
    private int shots;
    /**
     * Toast count at the last report, so a report prints a toast only when another was shown
     * since; if several came between two reports, only the latest is printed.
     */
    private int toastsSeen;

    /**
     * The runner Start builds runs this method; any exception here fails the run, which Start
     * prints and turns into exit code 1.
     */
    @Test
    public void run() throws Exception {
        String city = "上海市";
        double latitude = 31.23, longitude = 121.47;
        // Start joins its arguments with the unit separator character, so splitting on it gets
        // them back even when one holds spaces or commas; with no arguments the split gives one
        // empty string, which both loops pass over.
        String[] args = System.getProperty("start.args", "").split("\u001f");
        StubServers.start();
        host.mountStorage();
        // Options are read in a pass of their own, so the device is placed and the installed
        // version set before the browser launches, wherever they sit among the steps.
        for (String arg : args) {
            if (arg.startsWith("--city=")) {
                // Seven is the length of "--city=", so "--city=X" sets the city to X.
                city = arg.substring(7);
            } else if (arg.startsWith("--location=")) {
                // "--location=39.9,116.4" loses its 11-character prefix and splits at the comma
                // into latitude 39.9 and longitude 116.4; both parts must be present and parse as
                // numbers, or the run fails.
                String[] parts = arg.substring(11).split(",");
                latitude = Double.parseDouble(parts[0]);
                longitude = Double.parseDouble(parts[1]);
            } else if (arg.startsWith("--version-code=")) {
                // The prefix is 15 characters long, so "--version-code=12" sets 12.
                host.setInstalledVersionCode(Integer.parseInt(arg.substring(15)));
            }
        }
        host.placeDevice(latitude, longitude, city);
        host.launch();
        // Four seconds lets the launch's startup work run before the first report.
        host.settle(4000);
        report("start");
        for (String arg : args) {
            // Options were taken in the first pass, so only steps are run here.
            if (arg.isEmpty() || arg.startsWith("--")) {
                continue;
            }
            System.out.println();
            System.out.println("> " + arg);
            // An argument holding "=" or made only of lowercase letters, such as "notification",
            // is a step as written; anything else, such as "a.example.com", becomes
            // "type=a.example.com" and is opened from the URL bar.
            perform(arg.contains("=") || arg.matches("[a-z]+") ? arg : "type=" + arg);
            // The screenshot is named after the verb only: "click=btn_qrcode#2" gives "click".
            report(arg.replaceAll("=.*", ""));
        }
        StubServers.stop();
    }

    private void perform(String step) throws Exception {
        // The verb is everything before the first "=" and the value everything after it, so a
        // value may hold "=" itself, as field and pref need.
        String verb = step.replaceAll("=.*", "");
        String value = step.contains("=") ? step.substring(step.indexOf('=') + 1) : "";
        // A "#n" suffix picks the n-th match, counted from 1 and defaulting to 1:
        // "click=btn_qrcode#2" gives target btn_qrcode and index 2; only click, item and row read
        // these two.
        String target = value.replaceAll("#.*", "");
        int index = value.contains("#") ? Integer.parseInt(value.substring(value.indexOf('#') + 1)) : 1;
        // Every step ends with the host settling this many milliseconds; push and alarm raise it
        // to 3000, and wait sets it outright.
        long wait = 1500;
        switch (verb) {
            case "type": // types into the URL bar and presses Enter
                typeInUrlBar(value);
                // Enter goes to the URL bar view itself, so its own key handling opens the typed
                // text.
                host.find("UrlText").get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                break;
            case "text": // types into the URL bar only, so the suggestions show
                typeInUrlBar(value);
                break;
            case "pick": // taps a suggestion under the URL bar
                AutoCompleteTextView urlBar = (AutoCompleteTextView) host.find("UrlText").get(0);
                // Steps count suggestions from 1 and the listener from 0, so "pick=1" passes
                // position 0; the listener gets no parent or row view.
                urlBar.getOnItemClickListener().onItemClick(null, null, Integer.parseInt(value) - 1, 0);
                break;
            case "field": // types into the text field with that id
                ((EditText) host.find(value.substring(0, value.indexOf('='))).get(0)).setText(value.substring(value.indexOf('=') + 1));
                break;
            case "search": // the start page's search box
                // The search box used is the one on the tab the flipper shows, not any other
                // tab's.
                View page = currentTab();
                ((EditText) page.findViewById(R.id.et_search)).setText(value);
                page.findViewById(R.id.btn_search).performClick();
                break;
            case "click":
                host.click(target, index);
                break;
            case "item":
                host.tapItem(target, index);
                break;
            case "row": // a row of a list that takes its own taps
                ViewGroup list = (ViewGroup) host.find(target).get(0);
                // Counted from 1 among the list's present children: "row=list#3" clicks child 2.
                list.getChildAt(index - 1).performClick();
                break;
            case "key":
                // The value is the key's name without its prefix, in any case: "key=back" and
                // "key=BACK" both become KEYCODE_BACK.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + value.toUpperCase());
                // a key no view takes; the release is tracked, as the system marks it
                host.top().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
                // The up event carries FLAG_TRACKING because Activity's back handling in onKeyUp
                // acts only on tracked, uncancelled events; without it a back step would do
                // nothing.
                host.top().onKeyUp(code, new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
                break;
            case "longpress": // holds a finger on a link of the page
                WebView webView = host.main().getWebView();
                // The web view is told that a link with the step's value as its URL lies under the
                // finger, so the context menu built next is the one for that link.
                shadowOf(webView).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, value));
                contextMenu = new ContextMenuBuilder(host.main());
                // Whatever handles the web view's context menu fills the builder; the titles are
                // printed so a later menu step can name one of them.
                webView.createContextMenu(contextMenu);
                for (int i = 0; i < contextMenu.size(); i++) {
                    System.out.println("  菜单: " + contextMenu.getItem(i).getTitle());
                }
                break;
            case "menu": // picks an item of that menu
                for (int i = 0; i < contextMenu.size(); i++) {
                    MenuItem item = contextMenu.getItem(i);
                    if (item.getTitle().toString().equals(value)) {
                        // An item the activity does not handle but that carries an intent has that
                        // intent started, as a context menu would; the loop does not stop, so
                        // every item with that title is handled.
                        if (!host.main().onContextItemSelected(item) && item.getIntent() != null) {
                            host.main().startActivity(item.getIntent());
                        }
                    }
                }
                break;
            case "dialog": // a button or an item of the dialog that shows
                tapInDialog(value);
                break;
            case "fling": // a quick swipe on the page, to the left or to the right
                // Any value other than "left" flings to the right.
                fling(host.main().getWebView(), "left".equals(value) ? -1 : 1);
                break;
            case "pref": // sets a setting on the settings screen, as its dialog would
                // "pref=key=value" works on the top activity, which must be a settings screen or
                // the cast fails.
                setPreference((PreferenceActivity) host.top(), value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
                break;
            case "push": // the push service hands a pass-through message (JSON, or a file of it) to the app
                // A value starting with "{" is the message itself; any other value is a path whose
                // file's bytes are sent.
                byte[] message = value.startsWith("{") ? value.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(new File(value).toPath());
                // The broadcast is limited to the app's own package and carries the raw bytes
                // under the "msg" extra.
                host.app.sendBroadcast(new Intent(PushEventReceiver.ACTION_MESSAGE).setPackage(host.app.getPackageName())
                        .putExtra("msg", message));
                wait = 3000;
                break;
            case "notification":
                host.tapNotification();
                break;
            case "alarm":
                host.fireAlarm();
                wait = 3000;
                break;
            case "qr": // the camera sees a QR code that holds the value
                // The picture is set before the scan button is clicked, so the camera hands back
                // this code.
                host.cameraPicture = Host.qrPicture(value);
                host.click("btn_qrcode", 1);
                break;
            case "plugin": // the plugin downloader, as a caller uses it
                pluginDownload(value);
                break;
            case "wait":
                // "wait=2000" does nothing but settle for two seconds, running whatever falls due
                // in that time.
                wait = Long.parseLong(value);
                break;
            default:
                // An unknown verb stops the run, since the exception ends the test.
                throw new IllegalArgumentException("不认识的步骤: " + step);
        }
        host.settle(wait);
    }

    /** Taps the URL bar, clears it and types the text a key at a time. */
    private void typeInUrlBar(String text) {
        EditText urlBar = (EditText) host.find("UrlText").get(0);
        urlBar.requestFocus();
        // Cleared first, so the typed text replaces what the bar showed instead of adding to it.
        urlBar.setText("");
        // Appending one character at a time, with a zero settle after each, lets the bar's
        // listeners and filtering run on every key as typing would, rather than once on the whole
        // text.
        for (char c : text.toCharArray()) {
            urlBar.append(String.valueOf(c));
            host.settle(0);
        }
    }

    private View currentTab() {
        return ((ViewFlipper) host.main().findViewById(R.id.ViewFlipper)).getCurrentView();
    }

    /** The start page of the current tab. */
    private View startPage() {
        ViewGroup tab = (ViewGroup) currentTab();
        // The start page is the first direct child of the tab that is a TabMain; it is null when
        // there is none, and reportMain reads it without a check, so every tab shown in a main
        // report needs one.
        for (int i = 0; i < tab.getChildCount(); i++) {
            if (tab.getChildAt(i) instanceof TabMain) {
                return tab.getChildAt(i);
            }
        }
        return null;
    }

    private void tapInDialog(String text) {
        Dialog dialog = host.dialog();
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            // Buttons are tried before list items, in positive, negative, neutral order, and the
            // first whose text equals the value exactly is clicked.
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = alert.getButton(which);
                if (button != null && button.getText().toString().equals(text)) {
                    button.performClick();
                    return;
                }
            }
            ListView items = alert.getListView();
            // A dialog without a list gives a null list view, which ends this loop at once.
            for (int i = 0; items != null && i < items.getCount(); i++) {
                if (String.valueOf(items.getItemAtPosition(i)).equals(text)) {
                    items.performItemClick(items.getChildAt(i), i, i);
                    return;
                }
            }
        }
        // Reached when no dialog shows, when it is not an AlertDialog, or when no button or item
        // has that text.
        throw new IllegalArgumentException("对话框里没有 " + text);
    }

    private void fling(View view, int direction) {
        long time = android.os.SystemClock.uptimeMillis();
        // Left starts at x 600 and moves 100 pixels left every 10 ms down to 100; right starts at
        // 100 and ends at 600, so each fling covers 500 pixels in 60 ms at height 300.
        float x = direction < 0 ? 600 : 100;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 300, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x + direction * i * 100, 300, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, x + direction * 500, 300, 0));
    }

    @SuppressWarnings("deprecation")
    private void setPreference(PreferenceActivity screen, String key, String value) {
        Preference preference = screen.findPreference(key);
        // A key that is missing or names another kind of preference changes nothing; for a check
        // box only "true", in any case, checks it and any other text unchecks it.
        if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText(value);
        } else if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue(value);
        } else if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(value));
        }
    }

    private void pluginDownload(String url) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The file is named after the URL's last path segment: ".../plugins/a.apk" is saved as
        // a.apk in the app's cache directory.
        File target = new File(host.app.getCacheDir(), url.replaceAll(".*/", ""));
        PluginDownloader.getInstance(host.app).download(url, target.getPath(), new DownloadListener() {
            @Override
            public void onProgress(DownloadProgress progress) {
                System.out.println("  进度 " + progress.downloadedSize + "/" + progress.totalSize);
            }

            @Override
            public void onSuccess() {
                System.out.println("  下载成功");
                done.countDown();
            }

            @Override
            public void onError(int errorCode) {
                System.out.println("  下载失败 " + errorCode);
                done.countDown();
            }
        });
        // Waits at most 60 seconds for success or error; on a timeout the run goes on and prints
        // the file as it stands, and File.length gives 0 for a file never made.
        done.await(60, TimeUnit.SECONDS);
        System.out.println("  文件 " + target + "，" + target.length() + " 字节");
    }

    // ----- what the screen shows -----

    private void report(String name) throws Exception {
        // The top activity is the screen reported; the main browser screen gets a structured
        // summary, any other screen the texts it shows.
        Activity top = host.top();
        System.out.println("== " + top.getClass().getSimpleName());
        if (top instanceof MainActivity) {
            reportMain((MainActivity) top);
        } else {
            StringBuilder texts = new StringBuilder();
            texts(top.getWindow().getDecorView(), texts);
            System.out.println("  屏幕: " + texts);
        }
        Dialog dialog = host.dialog();
        if (dialog != null) {
            StringBuilder texts = new StringBuilder();
            texts(dialog.getWindow().getDecorView(), texts);
            System.out.println("  对话框: " + texts);
        }
        // Every notification still active is listed in each report, not only new ones; the ticker
        // text is used when there is one, else the title, then the body text if any.
        android.app.NotificationManager notifications = (android.app.NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification shown : notifications.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            System.out.println("  通知: " + (notification.tickerText != null ? notification.tickerText : notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    + (notification.extras.getCharSequence(Notification.EXTRA_TEXT) != null ? " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) : ""));
        }
        // ShadowToast counts every toast since the run began, so comparing with the count at the
        // last report finds the new ones.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            System.out.println("  提示: " + ShadowToast.getTextOfLatestToast());
        }
        toastsSeen = ShadowToast.shownToastCount();
        screenshot(name, top, dialog);
    }

    private void reportMain(MainActivity main) {
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.ViewFlipper);
        // Prints the window counter's own text beside the flipper's real tab count and the shown
        // tab's position, counted from 1.
        System.out.println("  窗口数: " + ((TextView) main.findViewById(R.id.newtabtext)).getText()
                + "（共 " + flipper.getChildCount() + " 个，当前第 " + (flipper.getDisplayedChild() + 1) + " 个）");
        System.out.println("  地址栏: " + ((TextView) main.findViewById(R.id.UrlText)).getText());
        // Whether the start page is visible decides if the line shows the start page or the web
        // view's URL.
        boolean startPage = startPage().getVisibility() == View.VISIBLE;
        System.out.println("  当前页: " + (startPage ? "首页" : main.getWebView().getUrl()));
        AutoCompleteTextView urlBar = (AutoCompleteTextView) main.findViewById(R.id.UrlText);
        // Suggestions are listed only while the URL bar has focus and its adapter has rows; each
        // row is read as a cursor, columns 1 and 2.
        if (urlBar.getAdapter() != null && urlBar.hasFocus() && urlBar.getAdapter().getCount() > 0) {
            for (int i = 0; i < urlBar.getAdapter().getCount(); i++) {
                android.database.Cursor row = (android.database.Cursor) urlBar.getAdapter().getItem(i);
                System.out.println("  网址提示 " + (i + 1) + ": " + row.getString(1) + " " + row.getString(2));
            }
        }
        // Navigation, weather and hot sites live on the start page, so they are read only when it
        // shows.
        if (!startPage) {
            return;
        }
        View tab = currentTab();
        // Looked up within the shown tab, so a layout without the navigation list skips both it
        // and the weather line.
        ExpandableListView navigation = (ExpandableListView) tab.findViewById(R.id.index_one_list);
        if (navigation != null) {
            for (int i = 0; i < navigation.getExpandableListAdapter().getGroupCount(); i++) {
                NavWebInfo group = (NavWebInfo) navigation.getExpandableListAdapter().getGroup(i);
                StringBuilder sites = new StringBuilder();
                // A group prints its sections in order, each with its title and a colon when it
                // has one, then its sites' titles separated by spaces.
                for (NavWebInfo.ClassifyWebInfo classify : group.mList) {
                    sites.append(classify.title == null ? "" : classify.title + ":");
                    for (NavWebInfo.WebInfoItem item : classify.mList) {
                        sites.append(item.title).append(' ');
                    }
                }
                // Groups of type 1 print a fixed label instead of their title.
                System.out.println("  导航 " + (group.type == 1 ? "热门" : group.title) + ": " + sites.toString().trim());
            }
            // The weather line is printed even when its layout is hidden, marked as not shown, so
            // values filled into a hidden panel still appear.
            System.out.println("  天气: " + text(tab, R.id.cityTxt) + " " + text(tab, R.id.nowTemperatureTxt) + " "
                    + text(tab, R.id.descTxt) + " " + text(tab, R.id.temperatureTxt)
                    + (tab.findViewById(R.id.weatherLayout).getVisibility() == View.VISIBLE ? "" : "（未显示）"));
        }
        GridView grid = (GridView) tab.findViewById(R.id.gridview);
        if (grid != null) {
            StringBuilder sites = new StringBuilder();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                sites.append(((HotWebInfo) grid.getAdapter().getItem(i)).title).append(' ');
            }
            System.out.println("  热门网站: " + sites.toString().trim());
        }
    }

    private static String text(View parent, int id) {
        // Fails if the parent has no view with that id, so it is used only where the layout is
        // known to hold it.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not visible hides its whole subtree, so gone or invisible parts add no
        // text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Every TextView counts, buttons and edit fields included; each non-empty text is
        // bracketed, in child order, depth first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void screenshot(String name, Activity top, Dialog dialog) throws Exception {
        View decor = top.getWindow().getDecorView();
        // A window not laid out yet has width 0 and cannot back a bitmap, so no file is written
        // and the counter stays as it is.
        if (decor.getWidth() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing() && dialog.getWindow().getDecorView().getWidth() > 0) {
            View dialogDecor = dialog.getWindow().getDecorView();
            // The dialog lives in its own window, so it is painted over the screen, centred: with
            // a window 720 pixels wide and a dialog 600 wide it shifts 60 pixels right.
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        // Same property and default as the folder whose parent Start puts its log in.
        File dir = new File(System.getProperty("start.screenshots", "target/screenshots"));
        dir.mkdirs();
        // The fourth shot, after a click step, is written as 03-click.png; characters other than
        // letters, digits, "_" and "-" become "_".
        File file = new File(dir, String.format("%02d-%s.png", shots++, name.replaceAll("[^A-Za-z0-9_-]", "_")));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  截图: " + file);
    }
}
