/*
 * Hosts a MemberFragment, built from the launching intent's extras, in a swipe-back activity that
 * reports an empty analytics tag.
 */
package im.tower.plus.android.ui.member

import android.support.v4.app.Fragment
import im.tower.plus.lib.base.ui.app.BaseSwipeBackActivity

class MemberActivity : BaseSwipeBackActivity() {
    override fun createFragment(): Fragment {
        return MemberFragment.newInstance(intent.extras)
    }

    override fun analyticsTag(): String {
        return ""
    }
}
