/*
 * Checks that choices made on the preferences screen, reached through the quick menu, take hold in
 * the main activity. Those choices are the home page used when the only tab closes, the tab
 * switching method, JavaScript, the volume keys, and whether the last page returns after
 * recreation. Values are set either through the screen's own Preference objects, followed by Back,
 * or straight in the default SharedPreferences. After each action the host is settled before
 * anything is asserted.
 */
package com.dalrarel.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.dalrarel.browser.ui.activities.MainActivity;
import com.dalrarel.browser.ui.activities.preferences.PreferencesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@SuppressWarnings("deprecation")
public class SettingsTest extends BrowserTest {

    /**
     * Opening takes two taps, the quick button and then its settings entry; the instanceof
     * assertion fails the test with a clear message before the cast could throw.
     */
    private PreferenceActivity openSettings(MainActivity main) {
        main.findViewById(R.id.QuickBtn).performClick();
        main.findViewById(R.id.tv_menu_setting).performClick();
        host.settle(300);
        assertTrue(host.top() instanceof PreferencesActivity);
        return (PreferenceActivity) host.top();
    }

    /**
     * Back closes the screen, and the tests only look at the main activity after this settle.
     */
    private void leave(PreferenceActivity settings) {
        pressKey(settings, KeyEvent.KEYCODE_BACK);
        host.settle(300);
    }

    /**
     * Sends a horizontal swipe: down at x 300, five moves 40 pixels and 10 ms apart, then up at
     * 300 + 200 × direction after 60 ms, so direction 1 ends at x 500; y stays at 200 throughout.
     */
    private void fling(View view, int direction) {
        long time = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 300 + direction * i * 40, 200, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, 300 + direction * 200, 200, 0));
        host.settle(200);
    }

    @Test
    public void aHomePageSetOnTheScreenIsWhereClosingTheOnlyTabGoes() {
        MainActivity main = launch();
        type("a.example.com");
        PreferenceActivity settings = openSettings(main);
        ((EditTextPreference) settings.findPreference("GeneralHomePage")).setText("http://home.example.com");
        leave(settings);
        // The start page shows over the tab, but the tab's URL stays a.example.com, so the home
        // page setting is not what this button uses.
        main.findViewById(R.id.lk_home).performClick();
        assertTrue("the home button shows the start page", main.getWebView().getVisibility() != View.VISIBLE);
        assertEquals("http://a.example.com", urlOf(main));
        main.findViewById(R.id.QuickBtn).performClick();
        main.findViewById(R.id.tv_menu_close_page).performClick();
        host.settle(300);
        assertEquals("http://home.example.com", urlOf(main));
    }

    @Test
    public void leavingTheScreenAppliesTheSwitchMethodAndTheWebViewOptions() {
        MainActivity main = launch();
        type("a.example.com");
        main.addTab(false, -1);
        type("b.example.com");
        fling(main.getWebView(), 1);
        assertEquals("buttons: a fling does not switch", 1, ((ViewFlipper) main.findViewById(R.id.ViewFlipper)).getDisplayedChild());

        PreferenceActivity settings = openSettings(main);
        ((ListPreference) settings.findPreference("GeneralSwitchTabMethod")).setValue("fling");
        ((CheckBoxPreference) settings.findPreference("BrowserEnableJavascript")).setChecked(false);
        leave(settings);
        assertFalse(main.getWebView().getSettings().getJavaScriptEnabled());
        // With fling chosen, direction 1 now switches from the second tab back to the first, index
        // 0, whose page is a.example.com.
        fling(main.getWebView(), 1);
        assertEquals(0, ((ViewFlipper) main.findViewById(R.id.ViewFlipper)).getDisplayedChild());
        assertEquals("http://a.example.com", urlOf(main));
    }

    @Test
    public void theVolumeKeysDoWhatTheScreenSays() {
        MainActivity main = launch();
        type("a.example.com");
        main.addTab(false, -1);
        type("b.example.com");
        // onKeyDown returning false hands the key back to the system.
        assertFalse("by default the keys are the volume's", main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        PreferenceActivity settings = openSettings(main);
        ((ListPreference) settings.findPreference("GeneralVolumeKeysBehaviour")).setValue("SWITCH_TABS");
        leave(settings);
        pressKey(main, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("http://a.example.com", urlOf(main));

        // Written straight to the default preferences, without the screen, the HISTORY value is
        // already used by the next key press, with no Back or settle in between.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("GeneralVolumeKeysBehaviour", "HISTORY").commit();
        pressKey(main, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue("no history left: the start page", main.getWebView().getVisibility() != View.VISIBLE);
    }

    @Test
    public void theLastPageComesBackAfterRecreationWhenSetTo() {
        // Written on the application's default preferences, which every recreated activity reads
        // from the same place.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("PREFERENCES_BROWSER_RESTORE_LAST_PAGE", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().navigateToUrl("a.example.com");
        controller.recreate();
        assertEquals("http://a.example.com", urlOf(controller.get()));

        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("PREFERENCES_BROWSER_RESTORE_LAST_PAGE", false).commit();
        // With the option off, the recreated activity starts with no page, so urlOf gives null.
        controller.recreate();
        assertEquals(null, urlOf(controller.get()));
    }
}
