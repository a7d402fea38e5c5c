/*
 * Fetches the tab's notifications and reports the results to its view. loadData gets the first
 * page from the repository, loadMore gets a page by URL, and readNotification and
 * makeAllNotificationsRead send read state. Each request runs on the io scheduler, delivers on the
 * main thread and is added to mDisposables. Results reach the view only through ifViewAttached, so
 * a detached view gets nothing. Failures of the two loads go to showError or showLoadMoreError;
 * failures of the two read calls are dropped, leaving the view's read state unchanged.
 */
package im.tower.plus.android.ui.main.notification

import im.tower.plus.android.data.Notification
import im.tower.plus.android.data.bean.Paginate
import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.RxUtils
import im.tower.plus.lib.base.ui.mvp.lce.TWMvpLcePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class NotificationPresenter : TWMvpLcePresenter<NotificationContract.View>(), NotificationContract.Presenter {

    override fun loadData(pullToRefresh: Boolean) {
        // Only a first load shows the loading view; a pull-to-refresh keeps the list visible.
        ifViewAttached { view ->
            if (!pullToRefresh) view.showLoading(pullToRefresh)
        }
        // Both a first load and a pull-to-refresh use the same repository source.
        val disposable = TowerRepositoryImpl.getInstance()
                .notifications
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : RxUtils.TowerObserver2<Paginate<Notification>>() {
                    // A first load and a refresh both end in setData, which replaces the whole
                    // list.
                    override fun onNext(paginate: Paginate<Notification>) {
                        ifViewAttached { view ->
                            view.setData(paginate)
                        }
                    }

                    // pullToRefresh is passed on, so the view can tell a failed refresh from a
                    // failed first load.
                    override fun onError2(e: Throwable) {
                        ifViewAttached { view ->
                            view.showError(e, pullToRefresh)
                        }
                    }
                })
        mDisposables.add(disposable)
    }

    /**
     * Loads the page at url (the previous page's links.next).
     */
    override fun loadMore(url: String) {
        // The url is used as given, with no team id added.
        val disposable = TowerRepositoryImpl.getInstance()
                .getNotificationsByUrl(url)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : RxUtils.TowerObserver2<Paginate<Notification>>() {
                    override fun onNext(paginate: Paginate<Notification>) {
                        ifViewAttached { view ->
                            view.addData(paginate)
                        }
                    }

                    // The error itself is dropped. The view only clears its in-flight flag, so the
                    // next bind of the loading row retries the same URL.
                    override fun onError2(e: Throwable) {
                        ifViewAttached { view ->
                            view.showLoadMoreError()
                        }
                    }
                })
        mDisposables.add(disposable)
    }

    override fun readNotification(notification: Notification) {
        val disposable = TowerRepositoryImpl.getInstance()
                .readNotification(notification.id)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : RxUtils.TowerObserver2<Boolean>() {
                    // The Boolean value is not checked: any onNext counts as read.
                    override fun onNext(read: Boolean) {
                        ifViewAttached { view ->
                            view.onNotificationRead(notification)
                        }
                    }

                    // A failed read is ignored. The item stays unread on screen, and the next tap
                    // on it sends the read again.
                    override fun onError2(e: Throwable) {
                    }
                })
        mDisposables.add(disposable)
    }

    /**
     * Marks every notification of the selected team read.
     */
    override fun makeAllNotificationsRead() {
        // Without a selected team nothing is sent and the view is not told.
        val team = LoginUtils.getInstance().selectedTeam ?: return
        val disposable = TowerRepositoryImpl.getInstance()
                .makeAllNotificationsRead(team.id)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : RxUtils.TowerObserver2<Boolean>() {
                    override fun onNext(read: Boolean) {
                        ifViewAttached { view ->
                            view.onAllNotificationsRead()
                        }
                    }

                    // On failure the list keeps its current read states.
                    override fun onError2(e: Throwable) {
                    }
                })
        mDisposables.add(disposable)
    }
}
