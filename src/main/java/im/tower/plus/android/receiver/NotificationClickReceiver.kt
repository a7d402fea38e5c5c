/*
 * Handles taps and inline replies on push notifications. onReceive chooses a path from the
 * intent's extras. A reply extra sends the typed text, along with the original extras, to
 * ReplyService. A PushData extra, or data that LeanCloudDataParser extracts from the intent, leads
 * to opening the pushed URI. That URI is opened only for a logged-in user. If it equals the URL on
 * top of TurbolinksUrlStack, the app's task is brought forward and the URL is posted on RxBus.
 * Otherwise PushActivity is started.
 */
package im.tower.plus.android.receiver

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.app.RemoteInput
import android.text.TextUtils

import com.blankj.utilcode.util.LogUtils

import im.tower.plus.android.service.ReplyService
import im.tower.plus.android.ui.push.PushActivity
import im.tower.plus.android.util.Host
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.RxBus
import im.tower.plus.lib.pusher.LeanCloudDataParser
import im.tower.plus.lib.pusher.PushData
import im.tower.plus.lib.turbolinks.util.TurbolinksUrlStack

import java.io.Serializable

class NotificationClickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LogUtils.d(TAG, "onReceive: ")
        // The reply extra is checked first, so an intent that carries both reply and PushData
        // extras is handled as a reply.
        if (intent.hasExtra(PushData.ReplyTAG)) {
            doReplyClick(context, intent)
        } else if (intent.hasExtra(PushData.TAG)) {
            doNotificationClick(context, intent)
        } else {
            val data = LeanCloudDataParser.parser(intent)
            if (data != null) {
                doNotificationClick(context, data)
            }
        }
    }

    private fun doReplyClick(context: Context, intent: Intent) {
        // This is null when the intent has no RemoteInput results, and in that case nothing is
        // sent.
        val results = RemoteInput.getResultsFromIntent(intent)
        if (results != null) {
            val comment = results.getCharSequence(PushData.KEY_TEXT_REPLY)
            val replyIntent = Intent()
            // Copying the original extras gives ReplyService everything the notification attached,
            // plus the typed text under the key "comment".
            replyIntent.putExtras(intent.extras!!)
            replyIntent.putExtra("comment", comment)
            ReplyService.enqueueWork(context, replyIntent)
        }
    }

    private fun doNotificationClick(context: Context, intent: Intent) {
        doNotificationClick(context, intent.getParcelableExtra<PushData>(PushData.TAG))
    }

    private fun doNotificationClick(context: Context, data: PushData?) {
        // Nothing happens for missing data or an empty URI, and likewise below when the user is
        // not logged in.
        if (data == null || TextUtils.isEmpty(data.uri)) {
            return
        }
        val login = LoginUtils.getInstance()
        if (login.isLogin) {
            val cachedUrl = TurbolinksUrlStack.instance.peek()
            if (data.uri == cachedUrl) {
                bringToFront(context)
                RxBus.getInstance().post(cachedUrl)
            } else {
                LogUtils.d("onReceive: context.startActivity")
                val pushIntent = Intent(context, PushActivity::class.java)
                // NEW_TASK is required because the activity is started from a receiver's context
                // rather than from an activity.
                pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                pushIntent.putExtra("intentUrl", data.uri)
                // This is true when the URI starts with the current Host value. A null URI yields
                // null.
                pushIntent.putExtra("intentIsPlus", data.uri?.startsWith(Host.get()) as Serializable?)
                pushIntent.putExtra("com.avoscloud.push", 1)
                context.startActivity(pushIntent)
            }
        }
    }

    private fun bringToFront(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The first of up to 100 running tasks whose top activity belongs to this package is moved
        // to the front, with the home screen placed behind it.
        val recentTaskInfos = activityManager.getRunningTasks(100)
        for (task in recentTaskInfos) {
            if (task.topActivity!!.packageName == context.packageName) {
                activityManager.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME)
                return true
            }
        }
        return false
    }

    companion object {
        private val TAG = NotificationClickReceiver::class.java.simpleName
        const val ACTION = "im.tower.plus.notification.click"
    }
}
