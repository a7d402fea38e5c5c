/*
 * Shows a non-cancelable dialog with the loading layout and ignores repeated show or hide calls.
 */
package im.tower.plus.android.widget

import android.content.Context
import android.support.v7.app.AlertDialog

import im.tower.plus.android.R

class LoadingDialog(activity: Context?) {
    private var mAlertDialog: AlertDialog? = null
    init {
        // With a null context no dialog is built, and show and hide then do nothing.
        if (activity != null) {
            mAlertDialog = AlertDialog.Builder(activity)
                    .setView(R.layout.dialog_loading)
                    .create()
        }
        mAlertDialog?.setCancelable(false)
    }

    fun show() {
        if (mAlertDialog?.isShowing == true) {
            return
        }
        mAlertDialog?.show()
    }

    fun hide() {
        if (mAlertDialog?.isShowing != true) {
            return
        }
        mAlertDialog?.dismiss()
    }
}
