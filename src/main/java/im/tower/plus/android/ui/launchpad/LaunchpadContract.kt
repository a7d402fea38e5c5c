package im.tower.plus.android.ui.launchpad

import im.tower.plus.android.data.User
import im.tower.plus.lib.base.ui.mvp.BasePresenter

/**
 * MVP contract for the team picker. The presenter loads the user and their teams and logs out;
 * the view greets the user, lists the teams and can send the user to login. The presenter hands
 * itself over through setPresenter when it is built.
 */
class LaunchpadContract {

    interface Presenter : BasePresenter {
        fun loadTeamData()
        fun logout()
    }

    interface View {
        fun setPresenter(presenter: Presenter)
        fun showProgress()
        /**
         * Takes the team list as the merged user/team stream delivers it, items of any type;
         * only the Team items are listed.
         */
        fun showTeams(teams: List<*>)
        fun showHiText(user: User)
        fun showErrorTips(code: Int)
        fun showLoadingDialog()
        fun hideLoadingDialog()
        fun gotoLogin()
    }
}
