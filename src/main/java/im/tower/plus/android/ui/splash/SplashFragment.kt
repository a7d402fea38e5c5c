/*
 * Routes the user at launch. Once the host activity exists, it waits briefly on the main thread,
 * picks a destination from login state and the selected team, then finishes the splash activity
 * with a fade.
 */
package im.tower.plus.android.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import im.tower.plus.android.R
import im.tower.plus.android.ui.login.LoginActivity
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.lib.base.ui.app.BaseFragment

class SplashFragment : BaseFragment() {
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// Routing runs 10 ms later, outside this callback, so doOnCreated first checks context in
		// case the fragment has been detached by then.
		Handler(Looper.getMainLooper()).postDelayed({ this.doOnCreated() }, 10)
	}

	private fun doOnCreated() {
		if (this.context == null)
			return

		if (LoginUtils.getInstance().isLogin()) {
			val selectedTeam = LoginUtils.getInstance().selectedTeam
			if (selectedTeam != null) {
				// Teams flagged isPlus go to gotoTurbolinks and the rest to gotoMain; with no
				// selected team the user goes to the launchpad.
				if (selectedTeam.isPlus) {
					ActivityRouter.gotoTurbolinks(context, false, selectedTeam)
				} else {
					ActivityRouter.gotoMain(context, false, selectedTeam, false)
				}
			} else {
				ActivityRouter.gotoLaunchpad(context)
			}
		} else {
			this.startActivity(Intent(this.context, LoginActivity::class.java))
		}

		this.activity?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
		this.activity?.finish()
	}

	override fun analyticsTag(): String {
		return TAG
	}

	override fun bindView(): Int {
		return R.layout.base_activity
	}

	companion object {
		private val TAG = SplashFragment::class.java.simpleName

		fun newInstance(): SplashFragment {

			val args = Bundle()

			val fragment = SplashFragment()
			fragment.arguments = args
			return fragment
		}
	}
}
