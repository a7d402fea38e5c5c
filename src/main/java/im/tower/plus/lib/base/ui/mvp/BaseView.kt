package im.tower.plus.lib.base.ui.mvp

/**
 * Declared with a setter so the presenter can be assigned after the view exists.
 */
interface BaseView<T : BasePresenter> {

    fun getPresenter(): T

    fun setPresenter(presenter: T)
}
