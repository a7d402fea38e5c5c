/*
 * View contract for list screens: render items, show progress, or show a coded error.
 */
package im.tower.plus.lib.base.ui.mvp

interface BaseListView<in T, P : BasePresenter> : BaseView<P> {

    fun showList(list: List<T>)

    fun showProgress()

    fun showErrorTips(errorCode: Int, errorMsg: String)
}
