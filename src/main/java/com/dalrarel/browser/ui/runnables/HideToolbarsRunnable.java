/*
 * Sleeps mDelay milliseconds on the thread that runs it, then posts the hide to the main looper,
 * where mDisabled is checked last.
 */
package com.dalrarel.browser.ui.runnables;

import android.os.Handler;
import android.os.Looper;

import com.dalrarel.browser.ui.activities.IToolbarsContainer;

/**
 * Waits the given time, then hides the container's toolbars on the main thread, unless it was
 * disabled meanwhile.
 */
public class HideToolbarsRunnable implements Runnable {
    private IToolbarsContainer mParent;
    private int mDelay;
    /**
     * Volatile because setDisabled and the check may run on different threads; a setDisabled that
     * lands before the posted check still prevents the hide.
     */
    private volatile boolean mDisabled = false;

    public HideToolbarsRunnable(IToolbarsContainer parent, int delay) {
        mParent = parent;
        mDelay = delay;
    }

    public void setDisabled() {
        mDisabled = true;
    }

    @Override
    public void run() {
        try {
            // Blocks the calling thread, so this must run off the main thread.
            Thread.sleep(mDelay);
        } catch (InterruptedException e) {
            // An interrupt cancels the hide outright.
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDisabled) {
                    mParent.hideToolbars();
                }
            }
        });
    }
}
