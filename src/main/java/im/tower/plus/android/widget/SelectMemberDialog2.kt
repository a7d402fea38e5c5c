/*
 * Shows a bottom sheet where the user picks members from a horizontal row of group chips, a
 * searchable member list and a done button. show() opens the sheet in a loading state, and
 * showMembers() later swaps in the lists and feeds both adapters from one Members object.
 * Selection lives on the Member and SubGroup objects themselves, so it survives filtering. A
 * member tap toggles one member and recomputes every group's flag, a group tap sets all of that
 * group's members, and search only narrows what the member list shows. The done button reports the
 * selection through the outer listener, and any dismissal reports a cancel.
 */
package im.tower.plus.android.widget

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.AppCompatCheckBox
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

class SelectMemberDialog2(context: Context?, onItemClickListener: SelectMemberDialog2.OnItemClickListener?): IDialog {
    /**
     * Stays null when the context is null, so every later use of the sheet goes through a safe
     * call.
     */
    private var dialog: CustomBottomSheetDialog? = null
    private val progressBar: ProgressBar
    private val recyclerView: RecyclerView
    private val adapter: Adapter
    private val recyclerViewGroups: RecyclerView
    private val searchEditText: EditText
    /**
     * Set only by showMembers and null until then; group lookups, search and the done button all
     * read from it.
     */
    private var members: Members? = null
    private val adapterGroups: GroupsAdapter
    private val divider: View

    /**
     * onSelect receives the chosen members; onCancel runs from the dismiss listener, so it also
     * follows onSelect when the done button calls hide().
     */
    interface OnItemClickListener {
        fun onSelect(selectMember: List<Member>)
        fun onCancel()
    }

    class Adapter(var onItemClickListener: OnItemClickListener2?): RecyclerView.Adapter<ViewHolder>() {

        var members: List<Member>? = null
            set(value) {
                notifyDataSetChanged()
                field = value
            }
        get() {
            return field
        }

        /**
         * Only members in the list currently shown are checked, so while a search narrows the list
         * this yields just the visible selected members.
         */
        val selectMember: List<Member>
        get() {
            val result: MutableList<Member> = mutableListOf()
            members?.let {
                for (item: Member in it) {
                    if (item.isSelect()) {
                        result.add(item)
                    }
                }
            }
            return result
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent)
        }

