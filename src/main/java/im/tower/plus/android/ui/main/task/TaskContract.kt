/*
 * Defines the view and presenter pair for a to-do list screen: the view shows item lists and
 * completed items, while the presenter loads, filters, pages and reorders them.
 */
package im.tower.plus.android.ui.main.task

import com.hannesdorfmann.mosby3.mvp.lce.MvpLceView
import im.tower.plus.lib.base.ui.mvp.lce.MvpLcePresenter

class TaskContract {
    interface View : MvpLceView<List<Any>> {
        fun showCompletedData(list: List<Any>)
    }

    interface Presenter : MvpLcePresenter<View> {
        fun loadCompletedData(tag: String?)

        fun setTag(tag: String?)

        fun setMemberId(memberId: String?)

        fun loadMore(url: String)

        fun sorts(todoId: String, box: Int, prevTodoId: String, nextTodoId: String)
    }
}
