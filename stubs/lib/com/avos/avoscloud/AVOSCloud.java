// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud), a push and analytics service that
// is not rebuilt here: initialize only keeps the application context and the app's id and key for
// the other stand-ins. Nothing is sent anywhere.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    private static Context applicationContext;
    private static String applicationId;
    private static String clientKey;

    public static void initialize(Context context, String appId, String appKey) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        applicationId = appId;
        clientKey = appKey;
    }

    static Context context() {
        if (applicationContext == null) {
            throw new IllegalStateException("AVOSCloud.initialize was not called");
        }
        return applicationContext;
    }
}
