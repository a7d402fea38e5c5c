// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud): push channels. The real service
// delivers a push as a broadcast whose extra "com.avos.avoscloud.Data" holds the push JSON (the
// app's receiver reads it); this stand-in has no push server, so it delivers none. It keeps the
// default push activity and the subscribed channels in SharedPreferences.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PushService {
    private static final String PREFS = "com.avos.avoscloud.push";
    private static final String KEY_DEFAULT_ACTIVITY = "defaultPushActivity";
    private static final String KEY_CHANNELS = "channels";

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        prefs(context).edit().putString(KEY_DEFAULT_ACTIVITY, cls == null ? null : cls.getName()).apply();
    }

    public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        SharedPreferences prefs = prefs(context);
        Set<String> channels = new HashSet<>(prefs.getStringSet(KEY_CHANNELS, new HashSet<>()));
        channels.add(channel);
        prefs.edit().putStringSet(KEY_CHANNELS, channels).apply();
    }

    public static synchronized void unsubscribe(Context context, String channel) {
        SharedPreferences prefs = prefs(context);
        Set<String> channels = new HashSet<>(prefs.getStringSet(KEY_CHANNELS, new HashSet<>()));
        channels.remove(channel);
        prefs.edit().putStringSet(KEY_CHANNELS, channels).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
