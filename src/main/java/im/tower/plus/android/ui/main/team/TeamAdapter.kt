/*
 * Shows a team screen as one list: a header row at position 0, a row of member groups at position
 * 1, and one row per member from position 2 onward. setData loads a Members bundle and resets the
 * selection to "0". setTeamData feeds the header. Clicking a group swaps the member rows for that
 * group's members, and setList diffs the old and new lists. The selected group id is kept in the
 * adapter and pushed into the group row each time it binds, so it survives row rebinding.
 */
package im.tower.plus.android.ui.main.team

import android.graphics.Color
import android.support.v7.util.DiffUtil
import android.support.v7.util.ListUpdateCallback
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import cn.gavinliu.android.lib.shapedimageview.ShapedImageView
import cn.iwgang.simplifyspan.SimplifySpanBuild
import cn.iwgang.simplifyspan.customspan.CustomClickableSpan
import cn.iwgang.simplifyspan.other.OnClickableSpanListener
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit
import cn.iwgang.simplifyspan.unit.SpecialTextUnit
import com.blankj.utilcode.util.StringUtils
import com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration
import im.tower.plus.android.R
import im.tower.plus.android.data.Member
import im.tower.plus.android.data.SubGroup
import im.tower.plus.android.data.Team
import im.tower.plus.android.data.bean.Members
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.Constants
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.diff.MemberDiffCallBack
import im.tower.plus.android.util.image.ImageLoader
import im.tower.plus.lib.base.ui.app.BaseRecyclerAdapter
import im.tower.plus.lib.base.ui.app.BaseRecyclerViewHolder

/**
 * The optional listener receives the visitor-empty signal when a group is clicked.
 */
class TeamAdapter(private val onItemListener: TeamAdapter.OnItemListener?) : BaseRecyclerAdapter<BaseRecyclerViewHolder, Member>() {

    /**
     * Read only by the header row for the Pro tip; it stays null until setTeamData is called.
     */
    var team: Team? = null
    /**
     * Holds the whole bundle: the full member list, the group list shown in row 1, and
     * groupMembers keyed by group id, which group clicks use.
     */
    var members: Members? = null
    /**
     * "0" selects the full member list in the group click handler. Any other id is looked up in
     * groupMembers.
     */
    var selectGroupId: String = "0"

    /**
     * Resets the selection to "0" and shows the bundle's full member list, diffed against what is
     * on screen.
     */
    fun setData(members: Members) {
        // Copying means later changes to the bundle's own list do not change mList behind
        // DiffUtil's back.
        val list = ArrayList<Member>()
        list.addAll(members.members)
        selectGroupId = "0"
        // Rebinds the group row so its adapter picks up selectTag "0" again.
        this.notifyItemChanged(1)
        this.setList(list)
        // Stored after the diff so a later group click can look up groups and groupMembers from
        // this bundle.
        this.members = members
    }

    /**
     * Appends the new members to the stored bundle's own list, then reloads it through setData. If
     * no bundle has been set yet, the call does nothing.
     */
    fun setInvitation(members: List<Member>) {
        this.members?.let {
            it.members?.addAll(members)
            this.setData(it)
        }
    }

    /**
     * Only the header row depends on team, so only position 0 is refreshed.
     */
    fun setTeamData(team: Team) {
        this.team = team
        this.notifyItemChanged(0)
    }

    /**
     * DiffUtil compares the current mList with the new list. mList is replaced before the updates
     * are dispatched, so any rebinds they trigger read the new list.
     */
    override fun setList(list: List<Member>) {
        val diffResult = DiffUtil.calculateDiff(MemberDiffCallBack(mList, list))
        mList = list
        // Member rows come after the header and group rows, hence the offset of 2
        diffResult.dispatchUpdatesTo(object : ListUpdateCallback {
            override fun onMoved(fromPosition: Int, toPosition: Int) {
                notifyItemMoved(fromPosition + 2, toPosition + 2)
            }

            override fun onChanged(position: Int, count: Int, payload: Any?) {
                notifyItemRangeChanged(position + 2, count, payload)
            }

            override fun onInserted(position: Int, count: Int) {
                notifyItemRangeInserted(position + 2, count)
            }

            override fun onRemoved(position: Int, count: Int) {
                notifyItemRangeRemoved(position + 2, count)
            }
        })
    }

