/*
 * Callback for network state changes, with constants naming each reported connection type.
 */
package com.dalrarel.browser.net;

public interface ConnectionListener {
    int CONN_NONE = -1;
    int CONN_UNKNOWN = 0;
    int CONN_WIFI = 1;
    int CONN_2G = 2;
    int CONN_3G = 3;
    int CONN_4G = 4;

    void connectionStateChanged(int state);
}
