package im.tower.plus.android.service

import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService

import com.blankj.utilcode.util.LogUtils

import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.RxBus
import im.tower.plus.android.util.RxBusEvent

/**
 * Background work for the main screen, picked by the "ACTION_NAME" extra. 1: fetch the unread
 * notification counts, keep them in LoginUtils and tell the badges through
 * RxBusEvent.NotificationCounts.
 */
class TowerService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        when (intent.getIntExtra(ACTION_NAME, 0)) {
            ACTION_CHECK_NOTIFICATION -> checkNotification()
        }
    }

    /**
     * Runs on the service's worker thread, so the request is waited for here. A failure leaves
     * the stored counts as they were.
     */
    private fun checkNotification() {
        try {
            val counts = TowerRepositoryImpl.getInstance().unreadNotificationCounts.blockingFirst()
            LoginUtils.getInstance().setUnreadNotifications(counts)
            RxBus.getInstance().post(RxBusEvent.NotificationCounts())
        } catch (e: Exception) {
            LogUtils.e(TAG, "checkNotification: $e")
        }
    }

    companion object {
        private val TAG = TowerService::class.java.simpleName
        private const val JOB_ID = 1001
        private const val ACTION_NAME = "ACTION_NAME"
        private const val ACTION_CHECK_NOTIFICATION = 1

        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, TowerService::class.java, JOB_ID, work)
        }
    }
}
