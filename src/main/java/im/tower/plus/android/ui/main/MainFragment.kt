/*
 * Hosts the app's main screen: a bottom navigation bar that swaps five child fragments in one
 * container, a side drawer of account and help actions, and a notification badge. Start-up runs
 * onCreate (event bus registration and presenter subscription), onViewCreated (listeners and
 * header views), then onActivityCreated, which restores the selected tab and team and asks the
 * presenter to load the member. When the member arrives, updateView selects the remembered tab,
 * and the bottom-bar listener builds or reuses that tab's fragment by tag and shows it while
 * hiding the previous one. The view alternates between progress, error and content states.
 */
package im.tower.plus.android.ui.main

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.ImageUtils
import com.hwangjr.rxbus.annotation.Subscribe
import com.tencent.bugly.beta.Beta

import im.tower.plus.android.R
import im.tower.plus.android.data.Member
import im.tower.plus.android.ui.main.notification.NotificationFragment
import im.tower.plus.android.ui.main.project.ProjectFragment
import im.tower.plus.android.ui.main.task.TaskTabFragment
import im.tower.plus.android.ui.main.team.TeamFragment
import im.tower.plus.android.ui.quickstart.QuickStart
import im.tower.plus.android.ui.turbolinks.TurbolinksFragment
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.Constants
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.RxBus
import im.tower.plus.android.util.RxBusEvent
import im.tower.plus.android.util.ga.GoogleAnalyticsUtils
import im.tower.plus.android.util.image.ImageLoader
import im.tower.plus.android.widget.LoadingDialog
import im.tower.plus.lib.base.ui.app.BaseFragment
import im.tower.plus.lib.base.ui.app.IGAnalytical
import im.tower.plus.lib.base.ui.app.IPageScrollable
import im.tower.plus.lib.base.ui.widget.EmptyView
import im.tower.plus.lib.base.ui.widget.ProgressView
import im.tower.plus.lib.util.RomUtils

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class MainFragment : BaseFragment(), MainContract.View {
    companion object {
        private val TAG = MainFragment::class.java.simpleName

        const val INTENT_ITEM_ID = "intentItemID"
        const val INTENT_TEAM_ID = "intentTeamID"

        /**
         * A null argument bundle is replaced by an empty one, so fragments made here always have
         * non-null arguments and onActivityCreated can fall back to its defaults.
         */
        fun newInstance(args: Bundle?): MainFragment {
            val arguments = args ?: Bundle()
            val fragment = MainFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun bindView(): Int {
        return R.layout.fragment_me_drawer
    }

    /**
     * The fragment now shown in the content container. switchContent compares against it by
     * identity to tell a tab switch from a repeated tap on the same tab.
     */
    private var mCurrentFragment: Fragment? = null

    /**
     * One tag per tab. The fragment manager keeps child fragments under these tags, so a tab's
     * fragment is found and reused instead of being created again.
     */
    private var mTaskFragmentTag: String = "mTaskFragmentTag"
    private var mProjectFragmentTag: String = "mProjectFragmentTag"
    private var mEventFragmentTag: String = "mEventFragmentTag"
    private var mCalendarFragmentTag: String = "mCalendarFragmentTag"
    private var mNotificationFragmentTag: String = "mNotificationFragmentTag"

    /**
     * The decoded avatar bitmap and its drawable. They are replaced together in updateGavatar and
     * used as the drawer toggle icon on the "me" tab.
     */
    private var mBitmap: Bitmap? = null
    private var mBitmapDrawable: Drawable? = null
    /**
     * The selected bottom-bar item id. It is saved in onSaveInstanceState and restored in
     * onActivityCreated, so the same tab comes back after recreation.
     */
    private var mItemId: Int = 0
    /**
     * Team id placed into the event tab's URL. It comes from saved state, then the arguments, then
     * the currently selected team.
     */
    private var mTeamId: String? = null

    private var mPresenter: MainContract.Presenter? = null
    private var mName: TextView? = null
    private var mAvatar: ImageView? = null
    private var mTeam: TextView? = null
    private var mEmail: TextView? = null

    private var mBadge: Badge? = null

    private var mLoadingDialog: LoadingDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bottom Nav Bar
        requireView().findViewById<BottomNavigationView>(R.id.navigation).labelVisibilityMode = 1 // always show labels
        // The listener is registered here, before any data loads. When updateView later sets
        // selectedItemId, this listener runs and builds the first tab.
        requireView().findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(this::onNavigationItemSelected)
        // notification count
        mBadge = QBadgeView(context)
                .setGravityOffset(12.0f // it starts top left gravity,offset to x dp
                        , 2.0f
                        , true) // x y is dp
                .setExactMode(false)
                .setShowShadow(false)
                .setBadgeNumber(0)
        // The badge is attached to the notification tab's item view found through the activity. If
        // that view is not found, the badge is created but shown on no view.
        activity?.findViewById<View>(R.id.navigation_notification)?.let { mBadge?.bindTarget(it) }
        // hide setting menu
        if (RomUtils.isMiui() || RomUtils.isFlyme()) {
            // The settings entry is hidden in the drawer on MIUI and Flyme devices. The matching
            // branch below is then unreachable from the menu on those systems.
            requireView().findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.action_setting)?.isVisible = false
        }
        // Drawer Nav
        requireView().findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener {
            // Handle navigation view item clicks here.
            when (it.itemId) {
                R.id.action_switch_team -> ActivityRouter.gotoLaunchpad(context)
                R.id.action_logout -> getPresenter().logout()
                R.id.action_setting -> ActivityRouter.gotoSetting(context)
                // The email, password, star and report pages need the logged-in member's id to
                // fill the URL format. With no member, the click does nothing.
                R.id.action_setting_email -> {
                    if (LoginUtils.getInstance().member != null) {
                        ActivityRouter.gotoTurbolinks(context,
                                false,
                                false,
                                String.format(Constants.URL.settingsEmail, LoginUtils.getInstance().member!!.id))
                    }
                }
                R.id.action_setting_password -> {
                    if (LoginUtils.getInstance().member != null) {
                        ActivityRouter.gotoTurbolinks(context,
                                false,
                                false,
                                String.format(Constants.URL.settingsPassword, LoginUtils.getInstance().member!!.id))
                    }
                }
                // Starts an upgrade check through the Bugly Beta SDK.
                R.id.action_check_update -> Beta.checkUpgrade(true, false)
                R.id.action_use_guide -> ActivityRouter.gotoTurbolinks(context, false, false, Constants.URL.userGuide)
                R.id.action_choices -> ActivityRouter.gotoTurbolinks(context, false, false, Constants.URL.choices)
                R.id.action_roadmap -> ActivityRouter.gotoTurbolinks(context, false, false, Constants.URL.roadmap)
                R.id.action_use_help -> ActivityRouter.gotoTurbolinks(context, false, false, Constants.URL.help)
                R.id.action_my_star -> {
                    if (LoginUtils.getInstance().member != null) {
                        ActivityRouter.gotoTurbolinks(context,
                                false,
                                false,
                                String.format(Constants.URL.star, LoginUtils.getInstance().member!!.id))
                    }
                }
                R.id.action_my_report -> {
                    if (LoginUtils.getInstance().member != null) {
                        ActivityRouter.gotoTurbolinks(context,
                                false,
                                false,
                                String.format(Constants.URL.reports, LoginUtils.getInstance().member!!.id))
                    }
                }
                R.id.action_my_download -> ActivityRouter.gotoDownloadList(context)
            }
            // Returning false means the drawer item is not marked as selected after the click.
            false
        }

        requireView().findViewById<EmptyView>(R.id.empty_view).setOnRetryClickListener {
            getPresenter().loadData()
        }


        // All four header views come from the first header of the drawer's navigation view. They
        // stay null-safe because updateView writes to them with safe calls.
        mName = requireView().findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView?>(R.id.name)
        mAvatar = requireView().findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<ImageView?>(R.id.avatar)
        mTeam = requireView().findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView?>(R.id.team)
        mEmail = requireView().findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView?>(R.id.email)

    }

    @Suppress("DEPRECATION")
    private fun onNavigationItemSelected(item: MenuItem): Boolean {
        val args = Bundle()
        args.putBoolean(TurbolinksFragment.IS_ACTIONBAR_TITLE, false)
        var targetFragment: Fragment? = null
        var targetTag: String? = null
        mItemId = item.itemId
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        requireView().findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        when (mItemId) {
            R.id.navigation_me -> {
                targetFragment = findFragmentByTag(mTaskFragmentTag) ?: TaskTabFragment.newInstance()
                targetTag = mTaskFragmentTag
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowTitleEnabled(false)
                supportActionBar?.setTitle(R.string.navi_title_me)
                requireView().findViewById<AppCompatSpinner?>(R.id.spinner)?.visibility = View.VISIBLE
                showGavatar()
                requireView().findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }
            R.id.navigation_project -> {
                targetFragment = findFragmentByTag(mProjectFragmentTag)
                        ?: ProjectFragment.newInstance()
                targetTag = mProjectFragmentTag
                supportActionBar?.setDisplayShowTitleEnabled(true)
                supportActionBar?.setTitle(R.string.navi_title_project)
                requireView().findViewById<AppCompatSpinner?>(R.id.spinner)?.visibility = View.GONE
            }
            // The event tab is a web page. Its URL is built from mTeamId only when no fragment
            // with this tag exists yet, so a team change does not reload an existing event tab.
            R.id.navigation_event -> {
                targetFragment = findFragmentByTag(mEventFragmentTag)
                targetTag = mEventFragmentTag
                if (targetFragment == null) {
                    val url = String.format(Constants.URL.event, mTeamId)
                    args.putString(TurbolinksFragment.INTENT_URL, url)
                    args.putBoolean(TurbolinksFragment.INTENT_IS_HOME, true)
                    targetFragment = TurbolinksFragment.newInstance(args)
                }
                supportActionBar?.setDisplayShowTitleEnabled(true)
                supportActionBar?.setTitle(R.string.navi_title_event)
                requireView().findViewById<AppCompatSpinner?>(R.id.spinner)?.visibility = View.GONE
            }
            R.id.navigation_notification -> {
                targetFragment = findFragmentByTag(mNotificationFragmentTag)
                        ?: NotificationFragment.newInstance()
                targetTag = mNotificationFragmentTag
                supportActionBar?.setDisplayShowTitleEnabled(true)
                supportActionBar?.setTitle(R.string.navi_title_notification)
                requireView().findViewById<AppCompatSpinner?>(R.id.spinner)?.visibility = View.GONE
            }
            // The members tab is stored under mCalendarFragmentTag, and the titles use the members
            // string.
            R.id.navigation_team -> {
                targetFragment = findFragmentByTag(mCalendarFragmentTag) ?: TeamFragment()
                targetTag = mCalendarFragmentTag
                supportActionBar?.setDisplayShowTitleEnabled(true)
                supportActionBar?.setTitle(R.string.navi_title_members)
                requireView().findViewById<AppCompatSpinner?>(R.id.spinner)?.visibility = View.GONE
            }
        }

        if (targetFragment != null && targetTag != null) {
            switchContent(mCurrentFragment, targetFragment, targetTag)
        }

        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration here is paired with unregistration in onDestroy, so @Subscribe handlers run
        // for the whole fragment lifetime, even while its view is gone.
        RxBus.getInstance().register(this)
        getPresenter().subscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.getInstance().unregister(this)
        getPresenter().unsubscribe()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the badge on every resume, in case the unread count changed while another
        // screen was in front.
        setupNotificationCounts()
        ga(mCurrentFragment)
    }


    /**
     * Sends a screen view only for fragments that implement IGAnalytical. TurbolinksFragment is
     * excluded even if it implements the interface.
     */
    private fun ga(current: Fragment?) {
        if (current == null) {
            return
        }
        if (current is IGAnalytical && current !is TurbolinksFragment) {
            GoogleAnalyticsUtils.getInstance().sendScreen(current.analyticsTag(), current.forceGAnalyticsData())
        }
    }

    /**
     * Creates a MainPresenter bound to this view on first use, unless setPresenter already
     * supplied one. The same instance is returned afterwards.
     */
    override fun getPresenter(): MainContract.Presenter {
        if (mPresenter == null) {
            mPresenter = MainPresenter(this)
        }
        return mPresenter!!
    }

    override fun setPresenter(presenter: MainContract.Presenter) {
        mPresenter = presenter
    }

    /**
     * Shows the content and bottom bar, then sets selectedItemId to mItemId. That triggers
     * onNavigationItemSelected, which builds the remembered tab. Fills the drawer header from the
     * member and asks the presenter to decode the avatar for the toolbar icon.
     */
    override fun updateView(member: Member) {
        requireView().findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
        requireView().findViewById<ProgressView>(R.id.progress_view).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.content).visibility = View.VISIBLE
        requireView().findViewById<BottomNavigationView>(R.id.navigation).visibility = View.VISIBLE
        requireView().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = mItemId

        getPresenter().loadGavatar(member.gavatar)
        mName?.text = member.nickname
        mTeam?.text = LoginUtils.getInstance().selectedTeam?.name
        mEmail?.text = member.mailbox
        ImageLoader.load(member.gavatar, mAvatar)
    }

    /**
     * The previous bitmap is recycled before the new one is stored, so only one decoded avatar is
     * held at a time. showGavatar then applies the new drawable as the up indicator.
     */
    override fun updateGavatar(bitmap: Bitmap) {
        // clear old bitmap
        if (mBitmap != null) {
            mBitmap?.recycle()
            mBitmap = null
            mBitmapDrawable = null
        }
        mBitmap = bitmap
        mBitmapDrawable = ImageUtils.bitmap2Drawable(mBitmap)
        showGavatar()
    }

    private fun showGavatar() {
        // Uses the default "me" icon until an avatar bitmap has been decoded.
        val drawable = mBitmapDrawable ?: resources.getDrawable(R.drawable.ic_me)
        appCompatActivity?.drawerToggleDelegate?.setActionBarUpIndicator(drawable, R.string.navi_title_me)
        QuickStart.showHelpPrompt(appCompatActivity)
    }

    /**
     * The drawer closes when it is visible and not locked open. Otherwise it opens unless locked
     * closed. Example: on the project tab the lock mode is LOCKED_CLOSED, so pressing home does
     * nothing.
     */
    private fun toggleDrawer() {
        val mode = requireView().findViewById<DrawerLayout>(R.id.drawer_layout).getDrawerLockMode(Gravity.START)
        if (requireView().findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerVisible(Gravity.START) && (mode != DrawerLayout.LOCK_MODE_LOCKED_OPEN)) {
            requireView().findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        } else if (mode != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            requireView().findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START)
        }
    }

    /**
     * Hides content and the bottom bar while loading. updateView and showErrorTips each switch to
     * the other states.
     */
    override fun showProgress() {
        requireView().findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
        requireView().findViewById<ProgressView>(R.id.progress_view).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.content).visibility = View.GONE
        requireView().findViewById<BottomNavigationView>(R.id.navigation).visibility = View.GONE
    }

    override fun showErrorTips(errorCode: Int, errorMsg: String) {
        requireView().findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
        requireView().findViewById<ProgressView>(R.id.progress_view).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.content).visibility = View.GONE
        requireView().findViewById<BottomNavigationView>(R.id.navigation).visibility = View.GONE

        // The empty view shows a message based on the error code, and its retry button calls
        // loadData again.
        requireView().findViewById<EmptyView>(R.id.empty_view).showErrorByResponseCode(errorCode, errorMsg)
    }

    /**
     * The dialog is created on first show and reused afterwards. Hiding it keeps the instance.
     */
    override fun showLoadingDialog() {
        if (mLoadingDialog == null) {
            createLoadingDialog()
        }
        mLoadingDialog?.show()
    }

    override fun hideLoadingDialog() {
        mLoadingDialog?.hide()
    }

    @Synchronized
    private fun createLoadingDialog() {
        mLoadingDialog = LoadingDialog(context)
    }

    override fun gotoLogin() {
        ActivityRouter.gotoLogin(context)
    }

    /**
     * Runs whenever a NotificationCounts event is posted on the bus and re-reads the count from
     * LoginUtils.
     */
    @Subscribe
    fun onUpdateNotificationCounts(event: RxBusEvent.NotificationCounts) {
        setupNotificationCounts()
    }

    private fun setupNotificationCounts() {
        val unreadNotifications = LoginUtils.getInstance()?.getUnreadNotifications()
        if (unreadNotifications != null && mBadge != null) {
            // Shows the total unread count. Nothing changes when no unread data is stored.
            mBadge?.setBadgeNumber(unreadNotifications.total)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The toolbar must become the support action bar before super runs and before tabs call
        // supportActionBar.
        appCompatActivity?.setSupportActionBar(requireView().findViewById<Toolbar>(R.id.toolbar))
        super.onActivityCreated(savedInstanceState)
        setTitle("")
        if (savedInstanceState != null) {
            // Saved state takes priority over the arguments, so the tab picked by the user wins
            // over the tab requested at launch.
            mItemId = savedInstanceState.getInt(INTENT_ITEM_ID)
            mTeamId = savedInstanceState.getString(INTENT_TEAM_ID)
        } else {
            // When the arguments lack the key, the "me" tab is used. With no arguments at all the
            // id is 0, which matches no tab branch.
            mItemId = arguments?.getInt(INTENT_ITEM_ID, R.id.navigation_me) ?: 0
            mTeamId = arguments?.getString(INTENT_TEAM_ID) ?: LoginUtils.getInstance().selectedTeam?.id
        }
        getPresenter().loadData()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home button is the avatar or up indicator shown on the "me" tab, and pressing it
        // toggles the drawer.
        if (item?.itemId == android.R.id.home) {
            toggleDrawer()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        val item = menu?.findItem(R.id.action_search)
        if (item != null) {
            // The search action is visible only while the "me" or project tab is selected.
            requireView().findViewById<BottomNavigationView?>(R.id.navigation)?.let {
                item.isVisible = it.selectedItemId == R.id.navigation_me
                        || it.selectedItemId == R.id.navigation_project
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(INTENT_ITEM_ID, mItemId)
        outState.putString(INTENT_TEAM_ID, mTeamId)
    }

    override fun analyticsTag(): String {
        return TAG
    }

    /**
     * When the target differs from the current fragment, the current one is hidden and the target
     * is either added under its tag or shown again. The state is committed with state loss
     * allowed, so a switch after state saving is not rejected. Tapping the already-current tab
     * scrolls it to the top when it supports IPageScrollable.
     */
    private fun switchContent(from: Fragment?, to: Fragment, tag: String) {
        if (mCurrentFragment !== to) {
            mCurrentFragment = to
            val transaction = fragmentManager?.beginTransaction()
            if (from != null && from.isAdded) {
                transaction?.hide(from)
            }
            if (!to.isAdded) {
                // commitAllowingStateLoss follows add or show, so the hide above is committed in
                // the same transaction.
                transaction?.add(cn.altator.polaris.R.id.content, to, tag)?.commitAllowingStateLoss()
            } else {
                transaction?.show(to)?.commitAllowingStateLoss()
            }
            ga(mCurrentFragment)
        } else if (to is IPageScrollable) {
            to.scrollToHead()
        }
    }

    // Support Fragment 28 has no requireView().
    private fun requireView(): View = view!!

    /**
     * Returns the fragment with the given tag, if any
     */
    private fun findFragmentByTag(tag: String): Fragment? {
        // Returns null while the fragment has no fragment manager, and callers then create a new
        // tab fragment.
        fragmentManager?.let {
            return it.findFragmentByTag(tag)
        }
        return null
    }

}
