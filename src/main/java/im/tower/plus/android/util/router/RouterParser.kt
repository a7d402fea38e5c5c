/*
 * Splits a URL string with one regular expression into seven optional parts and wraps them in a
 * URI, whose url() joins them back together.
 */
package im.tower.plus.android.util.router

import java.util.regex.Pattern

object RouterParser {
    fun parse(url: String?): URI {
        val r = Pattern.compile("^(?:([A-Za-z]+):)?(/{0,3})([0-9.\\-A-Za-z]+)(?::(\\d+))?(?:/([^?#]*))?(?:\\?([^#]*))?(?:#(.*))?$")
        val m = r.matcher(url)
        m.find()
        var scheme: String? = null
        var slash: String? = null
        var host : String? = null
        var port: String? = null
        var path: String? = null
        var query: String? = null
        var hash: String? = null
        (1..m.groupCount()).forEach {
            when(it) {
                1 -> scheme = m.group(it)
                2 -> slash = m.group(it)
                3 -> host = m.group(it)
                4 -> port = m.group(it)
                5 -> path = m.group(it)
                6 -> query = m.group(it)
                7 -> hash = m.group(it)
            }
        }
        return URI(scheme, slash, host, port, path, query, hash)
    }
}
