/*
 * Shows a bottom sheet where the user picks members. It starts in a loading state and switches to
 * a list with group tabs and a search box once showMembers hands over the data. A tab click or any
 * edit of the search text rebuilds the adapter's list: the tab picks the all-members list or one
 * group's list, and non-empty search text narrows that list by nickname. Taps toggle members in
 * the adapter's selection, which the finish button passes on as a copy and which every dismissal
 * clears. Call show before showMembers, since show resets the views to the loading state.
 */
package im.tower.plus.android.widget

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.StringUtils
import com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration

import im.tower.plus.android.R
import im.tower.plus.android.data.Member
import im.tower.plus.android.data.SubGroup
import im.tower.plus.android.data.bean.Members
import im.tower.plus.android.util.image.ImageLoader
import im.tower.plus.android.widget.bottomsheet.CustomBottomSheetDialog
import im.tower.plus.lib.base.ui.app.BaseRecyclerViewHolder
import im.tower.plus.lib.base.ui.widget.ItemDecoration

class SelectMemberDialog : IDialog {
    /**
     * Set only by showMembers; until then every filter yields an empty list.
     */
    private var members: Members? = null
    /**
     * Stays null when the constructor gets a null context, and every dialog call below is
     * null-safe.
     */
    private var dialog: CustomBottomSheetDialog? = null
    private val progressBar: ProgressBar
    private val recyclerView: RecyclerView
    private val adapter: Adapter
    private val recyclerViewGroups: RecyclerView
    private val searchEditText: EditText
    private val adapterGroups: GroupsAdapter
    private val divider: View

    constructor(context: Context?, onItemClickListener: OnItemClickListener?) {
        if (context != null) {
            dialog = CustomBottomSheetDialog(context)
        }
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_select_member, null)

        dialog?.setContentView(view)
        // Stretches the sheet's frame to full height, while the peek height below sets the
        // collapsed size.
        val bottomSheet = dialog?.findViewById(R.id.design_bottom_sheet) as? FrameLayout
        bottomSheet?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT

        val behavior = dialog?.behavior
        // Integer math divides first: a 1920 px screen gives 1920 / 3 * 2 = 1280, and a 1000 px
        // screen gives 333 * 2 = 666.
        behavior?.peekHeight = ScreenUtils.getScreenHeight() / 3 * 2
        behavior?.isSkipCollapsed = false

        progressBar = view.findViewById(R.id.progress_view)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(ItemDecoration(context, ItemDecoration.VERTICAL))
        adapter = Adapter(onItemClickListener)
        recyclerView.adapter = adapter

        // Runs on every dismissal, including after the finish button, so the selection is emptied
        // and onCancel is called each time.
        dialog?.setOnDismissListener {
            adapter.clearSelect()
            onItemClickListener?.onCancel()
        }

        view.findViewById<TextView>(R.id.select_complet).setOnClickListener {
            hide()
            // toList copies the selection, so the list handed to onSelect is not emptied when the
            // dismiss listener clears the adapter's list.
            onItemClickListener?.onSelect(adapter.getSelectMember().toList())
        }

        recyclerViewGroups = view.findViewById(R.id.recycler_view_groups)
        recyclerViewGroups.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerViewGroups.addItemDecoration(VerticalDividerItemDecoration.Builder(context)
                .color(Color.TRANSPARENT)
                .sizeResId(R.dimen.select_member_group_item_spacing)
                .build())
        searchEditText = view.findViewById(R.id.edt_search_member)
        // A tab click rebuilds the member list for the tab's group id.
        adapterGroups = GroupsAdapter(object : OnGroupItemClickListener {
            override fun onItemClick(id: String) {
                showMemberByGroup(id)
            }

        })
        recyclerViewGroups.adapter = adapterGroups

