/*
 * Nullable page settings: an optional comment view and title bar buttons.
 */
package im.tower.plus.lib.turbolinks.bean

class NativePageUIBean {
    var showCommentView: CommentViewBean? = null
    var titleBarButtons: List<MenuItemBean>? = null
}
