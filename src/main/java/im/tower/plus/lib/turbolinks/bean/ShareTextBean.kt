/*
 * Title and content; toString joins them, printing null for missing parts.
 */
package im.tower.plus.lib.turbolinks.bean

class ShareTextBean {
    var title: String? = null
    var content: String? = null

    override fun toString(): String {
        return "$title\n$content"
    }
}
