/*
 * Shows the user's projects as a pull-to-refresh list and leaves fetching to ProjectPresenter,
 * which calls back setData or showError. onViewCreated sets up the recycler and the swipe
 * listener. onActivityCreated starts the first load with pullToRefresh false. setData fills the
 * lazy adapter and calls showContent, which also stops the swipe spinner. Tapping a row opens its
 * detail URL in a turbolinks screen, and the options menu offers a new-project action that a
 * delayed quick-start prompt points at.
 */
package im.tower.plus.android.ui.main.project

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import im.tower.plus.android.R
import im.tower.plus.android.data.Project
import im.tower.plus.android.data.bean.Projects
import im.tower.plus.android.ui.quickstart.QuickStart
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.Constants
import im.tower.plus.lib.base.ui.mvp.lce.TWMvpLceFragment
import im.tower.plus.lib.base.ui.widget.ItemDecoration
import kotlinx.android.synthetic.main.base_mvp_lce.*

class ProjectFragment: TWMvpLceFragment<SwipeRefreshLayout, Projects, ProjectContract.View, ProjectContract.Presenter>(), ProjectContract.View {
    // Bound to the main looper, so the quick-start prompt posted from onPrepareOptionsMenu runs on
    // the UI thread.
    private val mHandler = Handler(Looper.getMainLooper())
    // Lazy, so one adapter is built on first use in onViewCreated and kept for the fragment's
    // lifetime, even if its view is recreated.
    private val adapter by lazy {
        ProjectAdapter(object : ProjectAdapter.ItemListener {
            override fun onItemClick(project: Project?) {
                // A null item does nothing: no navigation happens.
                if (project == null) {
                    return
                }

                // The project id fills the format placeholder in Constants.URL.projectDetail, and
                // the two false flags are passed through to the router as they are.
                val url = String.format(Constants.URL.projectDetail, project.id)
                ActivityRouter.gotoTurbolinks(context, false, false, url)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_mvp_lce, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(ItemDecoration(context, ItemDecoration.VERTICAL))
        recyclerView.adapter = adapter

        // A swipe reloads with pullToRefresh true, so the presenter leaves the content on screen
        // and only the swipe spinner shows until showContent clears it.
        contentView.setOnRefreshListener { loadData(true) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The first load passes false, so the presenter switches to the full loading view.
        loadData(false)
    }

    override fun createPresenter(): ProjectContract.Presenter = ProjectPresenter()

    override fun loadData(pullToRefresh: Boolean) = presenter.loadData(pullToRefresh)

    override fun setData(data: Projects?) {
        // Null data returns early, so the current list and any loading or refresh state stay as
        // they are.
        data ?: return
        adapter.setData(data)
        showContent()
    }

    override fun showContent() {
        super.showContent()
        // Clearing the spinner here covers both the first load and a swipe refresh, because both
        // reach content through this method.
        contentView.isRefreshing = false
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.add_project, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_new_project -> {
                ActivityRouter.gotoNewProject(context)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // 引导用户添加项目
        mHandler.postDelayed( {
            QuickStart.showAddProjectPrompt(activity, activity?.findViewById(R.id.action_new_project))
        }, 100)
    }

    override fun scrollToHead() {
        // Does nothing when the recycler view does not exist yet or has been destroyed.
        recyclerView?.scrollToPosition(0)
    }

    override fun analyticsTag(): String = TAG
    override fun forceGAnalyticsData(): Boolean = true

    companion object {
        private const val TAG = "项目"

        fun newInstance(): ProjectFragment {
            val fragment = ProjectFragment()
            // Arguments are always set, even though they are empty.
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
