/*
 * Runs the Notifications tab as the LCE view of NotificationPresenter. loadData asks the presenter
 * for a first page, which returns through setData. The adapter's loading row triggers loadMore,
 * and its result returns through addData or showLoadMoreError. mNotifications, mNextUrl and
 * mLoadingMore are the shared paging state: each page is merged and sorted, its next link is
 * stored, and showList rebuilds the adapter's list from them. Read results come back through
 * onNotificationRead and onAllNotificationsRead, which swap in read copies, redraw the list and
 * call ServiceRouter.checkNotification.
 */
package im.tower.plus.android.ui.main.notification

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import im.tower.plus.android.R
import im.tower.plus.android.data.Notification
import im.tower.plus.android.data.bean.Paginate
import im.tower.plus.android.ui.quickstart.QuickStart
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.CommonUtils
import im.tower.plus.android.util.Constants
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.ServiceRouter
import im.tower.plus.lib.base.ui.mvp.lce.TWMvpLceFragment
import im.tower.plus.lib.base.ui.widget.ItemDecoration

import kotlinx.android.synthetic.main.base_mvp_lce.*

/**
 * The Notifications tab: the selected team's notifications, newest first, a page at a time
 * (links.next loads when the end of the list is reached). Tapping one marks it read and opens its
 * page; the menu marks them all read, searches and switches team. Each read refreshes the unread
 * counts behind the tab's badge.
 */
class NotificationFragment : TWMvpLceFragment<SwipeRefreshLayout, Paginate<Notification>, NotificationContract.View, NotificationContract.Presenter>(), NotificationContract.View {

    // A main-thread handler, used only to post the quick-start prompt from onPrepareOptionsMenu.
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * The notifications loaded so far, in CommonUtils.ComparatorNotification's order.
     */
    private val mNotifications: MutableList<Notification> = arrayListOf()
    // Holds links.next of the last page received. When it is null or empty, showList adds no
    // loading row, so onLoadMore is not triggered.
    private var mNextUrl: String? = null
    // True from a loadMore request until addData, showLoadMoreError or a new first page clears it.
    private var mLoadingMore = false

