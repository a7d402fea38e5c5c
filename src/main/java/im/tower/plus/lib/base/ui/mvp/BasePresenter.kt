/*
 * Presenter contract that exposes a subscribe call and a matching unsubscribe call.
 */
package im.tower.plus.lib.base.ui.mvp

interface BasePresenter {

    fun subscribe()

    fun unsubscribe()
}
