/*
 * Reads one query parameter's value from a URL by plain text matching, without decoding.
 */
package im.tower.plus.lib.util

class UrlUtils private constructor() {

    init {
        throw UnsupportedOperationException("u can't instantiate me...")
    }

    companion object {
        fun getParamByName(url: String, name: String): String {
            // With no ?, indexOf gives -1, so the whole string is scanned.
            val urlParam = url.substring(url.indexOf("?") + 1)
            val params = urlParam.split(Regex("&")).dropLastWhile { it.isEmpty() }

            var value: String? = null
            for (param in params) {
                if (param.startsWith("$name=")) {
                    value = param
                    break
                }
            }
            // First match wins; absent names give empty.
            return value?.removePrefix("$name=") ?: ""
        }

    }
}
