package im.tower.plus.lib.base.ui.mvp

/**
 * Declared var so the presenter can be assigned after the view exists.
 */
interface BaseView<T : BasePresenter> {

    var presenter: T
}
