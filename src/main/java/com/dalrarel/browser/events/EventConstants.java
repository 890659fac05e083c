/*
 * Names the download lifecycle events (start, progress, finished) as string identifiers for
 * listeners.
 */
package com.dalrarel.browser.events;

public class EventConstants {
    public static final String EVT_DOWNLOAD_ON_START = "EVT_DOWNLOAD_ON_START";
    public static final String EVT_DOWNLOAD_ON_PROGRESS = "EVT_DOWNLOAD_ON_PROGRESS";
    public static final String EVT_DOWNLOAD_ON_FINISHED = "EVT_DOWNLOAD_ON_FINISHED";
}
