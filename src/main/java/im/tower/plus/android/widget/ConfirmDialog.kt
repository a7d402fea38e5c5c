/*
 * Wraps an AlertDialog with a title and one button that runs the given listener; show and hide
 * check isShowing first, so a repeated show or hide call does nothing.
 */
package im.tower.plus.android.widget

import android.app.Activity
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

import im.tower.plus.android.R

class ConfirmDialog(activity: Activity, titleRes: Int, onConfirmClickListener: DialogInterface.OnClickListener) {
    private val mAlertDialog: AlertDialog = AlertDialog.Builder(activity)
            .setTitle(titleRes)
            .setNegativeButton(R.string.confirm, onConfirmClickListener)
            .create()

    fun show() {
        if (mAlertDialog.isShowing) {
            return
        }
        mAlertDialog.show()
    }

    fun hide() {
        if (!mAlertDialog.isShowing) {
            return
        }
        mAlertDialog.dismiss()
    }
}
