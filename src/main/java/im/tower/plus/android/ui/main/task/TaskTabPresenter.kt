/*
 * Connects the task tab view to the repository. The constructor registers itself with the view.
 * loadData fetches the member on the io scheduler and delivers the result or the error code to the
 * view on the main thread. unsubscribe cancels loads still in flight.
 */
package im.tower.plus.android.ui.main.task

import im.tower.plus.android.data.Member
import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.util.RxUtils
import im.tower.plus.android.util.ThrowableUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Loads the current member and updates the task tab view with its id.
 */
class TaskTabPresenter(private val mView: TaskTabContract.View) : TaskTabContract.Presenter {
    private val mDisposables = CompositeDisposable()

    init {
        mView.setPresenter(this)
    }

    override fun subscribe() {
    }

    override fun unsubscribe() {
        // clear() disposes pending loads but leaves the container usable, so loadData still works
        // after unsubscribe.
        mDisposables.clear()
    }


    override fun loadData() {
        // The progress view is shown before the request starts and is replaced by either
        // updateView or showErrorTips.
        mView.showProgress()
        val disposable = TowerRepositoryImpl.getInstance()
                .member
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : RxUtils.TowerObserver2<Member>() {
                    override fun onNext(member: Member) {
                        mView.updateView(member.id)
                    }

                    override fun onError2(e: Throwable) {
                        // The message is left empty, so the error view relies only on the HTTP
                        // code taken from the throwable.
                        mView.showErrorTips(ThrowableUtils.getHttpErrorCode(e), "")
                    }

                    override fun onComplete() {

                    }
                })
        mDisposables.add(disposable)
    }
}
