/*
 * Launch screen that supplies a SplashFragment from createFragment and reports its class simple
 * name as the analytics tag, with no startup work of its own.
 */
package im.tower.plus.android.ui.splash

import android.os.Bundle
import android.support.v4.app.Fragment

import im.tower.plus.lib.base.ui.app.BaseActivity

class SplashActivity : BaseActivity() {
	override fun createFragment(): Fragment {
		return SplashFragment.newInstance()
	}

	override fun analyticsTag(): String {
		return TAG
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
	}

	companion object {
		private val TAG = SplashActivity::class.java.simpleName
	}
}
