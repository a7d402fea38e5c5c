/*
 * Tells DiffUtil how two member lists differ. Members match by id, and a matched pair counts as
 * unchanged only when avatar, mailbox, phone, role and nickname are all equal. A null list is
 * treated as empty.
 */
package im.tower.plus.android.util.diff

import android.support.v7.util.DiffUtil

import im.tower.plus.android.data.Member

class MemberDiffCallBack(private val oldData: List<Member>?, private val newData: List<Member>?) : DiffUtil.Callback() {

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldData?.get(oldItemPosition)?.id == newData?.get(newItemPosition)?.id
    }

    override fun getOldListSize(): Int {
        return oldData?.size ?: 0
    }

    override fun getNewListSize(): Int {
        return newData?.size ?: 0
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // A missing list reports the pair as changed. Member fields not compared below can change
        // without the row being rebound.
        val oldMember = oldData?.get(oldItemPosition) ?: return false
        val newMember = newData?.get(newItemPosition) ?: return false
        return oldMember.gavatar == newMember.gavatar
                && oldMember.mailbox == newMember.mailbox
                && oldMember.phone == newMember.phone
                && oldMember.role == newMember.role
                && oldMember.nickname == newMember.nickname
    }
}
