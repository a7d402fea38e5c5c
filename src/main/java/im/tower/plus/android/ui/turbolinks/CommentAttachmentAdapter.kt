/*
 * Shows a list of comment attachments and runs one UploadTask per attachment, keeping the tasks in
 * a map keyed by attachment so they outlive individual rows. setData creates any missing tasks,
 * binding hands a row its task, and attaching a row to the window subscribes its progress bar to
 * that task and starts it. Detaching the row unsubscribes. Callers read haveUploading and
 * getAttachGUIDs from the same map and clear it with setupInit.
 */
package im.tower.plus.android.ui.turbolinks

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.blankj.utilcode.util.LogUtils

import im.tower.plus.android.R
import im.tower.plus.android.data.bean.CommentAttachment
import im.tower.plus.android.data.bean.UploadStatus
import im.tower.plus.android.data.bean.UploadTask
import im.tower.plus.android.util.image.ImageLoader
import im.tower.plus.lib.base.ui.app.BaseRecyclerViewHolder

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.item_comment_add_attachment.view.*
import kotlinx.android.synthetic.main.item_comment_attachment.view.*

class CommentAttachmentAdapter(val onItemClick: CommentAttachmentAdapter.OnItemClick?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Owns the upload task for each attachment, and rows only borrow them, so a task survives
    // while its row is recycled. Entries are added in setData and removed only by the close button
    // or setupInit.
    private val mAttachmentFileWorker = HashMap<CommentAttachment, UploadTask>()
    // Rows shown, in order; null counts as zero rows in getItemCount.
    var list: List<CommentAttachment>? = null

    companion object {
        private const val VIEW_TYPE_ADD = 0
        private const val VIEW_TYPE_ATTACHMENT = 1
    }

    class AddAttachmentViewHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent,
            R.layout.item_comment_add_attachment)

    class AttachmentViewHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent,
            R.layout.item_comment_attachment) {

        /**
         * Non-null while this row listens to its task's progress; onAttach checks it to avoid
         * subscribing twice.
         */
        var disposable: Disposable? = null
        /**
         * Set in onBindViewHolder from the adapter's map; null if the attachment has no entry
         * there.
         */
        var uploadTask: UploadTask? = null

        override fun onAttach() {

            // A row attached again without a detach in between keeps its existing subscription
            // instead of stacking a second one.
            if (disposable != null) {
                return
            }

            // Statuses are dropped when the main thread falls behind, so the bar may skip
            // intermediate values.
            disposable = uploadTask?.getFlowable()
                    ?.onBackpressureDrop()
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({ code: UploadStatus ->

                        val percent: Int = ((code.bytesWritten * 1.toDouble() /
                                code.contentLength.toDouble()) * 100).toInt()
                        // The percent is bytesWritten over contentLength, truncated to a whole
                        // number: 512 of 2048 bytes gives 25.
                        itemView.pb_attachment.progress = percent
                        // The bar is hidden once a status reports done and shown again for any
                        // status that does not.
                        if (code.done) {
                            itemView.pb_attachment.visibility = View.GONE
                        } else {
                            itemView.pb_attachment.visibility = View.VISIBLE
                        }
                        LogUtils.d("${code.bytesWritten}/${code.contentLength} ${code.done}")

                    }, { e: Throwable? ->
                        LogUtils.d(e)
                    }, {
                        LogUtils.d()
                    })

            // start is called after the subscription is in place, and again on every later attach
            // that passes the guard above.
            uploadTask?.start()
        }

        /**
         * Disposing and clearing the field lets the next onAttach subscribe afresh.
         */
        override fun onDetach() {
            disposable?.dispose()
            disposable = null
        }
    }

    // Attachments already in the map keep their existing task, so sending the list again creates
    // no new tasks. Attachments left out of the new list keep their entries too.
    fun setData(list: List<CommentAttachment>) {
        this.list = list
        list.forEach {
            var task = mAttachmentFileWorker[it]
            if (task == null) {
                task = UploadTask(it)
                mAttachmentFileWorker[it] = task
            }
        }
        notifyDataSetChanged()
    }

    // True while any task in the map reports not done, including tasks whose attachment is no
    // longer listed; false for an empty map.
    fun haveUploading(): Boolean {
        return mAttachmentFileWorker.any {
            !it.value.isDone()
        }
    }

    // Joins the attach value of every task that has an upload result, each followed by a comma, in
    // map iteration order rather than list order: results a and b give "a,b,". Tasks without a
    // result add nothing, and an empty map gives an empty string.
    fun getAttachGUIDs(): String {
        val sb = StringBuilder()
        mAttachmentFileWorker.forEach {
            it.value.getUploadRes()?.let { r ->
                sb.append(r.attach).append(",")
            }
        }
        return sb.toString()
    }

    // Forgets all tasks without cancelling them; rows already bound keep their own reference.
    fun setupInit() {
        mAttachmentFileWorker.clear()
    }

    interface OnItemClick {
        fun onAddAttachmentClick()
        fun onAttachmentCloseClick(attachment: CommentAttachment)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            VIEW_TYPE_ADD -> return AddAttachmentViewHolder(parent)
        }
        // Any view type other than VIEW_TYPE_ADD gets an attachment row.
        return AttachmentViewHolder(parent)
    }

    override fun getItemCount(): Int {
        return list?.run { this.size } ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_ADD -> {
                val vh = holder as AddAttachmentViewHolder
                vh.itemView.btn_add_attachment.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        onItemClick?.onAddAttachmentClick()
                    }
                })
            }
            VIEW_TYPE_ATTACHMENT -> {
                val vh = holder as AttachmentViewHolder
                // get(position) relies on position being below the list size that getItemCount
                // reported.
                this.list?.get(position)?.let { attachment ->

                    if (attachment.mimeType.startsWith("image") != true) {
                        // Non-image attachments show an asset icon picked by extension: extension
                        // pdf loads file_extension_pdf.png. R.drawable.file_extension_others is
                        // passed to the loader alongside it.
                        val iconUrl = "file:///android_asset/file_extension_icons/" +
                                "file_extension_${attachment.extension}.png"
                        ImageLoader.load(iconUrl,
                                vh.itemView.iv_attachment_format,
                                R.drawable.file_extension_others)

                        vh.itemView.iv_attachment.visibility = View.GONE
                        vh.itemView.iv_attachment_format.visibility = View.VISIBLE
                    } else {
                        // Image attachments preview the file itself and hide the format icon.
                        ImageLoader.load(attachment.fileUri,
                                vh.itemView.iv_attachment)
                        vh.itemView.iv_attachment.visibility = View.VISIBLE
                        vh.itemView.iv_attachment_format.visibility = View.GONE
                    }

                    // Closing notifies the listener, cancels this row's task and drops the map
                    // entry, so haveUploading and getAttachGUIDs stop counting that attachment.
                    // The list itself is not changed here.
                    vh.itemView.ib_attachment_close.setOnClickListener(object:View.OnClickListener{
                        override fun onClick(v: View?) {
                            onItemClick?.onAttachmentCloseClick(attachment)
                            vh.uploadTask?.cancel()
                            mAttachmentFileWorker.remove(attachment)
                        }

                    })
                    // RecyclerView binds a view before attaching it, so the onAttach that follows
                    // finds this task.
                    vh.uploadTask = mAttachmentFileWorker[attachment]
                }
            }
        }
    }

    // Attaching and detaching rows is what starts and stops the progress subscription in
    // AttachmentViewHolder.
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is AttachmentViewHolder) {
            holder.onAttach()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is AttachmentViewHolder) {
            holder.onDetach()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return VIEW_TYPE_ATTACHMENT
    }
}
