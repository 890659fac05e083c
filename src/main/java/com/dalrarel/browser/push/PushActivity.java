/*
 * Starts itself with caller-supplied extras through actionPushActivity, then closes right away in
 * onCreate, so it never shows a screen of its own.
 */
package com.dalrarel.browser.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalrarel.browser.ui.activities.BaseActivity;

public class PushActivity extends BaseActivity {

    public static void actionPushActivity(Context context, Bundle bundle) {
        Intent sIntent = new Intent(context, PushActivity.class);
        sIntent.putExtras(bundle);
        context.startActivity(sIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish runs straight after base setup, before any layout is set.
        finish();
    }
}
