/*
 * Wraps the app's default SharedPreferences in one lazily created instance built from the
 * application context. Each typed put method writes a single key through its own editor with
 * apply(), which updates memory immediately and saves to disk in the background, while putValues
 * batches several keys into one editor. Getters fall back to -1, an empty string or false for
 * missing keys, and read-only properties expose fixed notification mute keys.
 */
package im.tower.plus.lib.util

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.blankj.utilcode.util.Utils

class PreferencesUtils private constructor(ctx: Context) {

    private val mPreference: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    val isNotificationMute: Boolean
        get() = mPreference.getBoolean("notification_mute", false)

    val isNotificationMuteTimeMode: Boolean
        get() = mPreference.getBoolean("notification_mute_time_mode", false)

    val notificationMuteStartTime: String?
        get() = mPreference.getString("notification_mute_start_time", null)

    val notificationMuteEndTime: String?
        get() = mPreference.getString("notification_mute_end_time", null)

    val isNotificationVibrator: Boolean
        get() = mPreference.getBoolean("notification_vibrator", false)

    fun putString(key: String, value: String) {
        mPreference.edit().putString(key, value).apply()
    }

    fun putInt(key: String, value: Int) {
        mPreference.edit().putInt(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        mPreference.edit().putLong(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        mPreference.edit().putBoolean(key, value).apply()
    }

    /**
     * Every value is stored as its toString text, so a number put here must be read back with
     * getString, since getInt on a string entry throws ClassCastException.
     */
    fun putValues(values: ContentValues) {
        val editor = mPreference.edit()
        for (vs in values.valueSet()) {
            editor.putString(vs.key, vs.value.toString())
        }
        editor.apply()
    }

    fun getString(key: String, defValue: String = ""): String? {
        return mPreference.getString(key, defValue)
    }

    fun getInt(key: String, defValue: Int = -1): Int {
        return mPreference.getInt(key, defValue)
    }

    /**
     * The default is an Int widened to Long, so the one-argument form returns -1L for a missing
     * key.
     */
    fun getLong(key: String, defValue: Int = -1): Long {
        return mPreference.getLong(key, defValue.toLong())
    }

    fun getBoolean(key: String, defValue: Boolean = false): Boolean {
        return mPreference.getBoolean(key, defValue)
    }

    fun getBoolean(s: String): Boolean {
        return getBoolean(s, false)
    }

    fun getInt(s: String): Int {
        return getInt(s, -1)
    }

    fun getLong(s: String): Long {
        return getLong(s, -1)
    }

    fun getString(s: String): String? {
        return getString(s, "")
    }

    companion object {

        private var sInstance: PreferencesUtils? = null

        val instance: PreferencesUtils
            get() {
                if (sInstance == null) {
                    synchronized(PreferencesUtils::class.java) {
                        // Checked again inside the lock so two threads racing on first access
                        // build only one instance.
                        if (sInstance == null) {
                            sInstance = PreferencesUtils(Utils.getApp())
                        }
                    }
                }
                return sInstance!!
            }
    }
}
