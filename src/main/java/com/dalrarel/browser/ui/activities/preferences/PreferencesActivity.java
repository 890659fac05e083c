package com.dalrarel.browser.ui.activities.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalrarel.browser.R;
import com.dalrarel.browser.ui.activities.MainActivity;

/**
 * The settings screen. Its values go to the default shared preferences; leaving it applies them to
 * the running browser.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onPause() {
        // Done in onPause so the changes apply as soon as the screen is left.
        super.onPause();
        // Null when no browser screen is up. The values stay saved anyway.
        if (MainActivity.INSTANCE != null) {
            MainActivity.INSTANCE.applyPreferences();
        }
    }
}
