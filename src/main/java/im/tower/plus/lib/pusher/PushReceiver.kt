package im.tower.plus.lib.pusher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the push broadcast "im.tower.plus.lib.pusher.avos" and hands it to the push manager,
 * which builds the notification.
 */
class PushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        PushManager.instance.onReceive(context, intent)
    }
}
