/*
 * Answers any broadcast it receives by asking ServiceRouter to check notifications, without
 * reading the intent's contents.
 */
package im.tower.plus.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import im.tower.plus.android.util.ServiceRouter

class AnyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ServiceRouter.checkNotification(context)
    }

    companion object {

        const val ACTION = "im.tower.plus.action.any"
    }
}
