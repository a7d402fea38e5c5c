/*
 * Shows LeanCloud push messages as local notifications and manages push registration. init saves
 * the installation in the background; once that save succeeds, it records the installation id,
 * registers Xiaomi or Flyme push by ROM, and subscribes to the channel named in meta-data. init
 * also caches the NotificationManager right away. Broadcasts are shown only after
 * setIsLogin(true): each one is parsed, announced with an in-app broadcast, and built by
 * createNotificationBuilder, whose sound, vibration and channel follow the user's preferences.
 * Taps and quick replies come back as broadcasts to the action given to
 * setNotificationClickReceiver, so that action should be set before any notification is posted.
 */
package im.tower.plus.lib.pusher

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.RemoteInput
import android.text.TextUtils

import com.avos.avoscloud.AVException
import com.avos.avoscloud.AVInstallation
import com.avos.avoscloud.AVMixPushManager
import com.avos.avoscloud.PushService
import com.avos.avoscloud.SaveCallback
import com.blankj.utilcode.util.LogUtils

import im.tower.plus.lib.util.DateUtils
import im.tower.plus.lib.util.MetaDataUtils
import im.tower.plus.lib.util.PreferencesUtils
import im.tower.plus.lib.util.PushUtils
import im.tower.plus.lib.util.RomUtils

import java.text.ParseException

class LeanCloudPusher : Pusher {
    private var mIsLogin = false // 仅在登录后才显示通知
    /**
     * Zero means no icon was set, and createNotificationBuilder then uses
     * R.drawable.notification_logo.
     */
    private var mNotificationIconResId: Int = 0
    private var mNotificationClickAction: String? = null
    /**
     * Set in init; while it is null, onReceive posts nothing and no channel is created on Android
     * O and above.
     */
    private var mNotifyMgr: NotificationManager? = null

    companion object {

        /**
         * Base channel id, to which createNotificationBuilder appends _mute and _vibrate suffixes.
         */
        const val PRIMARY_CHANNEL = "default"
        private val TAG = LeanCloudPusher::class.java.simpleName
    }

