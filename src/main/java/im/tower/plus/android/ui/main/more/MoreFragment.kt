package im.tower.plus.android.ui.main.more

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.hwangjr.rxbus.annotation.Subscribe
import com.tencent.bugly.beta.Beta

import im.tower.plus.android.R
import im.tower.plus.android.data.MoreItem
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.Constants
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.RxBus
import im.tower.plus.android.util.RxBusEvent
import im.tower.plus.android.util.image.ImageLoader
import im.tower.plus.android.widget.LoadingDialog
import im.tower.plus.lib.base.ui.app.BaseListFragment
import im.tower.plus.lib.base.ui.app.BaseRecyclerAdapter
import im.tower.plus.lib.base.ui.app.BaseRecyclerViewHolder

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class MoreFragment : BaseListFragment<MoreItem, MoreContract.Presenter, BaseRecyclerViewHolder>(),
        MoreContract.View {

    companion object {
        private val TAG = MoreFragment::class.java.simpleName
        fun newInstance(): MoreFragment {
            val args = Bundle()
            val fragment = MoreFragment()
            fragment.arguments = args
            // The presenter built here is not kept by this line; mPresenter is set only through
            // setPresenter, and otherwise getPresenter builds one on first use.
            MorePresenter(fragment)
            return fragment
        }
    }

    private var mLoadingDialog: LoadingDialog? = null
    override fun analyticsTag(): String {
        return TAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getPresenter().subscribe()
        // Registered in onCreate and unregistered in onDestroy, so count events arrive for the
        // fragment's whole life, even while it is paused.
        RxBus.getInstance().register(this)
    }


    override fun onDestroy() {
        super.onDestroy()
        getPresenter().unsubscribe()
        RxBus.getInstance().unregister(this@MoreFragment)
    }

    override fun onResume() {
        super.onResume()
        setupNotificationCounts()
    }

    @Subscribe
    fun onUpdateNotificationCounts(event: RxBusEvent.NotificationCounts) {
        setupNotificationCounts()
    }

    private fun setupNotificationCounts() {
        val notifications = LoginUtils.getInstance().unreadNotifications
        val selectedTeam = LoginUtils.getInstance().selectedTeam
        // Both values are needed to split the count; if either is null the earlier counts stay as
        // they were.
        if (notifications == null || selectedTeam == null) return
        // Example: with 12 unread in total and 5 for the selected team, the badges show 5 on
        // notifications and 7 for the other teams.
        mUnreadNotificationCounts = notifications.findCount(selectedTeam.id)
        // The adapter may not exist yet, and then only the field is updated; onResume and each bus
        // event call this again later.
        if (mAdapter != null) {
            // the rest of the unread notifications belong to other teams
            (mAdapter as Adapter).setUnreadNotificationCounts(mUnreadNotificationCounts, notifications.total - mUnreadNotificationCounts)
        }
    }

    internal var mPresenter: MoreContract.Presenter? = null
    override fun setPresenter(presenter: MoreContract.Presenter) {
        mPresenter = presenter
    }

    /**
     * Synchronized so that two threads calling this at once cannot each build their own presenter
     * when mPresenter is still null.
     */
    @Synchronized
    override fun getPresenter(): MoreContract.Presenter {
        if (mPresenter == null)
            mPresenter = MorePresenter(this)
        return mPresenter!!
    }

    override fun createAdapter(): BaseRecyclerAdapter<BaseRecyclerViewHolder, MoreItem> {
        return Adapter(mItemListener)
    }


    private var mUnreadNotificationCounts = 0

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getPresenter().loadData()
    }

    override fun updateView() {
        mAdapter?.notifyDataSetChanged()
    }

    override fun showList(list: List<MoreItem>) {
        super.showList(list)
        // Pull to refresh is turned off once the list is shown.
        mRefreshLayout?.isEnabled = false
    }

    override fun showLoadingDialog() {
        // The dialog is created once and reused for later calls.
        if (mLoadingDialog == null) mLoadingDialog = LoadingDialog(activity)
        mLoadingDialog?.show()
    }

    override fun hideLoadingDialog() {
        // Nothing to hide if the dialog was never shown.
        if (mLoadingDialog == null) return
        mLoadingDialog?.hide()
    }

    override fun gotoLogin() {
        ActivityRouter.gotoLogin(context)
    }

    class Adapter(private var mItemListener: ItemListener?) : BaseRecyclerAdapter<BaseRecyclerViewHolder, MoreItem>() {

        var mUnreadNotificationCounts = 0
        var mUnreadOtherNotificationCounts = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder {
            when (viewType) {
                MoreItem.TYPE_HEADER -> return HeaderHolder(parent)
                MoreItem.TYPE_FOOTER -> return FooterHolder(parent)
                MoreItem.TYPE_DIVIDER -> return DividerHolder(parent)
                MoreItem.TYPE_ITEM -> return ItemHolder(parent)
                else -> return DividerHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: BaseRecyclerViewHolder, position: Int) {
            val item = this.getItem(position)
            // Only header and item rows carry data; footer and divider rows are static layouts.
            when (item?.type) {
                MoreItem.TYPE_HEADER -> bindHeader(holder as HeaderHolder)
                MoreItem.TYPE_ITEM -> binItem(holder as ItemHolder, item)
            }
        }

        private fun bindHeader(holder: HeaderHolder) {
            // With no member, the header keeps whatever its layout shows.
            val member = LoginUtils.getInstance().member ?: return
            holder.itemView.findViewById<TextView>(R.id.name)?.text = member.nickname
            ImageLoader.load(member.gavatar, holder.itemView.findViewById<ShapedImageView>(R.id.image))
        }

        private fun binItem(holder: ItemHolder, item: MoreItem) {

            holder.itemView.findViewById<TextView>(R.id.more_name)?.text = item.name

            // The click handler reads the item from the tag, so a recycled row always opens its
            // current item rather than the one it was first bound with.
            holder.itemView.tag = item
            holder.itemView.setOnClickListener {
                if (mItemListener == null) {
                    return@setOnClickListener
                }
                if (mItemListener != null) {
                    mItemListener!!.onItemClick(it.tag as MoreItem)
                }
            }
            // the badge is created once and kept in the name view's tag
            val badge: Badge
            // The badge is reused across rebinds of a recycled row, so each bind does not attach
            // another badge view to the same name view.
            if (holder.itemView.findViewById<TextView>(R.id.more_name)?.tag != null) {
                badge = holder.itemView.findViewById<TextView>(R.id.more_name)?.tag as Badge
            } else {
                badge = QBadgeView(holder.itemView.findViewById<TextView>(R.id.more_name)?.context)
                        .bindTarget(holder.itemView.findViewById<TextView>(R.id.more_name))
                        .setBadgeGravity(Gravity.CENTER_VERTICAL or Gravity.END)
                        .setShowShadow(false)
                        .setGravityOffset(20.0f, 0.0f, true)
                holder.itemView.findViewById<TextView>(R.id.more_name)?.tag = badge

            }
            // Notifications show the selected team's count and launchpad shows the count for other
            // teams. Every other row hides its badge, because a recycled row may still carry a
            // badge from an earlier item.
            if (item.itemType == MoreItem.ITEM_NOTIFICATION) {
                badge.setBadgeNumber(mUnreadNotificationCounts)
            } else if (item.itemType == MoreItem.ITEM_LAUNCHPAD) {
                badge.setBadgeNumber(mUnreadOtherNotificationCounts)
            } else {
                badge.hide(false)
            }
        }

        fun setUnreadNotificationCounts(unreadNotificationCounts: Int, unreadOtherNotificationCounts: Int) {
            mUnreadNotificationCounts = unreadNotificationCounts
            mUnreadOtherNotificationCounts = unreadOtherNotificationCounts
            // Rebinds every row so that both badges pick up the new counts.
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int): Int {
            val item = getItem(position)
            // An item that cannot be found maps to 0, which onCreateViewHolder turns into a
            // divider.
            return item?.type ?: 0
        }
    }

    class HeaderHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.item_more_header)

    private class FooterHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.item_more_footer)

    private class DividerHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.item_more_divider)

    class ItemHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.item_more_item)

    private val mItemListener = object : ItemListener {
        override fun onItemClick(item: MoreItem) {

            // Item types with no branch here do nothing when clicked.
            when (item.itemType) {
                // notifications
                MoreItem.ITEM_NOTIFICATION -> {
                    val url = Constants.URL.notification
                    val team = LoginUtils.getInstance().selectedTeam ?: return
                    ActivityRouter.gotoTurbolinks(context,
                            false,
                            false,
                            String.format(url, team.id))
                }

                // stars
                MoreItem.ITEM_STAR -> {
                    // Without a logged-in member, the tap does nothing.
                    val member = LoginUtils.getInstance().getMember() ?: return
                    val url = Constants.URL.star
                    ActivityRouter.gotoTurbolinks(context,
                            false,
                            false,
                            String.format(url, member.id))
                }
                // weekly
                MoreItem.ITEM_WEEKLY -> {
                    val url = Constants.URL.weekly
                    val team = LoginUtils.getInstance().selectedTeam ?: return
                    ActivityRouter.gotoTurbolinks(context,
                            false,
                            false,
                            String.format(url, team.id))
                }
                // search
                MoreItem.ITEM_SEARCH -> {
                    val url = Constants.URL.search
                    val team = LoginUtils.getInstance().selectedTeam ?: return
                    ActivityRouter.gotoTurbolinks(context,
                            false,
                            false,
                            String.format(url, team.id))
                }
                // help
                MoreItem.ITEM_HELP -> {
                    val url = Constants.URL.help
                    ActivityRouter.gotoTurbolinks(context,
                            false,
                            false,
                            url)

                }
                // launchpad
                MoreItem.ITEM_LAUNCHPAD -> {
                    ActivityRouter.gotoLaunchpad(context)
                }
                // logout
                MoreItem.ITEM_LOGOUT -> getPresenter().logout()

                // reports
                MoreItem.ITEM_REPORTS -> {

                    val member = LoginUtils.getInstance().member ?: return
                    val url = Constants.URL.reports
                    ActivityRouter.gotoTurbolinks(context,
                            false,
                            false,
                            String.format(url, member.id))
                }
                // check for updates
                MoreItem.ITEM_CHECKUPDATE -> {
                    Beta.checkUpgrade(true, false)
                }
                // downloads
                MoreItem.ITEM_DOWNLOAD -> {
                    ActivityRouter.gotoDownloadList(context)
                }
            }
        }
    }

    interface ItemListener {
        fun onItemClick(item: MoreItem)
    }
}
