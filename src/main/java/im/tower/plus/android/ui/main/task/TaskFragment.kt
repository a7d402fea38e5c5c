/*
 * Shows a to-do list in a RecyclerView inside a SwipeRefreshLayout and hands all loading to a
 * TaskPresenter. The arguments carry a page tag and a member id. onActivityCreated reads them and
 * passes them to the presenter before the first load. Drag sorting is enabled only when the list
 * is the "ME" list of the logged-in member. Adapter callbacks send clicks, completed-section
 * requests, paging and reordering to the presenter or the router, and presenter results return
 * through setData and showCompletedData into the adapter.
 */
package im.tower.plus.android.ui.main.task

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import im.tower.plus.android.R
import im.tower.plus.android.data.bean.TodoBean
import im.tower.plus.android.ui.main.task.darg.ItemTouchHelperCallback
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.Constants
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.ServiceRouter
import im.tower.plus.lib.base.ui.mvp.lce.TWMvpLceFragment
import kotlinx.android.synthetic.main.base_mvp_lce.*

/**
 * Todo 列表
 */
class TaskFragment : TWMvpLceFragment<SwipeRefreshLayout, List<Any>, TaskContract.View, TaskContract.Presenter>(), TaskContract.View {

    // The listener reads presenter and mPageTag when a callback fires, not when the adapter is
    // built, so it sees the values set later in onActivityCreated.
    private val adapter: TaskAdapter by lazy {
        TaskAdapter(object : TaskAdapter.ItemListener {
            override fun onItemClick(todo: TodoBean) {
                todo.projectId?.let { projectId ->
                    val url = String.format(Constants.URL.todoDetail, projectId, todo.id)
                    ActivityRouter.gotoTurbolinks(context, false, false, url)
                }
            }

            override fun onCompleteTitleClick() {
                // 加载完成数据
                presenter.loadCompletedData(mPageTag)
            }

            override fun onLoadMore(url: String) {
                presenter.loadMore(url)
            }

            // Receives the moved item's id, its box, and the ids of its new neighbours, and
            // forwards them to the presenter unchanged.
            override fun onSortCompleted(
                todoId: String,
                box: Int,
                prevTodoId: String,
                nextTodoId: String
            ) {
                presenter.sorts(todoId, box, prevTodoId, nextTodoId)
            }

        })
    }

    // 列表类型, ME 我的待办, ME_CREATE 我创建的
    private var mPageTag: String? = null
    // Stays null when no member id argument is given. If the logged-in member's id is also null,
    // the equality checks below still count this as the member's own list.
    private var mMemberId: String? = null

    override fun analyticsTag() = TAG

    override fun createPresenter(): TaskContract.Presenter = TaskPresenter()

    override fun loadData(pullToRefresh: Boolean) {
        presenter.loadData(pullToRefresh)
    }

    // The widget refresh runs on every delivery for the ME tag, even when data is null, because it
    // comes before the null return.
    override fun setData(data: List<Any>?) {
        if (PAGE_TAG_ME == mPageTag) {
            ServiceRouter.refreshTodoWidget(context) //更新 todo 小部件
        }
        if (data == null) return
        adapter.setList(data)
    }

    override fun showContent() {
        super.showContent()
        // Stops the pull-to-refresh spinner whenever content is shown, whether the load came from
        // a pull or from the first load.
        contentView.isRefreshing = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_mvp_lce, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        // With clipToPadding off, rows still draw inside the 60dp bottom padding, so the last row
        // can scroll clear of that area.
        recyclerView.clipToPadding = false
        recyclerView.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.dp60))
        contentView.setOnRefreshListener { loadData(true) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Falls back to PAGE_TAG_ME both when the arguments are missing and when the key is
        // absent.
        mPageTag = arguments?.getString(INTENT_PAGE_TAG, PAGE_TAG_ME) ?: PAGE_TAG_ME
        mMemberId = arguments?.getString(INTENT_MEMBER_ID)
        // Both values must reach the presenter before loadData below, so that the first request
        // already uses them.
        presenter.setTag(mPageTag)
        presenter.setMemberId(mMemberId)
        val currentMember = LoginUtils.getInstance().member

        // For example, a PAGE_TAG_ME_CREATE list, or another member's ME list, gets no touch
        // helper and cannot be reordered.
        if (PAGE_TAG_ME == mPageTag && currentMember?.id == mMemberId) {
            // 我的待办, 支持排序
            val callback = ItemTouchHelperCallback(adapter)
            val touchHelper = ItemTouchHelper(callback)
            touchHelper.attachToRecyclerView(recyclerView)
        }
        // Uses the same id comparison as above, but regardless of the page tag.
        adapter.isSelfTask = currentMember?.id == mMemberId
        loadData(false)
    }

    override fun scrollToHead() {
        super.scrollToHead()
        // The safe call skips scrolling when the view lookup yields null.
        recyclerView?.scrollToPosition(0)
    }

    override fun showCompletedData(list: List<Any>) {
        // Completed items are appended to the existing list, unlike setData, which replaces it.
        adapter.addCompletedList(list)
    }

    companion object {
        private val TAG = TaskFragment::class.java.simpleName
        const val INTENT_PAGE_TAG = "intentPageTag"
        const val INTENT_MEMBER_ID = "intentMemberId"
        const val PAGE_TAG_ME = "PAGE_TAG_ME"
        const val PAGE_TAG_ME_CREATE = "PAGE_TAG_ME_CREATE"

        /**
         * Stores both values under the keys that onActivityCreated reads back.
         */
        fun newInstance(page: String, memberId: String): TaskFragment {
            val args = Bundle()
            args.putString(INTENT_PAGE_TAG, page)
            args.putString(INTENT_MEMBER_ID, memberId)
            return TaskFragment.newInstance(args)
        }

        private fun newInstance(args: Bundle): TaskFragment {
            val fragment = TaskFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
