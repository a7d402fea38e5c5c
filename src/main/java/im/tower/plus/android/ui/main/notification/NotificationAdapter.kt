package im.tower.plus.android.ui.main.notification

import android.graphics.Paint
import android.graphics.Typeface
import android.support.v7.util.DiffUtil
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import im.tower.plus.android.R
import im.tower.plus.android.data.Notification
import im.tower.plus.android.util.diff.NotificationDiffCallBack
import im.tower.plus.android.util.image.ImageLoader
import im.tower.plus.lib.base.ui.app.BaseRecyclerAdapter
import im.tower.plus.lib.base.ui.app.BaseRecyclerViewHolder
import im.tower.plus.lib.util.ThreeTenTimeUtils

/**
 * One row per notification: who did what, on which subject, with the progress text and its time.
 * Unread rows carry a dot and a bold title. An item with id "-1" is the loading row at the end of
 * the list: each time it is bound it asks for the next page.
 */
class NotificationAdapter(private val listener: ItemListener?) : BaseRecyclerAdapter<BaseRecyclerViewHolder, Notification>() {

    /**
     * The diff is taken against the old list before it is replaced, and only changed rows are
     * redrawn.
     */
    override fun setList(list: List<Notification>) {
        val diffResult = DiffUtil.calculateDiff(NotificationDiffCallBack(mList, list))
        mList = list
        diffResult.dispatchUpdatesTo(this)
    }

    override fun getItemViewType(position: Int): Int {
        return if (getItem(position)?.id == LOADING_ID) VIEW_TYPE_LOADING_MORE else VIEW_TYPE_NOTIFICATION
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder {
        return when (viewType) {
            VIEW_TYPE_LOADING_MORE -> LoadingMoreViewHolder(parent)
            else -> NotificationViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewHolder, position: Int) {
        if (getItemViewType(position) == VIEW_TYPE_LOADING_MORE) {
            listener?.onLoadMore()
            return
        }
        val notification = getItem(position) ?: return
        val progress = notification.progress
        val unread = notification.isRead != true

        val title = holder.itemView.findViewById<TextView>(R.id.notification_title)
        val subject = holder.itemView.findViewById<TextView>(R.id.notification_subject)
        val content = holder.itemView.findViewById<TextView>(R.id.notification_content)

        title.text = "${progress?.nickname ?: ""} ${progress?.actionStr ?: ""}".trim()
        title.setTypeface(null, if (unread) Typeface.BOLD else Typeface.NORMAL)
        holder.itemView.findViewById<View>(R.id.notification_unread).visibility =
                if (unread) View.VISIBLE else View.INVISIBLE

        subject.text = progress?.subjectStrUi ?: progress?.subjectStr ?: ""
        // A completed todo or check item is shown struck through, as in the task list.
        val completed = notification.extraInfo?.completedTodo == true
                || notification.extraInfo?.completedCheckitem == true
        subject.paintFlags = if (completed)
            subject.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        else
            subject.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

        val contentStr = progress?.contentStr
        if (contentStr.isNullOrEmpty()) {
            content.visibility = View.GONE
        } else {
            content.visibility = View.VISIBLE
            content.text = contentStr
        }

        val createdAt = notification.createdAt
        holder.itemView.findViewById<TextView>(R.id.notification_time).text =
                if (createdAt.isNullOrEmpty()) "" else ThreeTenTimeUtils.parseToOffset(createdAt)

        ImageLoader.loadAvatar(progress?.avatar, holder.itemView.findViewById<ImageView>(R.id.notification_avatar))

        holder.itemView.setOnClickListener { listener?.onItemClick(notification) }
    }

    class NotificationViewHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.item_notification)

    class LoadingMoreViewHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.item_load_more)

    interface ItemListener {
        fun onItemClick(notification: Notification)
        fun onLoadMore()
    }

    companion object {
        /**
         * Id of the loading row. NotificationDiffCallBack always rebinds such rows, so reaching
         * the end again asks for the next page again.
         */
        const val LOADING_ID = "-1"

        const val VIEW_TYPE_NOTIFICATION = 1
        const val VIEW_TYPE_LOADING_MORE = 2
    }
}
