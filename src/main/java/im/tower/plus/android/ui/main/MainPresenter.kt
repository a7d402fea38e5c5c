/*
 * Drives the main screen by running repository calls off the main thread and delivering their
 * results to the view on the main thread. The constructor hands itself to the view. After that,
 * subscribe starts device registration, loadData fetches the member, loadGavatar scales a circular
 * avatar and logout runs the logout request. Every subscription goes into one CompositeDisposable
 * that unsubscribe clears, so pending work is cancelled together.
 */
package im.tower.plus.android.ui.main

import android.graphics.Bitmap
import android.support.v4.app.Fragment
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ImageUtils
import im.tower.plus.android.data.Member
import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.util.RxUtils
import im.tower.plus.android.util.ThrowableUtils
import im.tower.plus.android.util.image.ImageLoader
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class MainPresenter(mainView: MainContract.View) : MainContract.Presenter {

    val mView: MainContract.View = mainView
    private val mDisposables = CompositeDisposable()

    init {
        // Runs during construction, so the view holds this presenter as soon as the object exists.
        mainView.setPresenter(this)
    }

    override fun subscribe() {
        // Both the result and any error of registration are dropped by the empty handlers; the
        // disposable is kept only so unsubscribe can cancel it.
        val register = TowerRepositoryImpl.getInstance()
                .registerDevice()
                .subscribeOn(Schedulers.io())
                .subscribe({}, {})
        mDisposables.add(register)
    }

    override fun unsubscribe() {
        // clear disposes pending work but leaves the composite usable, so later calls can still
        // add to it.
        mDisposables.clear()
    }

    override fun loadData() {
        mView.showProgress()
        val disposable = TowerRepositoryImpl
                .getInstance()
                .member
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : RxUtils.TowerObserver2<Member>() {
                    override fun onNext(member: Member) {
                        mView.updateView(member)
                    }

                    override fun onError2(e: Throwable) {
                        // Only the HTTP code from ThrowableUtils reaches the view; the message
                        // argument is always empty.
                        mView.showErrorTips(ThrowableUtils.getHttpErrorCode(e), "")
                    }

                    override fun onComplete() {}
                })
        mDisposables.add(disposable)
    }

    override fun loadGavatar(url: String) {
        // mView must be a Fragment at runtime, or this cast throws ClassCastException.
        ImageLoader.getCircleBitmap(mView as Fragment, url, object : ImageLoader.OnResourceReadyListener {
            override fun onResourceReady(bitmap: Bitmap) {
                val subscribe = Flowable.just(bitmap)
                        .map { bitmap -> ImageUtils.scale(bitmap, ConvertUtils.dp2px(40f), ConvertUtils.dp2px(40f)) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { bitmap -> mView.updateGavatar(bitmap) }
                mDisposables.add(subscribe)
            }
        })
    }

    override fun logout() {
        mView.showLoadingDialog()
        val disposable = TowerRepositoryImpl
                .getInstance()
                .logout()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : RxUtils.TowerObserver2<Boolean>() {
                    override fun onNext(aBoolean: Boolean) {
                        // The Boolean's value is ignored; any emission leads to login. Hides the
                        // dialog before navigating; on error the dialog is hidden and the screen
                        // stays.
                        onComplete()
                        mView.gotoLogin()
                    }

                    override fun onError2(e: Throwable) {
                        onComplete()
                    }

                    override fun onComplete() {
                        mView.hideLoadingDialog()
                    }
                })
        mDisposables.add(disposable)
    }

}
