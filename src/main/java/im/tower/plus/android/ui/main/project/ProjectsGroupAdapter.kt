/*
 * Renders project groups as selectable labels and styles the row whose id equals selectId as
 * selected. A click reports the group id to the optional listener, moves selectId to that group
 * and rebinds every row, so the old selection returns to the normal style. The group with id "1"
 * shows a star icon in place of its name.
 */
package im.tower.plus.android.ui.main.project

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.support.v4.graphics.drawable.DrawableCompat
import android.view.ViewGroup
import im.tower.plus.android.R
import im.tower.plus.android.data.ProjectGroup
import im.tower.plus.lib.base.ui.app.BaseRecyclerAdapter
import im.tower.plus.lib.base.ui.app.BaseRecyclerViewHolder
import kotlinx.android.synthetic.main.item_member_group.view.*

class ProjectsGroupAdapter(var selectId: String, private val onItemClick: OnItemClick?): BaseRecyclerAdapter<ProjectsGroupAdapter.GroupItemViewHolder, ProjectGroup>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupItemViewHolder {
        return GroupItemViewHolder(parent)
    }

    override fun onBindViewHolder(holder: GroupItemViewHolder, position: Int) {
        val group = getItem(position)
        // A null item skips binding, so a recycled row keeps whatever it showed before.
        group ?: return
        holder.itemView.member_group_name.text = group.name
        // Stays null for every group except "1", so the call to
        // setCompoundDrawablesWithIntrinsicBounds clears any star left on a recycled view.
        var profilePic: Drawable? = null

        if (group.id == "1") { // 星标项目
            holder.itemView.member_group_name.text = ""
            // If holder.resource is null, no icon is shown and the label is left empty.
            profilePic = holder.resource?.getDrawable(R.drawable.ic_star_black_14dp)
        }

        if (group.id == selectId) {
            holder.itemView.member_group_name.setBackgroundResource(R.drawable.member_group_item_select)
            holder.itemView.member_group_name.setTextColor(Color.WHITE)
            // The star is tinted with the same color as the text in each state, so it follows the
            // selection.
            profilePic?.let {it -> DrawableCompat.setTint(it, Color.WHITE) }
        } else {
            holder.itemView.member_group_name.setBackgroundResource(R.drawable.member_group_item_normal)
            holder.itemView.member_group_name.setTextColor(0xFF555555.toInt())
            profilePic?.let {it -> DrawableCompat.setTint(it, 0xFF555555.toInt()) }
        }

        holder.itemView.member_group_name.setCompoundDrawablesWithIntrinsicBounds(profilePic, null, null, null)

        // The listener gets the id before selectId changes. For example, with selectId "3" a click
        // on "1" reports "1", and notifyDataSetChanged then draws "1" as selected and "3" as
        // normal.
        holder.itemView.member_group_name.setOnClickListener {
            onItemClick?.onGroupClick(group.id)
            selectId = group.id
            notifyDataSetChanged()
        }
    }

    class GroupItemViewHolder(parent: ViewGroup):
            BaseRecyclerViewHolder(parent, R.layout.item_member_group)

    interface OnItemClick {
        fun onGroupClick(id: String)
    }
}
