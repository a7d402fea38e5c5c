/*
 * Hosts a PDFFragment built from the intent extras in a swipe-back activity, and also accepts VIEW
 * intents carrying a file Uri.
 */
package im.tower.plus.android.ui.pdf

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import im.tower.plus.lib.base.ui.app.BaseSwipeBackActivity

class PDFActivity : BaseSwipeBackActivity() {

    companion object {
        private val TAG = PDFActivity::class.java.simpleName
    }

    override fun createFragment(): Fragment {
        return PDFFragment.newInstance(intent.extras)
    }

    override fun addInitFragment(savedInstanceState: Bundle?) {
        // This must run before super.addInitFragment, because the fragment is built from the
        // extras. For a VIEW intent, copying the data Uri into the extras lets PDFFragment read it
        // as its content Uri.
        intent?.let {
            if (Intent.ACTION_VIEW == it.action) {
                it.putExtra(PDFFragment.INTENT_FILE_PATH, it.data)
            }
        }
        super.addInitFragment(savedInstanceState)
    }

    override fun analyticsTag(): String {
        return TAG
    }
}
