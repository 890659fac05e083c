/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves. The app
 * only creates its geofence client.
 */
package com.baidu.location;

import android.content.Context;

public class GeofenceClient {

    public GeofenceClient(Context context) {
    }
}
