/*
 * Compares old and new notification lists for DiffUtil. Items match by id, and a pair is unchanged
 * when its read state and progress id agree. A null list counts as empty.
 */
package im.tower.plus.android.util.diff

import android.support.v7.util.DiffUtil

import im.tower.plus.android.data.Notification

class NotificationDiffCallBack(private val oldData: List<Notification>?, private val newData: List<Notification>?) : DiffUtil.Callback() {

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
        val oldNotification = oldData?.get(oldItemPosition) ?: return false
        val newNotification = newData?.get(newItemPosition) ?: return false
        // Two items that both have id "-1" always count as changed, so such rows are rebound on
        // every diff even though areItemsTheSame matches them.
        if (oldNotification.id == "-1" && newNotification.id == "-1") {
            return false
        }
        return oldNotification.isRead == newNotification.isRead && oldNotification.progress?.id == newNotification.progress?.id
    }
}
