package im.tower.plus.android.ui.main.notification

import com.hannesdorfmann.mosby3.mvp.lce.MvpLceView

import im.tower.plus.android.data.Notification
import im.tower.plus.android.data.bean.Paginate
import im.tower.plus.lib.base.ui.mvp.lce.MvpLcePresenter

/**
 * Pairs the notification tab's presenter and view. The loaded content is the first page of the
 * selected team's notifications; further pages and read changes arrive through their own calls.
 */
class NotificationContract {

    interface Presenter : MvpLcePresenter<View> {
        fun loadMore(url: String)
        fun readNotification(notification: Notification)
        fun makeAllNotificationsRead()
    }

    interface View : MvpLceView<Paginate<Notification>> {
        fun addData(paginate: Paginate<Notification>)
        fun showLoadMoreError()
        fun onNotificationRead(notification: Notification)
        fun onAllNotificationsRead()
    }
}