        // Hands the touched list to the sheet's behavior before each event; returning false never
        // takes the event away from the list.
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                dialog?.behavior?.setNestedScrollingChildRef(rv)
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }

        })

        // Same handling for the horizontal group tabs.
        recyclerViewGroups.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                dialog?.behavior?.setNestedScrollingChildRef(rv)
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }

        })
        divider = view.findViewById(R.id.divider)

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Each edit filters again from the selected group's full list, not from the previous
            // result.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                showMemberBySearchText(s)
            }

        })
    }

    /**
     * Group id "0" stands for the all-members tab; an id absent from groupMembers leaves the
     * adapter with a null list, shown as empty.
     */
    private fun showMemberByGroup(groupId: String) {
        if ("0" == groupId) {
            adapter.members = members?.members
        } else {
            adapter.members = members?.groupMembers?.get(groupId)
        }
        // Reapplies the search after a tab switch; with empty text the search method only calls
        // back here, which does not call it again, so the two cannot loop.
        if (!StringUtils.isEmpty(searchEditText.text)) {
            showMemberBySearchText(searchEditText.text)
        }
    }

    private fun showMemberBySearchText(text: CharSequence?) {
        // Empty text restores the selected group's unfiltered list.
        if (StringUtils.isEmpty(text)) {
            showMemberByGroup(adapterGroups.getSelectGroupId())
            return
        }
        // For the all-members tab the lookup of "0" misses unless groupMembers has that key, and
        // it falls back to members; the same fallback applies to any group id without an entry.
        val contacts = members?.groupMembers?.get(adapterGroups.getSelectGroupId()) ?: members?.members
        val result = ArrayList<Member>()
        contacts?.forEach {
            // Case-insensitive substring match: text "an" keeps "Anna" and "Dan" but not "Bob".
            if (it.nickname.contains(text!!, true)) {
                result.add(it)
            }
        }
        adapter.members = result
    }

    /**
     * Resets to the loading state on every show; only showMembers reveals the list, tabs, search
     * box and divider again.
     */
    override fun show() {
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        searchEditText.visibility = View.GONE
        recyclerViewGroups.visibility = View.GONE
        divider.visibility = View.GONE
        dialog?.show()
    }

    override fun hide() {
        // Dismissing fires the dismiss listener, which clears the selection and calls onCancel.
        dialog?.dismiss()
    }

    override fun destory() {
        // Drops the shown list before cancelling the dialog.
        adapter.members = null
        dialog?.cancel()
    }

    /**
     * Leaves the loading state and shows the selected group's members, filtered by any search text
     * left from before. The selected group tab is kept as it is.
     */
    fun showMembers(members: Members) {
        progressBar.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        searchEditText.visibility = View.VISIBLE
        recyclerViewGroups.visibility = View.VISIBLE
        divider.visibility = View.VISIBLE
        this.members = members
        // showMemberByGroup below replaces this with the selected tab's list.
        adapter.members = members.members
        // Groups are set before the selected id is read, so a tab index past the new group count
        // falls back to "0".
        adapterGroups.groups = members.groups
        showMemberByGroup(adapterGroups.getSelectGroupId())
    }

    /**
     * 成员列表数据适配器
     */
    class Adapter(var onItemClickListener: OnItemClickListener?) : RecyclerView.Adapter<ViewHolder>() {
        var members: List<Member>? = null
            set(value) {
                notifyDataSetChanged()
                field = value
            }

        /**
         * Entries are matched by equality, not by position, so the selection survives group and
         * search changes.
         */
        private val select: MutableList<Member> = ArrayList()
        fun getSelectMember(): List<Member> {
            return select
        }

        fun clearSelect() {
            select.clear()
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent)
        }

        override fun getItemCount(): Int {
            return members?.size ?: 0
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // With no list the row is left unbound.
            val member = members?.get(position) ?: return
            holder.itemView?.findViewById<TextView>(R.id.tv_select_member_name)?.let {
                it.text = member.nickname
            }
            ImageLoader.load(member.getGavatar(), holder.itemView?.findViewById<ShapedImageView>(R.id.iv_select_member_icon))
            // The tap toggles on the row's selected state, which the last line of this method
            // keeps in step with the list; adding only when the row is not selected keeps
            // duplicates out.
            holder?.itemView?.setOnClickListener { view ->
                if (view.isSelected) {
                    select.remove(member)
                } else {
                    select.add(member)
                }
                notifyDataSetChanged()
            }
            // Rows are recycled, so the selected state is recomputed from the list on every bind.
            holder?.itemView?.isSelected = select.find { it == member } != null

        }

    }

    /**
     * onCancel follows every dismissal of the dialog; onSelect receives a copy of the selection
     * when the finish button is tapped.
     */
    interface OnItemClickListener {
        fun onItemClick(member: Member)
        fun onCancel()
        fun onSelect(selectMember: List<Member>)
    }

    class ViewHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.dialog_select_member_item)

    /**
     * 群组列表数据
     */
    class GroupsAdapter(private val onGroupItemClickListener: OnGroupItemClickListener) : RecyclerView.Adapter<ViewHolderGroup>() {
        /**
         * Setting groups redraws the tabs but leaves selectPosition unchanged.
         */
        var groups: List<SubGroup>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }
        /**
         * Not reset when groups change; getSelectGroupId guards against an index past the list.
         */
        var selectPosition = 0
        // Position 0 is the "all members" entry; group positions are shifted by one.
        fun getSelectGroupId(): String {
            // With groups [A, B], index 2 returns B's id and index 3 returns "0"; a null id also
            // becomes "0".
            if (selectPosition == 0 || selectPosition > (groups?.size ?: 0)) {
                return "0"
            }
            return groups?.get(selectPosition - 1)?.id ?: "0"
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderGroup {
            return ViewHolderGroup(parent)
        }

        override fun getItemCount(): Int {
            // The extra row is the all-members tab.
            return 1 + (groups?.size ?: 0)
        }

        override fun onBindViewHolder(holder: ViewHolderGroup, position: Int) {
            val group = if (position == 0) null else groups?.get(position - 1)
            if (position == 0) {
                holder?.itemView?.findViewById<TextView>(R.id.tv_group_name)?.text = "所有成员"
                // The tag carries the id that the click handler reports, "0" for the all-members
                // tab.
                holder?.itemView?.tag = "0"
            } else {
                holder?.itemView?.findViewById<TextView>(R.id.tv_group_name)?.text = group?.name
                holder?.itemView?.tag = group?.id
            }
            // The selected tab gets the select background and white text; the others get the
            // normal background and gray text.
            if (position == selectPosition) {
                holder?.itemView?.findViewById<TextView>(R.id.tv_group_name)?.setBackgroundResource(R.drawable.member_group_item_select)
                holder?.itemView?.findViewById<TextView>(R.id.tv_group_name)?.setTextColor(Color.WHITE)
            } else {
                holder?.itemView?.findViewById<TextView>(R.id.tv_group_name)?.setBackgroundResource(R.drawable.member_group_item_normal)
                holder?.itemView?.findViewById<TextView>(R.id.tv_group_name)?.setTextColor(0xff555555.toInt())
            }

            // The click stores the bound position, redraws every tab to move the highlight, then
            // reports the id from the tag.
            holder?.itemView?.setOnClickListener {
                selectPosition = position
                notifyDataSetChanged()
                onGroupItemClickListener.onItemClick(it.tag as String)
            }
        }
    }

    class ViewHolderGroup(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.dialog_select_member_group_item)

    /**
     * Receives the id of the tapped tab, "0" for all members.
     */
    interface OnGroupItemClickListener {
        fun onItemClick(id: String)
    }
}
