/*
 * Reports whether a network is up and what kind it is, asking ConnectivityManager through the
 * application context on each call, so nothing is cached. isConnected and isWiFiConnected answer
 * yes or no. getNetWorkState maps the active network to a ConnectionListener.CONN_* value, first
 * by its type and then, for mobile, by its telephony subtype. Having no active network counts as
 * not connected everywhere.
 */
package com.dalrarel.browser.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.dalrarel.browser.MyApp;

/**
 * The state of the active network, read from ConnectivityManager at each call.
 */
public class NetworkStatus {
    private static NetworkStatus mInstance;

    /**
     * Not synchronized, but the object holds no fields, so a second instance would answer the
     * same.
     */
    public static NetworkStatus getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkStatus();
        }
        return mInstance;
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) MyApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which each caller checks.
        return cm.getActiveNetworkInfo();
    }

    public boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isWiFiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return one of the ConnectionListener.CONN_* values
     */
    public int getNetWorkState() {
        NetworkInfo info = getActiveNetworkInfo();
        // Checked before the type, so a Wi-Fi network that is not connected gives CONN_NONE, not
        // CONN_WIFI.
        if (info == null || !info.isConnected()) {
            return ConnectionListener.CONN_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectionListener.CONN_WIFI;
        }
        // Any connected type other than Wi-Fi or mobile is reported as unknown.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return ConnectionListener.CONN_UNKNOWN;
        }
        // Mobile subtypes are grouped by generation, e.g. a network with subtype NETWORK_TYPE_HSPA
        // gives CONN_3G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return ConnectionListener.CONN_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return ConnectionListener.CONN_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return ConnectionListener.CONN_4G;
            // Subtypes not listed above, NETWORK_TYPE_UNKNOWN among them, give CONN_UNKNOWN.
            default:
                return ConnectionListener.CONN_UNKNOWN;
        }
    }
}
