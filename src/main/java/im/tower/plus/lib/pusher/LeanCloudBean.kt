/*
 * Mutable holder that fastjson fills from a push JSON string, with nested classes for the
 * notification and commentable objects; PushData is then built from a filled instance.
 */
package im.tower.plus.lib.pusher

class LeanCloudBean {
    var title: String? = null
    var alert: String? = null
    var uri: String? = null

    var notification: NotificationBean? = null

    var action: String? = null
    var commentable: Commentable? = null

    var isSilent: Boolean = false

    class NotificationBean {
        var id: Int = 0
        var uuid: String? = null
        var subject_uuid: String? = null
        var team_id: String? = null
        var member_id: String? = null
    }

    class Commentable {
        var type: String? = null
        var guid: String? = null
    }
}
