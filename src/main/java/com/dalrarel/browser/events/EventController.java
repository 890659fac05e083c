/*
 * Keeps the download listeners and delivers each download event to them on the main thread,
 * whatever thread fired it. addDownloadListener and removeDownloadListener change the list under
 * this object's lock, and fireDownloadEvent posts a runnable to a Handler on the main looper. That
 * runnable copies the list under the same lock and calls each listener in the order it was added.
 */
package com.dalrarel.browser.events;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of download listeners. Events fired from any thread reach the listeners on the main
 * thread.
 */
public class EventController {
    private static EventController mInstance;

    private List<IDownloadEventsListener> mDownloadListeners = new ArrayList<IDownloadEventsListener>();
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized, so two threads calling at once cannot create two instances.
     */
    public static synchronized EventController getInstance() {
        if (mInstance == null) {
            mInstance = new EventController();
        }
        return mInstance;
    }

    public synchronized void addDownloadListener(IDownloadEventsListener listener) {
        // A listener already present is ignored, so it gets each event once.
        if (!mDownloadListeners.contains(listener)) {
            mDownloadListeners.add(listener);
        }
    }

    public synchronized void removeDownloadListener(IDownloadEventsListener listener) {
        mDownloadListeners.remove(listener);
    }

    /**
     * Returns at once; listeners see this event after any posted earlier.
     */
    public void fireDownloadEvent(final String event, final Object data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<IDownloadEventsListener> listeners;
                synchronized (EventController.this) {
                    // A copy, since a listener may remove itself while it is called.
                    listeners = new ArrayList<IDownloadEventsListener>(mDownloadListeners);
                }
                for (IDownloadEventsListener listener : listeners) {
                    listener.onDownloadEvent(event, data);
                }
            }
        });
    }
}
