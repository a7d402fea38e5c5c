package im.tower.plus.android.ui.main.task

import android.text.TextUtils
import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.data.v1.ProfileDisplayBean
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.RxUtils
import im.tower.plus.android.util.rx.TodoList2TodoBeanListFunction
import im.tower.plus.android.util.rx.TodoList2TodoBeanWithBoxListFunction
import im.tower.plus.lib.base.ui.mvp.lce.TWMvpLcePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TaskPresenter : TWMvpLcePresenter<TaskContract.View>(), TaskContract.Presenter {
    private var mPageTag: String? = null
    private var mMemberId: String? = null
    /**
     * Set once the completed list has been delivered, and it blocks later loadCompletedData calls.
     * Only loadData clears it.
     */
    private var isCompletedDataLoaded = false
    private var isCompletedDataLoading = false
    private var isLoadingMore = false

    override fun setTag(tag: String?) {
        mPageTag = tag
    }

    override fun setMemberId(memberId: String?) {
        mMemberId = memberId
    }

    override fun loadData(pullToRefresh: Boolean) {
        // Until setTag gives a non-empty tag, nothing happens, not even the loading indicator.
        if(TextUtils.isEmpty(mPageTag)) return
        ifViewAttached {
            // Loading is shown only for a non-refresh load. On pull-to-refresh the current content
            // stays, and showError receives the same flag.
            if (!pullToRefresh) {
                it.showLoading(pullToRefresh)
            }
        }

        val currentMember = LoginUtils.getInstance().member
        val isMe = TaskFragment.PAGE_TAG_ME == mPageTag
        val observable = if (isMe) {
            TowerRepositoryImpl.getInstance()
                    .getAssignedUncompletedTodos(mMemberId)
                    .map(TodoList2TodoBeanWithBoxListFunction(true, currentMember?.getId() == mMemberId))

        } else {
            TowerRepositoryImpl.getInstance()
                    .getCreatedUncompletedTodos(mMemberId)
                    .map(TodoList2TodoBeanListFunction(true, currentMember?.getId() == mMemberId))
        }

        // Clearing disposes earlier requests, so their callbacks never run. The flags are then
        // reset, because a disposed completed or paging request would otherwise leave its loading
        // flag true and block every later call.
        mDisposables.clear()
        isCompletedDataLoaded = false
        isCompletedDataLoading = false
        isLoadingMore = false

        val disposable = observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : RxUtils.TowerObserver2<List<*>>() {
                    override fun onNext(todos: List<*>) {
                        val list = ArrayList<Any>()
                        // Null entries are dropped so the view gets a List<Any>.
                        list.addAll(todos.filterNotNull())
                        ifViewAttached {
                            it.setData(list)
                            it.showContent()
                        }
                    }

                    override fun onError2(e: Throwable) {
                        ifViewAttached {
                            it.showError(e, pullToRefresh)
                        }
                    }
                })

        mDisposables.add(disposable)
    }

    override fun loadCompletedData(tag: String?) {
        if (TextUtils.isEmpty(mPageTag)) return
        // The completed list loads at most once per loadData, and the tag argument is not read.
        if (isCompletedDataLoaded ) return
        if (isCompletedDataLoading) return

        isCompletedDataLoading = true

        val observable = if (TaskFragment.PAGE_TAG_ME == mPageTag) {
            TowerRepositoryImpl.getInstance()
                    .getAssignedCompletedTodos(mMemberId)
                    .map(TodoList2TodoBeanListFunction())
        } else {
            TowerRepositoryImpl.getInstance()
                    .getCreatedCompletedTodos(mMemberId)
                    .map(TodoList2TodoBeanListFunction())
        }

        val disposable = observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : RxUtils.TowerObserver2<List<*>>() {
                    override fun onNext(t: List<*>) {
                        val list = ArrayList<Any>()
                        list.addAll(t.filterNotNull())
                        ifViewAttached {
                            it.showCompletedData(list)
                        }
                        // Only success sets Loaded. After an error Loaded stays false and Loading
                        // is cleared, so a later call retries.
                        isCompletedDataLoaded = true
                        isCompletedDataLoading = false
                    }

                    override fun onError2(e: Throwable?) {
                        isCompletedDataLoading = false
                    }
                })

        mDisposables.add(disposable)
    }

    override fun loadMore(url: String) {
        // Only one page request runs at a time, and the url goes to the repository unchanged.
        if (isLoadingMore) return
        isLoadingMore = true

        val disposable = TowerRepositoryImpl.getInstance()
                .getTodosByUrl(url)
                .map(TodoList2TodoBeanListFunction())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : RxUtils.TowerObserver2<List<*>>() {
                    override fun onNext(t: List<*>) {
                        val list = ArrayList<Any>()
                        list.addAll(t.filterNotNull())
                        ifViewAttached {
                            // Extra pages reach the view through showCompletedData, the same
                            // method that shows the completed list.
                            it.showCompletedData(list)
                        }
                        isLoadingMore = false
                    }

                    override fun onError2(e: Throwable?) {
                        isLoadingMore = false
                    }
                })

        mDisposables.add(disposable)
    }

    override fun sorts(todoId: String, box: Int, prevTodoId: String, nextTodoId: String) {
        // 参数
        val bean = ProfileDisplayBean(box, prevTodoId, nextTodoId)

        // request
        val disposable = TowerRepositoryImpl.getInstance()
                .memberTodosSort(todoId, bean)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribe({
                    // success
                },
                        {
                            // error
                        })
        // remember to add to mDisposables
        mDisposables.add(disposable)
    }

    companion object {
        private val TAG = TaskPresenter::class.java.simpleName
    }
}
