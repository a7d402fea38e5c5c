/*
 * Base Mosby presenter that gathers RxJava disposables in one CompositeDisposable and releases
 * them when destroyed.
 */
package im.tower.plus.lib.base.ui.mvp.lce

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.hannesdorfmann.mosby3.mvp.MvpView

import io.reactivex.disposables.CompositeDisposable

@Suppress("unused")
abstract class TWMvpLcePresenter<V : MvpView> : MvpBasePresenter<V>() {

    /**
     * 添加 Disposable
     */
    val mDisposables = CompositeDisposable()


    override fun destroy() {
        super.destroy()
        // clear disposes every held subscription but keeps the container usable for later
        // additions.
        mDisposables.clear()
    }
}
