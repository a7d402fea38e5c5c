// Stand-in for the RxDownload3 library (zlc.season.rxdownload3), written from this app's calls:
// the factory DownloadConfig.Builder.setOkHttpClientFacotry takes. Every download and size probe
// runs through the client it builds.
package zlc.season.rxdownload3.http

import okhttp3.OkHttpClient

interface OkHttpClientFactory {
    fun build(): OkHttpClient
}