    // Built on first access, which is in onViewCreated.
    private val adapter by lazy {
        NotificationAdapter(object : NotificationAdapter.ItemListener {
            override fun onItemClick(notification: Notification) {
                // Only unread items are sent to the presenter. The page opens either way, without
                // waiting for the read result.
                if (notification.isRead != true) {
                    presenter.readNotification(notification)
                }
                val teamId = LoginUtils.getInstance().selectedTeam?.id
                // The detail URL is built from the Constants pattern with the selected team's id
                // and this notification's id.
                val url = String.format(Constants.URL.notificationDetail, teamId, notification.id)
                ActivityRouter.gotoTurbolinks(context, false, false, url)
            }

            override fun onLoadMore() {
                val url = mNextUrl ?: return
                // The loading row is rebound on every list change; one request per page.
                if (mLoadingMore) return
                mLoadingMore = true
                presenter.loadMore(url)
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

        // Pull-to-refresh reloads page one, and setData then drops all loaded pages.
        contentView.setOnRefreshListener { loadData(true) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The first load passes false, so the presenter shows the loading view; a refresh passes
        // true and keeps the list visible.
        loadData(false)
    }

    override fun createPresenter(): NotificationContract.Presenter = NotificationPresenter()

    override fun loadData(pullToRefresh: Boolean) = presenter.loadData(pullToRefresh)

    /**
     * A first page replaces everything loaded before.
     */
    override fun setData(data: Paginate<Notification>?) {
        // A null result changes nothing, so the previous list and refresh state stay.
        data ?: return
        mNotifications.clear()
        // Paging restarts with this page; addPage then sets mNextUrl from this page's link.
        mLoadingMore = false
        mNextUrl = null
        addPage(data)
        if (mNotifications.isEmpty()) {
            // showEmpty does not go through the overridden showContent, so the refresh spinner is
            // stopped here.
            contentView.isRefreshing = false
            showEmpty(getString(R.string.notification_empty_title), getString(R.string.notification_empty_text),
                    R.drawable.ic_empty_notification)
        } else {
            showContent()
        }
    }

    override fun addData(paginate: Paginate<Notification>) {
        mLoadingMore = false
        addPage(paginate)
    }

    override fun showLoadMoreError() {
        mLoadingMore = false
    }

    private fun addPage(paginate: Paginate<Notification>) {
        // A page with null data adds nothing, but its link still updates mNextUrl.
        paginate.data?.let { mNotifications.addAll(it) }
        // The whole list is re-sorted after each page, so new items can land anywhere in it, not
        // only at the end.
        mNotifications.sortWith(CommonUtils.ComparatorNotification())
        // Each page's link replaces the last one. A page with no link, or no next, ends paging.
        mNextUrl = paginate.link?.next
        showList()
    }

    /**
     * Hands the adapter a fresh list, with the loading row at the end while there is a next page.
     */
    private fun showList() {
        // The adapter gets a copy, so its diff compares against a list that later changes to
        // mNotifications cannot touch.
        val list = ArrayList<Notification>(mNotifications)
        if (!mNextUrl.isNullOrEmpty()) {
            // This placeholder carries LOADING_ID. The adapter draws it as the loading row and
            // calls onLoadMore when it is bound.
            list.add(Notification().apply { id = NotificationAdapter.LOADING_ID })
        }
        adapter.setList(list)
    }

    override fun onNotificationRead(notification: Notification) {
        // Matched by id, because the instance passed back may already have been replaced in the
        // list by a copy.
        val index = mNotifications.indexOfFirst { it.id == notification.id }
        if (index >= 0) {
            // A changed copy, so the diff against the adapter's list sees the new read state.
            mNotifications[index] = mNotifications[index].copy().apply { isRead = true }
            showList()
        }
        // This runs even when the item is no longer in the list.
        ServiceRouter.checkNotification(context)
    }

    override fun onAllNotificationsRead() {
        for (i in mNotifications.indices) {
            // Every loaded item is replaced with a read copy, including items that were already
            // read.
            mNotifications[i] = mNotifications[i].copy().apply { isRead = true }
        }
        showList()
        ServiceRouter.checkNotification(context)
    }

    override fun showContent() {
        super.showContent()
        // Stops the pull-to-refresh spinner whenever content is shown, including after a refresh.
        contentView.isRefreshing = false
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.action_notification, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Read before the switch, but only the search item uses it.
        val teamId = LoginUtils.getInstance().selectedTeam?.id
        return when (item?.itemId) {
            R.id.action_noti_markread -> {
                presenter.makeAllNotificationsRead()
                true
            }
            R.id.action_noti_switchteam -> {
                // Opens the launchpad, where picking a team selects it and opens that team's
                // screen.
                ActivityRouter.gotoLaunchpad(context, false)
                true
            }
            R.id.action_search -> {
                ActivityRouter.gotoTurbolinks(context, false, false, String.format(Constants.URL.search, teamId))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // 引导用户查看通知. The mark-read item may sit in the overflow, with no view of its own;
        // then the list is the target.
        mHandler.postDelayed({
            // Runs 100 ms after onPrepareOptionsMenu, and each call to that method posts one more
            // prompt request.
            val markRead = activity?.findViewById<View>(R.id.action_noti_markread) ?: contentView
            QuickStart.showNotificationPrompt(activity, markRead, contentView)
        }, 100)
    }

    override fun scrollToHead() {
        // Null-safe because the recyclerView may not exist yet when this is called.
        recyclerView?.scrollToPosition(0)
    }

    override fun analyticsTag(): String = TAG
    override fun forceGAnalyticsData(): Boolean = true

    companion object {
        private const val TAG = "通知"

        fun newInstance(): Fragment {
            val fragment = NotificationFragment()
            // An empty bundle, so arguments is non-null for any instance made here.
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
