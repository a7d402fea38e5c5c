// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud): usage analytics. No analytics
// server is here; the calls only log at debug level so the app's page tracking runs.
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AVAnalytics {
    private static final String TAG = "AVAnalytics";
    private static String appChannel;

    public static void setAppChannel(String channel) {
        appChannel = channel;
    }

    public static void enableCrashReport(Context context, boolean enable) {
        Log.d(TAG, "crash report " + (enable ? "on" : "off"));
    }

    public static void trackAppOpened(Intent intent) {
        Log.d(TAG, "app opened (" + appChannel + "): " + intent);
    }

    public static void onFragmentStart(String pageName) {
        Log.d(TAG, "page start: " + pageName);
    }

    public static void onFragmentEnd(String pageName) {
        Log.d(TAG, "page end: " + pageName);
    }

    public static void onResume(Context context, String pageName) {
        Log.d(TAG, "resume: " + pageName);
    }

    public static void onPause(Context context, String pageName) {
        Log.d(TAG, "pause: " + pageName);
    }
}
