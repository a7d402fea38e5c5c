/*
 * Runs the team-picking screen as the view half of a presenter pair. onCreate builds
 * LaunchpadPresenter, which hands itself back through setPresenter, and onActivityCreated then
 * asks it for team data. The presenter drives the screen through showProgress, showTeams,
 * showHiText and showErrorTips, which switch visibility among the progress view, the team list and
 * the empty view. A tapped row reaches selectTeam through TeamAdapter's listener; selectTeam
 * stores the team, routes onward and then calls finish.
 */
package im.tower.plus.android.ui.launchpad

import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import im.tower.plus.android.R
import im.tower.plus.android.data.Team
import im.tower.plus.android.data.User
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.widget.LoadingDialog
import im.tower.plus.lib.base.ui.app.BaseFragment
import im.tower.plus.lib.base.ui.app.BaseRecyclerAdapter
import im.tower.plus.lib.base.ui.app.BaseRecyclerViewHolder
import im.tower.plus.lib.base.ui.widget.EmptyView
import im.tower.plus.lib.base.ui.widget.ItemDecoration
import im.tower.plus.lib.base.ui.widget.ProgressView

/**
 * Greets the user and lists their teams. Picking a team selects it and opens its home: the web
 * home for a plus team, otherwise the main screen, as the splash screen routes a stored team.
 */
class LaunchpadFragment : BaseFragment(), LaunchpadContract.View {

    /**
     * Set only through setPresenter, so it stays null until LaunchpadPresenter's constructor calls
     * back. Every use is null-safe, so calls made before then do nothing.
     */
    private var mPresenter: LaunchpadContract.Presenter? = null
    /**
     * Created on the first showLoadingDialog and reused after that; hideLoadingDialog only hides
     * it.
     */
    private var mLoadingDialog: LoadingDialog? = null

    /**
     * These four views are bound in onViewCreated. Until then the show methods' null-safe calls
     * leave the screen untouched.
     */
    private var mHiText: TextView? = null
    private var mTeamList: RecyclerView? = null
    private var mProgressView: ProgressView? = null
    private var mEmptyView: EmptyView? = null

    /**
     * Built with the fragment, before any view exists, so onViewCreated attaches this same
     * instance. Its item count also decides how showErrorTips reports an error.
     */
    private val adapter = TeamAdapter(object : OnTeamClickListener {
        override fun onTeamClick(team: Team) {
            selectTeam(team)
        }
    })

    override fun bindView(): Int = R.layout.fragment_launchpad

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter registers itself through setPresenter.
        LaunchpadPresenter(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mHiText = view.findViewById(R.id.launchpad_hi)
        mTeamList = view.findViewById(R.id.launchpad_teams)
        mProgressView = view.findViewById(R.id.launchpad_progress)
        mEmptyView = view.findViewById(R.id.launchpad_empty)

        mTeamList?.layoutManager = LinearLayoutManager(context)
        mTeamList?.addItemDecoration(ItemDecoration(context, ItemDecoration.VERTICAL))
        mTeamList?.adapter = adapter

        // Retry reruns the same team load that onActivityCreated starts.
        mEmptyView?.setOnRetryClickListener { mPresenter?.loadTeamData() }
        view.findViewById<View>(R.id.launchpad_logout).setOnClickListener { mPresenter?.logout() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The load starts here, after onViewCreated has bound the views that the presenter's
        // callbacks write to.
        mPresenter?.loadTeamData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is told to unsubscribe when the fragment is destroyed, not when its view
        // is.
        mPresenter?.unsubscribe()
    }

    override fun setupActionBar(actionBar: ActionBar) {
        super.setupActionBar(actionBar)
        actionBar.setTitle(R.string.launchpad_title)
    }

    override fun setPresenter(presenter: LaunchpadContract.Presenter) {
        mPresenter = presenter
    }

    override fun showProgress() {
        mProgressView?.visibility = View.VISIBLE
        mTeamList?.visibility = View.GONE
        mEmptyView?.visibility = View.GONE
    }

    /**
     * The list is untyped, so only Team items are kept and anything else is dropped. An empty list
     * still shows the list, not the empty view.
     */
    override fun showTeams(teams: List<*>) {
        mProgressView?.visibility = View.GONE
        mEmptyView?.visibility = View.GONE
        mTeamList?.visibility = View.VISIBLE
        adapter.setList(teams.filterIsInstance<Team>())
    }

    override fun showHiText(user: User) {
        // A null nickname is formatted as an empty string instead of the text "null".
        mHiText?.text = getString(R.string.launchpad_hi, user.nickname ?: "")
    }

    /**
     * With teams on screen (a failed logout) they stay and a toast tells of the error; otherwise
     * the error view replaces the list.
     */
    override fun showErrorTips(code: Int) {
        mProgressView?.visibility = View.GONE
        // The response code is used only for the error view; the toast branch ignores it.
        if (adapter.itemCount > 0) {
            Toast.makeText(context, R.string.launchpad_error, Toast.LENGTH_SHORT).show()
            return
        }
        mTeamList?.visibility = View.GONE
        mEmptyView?.showErrorByResponseCode(code, "")
    }

    override fun showLoadingDialog() {
        // The dialog is created lazily and is reused by later calls.
        if (mLoadingDialog == null) {
            mLoadingDialog = LoadingDialog(context)
        }
        mLoadingDialog?.show()
    }

    override fun hideLoadingDialog() {
        mLoadingDialog?.hide()
    }

    override fun gotoLogin() {
        ActivityRouter.gotoLogin(context)
    }

    /**
     * A main screen left from an earlier team is cleared away, so the new team's screen starts
     * fresh. Coming from a notification, the main screen opens on its notification tab.
     */
    private fun selectTeam(team: Team) {
        // The team is saved before routing, in both branches.
        LoginUtils.getInstance().selectedTeam(team)
        if (team.isPlus) {
            ActivityRouter.gotoTurbolinks(context, false, team)
        } else {
            // A missing arguments bundle or a missing key reads as false.
            val fromNotification = arguments?.getBoolean(INTENT_NOTIFICATION_SOURCE, false) ?: false
            ActivityRouter.gotoMain(context, true, team, fromNotification)
        }
        finish()
    }

    override fun analyticsTag(): String = TAG

    interface OnTeamClickListener {
        fun onTeamClick(team: Team)
    }

    class TeamAdapter(private val listener: OnTeamClickListener) : BaseRecyclerAdapter<TeamViewHolder, Team>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeamViewHolder = TeamViewHolder(parent)

        override fun onBindViewHolder(holder: TeamViewHolder, position: Int) {
            // getItem may return null; such a position is skipped.
            val team = getItem(position) ?: return
            holder.itemView.findViewById<TextView>(R.id.launchpad_team_name).text = team.name
            // The listener captures this row's team, so a recycled row is rewired on each bind.
            holder.itemView.setOnClickListener { listener.onTeamClick(team) }
        }
    }

    class TeamViewHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.item_launchpad_team)

    companion object {
        private val TAG = LaunchpadFragment::class.java.simpleName
        /**
         * Key of the boolean argument that selectTeam reads.
         */
        const val INTENT_NOTIFICATION_SOURCE = "intentNotificationSource"

        fun newInstance(args: Bundle?): LaunchpadFragment {
            val fragment = LaunchpadFragment()
            // A null args becomes an empty bundle, so arguments is non-null for any instance made
            // here.
            fragment.arguments = args ?: Bundle()
            return fragment
        }
    }
}
