package im.tower.plus.android.ui.tododetail

import android.os.Build
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView
import cn.iwgang.simplifyspan.SimplifySpanBuild
import cn.iwgang.simplifyspan.unit.SpecialTextUnit

import com.blankj.utilcode.util.StringUtils

import im.tower.plus.android.R
import im.tower.plus.android.data.Comment
import im.tower.plus.android.data.Todo
import im.tower.plus.android.data.TodoCheckItem
import im.tower.plus.android.data.bean.AddCheckItem
import im.tower.plus.android.data.bean.MultiTypeItems
import im.tower.plus.android.util.image.ImageLoader
import im.tower.plus.lib.base.ui.app.BaseRecyclerViewHolder
import im.tower.plus.lib.util.ThreeTenTimeUtils

class TodoDetailAdapter(private val onItemClick: TodoDetailAdapter.OnItemClick) : RecyclerView.Adapter<BaseRecyclerViewHolder>() {
    /**
     * The adapter's own list. setData clears it and refills it from the given one, so the list
     * passed in is not held.
     */
    private val items = MultiTypeItems()

    /**
     * getItemViewType and onCreateViewHolder must agree on these values. An item of any other
     * class gets super.getItemViewType, which is 0, and onCreateViewHolder then builds a header
     * holder for it.
     */
    private val VIEW_TYPY_HEADER = 1
    private val VIEW_TYPE_CHECK_ITEM = 2
    private val VIEW_TYPE_CHECK_ITEM_ADD = 3
    private val VIEW_TYPE_COMMENT = 4


