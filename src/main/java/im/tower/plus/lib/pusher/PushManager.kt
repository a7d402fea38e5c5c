/*
 * Exposes a single process-wide Pusher that forwards every call to a LeanCloudPusher it creates
 * itself. The private constructor forces callers through instance. Setter-style calls return the
 * inner pusher rather than this manager, so calls chained on the result reach the delegate
 * directly.
 */
package im.tower.plus.lib.pusher

import android.app.Activity
import android.content.Context
import android.content.Intent

class PushManager
private constructor() : Pusher {

    private val mPusher: Pusher = LeanCloudPusher()

    // Returns the delegate, not this manager, as do the other setters below.
    override fun init(context: Context): Pusher {
        mPusher.init(context)
        return mPusher
    }

    override fun onReceive(context: Context, intent: Intent) = mPusher.onReceive(context, intent)

    override fun setNotificationClickReceiver(action: String): Pusher {
        mPusher.setNotificationClickReceiver(action)
        return mPusher
    }

    override fun setDefaultPushActivity(context: Context, cls: Class<out Activity>): Pusher {
        mPusher.setDefaultPushActivity(context, cls)
        return mPusher
    }

    override fun setNotificationIcon(resId: Int): Pusher {
        mPusher.setNotificationIcon(resId)
        return mPusher
    }

    override fun updateNotificationByReply(context: Context, pushData: PushData) = mPusher.updateNotificationByReply(context, pushData)

    override fun setIsLogin(isLogin: Boolean) = mPusher.setIsLogin(isLogin)

    override fun subscribe(context: Context, tag: String) = mPusher.subscribe(context, tag)

    override fun unsubscribe(context: Context, tag: String) = mPusher.unsubscribe(context, tag)

    companion object {
        /**
         * instance
         */
        private var sInstance: PushManager? = null
        /**
         * log tag
         */
        private val TAG = PushManager::class.java.simpleName

        /**
         * 获取实例
         *
         * @return  返回单例对象
         */
        val instance: PushManager
            get() {
                // The unlocked check skips synchronization once created; the check inside the lock
                // stops a thread that waited on it from building a second manager.
                if (sInstance == null) {
                    synchronized(PushManager::class.java) {
                        if (sInstance == null) {
                            sInstance = PushManager()
                        }
                    }
                }
                return sInstance!!
            }
    }

}
