/*
 * Runs login requests for the login screen and reports each outcome back to its view. Password and
 * WeChat logins each get an Observable<Boolean> from the repository and share one pipeline. That
 * pipeline subscribes on the IO scheduler, delivers on the main thread and brackets the call with
 * the view's loading dialog. Subscriptions go into a CompositeDisposable that unsubscribe clears.
 */
package im.tower.plus.android.ui.login

import im.tower.plus.android.data.Error
import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.util.RxUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class LoginPresenter(private val mView: LoginContract.View) : LoginContract.Presenter {
    private val mDisposables = CompositeDisposable()

    /**
     * Attaches itself to the view on construction, which is what LoginFragment.newInstance relies
     * on.
     */
    init {
        mView.setPresenter(this)
    }

    override fun subscribe() {

    }

    override fun unsubscribe() {
        mDisposables.clear()
    }

    override fun login(email: String, password: String, captcha: String) {
        val observable = TowerRepositoryImpl.getInstance().login(email, password, captcha)
        login(observable)
    }

    override fun loginByWechat(code: String) {
        val observable = TowerRepositoryImpl.getInstance().loginByWechat(code)
        login(observable)
    }

    private fun login(observable: Observable<Boolean>) {
        // The dialog is shown before subscribing and hidden by onComplete, which onNext and the
        // Throwable handler also call directly, so it closes on success, on a rejected login and
        // on a thrown error.
        mView.showLoadingDialog()
        val disposable = observable
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : RxUtils.TowerObserver<Boolean>() {
                    override fun onNext(isLogin: Boolean) {
                        onComplete()
                        // A false result counts as a failed login and is reported through
                        // showErrorTips.
                        if (isLogin) {
                            mView.gotoLaunchpad()
                        } else {
                            mView.showErrorTips()
                        }
                    }

                    // Maps server error codes: otp_required switches to the code form,
                    // user_not_found opens the WeChat login screen with the returned bind token,
                    // and any other code shows the generic tips; a null error does nothing.
                    override fun onError(error: Error?) {
                        if (error != null) {
                            when (error.error) {
                                "otp_required" -> mView.show2FAPage()
                                "user_not_found" -> mView.showWechatLogin(error.snsBindToken)
                                else -> mView.showErrorTips()
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        onComplete()
                    }

                    override fun onComplete() {
                        mView.hideLoadingDialog()
                    }
                })
        // Tracked so that unsubscribe, which the fragment calls from onDestroy, disposes a request
        // still in flight.
        mDisposables.add(disposable)
    }
}
