/*
 * Drives DiffUtil for project lists. Projects match by id, and only a change in name or pinned
 * state marks a row as changed; a null list counts as empty.
 */
package im.tower.plus.android.util.diff

import android.support.v7.util.DiffUtil

import im.tower.plus.android.data.Project

class ProjectDiffCallBack(private val oldData: List<Project>?, private val newData: List<Project>?) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldData?.size ?: 0
    }

    override fun getNewListSize(): Int {
        return newData?.size ?: 0
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldData?.get(oldItemPosition)?.id == newData?.get(newItemPosition)?.id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldProject = oldData?.get(oldItemPosition) ?: return false
        val newProject = newData?.get(newItemPosition) ?: return false

        // A change to any other project field alone leaves the row as it was.
        return oldProject.name == newProject.name
                && oldProject.pinned == newProject.pinned
    }
}
