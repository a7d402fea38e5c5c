package im.tower.plus.android.ui.tododetail

import com.blankj.utilcode.util.StringUtils
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter.ViewAction
import im.tower.plus.android.data.Comment
import im.tower.plus.android.data.Member
import im.tower.plus.android.data.Project
import im.tower.plus.android.data.Todo
import im.tower.plus.android.data.bean.Members
import im.tower.plus.android.data.bean.MultiTypeItems
import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.data.v1.CommentBean
import im.tower.plus.android.data.v1.TodoAssignmentBean
import im.tower.plus.android.data.v1.TodoDescBean
import im.tower.plus.android.data.v1.TodoDueBean
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.RxUtils
import im.tower.plus.android.widget.MentionEditText
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class TodoDetailPresenter : TodoDetailContract.Presenter() {

    /**
     * Holds every subscription started here so that destroy can dispose of them together.
     */
    private val mDisposables = CompositeDisposable()

    private var project: Project? = null
    /**
     * Null until loadTeamMembers has delivered a list.
     */
    private var mTeamMember: List<Member>? = null


    override fun loadData(pullToRefresh: Boolean, todoId: String?) {
        // With an empty or null id nothing is fetched and the view goes straight to its error
        // state.
        if (StringUtils.isEmpty(todoId)) {
            ifViewAttached(ViewAction { view -> view.showError(null, pullToRefresh) })
            return
        }
        ifViewAttached(ViewAction { view -> view.showLoading(pullToRefresh) })

        val o = TowerRepositoryImpl.getInstance().getTodoDetail(todoId)
                .map(object : RxUtils.TodoDetailFunction() {
                    @Throws(Exception::class)
                    override fun apply(todo: Todo): MultiTypeItems {
                        // Runs on the io scheduler, so project is written off the main thread
                        // before the items reach the view.
                        project = todo.project
                        return super.apply(todo)
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : RxUtils.TowerObserver2<MultiTypeItems>() {

                    override fun onNext(items: MultiTypeItems) {
                        super.onNext(items)
                        ifViewAttached(ViewAction<TodoDetailContract.View> { view ->
                            view.showContent()
                            view.setData(items)
                        })
                    }

                    override fun onError2(e: Throwable?) {
                        // The error is not passed on; the view only gets a null error and the
                        // refresh flag.
                        ifViewAttached(ViewAction<TodoDetailContract.View> { view -> view.showError(null, pullToRefresh) })
                    }

                })
        mDisposables.add(o)
    }

    override fun loadProjectMembers() {
        // Uses the project captured by loadData, so this relies on loadData having finished first.
        loadMembers(TowerRepositoryImpl.getInstance().getProjectMembersBatch(project?.id)) { view, members ->
            view.showSelectMemberDialog(members)
        }
    }


    override fun loadTeamMembers() {
        loadMembers(TowerRepositoryImpl.getInstance().getTeamMembersBatch(LoginUtils.getInstance().selectedTeam?.id)) { view, members ->
            // Kept for todoComment, which turns each mention into this member's link.
            mTeamMember = members
            view.showAtMemberDialog(members)
        }
    }

    /**
     * Shared pipeline for both member pickers: runs the request on io, delivers on the main thread
     * and passes the member list to the given callback only while a view is attached.
     */
    private fun loadMembers(observable: Observable<Members>, show: (TodoDetailContract.View, List<Member>) -> Unit) {
        val o = observable
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : RxUtils.TowerObserver2<Members>() {
                    override fun onNext(t: Members) {
                        ifViewAttached(ViewAction<TodoDetailContract.View> { view -> show(view, t.members) })
                    }

                    override fun onError2(e: Throwable?) {
                    }
                })
        mDisposables.add(o)
    }


    override fun todoCompletion(completion: Boolean, todoId: String?) {
        var observable: Observable<Todo>
        if (completion) {
            observable = TowerRepositoryImpl.getInstance().closeTodo(todoId)
        } else {
            observable = TowerRepositoryImpl.getInstance().reopenTodo(todoId)
        }
        executor(observable)
    }


    override fun todoAssignment(memberId: String, todoId: String?) {
        val bean = TodoAssignmentBean(memberId)
        val observable = TowerRepositoryImpl.getInstance().patchTodoAssignment(todoId, bean)
        executor(observable)
    }

    override fun todoDue(due: String, todoId: String?) {
        val bean = TodoDueBean(due)
        val observable = TowerRepositoryImpl.getInstance().patchTodoDue(todoId, bean)
        executor(observable)
    }

    override fun todoDesc(desc: String, todoId: String?) {
        val bean = TodoDescBean(desc)
        val observable = TowerRepositoryImpl.getInstance().patchTodoDesc(todoId, bean)
        executor(observable)
    }

    /**
     * Joins the pieces off the main thread, posts the result as one comment, and on success adds
     * the returned comment to the view.
     */
    override fun todoComment(comment: List<Any>, todoId: String?) {
        val o = Observable.just(comment)
                .map { objects ->
                    // Plain text is kept as is, mentions become member links
                    val builder = StringBuilder()
                    for (`object` in objects) {
                        if (`object` is String) {
                            builder.append(`object`)
                        } else if (`object` is MentionEditText.Mention) {
                            val mention = `object`
                            // Drops the leading character of the mention text, so "@alice" is
                            // matched as "alice".
                            val nickName = mention.text.substring(1)
                            // When mTeamMember is still null, the mention adds nothing to the
                            // text.
                            if (mTeamMember != null) {
                                for (member in mTeamMember!!) {
                                    if (member.nickname == nickName) {
                                        // For member id 42 and nickname alice this appends <a
                                        // href="/members/42" data-mention="true">@alice</a>
                                        // followed by a space.
                                        builder.append("<a href=\"/members/")
                                                .append(member.id)
                                                .append("\" data-mention=\"true\">")
                                                .append("@")
                                                .append(nickName)
                                                .append("</a> ")
                                    }
                                }
                            }
                        }
                    }
                    builder.toString()
                }
                .flatMap { s -> TowerRepositoryImpl.getInstance().postTodoComment(todoId, CommentBean(s)) }
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : RxUtils.TowerObserver2<Comment>() {
                    override fun onNext(t: Comment) {
                        ifViewAttached(ViewAction { view -> view.addComment(t) })
                    }

                    override fun onError2(e: Throwable?) {

                    }

                })
        mDisposables.add(o)
    }

    /**
     * Clearing disposes of pending requests, so their callbacks no longer reach the view after the
     * presenter is destroyed.
     */
    override fun destroy() {
        super.destroy()
        mDisposables.clear()
    }

    private fun executor(observable: Observable<Todo>) {
        val o = observable
                .map(object : RxUtils.TodoDetailFunction() {})
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : RxUtils.TowerObserver2<MultiTypeItems>() {
                    override fun onNext(t: MultiTypeItems) {
                        super.onNext(t)
                        ifViewAttached(ViewAction<TodoDetailContract.View> { view ->
                            view.showContent()
                            view.setData(t)
                        })
                    }

                    override fun onError2(e: Throwable?) {
                        // Always passes false for pullToRefresh, because these edits are not
                        // started by a pull-to-refresh.
                        ifViewAttached(ViewAction<TodoDetailContract.View> { view -> view.showError(null, false) })
                    }
                })
        mDisposables.add(o)
    }


}
