/*
 * Swipe-back screen that hosts a new EditProjectFragment and reports its own simple class name as
 * its analytics tag.
 */
package im.tower.plus.android.ui.edit

import android.support.v4.app.Fragment

import im.tower.plus.lib.base.ui.app.BaseSwipeBackActivity

class EditActivity : BaseSwipeBackActivity() {
    companion object {
        private val TAG = EditActivity::class.java.simpleName
    }

    override fun createFragment(): Fragment {
        return EditProjectFragment.newInstance()
    }

    override fun analyticsTag(): String = TAG
}
