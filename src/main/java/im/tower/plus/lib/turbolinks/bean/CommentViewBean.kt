/*
 * Plain holder for a project, guid and type, all nullable.
 */
package im.tower.plus.lib.turbolinks.bean

class CommentViewBean{
    var project: String? = null
    var guid: String? = null
    var type: String? = null
}
