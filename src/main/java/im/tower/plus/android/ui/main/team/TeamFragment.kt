/*
 * Shows the team's members in a pull-to-refresh RecyclerView backed by TeamAdapter, with loading
 * handled by TeamPresenter. The first load starts in onActivityCreated and each swipe starts
 * another; the presenter returns results through setData, setInvitationData and setTeamData, which
 * all hand them to the adapter. showContent also stops the refresh spinner. The options menu drops
 * member adding for roles other than admin and owner, and drops search for everyone.
 */
package im.tower.plus.android.ui.main.team

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import im.tower.plus.android.R
import im.tower.plus.android.data.Member
import im.tower.plus.android.data.Team
import im.tower.plus.android.data.bean.Members
import im.tower.plus.android.ui.quickstart.QuickStart
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.Constants
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.lib.base.ui.mvp.lce.TWMvpLceFragment
import im.tower.plus.lib.base.ui.widget.ItemDecoration

import cn.iwgang.simplifyspan.SimplifySpanBuild
import cn.iwgang.simplifyspan.unit.SpecialTextUnit

import kotlinx.android.synthetic.main.base_mvp_lce.*

class TeamFragment : TWMvpLceFragment<SwipeRefreshLayout, Members, TeamContract.View, TeamPresenter>(), TeamContract.View {

    companion object {
        /**
         * Returned by analyticsTag as the name this screen reports to analytics.
         */
        private const val TAG = "团队"

        fun newInstance(): TeamFragment {
            return TeamFragment().apply {
                arguments = Bundle()
            }
        }
    }

    // Built on first use, which happens when onViewCreated attaches it; its listener touches
    // errorView, so it must not run before the layout is inflated.
    val adapter: TeamAdapter by lazy {
        TeamAdapter(object : TeamAdapter.OnItemListener {
            // When the adapter reports no visitors, errorView doubles as the empty state: a bold
            // heading, a grey explanation and the visitor icon drawn above the text; otherwise it
            // is hidden.
            override fun isVisitorEmptyShown(shown: Boolean) {
                when (shown) {
                    true -> {
                        val drawable = context?.resources?.getDrawable(R.drawable.ic_member_visitor)
                        errorView.visibility = View.VISIBLE
                        errorView.text = SimplifySpanBuild()
                                .append(SpecialTextUnit("当前团队还没有访客", 0xFF555555.toInt(), 15f).useTextBold())
                                .append("\n")
                                .append(SpecialTextUnit("访客可以参与项目的进行\n但只能看到和自己在同一个项目的团队成员。", 0xFF999999.toInt(), 14f))
                                .build()
                        errorView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
                    }
                    else -> errorView.visibility = View.GONE
                }
            }

            // Footer display needs nothing from this screen, so the callback is left empty.
            override fun onFooterShown() {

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

        // A swipe reloads with pullToRefresh set to true, while the first load passes false.
        contentView.setOnRefreshListener {
            loadData(true)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Loading starts only once the activity exists and the view, list and adapter are set up
        // in onViewCreated.
        loadData(false)
        QuickStart.showTeamPrompt(activity, contentView)
    }

    override fun loadData(pullToRefresh: Boolean) {
        presenter.loadData(pullToRefresh)
    }

    override fun createPresenter(): TeamPresenter = TeamPresenter()

    override fun setData(data: Members?) {
        // A null result is ignored, so the list and the current loading state stay as they were.
        data?.let {
            adapter.setData(it)
            showContent()
        }
    }

    override fun setInvitationData(members: List<Member>) {
        adapter.setInvitation(members)
    }

    override fun setTeamData(team: Team) {
        adapter.setTeamData(team)
    }

    override fun showContent() {
        super.showContent()
        // Stops the swipe spinner whenever content appears, whether the load came from a swipe or
        // from the first load.
        contentView.isRefreshing = false
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.action_team, menu)
        // Only admins and owners may add members
        when (LoginUtils.getInstance().getMember()?.role) {
            "admin", "owner" -> {
            }
            else -> {
                menu?.removeItem(R.id.action_member_add)
            }
        }
        // Search is removed for every role, after the role check.
        menu?.removeItem(R.id.action_search)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_noti_switchteam -> {
                ActivityRouter.gotoLaunchpad(context, false)
                return true
            }
            R.id.action_member_add -> {
                // The page address comes from filling Constants.URL.memberAdd with the selected
                // team's id.
                ActivityRouter.gotoTurbolinks(
                        context,
                        false,
                        false,
                        String.format(Constants.URL.memberAdd, LoginUtils.getInstance().getSelectedTeam()?.id)
                )
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun scrollToHead() {
        super.scrollToHead()
        // Beyond the base behaviour, the member list is also jumped back to its first row; the
        // safe call skips this when the list is not present.
        recyclerView?.scrollToPosition(0)
    }

    override fun forceGAnalyticsData(): Boolean = true
    override fun analyticsTag(): String = TAG

}
