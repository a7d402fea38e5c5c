// Stand-in for the RxDownload3 library (zlc.season.rxdownload3), written from this app's calls:
// what DownloadConfig.Builder.setNotificationFactory takes. build() is asked for a notification on
// every status a mission emits; null means "show none" (and removes the mission's notification).
package zlc.season.rxdownload3.notification

import android.app.Notification
import android.content.Context
import zlc.season.rxdownload3.core.RealMission
import zlc.season.rxdownload3.core.Status

interface NotificationFactory {
    fun build(context: Context, mission: RealMission, status: Status): Notification?
}
