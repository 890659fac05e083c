/*
 * Base activity that creates a per-instance handler, reports resume and pause to Umeng analytics,
 * tracks whether it sits between onResume and onPause, and finishes on the action-bar home item.
 */
package com.dalrarel.browser.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dalrarel.browser.utils.Util;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends SherlockFragmentActivity {

    protected MyHandler mHandler;

    private boolean resume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mHandler exists only after this runs, so subclasses must call super.onCreate before
        // using it.
        mHandler = new MyHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics session is opened with the key and channel from Util and paired with
        // MobclickAgent.onPause below.
        MobclickAgent.onResume(this,Util.getUmengKey(),Util.getChannel());
        resume = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is cleared before the analytics pause, so isResume reads false from here on.
        resume = false;
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            // The home (up) item finishes the activity and reports the event as handled.
            case android.R.id.home:
                this.finish();
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    public boolean isResume(){
        return resume;
    }

    /**
     * MyHandler adds no behavior; built without a Looper argument in onCreate, it binds to the
     * main thread's looper.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
}