    override fun init(context: Context): Pusher {
        val installation = AVInstallation.getCurrentInstallation()
        // The callback runs after the save completes, so the device id, vendor registration and
        // subscription all wait for it, while mNotifyMgr below is assigned at once.
        installation.saveInBackground(object : SaveCallback() {
            override fun done(e: AVException?) {
                if (e != null) {
                    e.printStackTrace()
                } else {
                    PushUtils.pushDeviceId = AVInstallation.getCurrentInstallation().installationId
                    PushUtils.pushChannel = TAG
                    LogUtils.d(TAG, "done: " + AVInstallation.getCurrentInstallation().installationId)

                    // At most one vendor push is registered: Xiaomi on MIUI, otherwise Flyme on
                    // Flyme, otherwise none.
                    if (RomUtils.isMiui()) {
                        LogUtils.d(TAG, "registerXiaomiPush")
                        AVMixPushManager.registerXiaomiPush(context, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY", "mi_push")
                    } else if (RomUtils.isFlyme()) {
                        LogUtils.d(TAG, "registerFlymePush")
                        AVMixPushManager.registerFlymePush(context, "YOUR_FLYME_APP_ID", "YOUR_FLYME_APP_KEY", "flyme_push")
                    }

                    val channel = MetaDataUtils.getMetaData("avos_channel")!!

                    subscribe(context, channel)
                }
            }
        })
        mNotifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return this
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (!mIsLogin) {
            return
        }
        if (TextUtils.isEmpty(intent.action)) {
            return
        }

        // Intents with any other action are ignored without being parsed.
        if (intent.action == "im.tower.plus.lib.pusher.avos") {
            try {
                val data = LeanCloudDataParser.parser(intent) ?: return
                // Sent without extras for every message that parses, before the notification is
                // built.
                val actionIntent = Intent("im.tower.plus.action.any")
                actionIntent.setPackage(context.packageName)
                context.sendBroadcast(actionIntent)
                val builder = createNotificationBuilder(data, context)

                // These builder settings apply before Android O; from O on, the channel chosen in
                // createNotificationBuilder decides sound and vibration.
                if (!isMute) {
                    builder.setSound(notificationSound(context))
                }

                if (PreferencesUtils.instance.isNotificationVibrator) {
                    builder.setDefaults(Notification.DEFAULT_VIBRATE)
                }

                if (mNotifyMgr != null) {
                    // The id is data.hashCode(), the same expression updateNotificationByReply
                    // uses, so a reply update replaces this notification.
                    mNotifyMgr!!.notify(data.hashCode(), builder.build())
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "onReceive: $e")
            }

        }
    }

    override fun setDefaultPushActivity(context: Context, cls: Class<out Activity>): Pusher {
        PushService.setDefaultPushCallback(context, cls)
        return this
    }

    override fun setNotificationClickReceiver(action: String): Pusher {
        this.mNotificationClickAction = action
        return this
    }

    override fun setNotificationIcon(resId: Int): Pusher {
        this.mNotificationIconResId = resId
        return this
    }

    /**
     * Rebuilds the notification with the reply history shown and posts it under
     * pushData.hashCode(). It fetches its own NotificationManager, so it does not need mNotifyMgr
     * from init.
     */
    override fun updateNotificationByReply(context: Context, pushData: PushData) {
        val builder = createNotificationBuilder(pushData, context)
        builder.setRemoteInputHistory(pushData.replayHistory)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(pushData.hashCode(), builder.build())
    }

    override fun subscribe(context: Context, tag: String) {
        PushService.subscribe(context, tag, null)
        // The save has no callback, so a failed save is not reported.
        AVInstallation.getCurrentInstallation().saveInBackground()
    }

    override fun unsubscribe(context: Context, tag: String) {
        PushService.unsubscribe(context, tag)
        AVInstallation.getCurrentInstallation().saveInBackground()
    }

    override fun setIsLogin(isLogin: Boolean): Pusher {
        mIsLogin = isLogin
        return this
    }

    /**
     * Muted when the mute switch is on. In time mode, muted when the current time is inside the
     * start-to-end window. Not muted when time mode is off, either time is unset, or parsing
     * throws.
     */
    private val isMute: Boolean
        get() {
            if (PreferencesUtils.instance.isNotificationMute) {
                return true
            } else {
                if (PreferencesUtils.instance.isNotificationMuteTimeMode) {
                    val startTime = PreferencesUtils.instance.notificationMuteStartTime
                    val endTime = PreferencesUtils.instance.notificationMuteEndTime
                    return if (startTime == null || endTime == null) {
                        false
                    } else {
                        try {
                            val normalTime = DateUtils.timeByHHmm
                            val spaceStart = DateUtils.getTimeByHHmm(startTime)
                            val spaceEnd = DateUtils.getTimeByHHmm(endTime)
                            // The local flag is true when the time is outside the window, and the
                            // getter returns its negation.
                            var isMute = true
                            // Window across midnight, e.g. 22:00 to 07:00: at 12:00 the time is
                            // before the start and after the end, so the flag is true and the
                            // getter returns false. At 23:00 the getter returns true.
                            if (spaceStart > spaceEnd) {
                                // Mute period spans midnight: between end and start is outside of it
                                if (normalTime < spaceStart && normalTime > spaceEnd) {
                                    isMute = true
                                } else {
                                    isMute = false
                                }
                            } else {
                                // Window within one day, e.g. 09:00 to 18:00: the getter returns
                                // true at 12:00 and false at 20:00. Both end points count as
                                // inside.
                                if (spaceStart <= normalTime && spaceEnd >= normalTime) {
                                    isMute = false
                                } else if (spaceStart > normalTime || spaceEnd < normalTime) {
                                    isMute = true
                                }
                            }
                            !isMute
                        } catch (e: ParseException) {
                            e.printStackTrace()
                            false
                        }

                    }
                } else {
                    return false
                }
            }
        }

    /**
     * The broadcast carries pushData under ReplyTAG, and RemoteInput puts the typed text under
     * KEY_TEXT_REPLY. Its request code is commentHashCode(). PendingIntents with the same action,
     * package and code are matched regardless of extras, and FLAG_UPDATE_CURRENT replaces the
     * extras of the match.
     */
    private fun getQuickReplyAction(context: Context, pushData: PushData): NotificationCompat.Action {
        val intent = Intent(mNotificationClickAction)
        intent.setPackage(context.packageName)

        intent.putExtra(PushData.ReplyTAG, pushData)
        val clickPendingIntent = PendingIntent.getBroadcast(
            context,
            pushData.commentHashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val key = PushData.KEY_TEXT_REPLY
        val replyLabel = "快捷回复"
        val remoteInput = RemoteInput.Builder(key)
            .setLabel(replyLabel)
            .build()

        return NotificationCompat.Action.Builder(R.drawable.ic_send_white_24dp,
            replyLabel, clickPendingIntent)
            .addRemoteInput(remoteInput)
            .setAllowGeneratedReplies(true)
            .build()
    }

    /**
     * Gives an android.resource URI built from the package name and the numeric id of
     * R.raw.notification.
     */
    private fun notificationSound(context: Context): Uri =
        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/" + R.raw.notification)

    /**
     * Shared by onReceive and updateNotificationByReply; it builds the notification but does not
     * post it.
     */
    private fun createNotificationBuilder(data: PushData, context: Context): NotificationCompat.Builder {
        val intent = Intent(mNotificationClickAction)
        intent.setPackage(context.packageName)

        intent.putExtra(PushData.TAG, data)
        // Request code data.hashCode() separates click intents that share the action, since extras
        // are not compared; on a match, FLAG_UPDATE_CURRENT puts the latest data in place.
        val clickPendingIntent = PendingIntent.getBroadcast(
            context,
            data.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Notification channel required on Android O and above. There the channel, not the builder,
        // decides sound and vibration, so each mix of the mute and vibration settings has its own.
        val mute = isMute
        val vibrate = PreferencesUtils.instance.isNotificationVibrator
        // Four ids are possible. For example, muted with vibration gives default_mute_vibrate, and
        // neither gives default.
        val channelId = PRIMARY_CHANNEL + (if (mute) "_mute" else "") + (if (vibrate) "_vibrate" else "")
        // Creating a channel with an id that already exists does not change its sound or
        // vibration, which is why those settings are encoded in the id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(channelId, "默认", importance)
            mChannel.setLightColor(Color.GREEN)
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            mChannel.enableVibration(vibrate)
            mChannel.setSound(if (mute) null else notificationSound(context), Notification.AUDIO_ATTRIBUTES_DEFAULT)
            if (mNotifyMgr != null) {
                mNotifyMgr!!.createNotificationChannel(mChannel)
            }
        }

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(if (mNotificationIconResId != 0) mNotificationIconResId else R.drawable.notification_logo)
            .setContentTitle(data.title)
            .setContentText(data.alert)
            .setTicker(data.title)
            .setContentIntent(clickPendingIntent)
            .setColor(0xFF76C2C5.toInt()) // #76c2c5
            .setAutoCancel(true)


        // Inline reply needs Android N, and the action is added only when both the commentable
        // type and guid are non-empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val commentableType = data.commentableType
            if (commentableType != null && commentableType.isNotEmpty()) {
                val commentableGuid = data.commentableGuid
                if (commentableGuid != null && commentableGuid.isNotEmpty()) {
                    builder.addAction(getQuickReplyAction(context, data))
                }
            }
        }

        return builder
    }
}
