package im.tower.plus.android.ui.launchpad

import android.support.v4.app.Fragment

import im.tower.plus.lib.base.ui.app.BaseActivity

/**
 * Team picker shown after login and when switching teams. The launch extras, such as
 * "intentNotificationSource", become the fragment's arguments.
 */
class LaunchpadActivity : BaseActivity() {

    override fun createFragment(): Fragment {
        return LaunchpadFragment.newInstance(intent.extras)
    }

    override fun analyticsTag(): String {
        return TAG
    }

    companion object {
        private val TAG = LaunchpadActivity::class.java.simpleName
    }
}
