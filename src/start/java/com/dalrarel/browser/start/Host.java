package com.dalrarel.browser.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.dalrarel.browser.ui.activities.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * The host's part, which Android does on a device and Robolectric leaves to its caller: the
 * device's state (storage card, place, installed version), the activity stack (starting what the
 * app starts, handing results back, finishing), running the services the app starts, and the web
 * engine (a typed URL loads as a page, or as a download when the server sends a file).
 */
public class Host {
    /**
     * Every system service used here comes from this Robolectric application.
     */
    public final Application app = RuntimeEnvironment.getApplication();

    /**
     * The last entry is the foreground activity, and the order is the back stack.
     */
    private final List<Entry> stack = new ArrayList<Entry>();
    /**
     * Each web view is mapped to the last URL handled, so a URL is loaded once. Weak keys let web
     * views of destroyed activities go.
     */
    private final WeakHashMap<WebView, String> loadedUrls = new WeakHashMap<WebView, String>();
    /** What the camera app hands back next, when the app asks for a picture */
    public Bitmap cameraPicture;
    /** Intents for apps other than this one, in the order they came */
    public final List<Intent> otherApps = new ArrayList<Intent>();

    /**
     * A requestCode of -1 means the starter asked for no result.
     */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
    }

    // ----- the device -----

    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The place the device's location service knows, and the city its geocoder finds there. */
    public void placeDevice(double latitude, double longitude, String city) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled so an app that checks it first still gets the location.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The time is set to now so that a check on the fix's age finds it fresh.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        Address address = new Address(Locale.CHINA);
        address.setLocality(city);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        // The geocoder finds this place from these same coordinates, since they are within its 0.5
        // degree box.
        ShadowHostGeocoder.addPlace(address);
    }

    /** The version code of the installed app, as the package manager reports it. */
    public void setInstalledVersionCode(int versionCode) {
        // This changes the installed package info in place, so later getPackageInfo calls report
        // the new code.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
    }

    // ----- activities -----

    public MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Entry entry = new Entry();
        // setup brings the activity to resumed and visible.
        entry.controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The launcher asks for no result, so closing this entry hands nothing back.
        entry.requestCode = -1;
        stack.add(entry);
        return main();
    }

    public Activity top() {
        // null once the last activity has closed.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    public MainActivity main() {
        // The lowest MainActivity on the stack.
        for (Entry entry : stack) {
            if (entry.controller.get() instanceof MainActivity) {
                return (MainActivity) entry.controller.get();
            }
        }
        return null;
    }

    /**
     * Runs the device for a while: the main thread's queue, what the app started or finished, its
     * services, the web engine, and the threads the app runs meanwhile.
     */
    public void settle(long millis) {
        // The loop runs at least once, even when millis is 0.
        long end = System.currentTimeMillis() + millis;
        do {
            // Each round moves the looper's clock on 20 ms; the real sleep below gives the app's
            // other threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            startActivities();
            finishActivities();
            runServices();
            runEngine();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends settle at once, without the final idle.
                return;
            }
        } while (System.currentTimeMillis() < end);
        // Runs what the last round posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startActivities() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
        ShadowActivity.IntentForResult next;
        // Every pending start of the top activity is drained before any is started. Each is put in
        // front of those taken before, so they start in the reverse of the order the shadow hands
        // them out.
        while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            started.add(0, next);
        }
        for (ShadowActivity.IntentForResult item : started) {
            start(item.intent, item.requestCode);
        }
    }

    private void start(Intent intent, int requestCode) {
        Activity caller = top();
        // An intent with no component, or one for another package, is never started here; it is
        // only recorded.
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            otherApps.add(intent);
            System.out.println("[host] 交给其它应用: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            // Only a camera request made with a request code gets an answer.
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) && requestCode >= 0) {
                // the camera app
                if (cameraPicture != null) {
                    // The picture comes back in the "data" extra and is used once. Without one the
                    // camera reports a cancel.
                    shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("data", cameraPicture));
                    cameraPicture = null;
                } else {
                    shadowOf(caller).receiveResult(intent, Activity.RESULT_CANCELED, null);
                }
            }
            return;
        }
        // This path applies only when a MainActivity is already on the stack; otherwise a new one
        // is built like any other activity.
        if (intent.getComponent().getClassName().equals(MainActivity.class.getName()) && main() != null) {
            // singleTask: the activities above it close, and it gets the intent
            while (!(top() instanceof MainActivity)) {
                Entry entry = stack.remove(stack.size() - 1);
                entry.controller.pause().stop().destroy();
            }
            ActivityController<? extends Activity> mainController = stack.get(stack.size() - 1).controller;
            // newIntent comes before resume, so the intent is there when the activity resumes.
            mainController.newIntent(intent);
            if (!((MainActivity) mainController.get()).isResume()) {
                mainController.restart().start().resume();
            }
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The caller is paused only while it is still the top and not finishing. A finishing
            // caller is left for finishActivities.
            if (caller != null && !caller.isFinishing() && stack.get(stack.size() - 1).controller.get() == caller) {
                stack.get(stack.size() - 1).controller.pause();
            }
            Entry entry = new Entry();
            entry.intent = intent;
            entry.requestCode = requestCode;
            entry.controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(entry);
            System.out.println("[host] 打开 " + type.getSimpleName());
        } catch (ClassNotFoundException e) {
            // A class named in the app's own package that doesn't load fails the run.
            throw new IllegalStateException(e);
        }
    }

    private void finishActivities() {
        // Only the top is checked. A chain of finishing activities closes in one round, but a
        // finishing one under a live activity stays.
        while (!stack.isEmpty() && top().isFinishing()) {
            Entry entry = stack.remove(stack.size() - 1);
            Activity finished = entry.controller.get();
            // The shadow is taken before destroy; the result code and intent are read from it
            // afterwards.
            ShadowActivity shadow = shadowOf(finished);
            entry.controller.pause().stop().destroy();
            System.out.println("[host] 关闭 " + finished.getClass().getSimpleName());
            // With the last activity closed there is nobody to hand a result to, and top() gives
            // null.
            if (stack.isEmpty()) {
                return;
            }
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1).controller;
            // A result goes back only for a start made with a request code of 0 or more, as with
            // startActivityForResult.
            if (entry.requestCode >= 0) {
                shadowOf(below.get()).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            // The activity below is resumed after the result is handed over, so onActivityResult
            // comes before onResume.
            below.resume();
        }
    }

    // ----- services, alarms, notifications -----

    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
        }
    }

    /** Runs a started IntentService to its end, as the system would. */
    public void runService(Intent intent) {
        try {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            ServiceController<? extends IntentService> controller = Robolectric.buildService(type, intent).create();
            // Flags 0 and start id 1. The service handles the intent on its own worker thread and
            // stops itself when done.
            controller.startCommand(0, 1);
            // Waits for the service at most 30 seconds; after that it is destroyed anyway.
            long end = System.currentTimeMillis() + 30000;
            while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
                // Runs what the worker posted to the main thread.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            controller.destroy();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The alarm clock: fires the next alarm the app set. */
    public void fireAlarm() throws Exception {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // peek leaves the alarm scheduled, so a second call fires the same alarm again.
        shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
    }

    /** The user taps the newest notification. */
    public void tapNotification() throws Exception {
        StatusBarNotification newest = null;
        for (StatusBarNotification item : ((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            // With equal post times, the later one in the list counts as newest.
            if (newest == null || item.getPostTime() >= newest.getPostTime()) {
                newest = item;
            }
        }
        Notification notification = newest.getNotification();
        System.out.println("[host] 点击通知: " + notification.tickerText);
        notification.contentIntent.send();
        // An auto-cancel notification is removed after the tap, as the status bar would do.
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(newest.getTag(), newest.getId());
        }
    }

    // ----- the web engine -----

    /**
     * A URL the current tab was asked to load: a file the server sends goes to the download
     * listener; anything else loads as a page, with the page's callbacks.
     */
    private void runEngine() {
        MainActivity main = main();
        if (main == null || main.getWebView() == null) {
            return;
        }
        WebView webView = main.getWebView();
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        // The same URL loaded twice in a row is handled only once.
        if (url == null || url.equals(loadedUrls.get(webView))) {
            return;
        }
        // The URL is recorded before the HEAD request, so a URL whose request fails is not tried
        // again.
        loadedUrls.put(webView, url);
        String fileType = fileType(url);
        if (fileType != null && shadow.getDownloadListener() != null) {
            // null content disposition and a length of -1 mean that neither is known.
            shadow.getDownloadListener().onDownloadStart(url, "Mozilla/5.0", null, fileType, -1);
        } else {
            // Adds the page to the back-forward list.
            shadow.pushEntryToHistory(url);
            WebChromeClient chrome = shadow.getWebChromeClient();
            // The callbacks come in an engine's order: started, half loaded, titled, then finished
            // at 100.
            shadow.getWebViewClient().onPageStarted(webView, url, null);
            chrome.onProgressChanged(webView, 50);
            chrome.onReceivedTitle(webView, webView.getTitle());
            // the page takes a moment to load, so it has been laid out when it finishes
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            chrome.onProgressChanged(webView, 100);
            shadow.getWebViewClient().onPageFinished(webView, url);
        }
    }

    /** The type of what the server sends, when that is not a page; null for a page or no answer. */
    private static String fileType(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // HEAD fetches only the headers. With 2 s each to connect and to read, a silent host
            // costs about 4 s per URL.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            String type = connection.getResponseCode() == 200 ? connection.getContentType() : null;
            connection.disconnect();
            // Any text/ type counts as a page. A type such as
            // "application/vnd.android.package-archive" goes to the download listener. Answers
            // other than 200 count as pages.
            return type == null || type.startsWith("text/") ? null : type;
        } catch (Exception e) {
            return null;
        }
    }

    /** A camera picture of a QR code that holds the text. */
    public static Bitmap qrPicture(String text) throws Exception {
        // The UTF-8 hint makes Chinese text encode as UTF-8 bytes.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        int[] pixels = new int[240 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // get takes column, then row, and pixels are stored row by row. For example, x=5,
                // y=2 goes to index 485.
                pixels[y * 240 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888);
    }

    // ----- looking at the screen -----

    /** The views of the foreground window with this id name, in layout order. */
    public List<View> find(String idName) {
        List<View> found = new ArrayList<View>();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        // Falls back to the platform's ids, such as those of dialog buttons.
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        collect(window(), id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        // A view that is not visible is skipped, together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The top window: a popup, or a dialog of the foreground activity that shows, else that activity. */
    public View window() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            return popup.getContentView();
        }
        Dialog dialog = dialog();
        // A showing popup comes before any dialog. Without a dialog, the top activity's window is
        // used.
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The latest dialog that shows over the foreground activity; a dialog of an activity below it is hidden. */
    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the latest dialog shown back to the first.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context context = dialogs.get(i).getContext();
            // Unwraps theme and other wrappers down to the activity, so the dialog can be matched
            // to the top activity.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && context == top()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    public void click(String idName, int index) {
        List<View> views = find(idName);
        if (views.size() < index) {
            throw new IllegalArgumentException("没有第 " + index + " 个 " + idName);
        }
        // index counts from 1.
        views.get(index - 1).performClick();
    }

    /** Taps the item at position (from 1) of the list or grid with this id name. */
    public void tapItem(String idName, int position) {
        AdapterView<?> list = (AdapterView<?>) find(idName).get(0);
        // getChildAt counts only the children on screen, so the first visible position is taken
        // off. Position 12 with first visible 8 is child 3, so the item must be on screen.
        list.performItemClick(list.getChildAt(position - 1 - list.getFirstVisiblePosition()), position - 1, list.getItemIdAtPosition(position - 1));
    }
}
