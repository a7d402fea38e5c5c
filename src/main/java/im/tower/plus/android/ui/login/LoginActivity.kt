/*
 * Hosts LoginFragment as the screen content, tags analytics with the class's simple name and
 * returns true for the base activity's back-to-home hook.
 */
package im.tower.plus.android.ui.login

import android.support.v4.app.Fragment

import im.tower.plus.lib.base.ui.app.BaseActivity

class LoginActivity : BaseActivity() {

    override fun createFragment(): Fragment {
        return LoginFragment.newInstance()
    }

    override fun analyticsTag(): String {
        return TAG
    }

    override fun enableHookBackToHome(): Boolean {
        return true
    }

    companion object {
        private val TAG = LoginActivity::class.java.simpleName
    }
}
