/*
 * Common show, hide and destory calls, implemented by SelectMemberDialog.
 */
package im.tower.plus.android.widget

interface IDialog {
    fun show()
    fun hide()
    fun destory()
}
