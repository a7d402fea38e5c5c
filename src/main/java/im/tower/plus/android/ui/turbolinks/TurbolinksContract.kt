/*
 * Declares the two sides of an MVP screen. The Presenter takes user actions and data requests:
 * comments, attachments, subscriptions, tokens and logout. The View renders results, shows dialogs
 * and navigates. The View's companion holds constants naming empty-view kinds.
 */
package im.tower.plus.android.ui.turbolinks

import android.app.Activity
import android.net.Uri

import im.tower.plus.android.data.Comment
import im.tower.plus.android.data.bean.CommentAttachment
import im.tower.plus.android.data.bean.Members
import im.tower.plus.lib.base.ui.mvp.BasePresenter
import im.tower.plus.lib.base.ui.mvp.BaseView
import im.tower.plus.lib.turbolinks.bean.CommentViewBean

class TurbolinksContract {
    interface Presenter : BasePresenter {
        fun getLocation():String?
        fun dispatchAction(location: String, action: String)
        fun download(activity: Activity, url: String)
        fun refreshToken()
        fun logout()
        fun visitWithCached()
        /**
         * Two overloads: one takes the comment parts alone, the other also takes a nullable
         * attachments string.
         */
        fun todoComment(comment: List<Any>)
        fun todoComment(comment: List<Any>, attachments: String?)
        fun loadTeamMembers()

        fun todoCommentAttachment(uris: ArrayList<Uri>)
        fun todoCommentAttachmentClose(attachment: CommentAttachment)

        fun refresh()
        fun subscribe(location: String)
        /**
         * The overloads subscribe either to a location or to a team, the latter with an isPlus
         * flag.
         */
        fun subscribe(teamId: String, isPlus: Boolean)
        fun retry()
        fun checkCookie()
        fun setCommentViewBean(commentViewBean: CommentViewBean?)
    }

    interface View : BaseView<Presenter> {
        fun showProgress()
        fun gotoLogin()
        fun gotoLaunchpad()
        fun visit(location: String, restoreWithCachedSnapshot: Boolean)
        fun visitPDF(location: String)
        fun visitNewTask(location: String)
        fun visitNewTopTask(location: String)
        fun visitLocationWithAction(location: String, action: String)
        fun saveCommentTextCache()
        fun showCommentTextCache(comment: String)

        fun gotoMemberDetail(id: String)

        fun showAtMemberDialog(members: Members)

        /**
         * Receives the whole attachment list to display, not a change to it.
         */
        fun showCommentAttachment(attachments: List<CommentAttachment>)

        fun onCommented(comment: Comment?)
        fun signOut()
        fun showEmptyView(type: Int, code: Int)
        fun showDownloadTips()

        /**
         * Constants naming empty-view kinds for the View.
         */
        companion object {
            const val Type_Cookies = 0
            const val Type_Turbolinks = 1
        }
    }

}
