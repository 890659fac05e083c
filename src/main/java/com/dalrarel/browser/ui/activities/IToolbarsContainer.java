package com.dalrarel.browser.ui.activities;

/**
 * A screen whose toolbars HideToolbarsRunnable hides after a delay.
 */
public interface IToolbarsContainer {

    /**
     * Runs on the main thread after the delay, unless the runnable was disabled first.
     */
    void hideToolbars();
}
