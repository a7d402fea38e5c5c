/*
 * Drives the launchpad screen. It loads the user and the team list from the repository singleton
 * on an IO thread and hands each result to the view on the main thread; logout runs the same way.
 * Every subscription goes into one CompositeDisposable, so unsubscribe disposes any request still
 * running. In both flows an unauthorized error clears the local login and sends the view to the
 * login screen, and any other error shows tips with the HTTP error code.
 */
package im.tower.plus.android.ui.launchpad

import im.tower.plus.android.data.User
import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.ThrowableUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class LaunchpadPresenter(internal var mView: LaunchpadContract.View) : LaunchpadContract.Presenter {

    private val mDisposables = CompositeDisposable()

    /**
     * The presenter registers itself with the view as soon as it is built, so the view holds it
     * before any load call.
     */
    init {
        mView.setPresenter(this)
    }

    override fun subscribe() {}

    override fun unsubscribe() {
        // clear disposes the held subscriptions but leaves the container usable, so later
        // loadTeamData or logout calls still get tracked.
        mDisposables.clear()
    }

    override fun loadTeamData() {
        mView.showProgress()
        val userObservable = TowerRepositoryImpl.getInstance().user
        val teamObservable = TowerRepositoryImpl.getInstance().team
        // merge passes on items from both sources as they arrive, so the user and teams can reach
        // the view in either order. A failure in either source ends the whole stream through
        // onError.
        val disposable = Observable.merge(userObservable, teamObservable)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Any>() {
                    override fun onNext(o: Any) {
                        // Items are told apart by type alone: any List goes to showTeams, and
                        // everything else is cast to User.
                        if (o is List<*>) {
                            mView.showTeams(o)
                        } else {
                            val user = o as User
                            mView.showHiText(user)
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (ThrowableUtils.isUnauthorized(e)) {
                            LoginUtils.getInstance().logout()
                            mView.gotoLogin()
                        } else {
                            mView.showErrorTips(ThrowableUtils.getHttpErrorCode(e))
                        }
                    }

                    override fun onComplete() {

                    }
                })
        mDisposables.add(disposable)
    }

    override fun logout() {
        mView.showLoadingDialog()
        val disposable = TowerRepositoryImpl.getInstance().logout()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Boolean>() {
                    override fun onNext(aBoolean: Boolean) {
                        // onComplete is called directly here only to hide the loading dialog
                        // before branching; the stream's own completion may call it again.
                        onComplete()
                        if (aBoolean) {
                            mView.gotoLogin()
                        } else {
                            // A false result has no HTTP code, so 0 is passed.
                            mView.showErrorTips(0)
                        }
                    }

                    override fun onError(e: Throwable) {
                        onComplete()
                        if (ThrowableUtils.isUnauthorized(e)) {
                            // 这种情况下直接跳转登陆页面
                            LoginUtils.getInstance().logout()
                            mView.gotoLogin()
                        } else {
                            mView.showErrorTips(ThrowableUtils.getHttpErrorCode(e))
                        }
                    }

                    override fun onComplete() {
                        mView.hideLoadingDialog()
                    }
                })
        mDisposables.add(disposable)
    }
}