    /**
     * The header and group rows are always counted, so even an empty member list gives two rows.
     */
    override fun getItemCount(): Int {
        return super.getItemCount() + 2
    }

    /**
     * Positions decide the type. For example, position 5 is a member row that shows getItem(3).
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> VIEW_TYPE_HEADER
            1 -> VIEW_TYPE_GROUP
            else -> VIEW_TYPE_MEMBER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder {

        return when (viewType) {
            VIEW_TYPE_HEADER -> HeaderViewHolder(parent)

            // selectGroupId is read only when the holder is created. onBindViewHolder pushes later
            // changes through selectTag.
            VIEW_TYPE_GROUP -> GroupViewHolder(parent, selectGroupId, object : MemberGroupAdapter.OnItemClick {
                // The id comes from the clicked group. It is stored first so that the next bind of
                // row 1 marks this group as selected.
                override fun onGroupClick(id: String) {
                    selectGroupId = id

                    // Id "0" maps to the full list. Any other id maps to its entry in
                    // groupMembers, which is null when the id is unknown.
                    var data = if (id == "0")
                        members?.members
                    else
                        members?.groupMembers?.get(id)

                    // When no list is found, the rows stay as they are, but selectGroupId still
                    // holds the new id.
                    if (data != null) {
                        // Copied so that mList never aliases a list inside groupMembers.
                        val members = ArrayList<Member>().let {
                            it.addAll(data)
                            it
                        }

                        setList(members)

                        // The empty signal is raised only when id "-1" has zero members. Every
                        // other non-null result clears it.
                        if (id == "-1" && members.size == 0)
                            onItemListener?.isVisitorEmptyShown(true)
                        else
                            onItemListener?.isVisitorEmptyShown(false)
                    }
                }
            })

            else -> MemberViewHolder(parent)
        }

    }

    override fun onBindViewHolder(holder: BaseRecyclerViewHolder, position: Int) {
        when (getItemViewType(position)) {

            VIEW_TYPE_HEADER -> {
                holder as HeaderViewHolder

                // The logged-in member's role, not anything in team, controls the settings button.
                val member = LoginUtils.getInstance().member

                val role = member?.role
                val teamSettingButton = holder.itemView.findViewById<TextView>(R.id.team_setting)
                if (role == "admin" || role == "owner")
                    teamSettingButton.visibility = View.VISIBLE
                else
                    teamSettingButton.visibility = View.GONE

                val proRemain = team?.proRemain

                // The tip is shown only for Pro teams with 0 to 30 days left. A value of 31, a
                // negative value or null hides it.
                if (team?.isPro == true && proRemain != null && proRemain in 0..30) {
                    val simplifySpanBuild = SimplifySpanBuild()
                    // Paid teams (isProTrial not true) get a countdown and a renewal link. For
                    // example, proRemain 0 shows the within-24-hours text, and proRemain 7 shows a
                    // 7-day countdown.
                    if (team?.isProTrial != true) {

                        if (proRemain == 0)
                            simplifySpanBuild.append("你的 Tower Pro 将在 24 小时内到期")
                        else
                            simplifySpanBuild.append("你的 Tower Pro 还有 $proRemain 天到期")

                        simplifySpanBuild.append("\n")

                        simplifySpanBuild.append(SpecialTextUnit("立刻续费", 0xFF45A5AD.toInt()).setClickableUnit(SpecialClickableUnit(holder.itemView.findViewById<TextView>(R.id.pro_tips_text), object : OnClickableSpanListener {
                            override fun onClick(tv: TextView?, clickableSpan: CustomClickableSpan?) {
                                ActivityRouter.gotoTurbolinks(holder.context, false, false, Constants.URL.renewals)
                            }
                        })))

                    } else {
                        // Trials with 15 or more days left show a days-remaining notice that links
                        // to the upgrade page. For example, 20 shows this notice, while 10 falls
                        // through to the countdown with a renewal link.
                        if (proRemain >= 15) {

                            simplifySpanBuild.append("你正在试用 Tower Pro （剩余 $proRemain 天）")

                            simplifySpanBuild.append("\n")

                            simplifySpanBuild.append(SpecialTextUnit("了解Tower Pro", 0xFF45A5AD.toInt()).setClickableUnit(SpecialClickableUnit(holder.itemView.findViewById<TextView>(R.id.pro_tips_text), object : OnClickableSpanListener {
                                override fun onClick(tv: TextView?, clickableSpan: CustomClickableSpan?) {
                                    // The team id is read from the logged-in session when the link
                                    // is tapped, not from team.
                                    ActivityRouter.gotoTurbolinks(holder.context, false, false, String.format(Constants.URL.teamsUpgrade, LoginUtils.getInstance().selectedTeam?.id))
                                }
                            })))

                        } else {

                            if (proRemain == 0)
                                simplifySpanBuild.append("你的 Tower Pro 试用将在 24 小时内到期")
                            else
                                simplifySpanBuild.append("你的 Tower Pro 试用还有 $proRemain 天到期")

                            simplifySpanBuild.append("\n")

                            simplifySpanBuild.append(SpecialTextUnit("立刻升级", 0xFF45A5AD.toInt()).setClickableUnit(SpecialClickableUnit(holder.itemView.findViewById<TextView>(R.id.pro_tips_text), object : OnClickableSpanListener {
                                override fun onClick(tv: TextView?, clickableSpan: CustomClickableSpan?) {
                                    ActivityRouter.gotoTurbolinks(holder.context, false, false, Constants.URL.renewals)
                                }
                            })))
                        }
                    }

                    holder.itemView.findViewById<RelativeLayout>(R.id.pro_tips).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.pro_tips_text).text = simplifySpanBuild.build()
                } else {
                    holder.itemView.findViewById<RelativeLayout>(R.id.pro_tips).visibility = View.GONE
                }

                holder.itemView.findViewById<TextView>(R.id.team_name).text = LoginUtils.getInstance().selectedTeam?.name ?: ""

                // Listeners are set again on every bind. Each one formats the current selected
                // team's id into its URL template at click time.
                holder.itemView.findViewById<TextView>(R.id.team_setting).setOnClickListener {
                    ActivityRouter.gotoTurbolinks(holder.context, false, false, String.format(Constants.URL.teamSettings, LoginUtils.getInstance().selectedTeam?.id))
                }

                holder.itemView.findViewById<TextView>(R.id.calendar_btn).setOnClickListener {
                    ActivityRouter.gotoTurbolinks(holder.context, false, false, String.format(Constants.URL.calendar, LoginUtils.getInstance().selectedTeam?.id))
                }

                holder.itemView.findViewById<TextView>(R.id.dashboard_btn).setOnClickListener {
                    ActivityRouter.gotoTurbolinks(holder.context, false, false, String.format(Constants.URL.dashboard, LoginUtils.getInstance().selectedTeam?.id))
                }

                holder.itemView.findViewById<TextView>(R.id.report_btn).setOnClickListener {
                    ActivityRouter.gotoTurbolinks(holder.context, false, false, String.format(Constants.URL.teamReports, LoginUtils.getInstance().selectedTeam?.id))
                }
            }

            VIEW_TYPE_GROUP -> {
                holder as GroupViewHolder
                // The group row binds only when the bundle has groups. selectTag is set before the
                // list so the adapter draws the current selection.
                members?.groups?.let {
                    holder.adapter.selectTag = selectGroupId
                    holder.onBindView(it)
                }
            }

            else -> {
                holder as MemberViewHolder
                // Member rows are offset by the two fixed rows. The let skips binding when getItem
                // gives null.
                getItem(position - 2)?.let { item ->
                    var nickname = SimplifySpanBuild().append(item.nickname)
                    // An unrecognised role gets no label, only the nickname.
                    when (item.role) {
                        "member" ->
                            nickname.append(SpecialTextUnit("  成员", 0xFF999999.toInt(), 12f))

                        "admin" ->
                            nickname.append(SpecialTextUnit("  管理员", 0xFF999999.toInt(), 12f))

                        "owner" ->
                            nickname.append(SpecialTextUnit("  超级管理员", 0xFFF6A939.toInt(), 12f))

                        "visitor" ->
                            nickname.append(SpecialTextUnit("  访客", 0xFF999999.toInt(), 12f))

                        "invitation" ->
                            nickname.append(SpecialTextUnit("  已邀请", 0xFF999999.toInt(), 12f))
                    }

                    // Secondary line: the mailbox, plus " / phone" only when the phone is not
                    // empty. A null build result falls back to "".
                    var tips: CharSequence =
                            SimplifySpanBuild().append(item.mailbox).let {
                                if (!StringUtils.isEmpty(item.phone))
                                    it.append(" / " + item.phone)
                                it
                            }.build() ?: ""

                    holder.itemView.findViewById<TextView>(R.id.member_name).text = nickname.build()
                    holder.itemView.findViewById<TextView>(R.id.member_info).text = tips
                    ImageLoader.loadAvatar(item.gavatar, holder.itemView.findViewById<ShapedImageView>(R.id.member_icon))

                    // The flags are nullable, so only an explicit true hides the line. An empty
                    // line is hidden as well.
                    if (item.incompleteFromWxwork == true || item.lockedByFreeTeamQuota == true || tips.isEmpty())
                        holder.itemView.findViewById<TextView>(R.id.member_info).visibility = View.GONE
                    else
                        holder.itemView.findViewById<TextView>(R.id.member_info).visibility = View.VISIBLE

                    holder.itemView.setOnClickListener {
                        // Invitation rows open the invitation page by item id. Every other row
                        // opens the member detail screen.
                        if (item.role == "invitation") {
                            ActivityRouter.gotoTurbolinks(holder.context, false, false, String.format(Constants.URL.invitations, item.id))
                        } else {
                            ActivityRouter.gotoMemberDetail(holder.context, item.nickname, item.id)
                        }
                    }
                }
            }
        }
    }

    class HeaderViewHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.item_team_header)

    /**
     * Builds a horizontal list of groups. A transparent divider is used only to space the items
     * apart.
     */
    class GroupViewHolder(parent: ViewGroup, selectId: String, onItemClick: MemberGroupAdapter.OnItemClick) : BaseRecyclerViewHolder(parent, R.layout.item_team_group) {

        val adapter: MemberGroupAdapter

        init {
            itemView.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            itemView.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(
                    VerticalDividerItemDecoration.Builder(context)
                            .color(Color.TRANSPARENT)
                            .sizeResId(R.dimen.select_member_group_item_spacing)
                            .build()
            )
            // The initial selection comes from the constructor. Later selections arrive through
            // selectTag in onBindViewHolder.
            val adapter = MemberGroupAdapter(selectId, onItemClick)
            itemView.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
            this.adapter = adapter
        }

        fun onBindView(subGroups: List<SubGroup>) {
            // A copy is passed so the group adapter does not hold the bundle's own groups list.
            adapter.setList(ArrayList<SubGroup>().let { it.addAll(subGroups);it })
        }
    }

    class MemberViewHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.item_team_member)

    interface OnItemListener {

        fun onFooterShown()

        /**
         * Called with true only when the "-1" group is chosen and it has no members, and with
         * false for every other successful group click.
         */
        fun isVisitorEmptyShown(isVisitorEmptyShown: Boolean)
    }

    companion object {

        /**
         * These values must stay distinct, because onCreateViewHolder and onBindViewHolder branch
         * on them.
         */
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_GROUP = 2
        const val VIEW_TYPE_MEMBER = 3
    }
}
