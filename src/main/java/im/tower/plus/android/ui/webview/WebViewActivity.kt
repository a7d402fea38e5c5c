/*
 * Hosts a WebViewFragment, handing the launching intent's extras straight to it as arguments, and
 * reports its simple class name as the analytics tag.
 */
package im.tower.plus.android.ui.webview

import android.support.v4.app.Fragment

import im.tower.plus.lib.base.ui.app.BaseActivity

class WebViewActivity : BaseActivity() {
    companion object {
        private val TAG = WebViewActivity::class.java.simpleName
    }

    override fun createFragment(): Fragment {
        return WebViewFragment.newInstance(this.intent.extras)
    }

    override fun analyticsTag(): String {
        return TAG
    }

}
