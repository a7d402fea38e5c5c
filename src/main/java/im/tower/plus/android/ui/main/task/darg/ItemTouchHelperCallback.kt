package im.tower.plus.android.ui.main.task.darg

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

import im.tower.plus.android.ui.main.task.TaskAdapter
import im.tower.plus.android.widget.helper.ItemTouchHelperAdapter

/**
 * Long-press drag sorting for the task list, no swipe. Only open todos drag (a todo row whose
 * box is set; completed rows have none), and they move only over rows that belong to a box: other
 * todos and box headers, below the first header. Passing a header moves the todo into the box
 * next to it; the adapter works out boxes and order when the drag ends.
 */
class ItemTouchHelperCallback(private val adapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags = if (viewHolder is TaskAdapter.TodoViewHolder && viewHolder.getBox() != null)
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        else
            0
        return makeMovementFlags(dragFlags, 0)
    }

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return target is BoxOwner && target.getBox() != null && target.adapterPosition > 0
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.onItemDismiss(viewHolder.adapterPosition)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            adapter.onDragStart(viewHolder.adapterPosition)
            adapter.onSelected(viewHolder)
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        adapter.onClearSelected(viewHolder)
        adapter.onDragEnd()
    }
}
