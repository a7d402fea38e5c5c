// Stand-in for com.blankj.utilcode.util.NetworkUtils (AndroidUtilCode 1.x): network state checks.
package com.blankj.utilcode.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.TimeUnit;

public final class NetworkUtils {
    /** A public DNS server that answers ping. */
    private static final String PING_HOST = "223.5.5.5";

    private NetworkUtils() {
    }

    /** True when one ping to a public address is answered (false where no ping tool exists). */
    public static boolean isAvailableByPing() {
        Process p = null;
        try {
            p = new ProcessBuilder("ping", "-c", "1", "-w", "1", PING_HOST).redirectErrorStream(true).start();
            if (!p.waitFor(3, TimeUnit.SECONDS)) return false;
            return p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (p != null) p.destroy();
        }
    }

    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
