/*
 * Pairs the login view and presenter: the presenter logs in by WeChat code or by email, password
 * and captcha, and the view shows pages, dialogs or error tips.
 */
package im.tower.plus.android.ui.login

import im.tower.plus.lib.base.ui.mvp.BasePresenter
import im.tower.plus.lib.base.ui.mvp.BaseView

class LoginContract {

    interface View : BaseView<Presenter> {

        fun showWechatLogin(token: String)

        fun showLoginPage()

        fun show2FAPage()

        fun gotoLaunchpad()

        fun showLoadingDialog()

        fun hideLoadingDialog()

        fun showErrorTips()

    }

    interface Presenter : BasePresenter {

        fun loginByWechat(code: String)

        fun login(email: String, password: String, captcha: String)
    }
}
