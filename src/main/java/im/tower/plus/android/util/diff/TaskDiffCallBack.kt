package im.tower.plus.android.util.diff

import android.support.v7.util.DiffUtil

import im.tower.plus.android.data.bean.TodoBean
import im.tower.plus.android.data.bean.TodoBoxBean
import im.tower.plus.android.data.bean.TodoBoxEmptyBean
import im.tower.plus.android.data.bean.TodoCompletedTitleBean

class TaskDiffCallBack(private val oldList: List<Any>, private val newList: List<Any>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        if (oldItem is TodoBean && newItem is TodoBean) {
            return oldItem.id == newItem.id
        } else if (oldItem is TodoBoxBean && newItem is TodoBoxBean) {
            return oldItem.id == newItem.id
        } else if (oldItem is TodoBoxEmptyBean && newItem is TodoBoxEmptyBean) {
            return oldItem.box.id == newItem.box.id
        } else if (oldItem is TodoCompletedTitleBean && newItem is TodoCompletedTitleBean) {
            // Title rows match only when equals holds for the two objects.
            return oldItem == newItem
        }
        // Any other pairing, including an unknown row type, counts as a different item, so
        // DiffUtil removes the old row and inserts the new one.
        return false
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        if (oldItem is TodoBean && newItem is TodoBean) {
            return oldItem.id == newItem.id && oldItem.box?.id == newItem.box?.id && oldItem.box?.count == newItem.box?.count
        } else if (oldItem is TodoBoxBean && newItem is TodoBoxBean) {
            return oldItem.id == newItem.id && oldItem.count == newItem.count
        } else if (oldItem is TodoBoxEmptyBean && newItem is TodoBoxEmptyBean) {
            return oldItem.box.id == newItem.box.id && oldItem.box.count == newItem.box.count
        } else if (oldItem is TodoCompletedTitleBean && newItem is TodoCompletedTitleBean) {
            return oldItem == newItem
        }
        // Unmatched kinds are reported as changed.
        return false
    }
}
