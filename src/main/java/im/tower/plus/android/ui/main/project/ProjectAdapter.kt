/*
 * Drives the project tab's list with one extra row on top. Position 0 is a GroupViewHolder holding
 * a horizontal chip list, and each later position p shows project p - 1 of the current group.
 * setData stores the grouped Projects and refreshes the chip row. showGroup picks one group's
 * list, and setList diffs it against the previous list and shifts each update by 1 past the chip
 * row. A chip tap calls back into showGroup.
 */
package im.tower.plus.android.ui.main.project

import android.graphics.Color
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.util.DiffUtil
import android.support.v7.util.ListUpdateCallback
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration

import im.tower.plus.android.R
import im.tower.plus.android.data.Project
import im.tower.plus.android.data.ProjectGroup
import im.tower.plus.android.data.bean.Projects
import im.tower.plus.android.util.PorjectIconSwitcher
import im.tower.plus.android.util.diff.ProjectDiffCallBack
import im.tower.plus.lib.base.ui.app.BaseRecyclerAdapter
import im.tower.plus.lib.base.ui.app.BaseRecyclerViewHolder

/**
 * Row 0 holds the group chips (星标 "1", 所有项目 "0", then the project groups); the rows after it
 * are the projects of the selected group, "0" until another chip is picked.
 */
class ProjectAdapter(private val listener: ItemListener?) : BaseRecyclerAdapter<BaseRecyclerViewHolder, Project>() {

    /**
     * The last Projects passed to setData. It is null until then, and the chip row binds nothing
     * while it is null.
     */
    private var projects: Projects? = null
    /**
     * A key into mGroupProjects, reset to GROUP_ALL when a reload no longer has it.
     */
    private var selectGroupId: String = GROUP_ALL

    /**
     * Keeps the selected group when it still exists after a reload, else falls back to all
     * projects.
     */
    fun setData(projects: Projects) {
        this.projects = projects
        // For example, if "7" was selected and the new map has no "7" key, the list falls back to
        // "0".
        if (projects.mGroupProjects[selectGroupId] == null) {
            selectGroupId = GROUP_ALL
        }
        // The chip row is refreshed separately, because setList's updates only reach project rows.
        notifyItemChanged(0)
        showGroup(selectGroupId)
    }

    private fun showGroup(id: String) {
        selectGroupId = id
        // An unknown id shows an empty list. The group's list is copied, so mList does not share
        // the map's list.
        setList(ArrayList(projects?.mGroupProjects?.get(id) ?: emptyList()))
    }

    override fun setList(list: List<Project>) {
        // The diff works on the adapter's own list indices, which are 0-based and do not count the
        // chip row.
        val diffResult = DiffUtil.calculateDiff(ProjectDiffCallBack(mList, list))
        mList = list
        // Project rows come after the group row, hence the offset of 1.
        diffResult.dispatchUpdatesTo(object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) {
                notifyItemRangeInserted(position + 1, count)
            }

            override fun onRemoved(position: Int, count: Int) {
                notifyItemRangeRemoved(position + 1, count)
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                notifyItemMoved(fromPosition + 1, toPosition + 1)
            }

            override fun onChanged(position: Int, count: Int, payload: Any?) {
                notifyItemRangeChanged(position + 1, count, payload)
            }
        })
    }

    /**
     * One more than the project count, for the chip row: with 5 projects, positions 0 to 5 exist.
     */
    override fun getItemCount(): Int = super.getItemCount() + 1

    override fun getItemViewType(position: Int): Int =
            if (position == 0) VIEW_TYPE_GROUP else VIEW_TYPE_PROJECT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder {
        return when (viewType) {
            // selectGroupId is read only when the holder is created; later selections reach the
            // chips through onBindView.
            VIEW_TYPE_GROUP -> GroupViewHolder(parent, selectGroupId, object : ProjectsGroupAdapter.OnItemClick {
                override fun onGroupClick(id: String) {
                    // A chip tap replaces the project rows through the same diff that a reload
                    // uses.
                    showGroup(id)
                }
            })
            else -> ProjectViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewHolder, position: Int) {
        if (holder is GroupViewHolder) {
            // Before any data arrives, the chip row keeps whatever it showed before.
            projects?.mGroups?.let { holder.onBindView(it, selectGroupId) }
            return
        }
        // Position 3 maps to project 2, skipping the chip row.
        val project = getItem(position - 1) ?: return
        holder.itemView.findViewById<TextView>(R.id.project_item_name).text = project.name
        // mutate() gives this row its own drawable state, so tinting it does not tint other rows
        // that share the resource.
        val icon = holder.resource?.getDrawable(PorjectIconSwitcher.getIcon(project.iconId))?.mutate()
        icon?.let { DrawableCompat.setTint(it, PorjectIconSwitcher.getColor(project.colorId)) }
        holder.itemView.findViewById<ImageView>(R.id.project_item_icon).setImageDrawable(icon)
        holder.itemView.setOnClickListener { listener?.onItemClick(project) }
    }

    class GroupViewHolder(parent: ViewGroup, selectId: String, onItemClick: ProjectsGroupAdapter.OnItemClick) :
            BaseRecyclerViewHolder(parent, R.layout.item_project_group) {

        /**
         * Created once per holder; selectId here is only the starting selection.
         */
        private val adapter = ProjectsGroupAdapter(selectId, onItemClick)

        init {
            // The chips scroll horizontally; a transparent divider spaces them.
            val recyclerView = itemView.findViewById<RecyclerView>(R.id.project_group_recycler)
            recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            recyclerView.addItemDecoration(
                    VerticalDividerItemDecoration.Builder(context)
                            .color(Color.TRANSPARENT)
                            .sizeResId(R.dimen.select_member_group_item_spacing)
                            .build()
            )
            recyclerView.adapter = adapter
        }

        fun onBindView(groups: List<ProjectGroup>, selectId: String) {
            // The selection is set before the list, so the chips bind with it.
            adapter.selectId = selectId
            adapter.setList(ArrayList(groups))
        }
    }

    class ProjectViewHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.item_project)

    interface ItemListener {
        fun onItemClick(project: Project?)
    }

    companion object {
        /**
         * The group key that shows all projects, and the fallback when a selected group
         * disappears.
         */
        private const val GROUP_ALL = "0"

        const val VIEW_TYPE_GROUP = 1
        const val VIEW_TYPE_PROJECT = 2
    }
}
