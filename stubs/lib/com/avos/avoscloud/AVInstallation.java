// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud): this device's installation. Its id
// is made once and kept on the device in SharedPreferences; saveInBackground records the save
// there too (no server here) and calls the callback on the main thread with no error.
package com.avos.avoscloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class AVInstallation {
    static final String PREFS = "com.avos.avoscloud.installation";
    private static final String KEY_ID = "installationId";
    private static final String KEY_SAVED_AT = "savedAt";

    private static AVInstallation current;

    private final String installationId;

    private AVInstallation(String installationId) {
        this.installationId = installationId;
    }

    public static synchronized AVInstallation getCurrentInstallation() {
        if (current == null) {
            SharedPreferences prefs = prefs();
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_ID, id).apply();
            }
            current = new AVInstallation(id);
        }
        return current;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            prefs().edit().putLong(KEY_SAVED_AT, System.currentTimeMillis()).apply();
            if (callback != null) {
                callback.done(null);
            }
        });
    }

    private static SharedPreferences prefs() {
        return AVOSCloud.context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
