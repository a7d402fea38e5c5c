// Stand-in for the RxDownload3 library (zlc.season.rxdownload3), written from this app's calls:
// what to download and where. A mission is known by its url. An empty saveName is filled from the
// server's answer (Content-Disposition, else the last path segment); an empty savePath becomes
// DownloadConfig's default path. rangeFlag true resumes a stopped download with a Range request;
// false downloads it again from the first byte.
package zlc.season.rxdownload3.core

open class Mission(val url: String, val rangeFlag: Boolean) {
    var saveName: String = ""
    var savePath: String = ""

    val tag: String
        get() = url

    override fun equals(other: Any?): Boolean = other is Mission && other.tag == tag

    override fun hashCode(): Int = tag.hashCode()

    override fun toString(): String = "Mission($url -> $savePath/$saveName)"
}