        override fun getItemCount(): Int {
            return members?.size ?: 0
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            members?.let {
                val data = it[position]
                holder.itemView?.findViewById<TextView>(R.id.tv_select_member_name)?.let {
                    it.text = data.nickname
                }
                ImageLoader.load(data.gavatar, holder.itemView?.findViewById<ShapedImageView>(R.id.iv_select_member_icon))
                // The click toggles the flag on the Member object itself, redraws the whole list,
                // then tells the listener, which here recomputes the group chips.
                holder.itemView?.setOnClickListener {
                    data.setSelect(!data.isSelect())
                    notifyDataSetChanged()
                    onItemClickListener?.onItemClick(data)
                }
                val select = data.isSelect()
                holder.itemView?.isSelected = select
                holder.itemView?.findViewById<AppCompatCheckBox>(R.id.checkbox)?.isChecked = select
            }
        }
    }

    class ViewHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.dialog_select_member_item2) {
    }

    interface OnGroupItemClickListener {
        fun onItemClick(id: String, isSelect: Boolean)
    }

    class GroupsAdapter(private val onGroupItemClickListener: OnGroupItemClickListener): RecyclerView.Adapter<ViewHolderGroup>() {

        var groups: List<SubGroup>? = null
            set(value) {
                // A null assignment is stored as an empty list, so once set the chip row shows
                // zero items rather than keeping stale ones.
                field = value ?: mutableListOf()
                notifyDataSetChanged()
            }
            get() {
                return field
            }

        // "0" stands for the group of all members
        val selectGroupId: String
        get() {
            // Search and the group display therefore always work from the "0" entry or the full
            // member list.
            return "0"
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderGroup {
            return ViewHolderGroup(parent)
        }

        override fun getItemCount(): Int {
            return groups?.size ?: 0
        }

        override fun onBindViewHolder(holder: ViewHolderGroup, position: Int) {
            groups?.let {
                val data = it[position]
                holder.itemView?.findViewById<TextView>(R.id.tv_group_name)?.text = data.name
                // The id is kept on the row's tag and read back from the clicked view in the
                // listener call below.
                holder.itemView?.tag = data.id
                if (data.isSelect()) {
                    holder.itemView?.findViewById<TextView>(R.id.tv_group_name)?.setBackgroundResource(R.drawable.member_group_item_select2)
                    holder.itemView?.findViewById<TextView>(R.id.tv_group_name)?.setTextColor(Color.WHITE)
                }
                else {
                    holder.itemView?.findViewById<TextView>(R.id.tv_group_name)?.setBackgroundResource(R.drawable.member_group_item_normal)
                    holder.itemView?.findViewById<TextView>(R.id.tv_group_name)?.setTextColor(0xff555555.toInt())
                }
                holder.itemView?.setOnClickListener {
                    // Only the group's own flag is toggled here; the chip is redrawn when
                    // selectMemberByGroup ends in updateGroupSelect refreshing the row.
                    data.setSelect(!data.isSelect())
                    onGroupItemClickListener.onItemClick(it.tag as String, data.isSelect())
                }
            }
        }
    }

    class ViewHolderGroup(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.dialog_select_member_group_item) {
    }

    interface OnItemClickListener2 {
        fun onItemClick(member: Member)
    }

    init {

        if (context != null) {
            dialog = CustomBottomSheetDialog(context)
        }

        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_select_member, null)
        dialog?.setContentView(view)

        // The sheet's container is stretched to full height so the sheet can expand past its peek
        // height.
        val layout = dialog?.findViewById<View>(R.id.design_bottom_sheet) as? FrameLayout
        layout?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT;
        val behavior = dialog?.behavior
        // Division runs first, so a 1000 px screen gives 333 * 2 = 666 px rather than 667.
        behavior?.peekHeight = ScreenUtils.getScreenHeight() / 3 * 2
        // With collapsing not skipped, dragging an expanded sheet down stops at the peek height
        // before it hides.
        behavior?.isSkipCollapsed = false

        val title = view.findViewById<TextView>(R.id.title)
        title.text = "选择项目成员"

        progressBar = view.findViewById(R.id.progress_view)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(ItemDecoration(context, ItemDecoration.VERTICAL))
        // Each member tap may complete or break a group, so every group flag is recomputed.
        adapter = Adapter(object: OnItemClickListener2 {
            override fun onItemClick(member: Member) {
                updateGroupSelect()
            }
        })
        recyclerView.adapter = adapter

        dialog?.setOnDismissListener {
            onItemClickListener?.onCancel()
        }
        view.findViewById<TextView>(R.id.select_complet).setOnClickListener {
            // Every selected member goes, also those that a search hides.
            onItemClickListener?.onSelect(members?.members?.filter { it.isSelect() } ?: adapter.selectMember)
            hide()
        }

        recyclerViewGroups = view.findViewById(R.id.recycler_view_groups)
        recyclerViewGroups.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerViewGroups.addItemDecoration(VerticalDividerItemDecoration.Builder(context)
            .color(Color.TRANSPARENT)
            .sizeResId(R.dimen.select_member_group_item_spacing)
            .build())

        searchEditText = view.findViewById(R.id.edt_search_member)

        adapterGroups = GroupsAdapter(object: OnGroupItemClickListener {

            override fun onItemClick(id: String, isSelect: Boolean) {
                selectMemberByGroup(id, isSelect)
            }
        })
        recyclerViewGroups.adapter = adapterGroups

        // On each touch the sheet behavior is pointed at this list; returning false leaves the
        // touch itself to the list.
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                this@SelectMemberDialog2.dialog?.behavior?.setNestedScrollingChildRef(rv)
                return false
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })

        // Same as for the member list, so whichever list was last touched is the one the behavior
        // refers to.
        recyclerViewGroups.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                this@SelectMemberDialog2.dialog?.behavior?.setNestedScrollingChildRef(rv)
                return false
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })

        divider = view.findViewById(R.id.divider)

        searchEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The filter is rerun on every keystroke from the current text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                showMemberBySearchText(s)
            }
        })
    }

    /**
     * Group "0" means every loaded member; a group id missing from groupMembers changes nothing
     * and skips the refresh.
     */
    private fun selectMemberByGroup(id: String, isSelect: Boolean) {
        val items = if ("0" == id) {
            members?.members
        }
        else {
            members?.groupMembers?.get(id)
        }

        items?.let {
            for (item in it) {
                item.setSelect(isSelect)
            }
            // Both adapters must be refreshed because the member rows and the chips of overlapping
            // groups can change together.
            adapter.notifyDataSetChanged()
            updateGroupSelect()
        }
    }

    /**
     * A group counts as selected only when every member in its list is, so 2 of 3 selected gives
     * false, and an empty list gives true.
     */
    private fun updateGroupSelect() {
        adapterGroups.groups?.let {
            for (group in it) {
                val items = if ("0" == group.id) {
                    members?.members
                }
                else {
                    members?.groupMembers?.get(group.id)
                }

                items?.let {
                    var isSelect = true
                    for (item in it) {
                        if (!item.isSelect()) {
                            isSelect = false
                        }
                    }
                    group.setSelect(isSelect)
                } ?: return
            }
        }

        adapterGroups.notifyDataSetChanged()
    }

    /**
     * After switching the list, a non-empty search text is applied again so the filter is not
     * lost.
     */
    private fun showMemberByGroup(id: String) {
        if ("0" == id) {
            adapter.members = members?.members
        }
        else {
            adapter.members = members?.groupMembers?.get(id)
        }

        if (!searchEditText.text.isEmpty()) {
            showMemberBySearchText(searchEditText.text)
        }
    }

    private fun showMemberBySearchText(s: CharSequence?) {
        // Empty text restores the unfiltered list; the two methods only call each other while
        // their emptiness checks differ, which does not happen for the same text.
        if (StringUtils.isEmpty(s)) {
            showMemberByGroup(adapterGroups.selectGroupId)
            return
        }

        // The "0" entry of groupMembers is preferred, with the full member list as the fallback.
        val items = members?.groupMembers?.get(adapterGroups.selectGroupId) ?: members?.members
        val results = mutableListOf<Member>()
        items?.let {
            for (item in it) {
                // Matching ignores case, so "an" keeps both "Ann" and "DAN".
                if (item.nickname.contains(s ?: "", true)) {
                    results.add(item)
                }
            }
        }
        // A new list is built on every call, so the adapter never filters the loaded list in
        // place.
        adapter.members = results
    }

    /**
     * Only the spinner is visible until showMembers is called with loaded data.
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
        dialog?.dismiss()
    }

    /**
     * Clearing the adapter drops the shown list; cancel also fires the dismiss listener, so
     * onCancel runs here too.
     */
    override fun destory() {
        adapter.members = null
        dialog?.cancel()
    }

    /**
     * Group chips show the SubGroup flags as delivered until a member or group tap runs
     * updateGroupSelect.
     */
    fun showMembers(members: Members) {
        progressBar.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        searchEditText.visibility = View.VISIBLE
        recyclerViewGroups.visibility = View.VISIBLE
        divider.visibility = View.VISIBLE
        this.members = members
        adapter.members = members.members
        adapterGroups.groups = members.groups
    }
}
