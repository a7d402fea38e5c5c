package im.tower.plus.android.ui.main.task

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v7.util.DiffUtil
import android.support.v7.util.ListUpdateCallback
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.StringUtils

import im.tower.plus.android.R
import im.tower.plus.android.data.bean.TodoBean
import im.tower.plus.android.data.bean.TodoBoxBean
import im.tower.plus.android.data.bean.TodoBoxEmptyBean
import im.tower.plus.android.data.bean.TodoCompletedTitleBean
import im.tower.plus.android.data.bean.TodoEmptyBean
import im.tower.plus.android.ui.main.task.darg.BoxOwner
import im.tower.plus.android.util.diff.TaskDiffCallBack
import im.tower.plus.android.widget.helper.ItemTouchHelperAdapter
import im.tower.plus.lib.base.ui.app.BaseRecyclerAdapter
import im.tower.plus.lib.base.ui.app.BaseRecyclerViewHolder
import im.tower.plus.lib.util.ThreeTenTimeUtils

import java.util.Collections

class TaskAdapter(private var mItemListener: ItemListener?) :
        BaseRecyclerAdapter<BaseRecyclerViewHolder, Any>(),
        ItemTouchHelperAdapter {
    /**
     * One shared title bean: its isShowCompletedTodo flag decides whether completed rows are
     * counted, and this same instance is appended by both setList and onDragEnd.
     */
    private val todoCompletedTitleBean = TodoCompletedTitleBean(false)
    private val completedList: MutableList<Any> = arrayListOf()
    /**
     * Set once an empty page arrives; from then on no footer row is added until setList resets it.
     */
    private var isRealLoadFinish: Boolean = false
    private var isShowLoadingMore: Boolean = false


    var isSelfTask: Boolean = false
    private var isTodoEmpty: Boolean = false


    override fun setList(list: List<Any>) {
        // isTodoEmpty is read before the title row is appended: only a lone empty placeholder
        // counts.
        isTodoEmpty = list.size == 1 && list[0] is TodoEmptyBean
        // The title row is appended to the caller's list itself through a cast to MutableList, so
        // the list handed in has to be mutable; a list already holding the shared bean does not
        // get a second one.
        if (!list.contains(todoCompletedTitleBean)) (list as MutableList<Any>).add(todoCompletedTitleBean)
        // A new main list collapses the completed section and discards loaded pages, so completed
        // rows and the footer drop out of the count until the title is toggled again.
        completedList.clear()
        isRealLoadFinish = false
        isShowLoadingMore = false
        todoCompletedTitleBean.isShowCompletedTodo = false
        super.setList(list)
    }

    /**
     * An empty page ends paging and drops the footer for good; otherwise the footer stays only
     * while the new last item has a next link.
     */
    fun addCompletedList(list: List<Any>) {
        if (list.size == 0) {
            isRealLoadFinish = true
            isShowLoadingMore = false
            notifyDataSetChanged()
            return
        }
        completedList.addAll(list)
        isShowLoadingMore = !StringUtils.isEmpty(getNextLink())
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Any? {
        if (todoCompletedTitleBean.isShowCompletedTodo) {
            val size = mList?.size ?: 0
            if (position >= size) {
                val i = position - size
                return if ((completedList.size) > i) completedList[i] else null
            }

        }
        return super.getItem(position)
    }

    override fun getItemCount(): Int {
        val had = if (todoCompletedTitleBean.isShowCompletedTodo) completedList.size else 0
        val loadMore = if (!isRealLoadFinish && todoCompletedTitleBean.isShowCompletedTodo && isShowLoadingMore) 1 else 0
        return super.getItemCount() + had + loadMore

    }

    override fun getItemViewType(position: Int): Int {
        // The footer check comes first because getItem returns null at the last position when the
        // footer is present.
        return if (!isRealLoadFinish && todoCompletedTitleBean.isShowCompletedTodo
                && isShowLoadingMore && position == itemCount - 1)
            VIEW_TYPE_LOADING_MORE
        else {
            when (getItem(position)) {
                is TodoBoxBean -> VIEW_TYPE_BOX
                is TodoBean -> VIEW_TYPE_TODO
                is TodoBoxEmptyBean -> VIEW_TYPE_BOX_EMPTY
                is TodoCompletedTitleBean -> VIEW_TYPE_TODO_COMPLETED_TITLE
                is TodoEmptyBean -> VIEW_TYPE_TODO_EMPTY

                else -> super.getItemViewType(position)
            }
        }
    }

    override
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder {
        return when (viewType) {
            VIEW_TYPE_TODO_COMPLETED_TITLE -> TodoCompletedTitleViewHolder(parent, R.layout.item_task_completed_title)
            VIEW_TYPE_BOX -> BoxViewHolder(parent, R.layout.item_task_box)
            VIEW_TYPE_TODO -> TodoViewHolder(parent, R.layout.item_task_todo)
            VIEW_TYPE_BOX_EMPTY -> BoxEmptyViewHolder(parent, R.layout.item_task_box_empty)
            VIEW_TYPE_LOADING_MORE -> LoadingMoreViewHolder(parent, R.layout.item_load_more)
            VIEW_TYPE_TODO_EMPTY -> TodoEmptyViewHolder(parent, R.layout.item_task_todo_empty)

            else -> {
                TodoViewHolder(parent, viewType)
            }
        }
    }


    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: BaseRecyclerViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        // Without a context nothing is bound.
        val context = holder.context ?: return
        when (viewType) {
            VIEW_TYPE_BOX -> {
                val todoBoxBean = getItem(position) as TodoBoxBean
                // Box ids 0 to 3 pick one of four icons; any other id shows no icon.
                val icon = when (todoBoxBean.id) {
                    0 -> ContextCompat.getDrawable(context, R.drawable.ic_task_todo_box_new)
                    1 -> ContextCompat.getDrawable(context, R.drawable.ic_task_todo_box_now)
                    2 -> ContextCompat.getDrawable(context, R.drawable.ic_task_todo_box_next)
                    3 -> ContextCompat.getDrawable(context, R.drawable.ic_task_todo_box_later)
                    else -> null
                }
                holder.itemView.findViewById<TextView>(R.id.box_name).text =
                        "${todoBoxBean.getName()} (${todoBoxBean.count})"
                holder.itemView.findViewById<TextView>(R.id.box_name)
                        .setCompoundDrawablesWithIntrinsicBounds(
                                icon, null, null, null)
                // The box is stored on the holder so drag code working through BoxOwner can read
                // which box the row belongs to.
                if (holder is BoxViewHolder) {
                    holder.iBox = todoBoxBean
                }

            }

            VIEW_TYPE_TODO -> {
                val todoBean = getItem(position) as TodoBean

                if (holder is TodoViewHolder) {
                    holder.iBox = todoBean.box
                }

                holder.itemView.setOnClickListener {
                    mItemListener?.onItemClick(todoBean)
                }
                holder.itemView.findViewById<TextView>(R.id.todo_title).text =
                        todoBean.title
                holder.itemView.findViewById<TextView>(R.id.todo_project).text =
                        todoBean.project
                // Every branch below sets colours and backgrounds explicitly because recycled
                // views keep whatever the previous binding left.
                if (isSelfTask && !todoBean.isMe) {
                    holder.itemView.findViewById<TextView>(R.id.todo_title)
                            .setTextColor(0xFF999999.toInt())
                } else {
                    holder.itemView.findViewById<TextView>(R.id.todo_title)
                            .setTextColor(Color.BLACK)
                }
                // A blank or whitespace-only name hides the name chip.
                if (StringUtils.isTrimEmpty(todoBean.name)) {
                    holder.itemView.findViewById<TextView>(R.id.todo_name).visibility = View.GONE
                } else {
                    holder.itemView.findViewById<TextView>(R.id.todo_name).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.todo_name).text =
                            todoBean.name
                }
                if (todoBean.isCompleted) {
                    holder.itemView.findViewById<ImageView>(R.id.todo_checkbox)
                            .setImageResource(R.drawable.ic_todo_checked_16dp)
                } else {
                    holder.itemView.findViewById<ImageView>(R.id.todo_checkbox)
                            .setImageResource(R.drawable.ic_todo_check_16dp)
                }


                if (!todoBean.isCompleted && todoBean.isDelay) {
                    holder.itemView.findViewById<TextView>(R.id.todo_name).setTextColor(0xFFCF372B.toInt())
                    holder.itemView.findViewById<TextView>(R.id.todo_name).setBackgroundResource(R.drawable.todo_title_chip_red)
                } else if (isSelfTask && !todoBean.isMe) {
                    holder.itemView.findViewById<TextView>(R.id.todo_name)
                            .setTextColor(0xFFD6D6D6.toInt())
                    holder.itemView.findViewById<TextView>(R.id.todo_name)
                            .setBackgroundResource(R.drawable.todo_title_chip_mute)
                } else {
                    holder.itemView.findViewById<TextView>(R.id.todo_name).setTextColor(0xFF999999.toInt())
                    holder.itemView.findViewById<TextView>(R.id.todo_name)
                            .setBackgroundResource(R.drawable.todo_title_chip_gray)
                }

                if (isSelfTask && !todoBean.isMe) {
                    holder.itemView.findViewById<TextView>(R.id.todo_project)
                            .setTextColor(0xFFD6D6D6.toInt())
                    holder.itemView.findViewById<TextView>(R.id.todo_project)
                            .setBackgroundResource(R.drawable.todo_title_chip_mute)
                } else {
                    holder.itemView.findViewById<TextView>(R.id.todo_project).setTextColor(0xFF999999.toInt())
                    holder.itemView.findViewById<TextView>(R.id.todo_project)
                            .setBackgroundResource(R.drawable.todo_title_chip_gray)

                }



                // With no check items the container is hidden and the return ends the bind;
                // nothing follows the when, so no other row work is skipped.
                val checkItems = todoBean.checkItems
                if (checkItems.isNullOrEmpty()) {
                    holder.itemView.findViewById<LinearLayout>(R.id.todo_check_item_container).visibility = View.GONE
                    return
                } else {
                    holder.itemView.findViewById<LinearLayout>(R.id.todo_check_item_container).visibility = View.VISIBLE
                }

                // Check item views from a previous binding are cleared before one row is inflated
                // per item.
                holder.itemView.findViewById<LinearLayout>(R.id.todo_check_item_container).removeAllViews()
                checkItems.forEach {
                    val view = LayoutInflater.from(holder.context).inflate(
                            R.layout.item_task_check_item2,
                            holder.itemView.findViewById<LinearLayout>(R.id.todo_check_item_container),
                            false)
                    holder.itemView.findViewById<LinearLayout>(R.id.todo_check_item_container).addView(view)


                    // Completed items show who closed them and when; open items show the assignee
                    // and due time.
                    val name = if (it.isCompleted) {
                        it.closer?.nickname ?: ""
                    } else {
                        it.assignee?.nickname ?: ""

                    }

                    val timeStr = if (it.isCompleted) {
                        it.completedAt
                    } else {
                        it.dueAt
                    }
                    val time: String = if (!StringUtils.isEmpty(timeStr)) {
                        ThreeTenTimeUtils.parse(timeStr)
                    } else {
                        ""
                    }

                    // Only open items are tested with isDayBefore on their due time; completed
                    // ones are never highlighted.
                    val checkItemIsNextDay: Boolean = if (it.isCompleted) {
                        false
                    } else {
                        ThreeTenTimeUtils.isDayBefore(timeStr)
                    }


                    // Strike-through is set or cleared with a bit mask so other paint flags stay
                    // intact and a recycled row loses an old strike.
                    if (it.isCompleted) {

                        view.findViewById<TextView>(R.id.check_title).paintFlags =
                                view.findViewById<TextView>(R.id.check_title).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                        view.findViewById<View>(R.id.check_item_box).setBackgroundResource(R.drawable.ic_checkitem_checked_16dp)
                    } else {

                        view.findViewById<TextView>(R.id.check_title).paintFlags =
                                view.findViewById<TextView>(R.id.check_title).paintFlags and (Paint.STRIKE_THRU_TEXT_FLAG.inv())
                        view.findViewById<View>(R.id.check_item_box).setBackgroundResource(R.drawable.ic_checkitem_check_16dp)
                    }


                    view.findViewById<TextView>(R.id.check_title)?.text = it.name

                    view.findViewById<TextView>(R.id.check_member_name)?.text = "$name $time"

                    if (checkItemIsNextDay) {
                        view.findViewById<TextView>(R.id.check_member_name)?.setBackgroundResource(R.drawable.todo_title_chip_red)
                        view.findViewById<TextView>(R.id.check_member_name)?.setTextColor(0xFFCF372B.toInt())
                    } else {
                        view.findViewById<TextView>(R.id.check_member_name)?.setBackgroundResource(R.drawable.todo_title_chip_gray)
                        view.findViewById<TextView>(R.id.check_member_name)?.setTextColor(0xFF999999.toInt())

                    }


                }
            }
            VIEW_TYPE_BOX_EMPTY -> {
                val todoBoxEmptyBean = getItem(position) as TodoBoxEmptyBean
                holder.itemView.findViewById<TextView>(R.id.box_empty_text).text =
                        todoBoxEmptyBean.box.getEmptyText()
            }

            VIEW_TYPE_TODO_COMPLETED_TITLE -> {
                val todoCompletedTitleBean = getItem(position) as TodoCompletedTitleBean
                // The label reads as hiding completed tasks while the section is open and as
                // viewing them while it is closed.
                if (todoCompletedTitleBean.isShowCompletedTodo) {
                    holder.itemView.findViewById<TextView>(R.id.todo_completed_title_text).text = "隐藏已完成的任务"
                } else {
                    holder.itemView.findViewById<TextView>(R.id.todo_completed_title_text).text = "查看已完成的任务"
                }

                // The position is read at click time and passed to toggleComplete for the title
                // row refresh.
                holder.itemView.setOnClickListener {
                    toggleComplete(holder.adapterPosition)
                    mItemListener?.onCompleteTitleClick()
                }
                // Fixed 40dp height with vertical centring, except when the list is only the empty
                // placeholder on a list that is not the user's own, where the title wraps and gets
                // a 20dp bottom margin.
                if (isSelfTask || !isTodoEmpty) {
                    val layoutParams = holder.itemView.findViewById<TextView>(R.id.todo_completed_title_text)
                            .layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.height = context.resources.getDimensionPixelSize(R.dimen.dp40)
                    holder.itemView.findViewById<TextView>(R.id.todo_completed_title_text).gravity = Gravity.CENTER_VERTICAL
                    layoutParams.bottomMargin = 0
                } else {
                    val layoutParams = holder.itemView.findViewById<TextView>(R.id.todo_completed_title_text)
                            .layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.height = ViewGroup.MarginLayoutParams.WRAP_CONTENT
                    holder.itemView.findViewById<TextView>(R.id.todo_completed_title_text).gravity = Gravity.CENTER
                    layoutParams.bottomMargin = context.resources.getDimensionPixelSize(R.dimen.dp20)
                }
            }

            VIEW_TYPE_LOADING_MORE -> {
                getNextLink()?.let {
                    mItemListener?.onLoadMore(it)
                }
            }

            VIEW_TYPE_TODO_EMPTY -> {
                val todoEmptyBean = getItem(position) as TodoEmptyBean
                holder.itemView.findViewById<TextView>(R.id.todo_empty_text).text = todoEmptyBean.empty
                // Own task lists get extra bottom padding below the empty text.
                if (isSelfTask) {
                    holder.itemView.setPadding(
                            0,
                            context.resources.getDimensionPixelSize(R.dimen.dp50),
                            0,
                            context.resources.getDimensionPixelSize(R.dimen.dp30)
                    )
                } else {
                    holder.itemView.setPadding(
                            0,
                            context.resources.getDimensionPixelSize(R.dimen.dp50),
                            0,
                            0
                    )
                }
            }
        }

    }

    private fun getNextLink(): String? {
        return if (completedList.size == 0)
            null
        else
            when (val bean = completedList[completedList.size - 1]) {
                is TodoBean -> bean.nextLink
                else -> null
            }
    }


    /**
     * count is taken before the flag flips and itemCount after, so the difference is exactly the
     * completed rows plus footer, starting at mList.size right after the title. Example: mList 5,
     * 3 completed, next link present: 5 before, 9 after, so 4 rows are inserted at 5.
     */
    private fun toggleComplete(position: Int) {
        val count = itemCount
        todoCompletedTitleBean.isShowCompletedTodo = !todoCompletedTitleBean.isShowCompletedTodo
        // With nothing loaded yet the footer is shown, giving the section a row while the first
        // page is fetched.
        isShowLoadingMore = completedList.size <= 0 || !StringUtils.isEmpty(getNextLink())
        var index = mList?.size ?: 1
        if (todoCompletedTitleBean.isShowCompletedTodo) {
            notifyItemRangeInserted(index, itemCount - count)
        } else {
            notifyItemRangeRemoved(index, count - itemCount)
        }
        // Rebinds the title row so its label and click handler match the new state.
        notifyItemChanged(position)
    }


    /**
     * Swaps within mList only; box membership, counts and placeholders stay stale until onDragEnd
     * rebuilds them.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        Collections.swap(mList, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Removal applies to mList only; completed rows are not in it.
     */
    override fun onItemDismiss(position: Int) {
        (mList as MutableList<Any>?)?.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so diffUpdateCallback can tell whether the view is idle before notifying.
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    private var dragTodo: TodoBean? = null
    override fun onDragStart(position: Int) {
        //保存需要拖拽的Todo
        when (val bean = getItem(position)) {
            is TodoBean -> dragTodo = bean
        }
    }

    override fun onDragEnd() {
        val list = mList ?: return

        val newMList: MutableList<Any> = arrayListOf()
        list.forEach {
            when (it) {
                is TodoBoxBean -> newMList.add(it.copy())
            }
            when (it) {
                is TodoBean -> newMList.add(it.copy())
            }
        }

        var oldBox: TodoBoxBean? = null
        val emptyBoxPositions = arrayListOf<Int>()
        val emptyBoxBeans = arrayListOf<TodoBoxEmptyBean>()
        newMList.forEachIndexed { index, bean ->
            if (bean is TodoBoxBean) {
                if (oldBox != null && oldBox!!.count == 0) {
                    emptyBoxPositions.add(index)
                    emptyBoxBeans.add(TodoBoxEmptyBean(oldBox!!))
                }
                oldBox = bean
                oldBox!!.count = 0
                if (index == newMList.size - 1) {
                    emptyBoxPositions.add(index + 1)
                    emptyBoxBeans.add(TodoBoxEmptyBean(oldBox!!))
                }
            }
            if (bean is TodoBean) {
                bean.box = oldBox
                oldBox?.let {
                    it.count++
                }

            }
        }
        // Each earlier insert shifts later ones by one, hence position + index: the example
        // becomes [A, empty A, B, T1, C, empty C].
        emptyBoxPositions.forEachIndexed { index, position ->
            newMList.add(position + index, emptyBoxBeans[index])
        }
        // The shared title bean goes last again, matching setList.
        newMList.add(todoCompletedTitleBean)


        // The diff runs against the old list before mList is replaced; updates go out through the
        // guarded callback.
        val diffResult = DiffUtil.calculateDiff(TaskDiffCallBack(list, newMList))
        mList = newMList
        diffResult.dispatchUpdatesTo(diffUpdateCallback)

        // Searched by id, because the list now holds copies rather than the bean saved in
        // onDragStart.
        val dragTodoIndex = newMList.indexOfFirst {
            it is TodoBean && it.id == dragTodo?.id
        }
        dragTodo = null
        if (dragTodoIndex == -1) return


        val moveTodo = newMList[dragTodoIndex] as TodoBean
        val prevBean = if (dragTodoIndex > 0) newMList[dragTodoIndex - 1] else null
        val nexBean = if (dragTodoIndex < newMList.size - 1) newMList[dragTodoIndex + 1] else null

        val todoId = moveTodo.id
        val boxId = moveTodo.box?.id ?: 0
        val prevTodoId = when (prevBean) {
            is TodoBean -> prevBean.id
            else -> ""
        }
        val nextTodoId = when (nexBean) {
            is TodoBean -> nexBean.id
            else -> ""
        }

        mItemListener?.onSortCompleted(
                todoId,
                boxId,
                prevTodoId,
                nextTodoId)


    }

    override fun onSelected(viewHolder: RecyclerView.ViewHolder?) {
        // Highlights the row while it is held.
        viewHolder?.itemView?.setBackgroundColor(Color.parseColor("#FAFAFA"))

    }

    override fun onClearSelected(viewHolder: RecyclerView.ViewHolder?) {
        // Restores the theme's selectable background, resolved from the row's own context.
        if (viewHolder == null) return
        val typedValue = TypedValue()
        viewHolder.itemView.context
                .theme
                .resolveAttribute(android.R.attr.selectableItemBackground,
                        typedValue,
                        true)
        viewHolder.itemView.setBackgroundResource(typedValue.resourceId)
    }

    private var recyclerView: RecyclerView? = null
    /**
     * Forwards DiffUtil updates only while the RecyclerView is idle and not laying out; when it is
     * detached, the null checks cause every update to be skipped.
     */
    private val diffUpdateCallback = object : ListUpdateCallback {
        private fun checkRecyclerView() = recyclerView?.scrollState == RecyclerView.SCROLL_STATE_IDLE &&
                recyclerView?.isComputingLayout == false

        override fun onInserted(position: Int, count: Int) {
            if (checkRecyclerView())
                notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            if (checkRecyclerView())
                notifyItemRangeRemoved(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            if (checkRecyclerView())
                notifyItemMoved(fromPosition, toPosition)
        }

        override fun onChanged(position: Int, count: Int, payload: Any?) {
            if (checkRecyclerView())
                notifyItemRangeChanged(position, count, payload)
        }
    }

    /**
     * Holders expose the box of their row through BoxOwner; it is null until bound.
     */
    class TodoViewHolder(parent: ViewGroup, itemViewRes: Int) :
            BaseRecyclerViewHolder(parent, itemViewRes),
            BoxOwner {

        var iBox: TodoBoxBean? = null
        override fun getBox(): TodoBoxBean? {
            return iBox
        }

    }

    class BoxViewHolder(parent: ViewGroup, itemViewRes: Int) :
            BaseRecyclerViewHolder(parent, itemViewRes),
            BoxOwner {
        var iBox: TodoBoxBean? = null

        override fun getBox(): TodoBoxBean? {
            return iBox
        }
    }


    /**
     * These holders carry no extra state; all their binding is done in onBindViewHolder.
     */
    class BoxEmptyViewHolder(parent: ViewGroup, itemViewRes: Int) :
            BaseRecyclerViewHolder(parent, itemViewRes)

    class TodoCompletedTitleViewHolder(parent: ViewGroup, itemViewRes: Int) :
            BaseRecyclerViewHolder(parent, itemViewRes)


    class LoadingMoreViewHolder(parent: ViewGroup, itemViewRes: Int) :
            BaseRecyclerViewHolder(parent, itemViewRes)

    class TodoEmptyViewHolder(parent: ViewGroup, itemViewRes: Int) :
            BaseRecyclerViewHolder(parent, itemViewRes)

    interface ItemListener {
        fun onItemClick(todo: TodoBean)
        fun onSortCompleted(todoId: String, box: Int, prevTodoId: String, nextTodoId: String)
        fun onCompleteTitleClick()
        fun onLoadMore(url: String)
    }

    companion object {
        /**
         * View type ids; the loading footer type is chosen by position, the others by the bean
         * class at that position.
         */
        const val VIEW_TYPE_BOX = 1              //分组
        const val VIEW_TYPE_TODO = 2             //任务
        const val VIEW_TYPE_BOX_EMPTY = 3        //空分组
        const val VIEW_TYPE_TODO_COMPLETED_TITLE = 4      //已经完成
        const val VIEW_TYPE_LOADING_MORE = 5     //加载更多
        const val VIEW_TYPE_TODO_EMPTY = 6     //空任务


    }
}
