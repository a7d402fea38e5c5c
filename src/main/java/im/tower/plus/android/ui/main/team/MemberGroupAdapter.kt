/*
 * Shows member groups as selectable rows, with one fixed row for the whole team placed ahead of
 * the SubGroup items. Each bound row stores its group id in the item view's tag ("0" for the team
 * row), and that tag drives both styling and clicks: the row whose tag equals selectTag gets the
 * selected background and white text. A click passes the tag to the listener, makes it the new
 * selectTag and redraws every row. The row tagged "-1" also gets a leading icon tinted to match.
 */
package im.tower.plus.android.ui.main.team

import android.graphics.Color
import android.support.v4.graphics.drawable.DrawableCompat
import android.view.ViewGroup
import android.widget.TextView

import im.tower.plus.android.R
import im.tower.plus.android.data.SubGroup
import im.tower.plus.lib.base.ui.app.BaseRecyclerAdapter
import im.tower.plus.lib.base.ui.app.BaseRecyclerViewHolder

class MemberGroupAdapter constructor(
        var selectTag: String,
        private val onItemClick: OnItemClick?
) : BaseRecyclerAdapter<MemberGroupAdapter.GroupItemViewHolder, SubGroup>() {

    interface OnItemClick {
        fun onGroupClick(id: String)
    }

    // One extra row at the top for the whole team
    override fun getItemCount(): Int {
        return super.getItemCount() + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupItemViewHolder {
        return GroupItemViewHolder(parent)
    }

    override fun onBindViewHolder(holder: GroupItemViewHolder, position: Int) {
        when (position) {
            0 -> {
                holder.itemView.findViewById<TextView>(R.id.member_group_name).text = "团队成员"
                holder.itemView.tag = "0"
            }
            else -> {
                // Adapter positions are one ahead of data indexes because of the team row, so
                // position 3 reads item 2; if getItem gives null, binding stops here and the row
                // keeps whatever text, tag and style it had before.
                val group = getItem(position - 1) ?: return
                holder.itemView.findViewById<TextView>(R.id.member_group_name).text = group.name
                holder.itemView.tag = group.id
            }
        }

        // The "-1" group (guests) gets an icon
        val resource = when (holder.itemView.tag) {
            "-1" -> {
                holder.resource?.getDrawable(R.drawable.ic_guest_14dp)
            }
            else -> {
                // Every other row gets null, which clears an icon that a recycled view may still
                // carry from a "-1" row.
                null
            }
        }

        when {
            // selectTag is compared with the tag just set above, so a selectTag of "0" highlights
            // the team row and a group id highlights that group.
            selectTag == holder.itemView.tag -> {
                holder.itemView.findViewById<TextView>(R.id.member_group_name).setBackgroundResource(R.drawable.member_group_item_select)
                holder.itemView.findViewById<TextView>(R.id.member_group_name).setTextColor(Color.WHITE)
                if (resource != null) {
                    DrawableCompat.setTint(resource, Color.WHITE)
                }
            }
            else -> {
                holder.itemView.findViewById<TextView>(R.id.member_group_name).setBackgroundResource(R.drawable.member_group_item_normal)
                holder.itemView.findViewById<TextView>(R.id.member_group_name).setTextColor(0xFF555555.toInt())
                if (resource != null) {
                    DrawableCompat.setTint(resource, 0xFF555555.toInt())
                }
            }
        }

        holder.itemView.findViewById<TextView>(R.id.member_group_name)
                .setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null)

        // The listener hears the clicked tag before selectTag changes; notifyDataSetChanged then
        // rebinds all rows so the old highlight is cleared and the new one drawn.
        holder.itemView.setOnClickListener { v ->
            onItemClick?.onGroupClick(v.tag as String)
            selectTag = v.tag as String
            notifyDataSetChanged()
        }
    }

    class GroupItemViewHolder(parent: ViewGroup)
        : BaseRecyclerViewHolder(parent, R.layout.item_member_group)

}
