/*
 * Marks responses for URLs that CommonUtils.isGAUrl accepts as cacheable for one hour (3600
 * seconds), and passes every other response through unchanged.
 */
package im.tower.plus.android.network.okhttp

import im.tower.plus.android.util.CommonUtils

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class CacheInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response? {
        val url = chain?.request()?.url()?.toString()

        return if (CommonUtils.isGAUrl(url)) {
            chain?.proceed(chain.request())?.newBuilder()
                    ?.header("Cache-Control", "public, max-age=3600")
                    ?.removeHeader("Pragma")
                    ?.build()
        } else {
            chain?.proceed(chain.request())
        }
    }
}
