/*
 * Hosts the download list screen: the swipe-back base activity takes its fragment from
 * createFragment and its analytics tag from the class's simple name.
 */
package im.tower.plus.android.ui.download

import android.support.v4.app.Fragment

import im.tower.plus.lib.base.ui.app.BaseSwipeBackActivity

class DownloadListActivity : BaseSwipeBackActivity() {

    override fun createFragment(): Fragment {
        return DownloadListFragment.newInstance()
    }

    companion object {
        private val TAG = DownloadListActivity::class.java.simpleName
    }

    override fun analyticsTag(): String {
        return TAG
    }

}
