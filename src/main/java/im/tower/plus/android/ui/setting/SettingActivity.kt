/*
 * Hosts SettingFragment in a swipe-back activity and reports the activity's simple class name as
 * its analytics tag.
 */
package im.tower.plus.android.ui.setting

import android.support.v4.app.Fragment
import im.tower.plus.lib.base.ui.app.BaseSwipeBackActivity

class SettingActivity : BaseSwipeBackActivity() {

    override fun createFragment(): Fragment {
        return SettingFragment.newInstance()
    }

    override fun analyticsTag(): String {
        return TAG
    }

    companion object {
        private val TAG = SettingActivity::class.java.simpleName
    }
}
