/*
 * Hosts a TurbolinksFragment built from the launching intent's extras, and reads those same extras
 * to decide whether back navigation should be hooked to go home.
 */
package im.tower.plus.android.ui.turbolinks

import android.os.Bundle
import android.support.v4.app.Fragment

import com.avos.avoscloud.AVAnalytics

import im.tower.plus.android.R
import im.tower.plus.lib.base.ui.app.BaseSwipeBackActivity

open class TurbolinksActivity : BaseSwipeBackActivity() {

    companion object {
        private val TAG = TurbolinksActivity::class.java.simpleName
    }

    /**
     * True when the intent flags the screen as home or carries a team id; enableHookBackToHome
     * returns it.
     */
    private var mIsHome = false

    override fun createFragment(): Fragment {
        return TurbolinksFragment.newInstance(intent.extras)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Extras are read and the theme is set before super.onCreate, so the theme is in place
        // before the base activity creates its views, and mIsHome is set before any base-class
        // code runs.
        if (intent != null && intent.extras != null) {
            val extras = intent.extras!!
            setTheme(R.style.AppTheme)

            val intentTeam = extras.getString(TurbolinksFragment.INTENT_TEAM_ID)
            // A team id alone is enough: with no INTENT_IS_HOME flag but a team id present, the
            // result is still true.
            mIsHome = extras.getBoolean(TurbolinksFragment.INTENT_IS_HOME, false)
                    || intentTeam != null
        }
        super.onCreate(savedInstanceState)
        AVAnalytics.trackAppOpened(intent)
    }

    override fun analyticsTag(): String {
        return TAG
    }

    override fun enableHookBackToHome(): Boolean {
        return mIsHome
    }
}
