/*
 * Generic list screen on top of BaseFragment: it inflates base_fragment_list, finds the recycler,
 * progress, empty and swipe-refresh views, and installs the adapter from createAdapter. The
 * BaseListView calls switch between list, progress and error states by toggling visibility.
 * Pull-to-refresh is enabled only while a list is shown, and subclasses react through onRefresh
 * and onRetry.
 */
package im.tower.plus.lib.base.ui.app

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import im.tower.plus.lib.base.ui.R
import im.tower.plus.lib.base.ui.mvp.BaseListView
import im.tower.plus.lib.base.ui.mvp.BasePresenter
import im.tower.plus.lib.base.ui.widget.EmptyView
import im.tower.plus.lib.base.ui.widget.ItemDecoration
import im.tower.plus.lib.base.ui.widget.ProgressView

abstract class BaseListFragment<T, P : BasePresenter, V : BaseRecyclerViewHolder> : BaseFragment(), BaseListView<T, P> {

    protected var mAdapter: BaseRecyclerAdapter<V, T>? = null
    var mEmptyView: EmptyView? = null
    var mProgressView: ProgressView? = null
    var mRecyclerView: RecyclerView? = null
    var mRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Kept as one field so the empty view's retry button always routes to onRetry.
     */
    private val mOnRetryClick = View.OnClickListener { onRetry() }

    override fun bindView(): Int {
        return R.layout.base_fragment_list
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecyclerView = view.findViewById(R.id.list)
        mProgressView = view.findViewById(R.id.progress_view)
        mEmptyView = view.findViewById(R.id.empty_view)
        mRefreshLayout = view.findViewById(R.id.swipe_refresh)

        mRecyclerView?.layoutManager = LinearLayoutManager(context)
        mRecyclerView?.addItemDecoration(ItemDecoration(context, ItemDecoration.VERTICAL))

        // Refresh stays off until the first showList, so a pull cannot start before any data has
        // arrived.
        mRefreshLayout?.isEnabled = false
        mRefreshLayout?.setOnRefreshListener { onRefresh() }

        mEmptyView?.setOnRetryClickListener(mOnRetryClick)

        // Created only after the views are bound, so the adapter attaches to the list just found.
        mAdapter = createAdapter()
        mRecyclerView?.adapter = mAdapter
    }

    protected open fun onRefresh() {

    }

    protected open fun onRetry() {

    }

    protected abstract fun createAdapter(): BaseRecyclerAdapter<V, T>

    override fun showList(list: List<T>) {
        mEmptyView?.visibility = View.GONE
        mProgressView?.visibility = View.GONE
        mRecyclerView?.visibility = View.VISIBLE
        mRefreshLayout?.isEnabled = true
        mRefreshLayout?.isRefreshing = false

        mAdapter?.setList(list)
    }

    override fun showProgress() {
        mEmptyView?.visibility = View.GONE
        mProgressView?.visibility = View.VISIBLE
        mRecyclerView?.visibility = View.GONE
        mRefreshLayout?.isEnabled = false
        mRefreshLayout?.isRefreshing = false
    }

    override fun showErrorTips(errorCode: Int, errorMsg: String) {
        // Stopped first so the spinner ends even when the error is then ignored.
        mRefreshLayout?.isRefreshing = false
        // Rows already shown are kept: a failed refresh with 20 items leaves those 20 visible and
        // shows no error.
        if (mAdapter != null && mAdapter!!.itemCount > 0) {
            return
        }

        mEmptyView?.visibility = View.VISIBLE
        mProgressView?.visibility = View.GONE
        mRecyclerView?.visibility = View.GONE
        mRefreshLayout?.isEnabled = false

        mEmptyView?.showErrorByResponseCode(errorCode, errorMsg)
    }
}
