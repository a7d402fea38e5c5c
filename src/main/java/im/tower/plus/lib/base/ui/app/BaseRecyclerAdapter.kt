/*
 * Base RecyclerView adapter holding a list of T that subclasses bind to rows; setList and
 * clearList replace the backing list and redraw every row.
 */
package im.tower.plus.lib.base.ui.app

import android.support.v7.widget.RecyclerView

abstract class BaseRecyclerAdapter<VH : RecyclerView.ViewHolder, T> : RecyclerView.Adapter<VH>() {

    protected var mList: List<T>? = null

    open fun setList(list: List<T>) {
        (mList as MutableList<T>?)?.clear()

        // The adapter keeps its own copy, so the clear above never touches a caller's list.
        mList = ArrayList(list)
        notifyDataSetChanged()
    }

    open val list: List<T>?
        get() = mList

    fun clearList() {
        mList = ArrayList()
        notifyDataSetChanged()
    }

    open fun getItem(position: Int): T? {
        // Out-of-range positions give null, e.g. position 3 with 3 items.
        if (position < 0 || position >= (mList?.size ?: 0)) {
            return null
        }
        return mList?.get(position)
    }

    override fun getItemCount(): Int {
        return mList?.size ?: 0
    }
}
