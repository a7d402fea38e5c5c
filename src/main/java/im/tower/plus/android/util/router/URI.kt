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
     * Null parts become empty, and only '/' is added, before the path. For example, "x", "//",
     * "h", null, "p" gives "x//h/p".
     */
    fun url(): String {
        val sb = StringBuilder()
        sb.append(scheme ?: "")
        sb.append(slash ?: "")
        sb.append(host ?: "")
        sb.append(port ?: "")
        sb.append('/')
        sb.append(path ?: "")
        sb.append(query ?: "")
        sb.append(hash ?: "")
        return sb.toString()
    }
}
