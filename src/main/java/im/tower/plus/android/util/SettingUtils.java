package im.tower.plus.android.util;

import im.tower.plus.lib.util.PreferencesUtils;

/**
 * App settings kept in the default preferences.
 */
public class SettingUtils {
    private static SettingUtils sInstance;

    public static SettingUtils getInstance() {
        if (sInstance == null) {
            synchronized (SettingUtils.class) {
                if (sInstance == null) {
                    sInstance = new SettingUtils();
                }
            }
        }
        return sInstance;
    }

    private SettingUtils() {
    }

    /**
     * Remembers the version code whose update prompt the user dismissed.
     */
    public void setCheckUpdateIgnore(int versionCode) {
        PreferencesUtils.Companion.getInstance().putInt(Constants.PreferenceKey.KEY_CHECK_UPDATE_Ignore, versionCode);
    }
}
