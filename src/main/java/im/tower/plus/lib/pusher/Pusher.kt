/*
 * Defines the push operations: setup, intent handling, notification configuration, reply updates,
 * login state and tag subscription. Configuration methods return a Pusher so calls can be chained.
 */
package im.tower.plus.lib.pusher

import android.app.Activity
import android.content.Context
import android.content.Intent

interface Pusher {
  fun init(context: Context): Pusher

  fun onReceive(context: Context, intent: Intent)

  fun setNotificationClickReceiver(action: String): Pusher

  fun setDefaultPushActivity(context: Context, cls: Class<out Activity>): Pusher

  fun setNotificationIcon(resId: Int): Pusher

  fun updateNotificationByReply(context: Context, pushData: PushData)

  fun setIsLogin(isLogin: Boolean): Pusher

  fun subscribe(context: Context, tag: String)

  fun unsubscribe(context: Context, tag: String)
}
