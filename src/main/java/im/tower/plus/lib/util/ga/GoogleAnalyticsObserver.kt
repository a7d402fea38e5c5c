/*
 * Forwards page and forceGAData events to one registered Observer through a lazily built shared
 * instance; events sent before setObserver are dropped.
 */
package im.tower.plus.lib.util.ga

class GoogleAnalyticsObserver {

    private var mObserver: Observer? = null

    fun setObserver(observer: Observer) {
        mObserver = observer
    }

    fun analyticsChange(page: String, forceGAData: Boolean) {
        mObserver?.analyticsChange(page, forceGAData)
    }

    interface Observer {
        fun analyticsChange(page: String, forceGAData: Boolean)
    }

    companion object {

        @Volatile
        private var instance: GoogleAnalyticsObserver? = null

        fun getInstance(): GoogleAnalyticsObserver {
            if (instance == null) {
                synchronized(this) {
                    // A second null check inside the lock stops two threads that both saw null
                    // from each building an instance.
                    if (instance == null) {
                        instance = GoogleAnalyticsObserver()
                    }
                }
            }
            return instance!!
        }
    }
}
