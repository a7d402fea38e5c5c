// Stand-in for the RxDownload3 library (zlc.season.rxdownload3), written from this app's calls:
// the process-wide download settings, given once through DownloadConfig.init(builder).
// Downloads always run in the app's process on the stand-in's own threads (enableService only
// records the choice); enableDb keeps the missions in SharedPreferences so getAllMission lists
// them after a restart; useHeadMethod picks HEAD instead of GET to learn a file's name and size.
package zlc.season.rxdownload3.core

import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import android.util.Log
import okhttp3.OkHttpClient
import zlc.season.rxdownload3.extension.Extension
import zlc.season.rxdownload3.http.OkHttpClientFactory
import zlc.season.rxdownload3.notification.NotificationFactory
import zlc.season.rxdownload3.notification.NotificationFactoryImpl

object DownloadConfig {
    internal const val TAG = "RxDownload"

    internal var context: Context? = null
    internal var debug = false
    internal var defaultSavePath = ""
    internal var dbEnabled = false
    internal var headMethod = false
    internal var notificationEnabled = false
    internal var serviceEnabled = false
    internal var extensions: List<Class<out Extension>> = emptyList()
    internal var notificationFactory: NotificationFactory = NotificationFactoryImpl()
    private var clientFactory: OkHttpClientFactory? = null
    private var defaultClient: OkHttpClient? = null

    fun init(builder: Builder) {
        context = builder.context
        debug = builder.debug
        defaultSavePath = builder.defaultPath
                ?: builder.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath
                ?: builder.context.filesDir.absolutePath
        dbEnabled = builder.db
        headMethod = builder.head
        notificationEnabled = builder.notification
        serviceEnabled = builder.service
        extensions = ArrayList(builder.extensions)
        notificationFactory = builder.factory
        clientFactory = builder.clientFactory
    }

    /** The client of the factory the app gave, else one plain client. */
    @Synchronized
    internal fun okHttpClient(): OkHttpClient {
        clientFactory?.let { return it.build() }
        return defaultClient ?: OkHttpClient().also { defaultClient = it }
    }

    internal fun log(message: String) {
        if (debug) {
            Log.d(TAG, message)
        }
    }

    /** Shows (or removes, for null) the notification of a mission's status, when enabled. */
    internal fun notify(mission: RealMission, status: Status) {
        val ctx = context ?: return
        if (!notificationEnabled) {
            return
        }
        try {
            val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notification = notificationFactory.build(ctx, mission, status)
            if (notification == null) {
                manager.cancel(mission.actual.tag.hashCode())
            } else {
                manager.notify(mission.actual.tag.hashCode(), notification)
            }
        } catch (e: Exception) {
            // A notification that cannot be shown must not stop the download.
            Log.w(TAG, "notification failed: $e")
        }
    }

    class Builder private constructor(internal val context: Context) {
        internal var debug = false
        internal var defaultPath: String? = null
        internal var db = false
        internal var head = false
        internal var notification = false
        internal var service = false
        internal val extensions = ArrayList<Class<out Extension>>()
        internal var factory: NotificationFactory = NotificationFactoryImpl()
        internal var clientFactory: OkHttpClientFactory? = null

        fun setDebug(debug: Boolean): Builder = apply { this.debug = debug }

        fun setDefaultPath(path: String): Builder = apply { defaultPath = path }

        fun enableDb(enable: Boolean): Builder = apply { db = enable }

        fun useHeadMethod(use: Boolean): Builder = apply { head = use }

        fun enableNotification(enable: Boolean): Builder = apply { notification = enable }

        fun enableService(enable: Boolean): Builder = apply { service = enable }

        fun addExtension(extension: Class<out Extension>): Builder = apply { extensions.add(extension) }

        fun setNotificationFactory(factory: NotificationFactory): Builder = apply { this.factory = factory }

        /** (sic: the name as the app calls it) */
        fun setOkHttpClientFacotry(factory: OkHttpClientFactory): Builder = apply { clientFactory = factory }

        companion object {
            fun create(context: Context): Builder = Builder(context.applicationContext ?: context)
        }
    }
}
