/*
 * Builds the settings screen from R.xml.setting. It keeps the two mute-period time preferences
 * visible only while the mute-time mode preference is on. Visibility is first taken from the
 * stored flag in PreferencesUtils. After that, the change listener on the mode preference updates
 * it each time the value changes.
 */
package im.tower.plus.android.ui.setting

import android.os.Bundle
import android.support.v7.preference.Preference
import im.tower.plus.android.R
import im.tower.plus.lib.base.ui.app.BasePreferenceFragment
import im.tower.plus.lib.util.PreferencesUtils

class SettingFragment : BasePreferenceFragment() {

    /**
     * Held as fields so the change listener can toggle them later. They are nullable because they
     * are assigned only in onCreatePreferencesFix.
     */
    private var mNotificationMuteStart: Preference? = null
    private var mNotificationMuteEnd: Preference? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // 为home键添加监听返回事件
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.setting, rootKey)
        mNotificationMuteStart = findPreference("notification_mute_start_time")
        mNotificationMuteEnd = findPreference("notification_mute_end_time")
        val notificationMuteTimeMode = findPreference("notification_mute_time_mode")
        notificationMuteTimeMode.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val show = newValue is Boolean && newValue
                    mNotificationMuteEnd?.isVisible = show
                    mNotificationMuteStart?.isVisible = show
                    // Returning true accepts the change, so the preference stores the new value.
                    true
                }
        // The listener fires only on changes, so the starting visibility must come from the stored
        // mode flag.
        val pref = PreferencesUtils.instance
        val isOn = pref.isNotificationMuteTimeMode
        mNotificationMuteEnd?.isVisible = isOn
        mNotificationMuteStart?.isVisible = isOn
    }

    companion object {

        fun newInstance(): SettingFragment {
            // The fragment takes no arguments, so the bundle is left empty.
            val args = Bundle()
            val fragment = SettingFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
