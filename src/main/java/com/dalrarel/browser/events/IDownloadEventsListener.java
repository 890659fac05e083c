/*
 * Callback that receives a download event identifier with its accompanying data.
 */
package com.dalrarel.browser.events;

public interface IDownloadEventsListener {
    /*
   事件发生时， 调用此函数，并传递数据
    */
    public void onDownloadEvent(String eventId, Object data);
}
