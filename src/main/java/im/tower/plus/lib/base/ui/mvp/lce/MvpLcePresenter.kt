/*
 * Mosby presenter contract with a load call that tells pull-to-refresh apart from a normal load.
 */
package im.tower.plus.lib.base.ui.mvp.lce

import com.hannesdorfmann.mosby3.mvp.MvpPresenter
import com.hannesdorfmann.mosby3.mvp.MvpView

interface MvpLcePresenter<V : MvpView> : MvpPresenter<V> {
    fun loadData(pullToRefresh: Boolean)
}
