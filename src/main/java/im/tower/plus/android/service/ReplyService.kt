package im.tower.plus.android.service

import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService

import com.blankj.utilcode.util.LogUtils

import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.data.v1.CommentBean
import im.tower.plus.lib.pusher.PushData
import im.tower.plus.lib.pusher.PushManager

/**
 * Sends a reply typed into a push notification: posts it as a comment on the notification's
 * commentable, then redraws the notification with the reply added to its history. The intent
 * carries the PushData under "im.tower.plus.pusher.Data.Reply" and the text under "comment".
 */
class ReplyService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val data = intent.getParcelableExtra<PushData>(PushData.ReplyTAG) ?: return
        val comment = intent.getCharSequenceExtra("comment")?.toString() ?: return
        try {
            TowerRepositoryImpl.getInstance()
                    .postComment(data.commentableType, data.commentableGuid, CommentBean(comment))
                    .blockingFirst()
            // The newest reply comes first in a notification's reply history.
            data.replayHistory = arrayOf(comment) + data.replayHistory
        } catch (e: Exception) {
            LogUtils.e(TAG, "reply: $e")
        }
        // Redrawn on failure too, which ends the notification's sending state.
        PushManager.instance.updateNotificationByReply(this, data)
    }

    companion object {
        private val TAG = ReplyService::class.java.simpleName
        private const val JOB_ID = 1002

        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, ReplyService::class.java, JOB_ID, work)
        }
    }
}
