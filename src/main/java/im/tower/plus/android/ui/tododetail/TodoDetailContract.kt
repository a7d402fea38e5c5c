package im.tower.plus.android.ui.tododetail

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.hannesdorfmann.mosby3.mvp.lce.MvpLceView

import im.tower.plus.android.data.Comment
import im.tower.plus.android.data.Member
import im.tower.plus.android.data.bean.MultiTypeItems

interface TodoDetailContract {

    interface View : MvpLceView<MultiTypeItems> {
        fun addComment(comment: Comment)
        fun showSelectMemberDialog(memberList: List<Member>)
        fun showAtMemberDialog(memberList: List<Member>)
    }

    abstract class Presenter : MvpBasePresenter<View>() {
        /**
         * pullToRefresh follows MvpLceView's convention for the loading state.
         */
        abstract fun loadData(pullToRefresh: Boolean, todoId: String?)
        abstract fun todoCompletion(isCompleted: Boolean, todoId: String?)
        abstract fun todoDue(due: String, todoId: String?)
        abstract fun loadProjectMembers()
        abstract fun loadTeamMembers()
        abstract fun todoAssignment(memberId: String, todoId: String?)
        abstract fun todoDesc(desc: String, todoId: String?)
        abstract fun todoComment(comment: List<Any>, todoId: String?)

    }
}
