// Stand-in for com.blankj.utilcode.util.NetworkUtils (AndroidUtilCode 1.x): network state checks.
package com.blankj.utilcode.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetAddress;

public final class NetworkUtils {
    /** The address that is pinged: the setting "utilcode.ping.host", this machine by default. */
    private static final String PING_HOST = System.getProperty("utilcode.ping.host", "127.0.0.1");

    private NetworkUtils() {
    }

    /** True when the ping address answers within a second. */
    public static boolean isAvailableByPing() {
        try {
            return InetAddress.getByName(PING_HOST).isReachable(1000);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
