/*
 * Callbacks that a list adapter implements so a touch helper can report moves, dismissals, drags
 * and selection.
 */
package im.tower.plus.android.widget.helper

import android.support.v7.widget.RecyclerView

interface ItemTouchHelperAdapter {
  fun onItemMove(fromPosition: Int, toPosition: Int)
  fun onItemDismiss(position: Int)
  fun onDragStart(position: Int)
  fun onDragEnd()
  fun onSelected(viewHolder: RecyclerView.ViewHolder?)
  fun onClearSelected(viewHolder: RecyclerView.ViewHolder?)
}
