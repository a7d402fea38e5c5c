// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud): registration with phone makers'
// push services (Xiaomi, Flyme). Those services are not here, so registering only logs.
package com.avos.avoscloud;

import android.content.Context;
import android.util.Log;

public class AVMixPushManager {
    private static final String TAG = "AVMixPushManager";

    public static void registerXiaomiPush(Context context, String appId, String appKey, String profile) {
        Log.d(TAG, "registerXiaomiPush: profile=" + profile + " (no vendor push service here)");
    }

    public static void registerFlymePush(Context context, String appId, String appKey, String profile) {
        Log.d(TAG, "registerFlymePush: profile=" + profile + " (no vendor push service here)");
    }
}