    /**
     * A null list is ignored and the current rows stay on screen. Otherwise the whole list is
     * replaced and redrawn through notifyDataSetChanged, with no per-item animation.
     */
    fun setData(items: MultiTypeItems?) {
        if (items == null) {
            return
        }
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Returns the position the comment was inserted at. For example, a header plus two check items
     * gives size 3, so the comment goes to 3. Before any data is loaded, the comment is dropped
     * and 0 is returned.
     */
    fun addComment(comment: Comment): Int {
        if (items.size < 1) {
            return 0
        }
        // The size is read before the add, so it equals the new item's position.
        val index = items.size
        items.add(comment)
        notifyItemInserted(index)
        return index
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder {
        return when (viewType) {
            VIEW_TYPY_HEADER -> HeaderViewHolder(parent, onItemClick)
            VIEW_TYPE_CHECK_ITEM -> CheckItemViewHolder(parent)
            VIEW_TYPE_CHECK_ITEM_ADD -> AddCheckItemViewHolder(parent)
            VIEW_TYPE_COMMENT -> CommentViewHolder(parent)
            else -> HeaderViewHolder(parent, onItemClick)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is Todo -> VIEW_TYPY_HEADER
            is TodoCheckItem -> VIEW_TYPE_CHECK_ITEM
            is AddCheckItem -> VIEW_TYPE_CHECK_ITEM_ADD
            is Comment -> VIEW_TYPE_COMMENT
            else -> super.getItemViewType(position)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * VIEW_TYPE_CHECK_ITEM_ADD has no branch, because that row has no data to bind.
     */
    override fun onBindViewHolder(holder: BaseRecyclerViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        when (viewType) {
            VIEW_TYPY_HEADER -> {
                (holder as HeaderViewHolder).onBindViewHolder(items[position] as Todo)
            }
            VIEW_TYPE_CHECK_ITEM -> {
                (holder as CheckItemViewHolder).onBindViewHolder(items[position] as TodoCheckItem)
            }
            VIEW_TYPE_COMMENT -> {
                (holder as CommentViewHolder).onBindViewHolder(items[position] as Comment)
            }
        }
    }

    class HeaderViewHolder(parent: ViewGroup, private var onItemClick: TodoDetailAdapter.OnItemClick?) : BaseRecyclerViewHolder(parent, R.layout.item_todo_detail_header) {

        fun onBindViewHolder(todo: Todo) {
            itemView.findViewById<TextView>(R.id.tv_project_name).text = "项目：" + todo.project?.name
            itemView.findViewById<TextView>(R.id.tv_todo_name).text = todo.content

            if (todo.assignee != null) {
                itemView.findViewById<TextView>(R.id.tv_assign_name).text = todo.assignee!!.nickname + " 负责"
                ImageLoader.load(todo.assignee!!.gavatar, itemView.findViewById<ShapedImageView>(R.id.im_assign_icon))
            } else {
                itemView.findViewById<TextView>(R.id.tv_assign_name).text = "选择负责人"
                itemView.findViewById<ShapedImageView>(R.id.im_assign_icon).setImageResource(R.drawable.ic_item_todo_assign)
            }

            if (todo.dueAt != null) {
                itemView.findViewById<TextView>(R.id.tv_due_date).text = ThreeTenTimeUtils.parse(todo.dueAt!!)
            } else {
                itemView.findViewById<TextView>(R.id.tv_due_date).text = "选择截至日期"
            }

            // Grey marks a real description. The accent colour marks the "add description" prompt.
            if (!StringUtils.isEmpty(todo.desc)) {
                itemView.findViewById<TextView>(R.id.tv_todo_desc).text = todo.desc
                itemView.findViewById<TextView>(R.id.tv_todo_desc).setTextColor(0xff999999.toInt())
            } else {
                itemView.findViewById<TextView>(R.id.tv_todo_desc).text = "添加任务描述"
                itemView.findViewById<TextView>(R.id.tv_todo_desc).setTextColor(0xff5bc4c8.toInt())
            }

            // The previous bind's listener goes first, so setting the state sends no toggle.
            itemView.findViewById<CheckBox>(R.id.cb_todo_finish).setOnCheckedChangeListener(null)
            itemView.findViewById<CheckBox>(R.id.cb_todo_finish).isChecked = todo.isCompleted

            /*--# 注册事件监听器 #--*/
            itemView.findViewById<TextView>(R.id.tv_assign_name).setOnClickListener {
                onItemClick?.onAssignClick()
            }
            // This listener is set after isChecked is assigned. As a result, only later changes,
            // such as the user's toggle, reach onTodoCheckBoxClick.
            itemView.findViewById<CheckBox>(R.id.cb_todo_finish).setOnCheckedChangeListener { _, isChecked ->
                onItemClick?.onTodoCheckBoxClick(isChecked)
            }
            itemView.findViewById<TextView>(R.id.tv_due_date).setOnClickListener {
                // An unset due date is sent as an empty string, so the callback always gets a
                // non-null value.
                onItemClick?.onDueClick(todo.dueAt ?: "")
            }
            itemView.findViewById<TextView>(R.id.tv_todo_desc).setOnClickListener {
                onItemClick?.onDescClick(todo.desc ?: "")
            }
        }
    }

    /**
     * Shows one comment. The creator's nickname, two spaces and the month-day date (grey, 12f) are
     * built into one span. The content is parsed as HTML. creator must be non-null, or the !!
     * throws.
     */
    class CommentViewHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.item_todo_detail_comment) {
        fun onBindViewHolder(comment: Comment) {
            val date = ThreeTenTimeUtils.parseMMDD(comment.createdAt)
            val s = SimplifySpanBuild()
                    .append(comment.creator!!.nickname)
                    .append("  ")
                    .append(SpecialTextUnit(date, 0xff999999.toInt(), 12f))
                    .build()
            itemView.findViewById<TextView>(R.id.tv_comment_member_name).text = s

            when {
                // The flag form of Html.fromHtml exists from API 24 (N) on. Older devices use the
                // single-argument form.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> itemView.findViewById<TextView>(R.id.tv_comment_content).text = Html.fromHtml(comment.content, Html.FROM_HTML_MODE_COMPACT)
                else -> itemView.findViewById<TextView>(R.id.tv_comment_content).text = Html.fromHtml(comment.content)
            }

            ImageLoader.load(itemView?.context, comment.creator!!.gavatar, itemView.findViewById<ShapedImageView>(R.id.img_comment_member_icon))
        }
    }

    class CheckItemViewHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.item_todo_detail_check_item) {

        fun onBindViewHolder(checkItem: TodoCheckItem) {
            itemView.findViewById<TextView>(R.id.check_title).text = checkItem.name
            // A completed check item shows who closed it and when it was completed. An open one
            // shows its assignee and its due date.
            val assignee = if (checkItem.isCompleted) checkItem.closer else checkItem.assignee
            if (assignee != null) {
                itemView.findViewById<TextView>(R.id.check_name)?.text = assignee.nickname
                ImageLoader.load(itemView.findViewById<ShapedImageView>(R.id.check_image)?.context, assignee.gavatar, itemView.findViewById<ShapedImageView>(R.id.check_image))
            } else {
                itemView.findViewById<TextView>(R.id.check_name)?.setText(R.string.todo_none_assignee)
                itemView.findViewById<ShapedImageView>(R.id.check_image).setImageResource(R.drawable.ic_item_todo_assign)
            }

            val dueAt = if (checkItem.isCompleted) checkItem.completedAt else checkItem.dueAt
            // StringUtils.isEmpty treats both null and "" as empty, so either one shows the
            // no-due-time string.
            if (!StringUtils.isEmpty(dueAt)) {
                itemView.findViewById<TextView>(R.id.check_due).text = ThreeTenTimeUtils.parse(dueAt)
            } else {
                itemView.findViewById<TextView>(R.id.check_due).setText(R.string.todo_none_dut_time)
            }
        }
    }

    /**
     * Only inflates its layout. It has no bind method, and no click listener is set here.
     */
    class AddCheckItemViewHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.item_todo_detail_check_item_add) {
    }

    /**
     * Callbacks fired from the header row. The due-date and description callbacks get the current
     * value, or "" when it is unset.
     */
    interface OnItemClick {
        fun onAssignClick()
        fun onTodoCheckBoxClick(isChecked: Boolean)
        fun onDueClick(currentDue: String)
        fun onDescClick(currentDesc: String)
    }
}
