/*
 * Builds download notifications from the library's default implementation and makes each one open
 * the activity class given to the constructor when tapped.
 */
package im.tower.plus.android.lib.downloader

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import zlc.season.rxdownload3.core.RealMission
import zlc.season.rxdownload3.core.Status
import zlc.season.rxdownload3.notification.NotificationFactoryImpl

class NotificationFactory(private var mClass: Class<*>) : NotificationFactoryImpl() {

    override fun build(context: Context, mission: RealMission, status: Status): Notification? {
        val n = super.build(context, mission, status)

        val intent = Intent(context, mClass)
        // Assigning flags replaces any flags the base notification set, leaving only auto-cancel,
        // so a tap dismisses the notification.
        n?.flags = Notification.FLAG_AUTO_CANCEL
        // With FLAG_ONE_SHOT the PendingIntent can be sent only once.
        n?.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        return n
    }
}
