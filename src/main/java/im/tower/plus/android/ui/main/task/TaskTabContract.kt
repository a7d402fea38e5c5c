/*
 * Defines the task tab's view contract (progress, error code and message, per-member update) and a
 * presenter with one loadData call.
 */
package im.tower.plus.android.ui.main.task

import im.tower.plus.lib.base.ui.mvp.BasePresenter
import im.tower.plus.lib.base.ui.mvp.BaseView

class TaskTabContract {

    interface View : BaseView<Presenter> {

        fun showProgress()

        fun showErrorTips(errorCode: Int, errorMsg: String)

        fun updateView(memberId: String)
    }

    interface Presenter : BasePresenter {

        fun loadData()
    }
}
