/*
 * Declares the presenter and list-view pair for the More screen: the presenter loads data and logs
 * out, and the view refreshes, shows loading and navigates to login.
 */
package im.tower.plus.android.ui.main.more

import im.tower.plus.android.data.MoreItem
import im.tower.plus.lib.base.ui.mvp.BaseListView
import im.tower.plus.lib.base.ui.mvp.BasePresenter

class MoreContract {
    interface Presenter : BasePresenter{
        fun loadData()
        fun logout()
    }
    interface View : BaseListView<MoreItem, Presenter>{
        fun updateView()
        fun gotoLogin()
        fun showLoadingDialog()
        fun hideLoadingDialog()
    }
}
