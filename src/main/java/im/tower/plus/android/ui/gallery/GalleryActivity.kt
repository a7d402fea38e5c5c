/*
 * Hosts a GalleryFragment built from the launching intent's extras and hides the system UI on
 * creation, then hides it again in sticky form whenever the window regains focus.
 */
package im.tower.plus.android.ui.gallery

import android.os.Bundle
import android.support.v4.app.Fragment

import im.tower.plus.lib.base.ui.app.BaseActivity

class GalleryActivity : BaseActivity() {
    companion object {
        private val TAG = GalleryActivity::class.java.simpleName
    }

    override fun createFragment(): Fragment {
        return GalleryFragment.newInstance(intent.extras)
    }

    override fun analyticsTag(): String {
        return TAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemUI()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUISticky()
        }
    }
}
