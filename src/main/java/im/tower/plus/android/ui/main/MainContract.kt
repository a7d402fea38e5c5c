/*
 * MVP contract for the main screen. The presenter loads member data and the Gavatar bitmap and
 * handles logout, and the view shows loading states, renders the member, the bitmap and errors,
 * and returns to login.
 */
package im.tower.plus.android.ui.main

import android.graphics.Bitmap

import im.tower.plus.android.data.Member
import im.tower.plus.lib.base.ui.mvp.BasePresenter
import im.tower.plus.lib.base.ui.mvp.BaseView

class MainContract {

    interface Presenter : BasePresenter {
        fun loadData()
        fun loadGavatar(url: String)
        fun logout()
    }

    interface View : BaseView<Presenter> {
        fun showLoadingDialog()
        fun hideLoadingDialog()
        fun showProgress()
        fun updateView(member: Member)
        fun showErrorTips(errorCode: Int, errorMsg: String)
        fun updateGavatar(bitmap: Bitmap)
        fun gotoLogin()
    }
}
