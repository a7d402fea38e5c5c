// Stand-in for the RxDownload3 library (zlc.season.rxdownload3), written from this app's calls:
// the default notification factory the app extends. It builds a progress notification titled
// with the file name; a mission that has not started (Normal) gets none.
package zlc.season.rxdownload3.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import zlc.season.rxdownload3.core.Deleted
import zlc.season.rxdownload3.core.Downloading
import zlc.season.rxdownload3.core.Failed
import zlc.season.rxdownload3.core.Normal
import zlc.season.rxdownload3.core.RealMission
import zlc.season.rxdownload3.core.Status
import zlc.season.rxdownload3.core.Succeed
import zlc.season.rxdownload3.core.Suspend
import zlc.season.rxdownload3.core.Waiting

open class NotificationFactoryImpl : NotificationFactory {

    override fun build(context: Context, mission: RealMission, status: Status): Notification? {
        val text = when (status) {
            is Normal -> return null
            is Waiting -> "等待中"
            is Downloading -> "下载中 " + status.formatString()
            is Suspend -> "已暂停 " + status.formatString()
            is Failed -> "下载失败"
            is Succeed -> "下载完成 " + status.formatTotalSize()
            is Deleted -> "文件已删除"
            else -> status.formatString()
        }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        val done = status is Succeed
        builder.setSmallIcon(if (done) android.R.drawable.stat_sys_download_done else android.R.drawable.stat_sys_download)
                .setContentTitle(mission.actual.saveName.ifEmpty { mission.actual.url })
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(status is Downloading || status is Waiting)
        if (status is Downloading) {
            val total = status.totalSize
            if (total > 0) {
                builder.setProgress(100, (status.downloadSize * 100 / total).toInt(), false)
            } else {
                builder.setProgress(0, 0, true)
            }
        }
        return builder.build()
    }

    companion object {
        private const val CHANNEL_ID = "rxdownload3"
    }
}
