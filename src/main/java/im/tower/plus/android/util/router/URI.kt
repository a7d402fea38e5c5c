package im.tower.plus.android.util.router

class URI constructor(
        var scheme: String?,
        var slash: String?,
        var host: String?,
        var port: String?,
        var path: String?,
        var query: String?,
        var hash: String?
)
{
    /**
     * Null parts are left out with their separators, and '/' always comes before the path. For
     * example, "x", "//", "h", null, "p" gives "x://h/p", the address that RouterParser read.
     */
    fun url(): String {
        val sb = StringBuilder()
        scheme?.let { sb.append(it).append(':') }
        sb.append(slash ?: "")
        sb.append(host ?: "")
        port?.let { sb.append(':').append(it) }
        sb.append('/')
        sb.append(path ?: "")
        query?.let { sb.append('?').append(it) }
        hash?.let { sb.append('#').append(it) }
        return sb.toString()
    }
}
