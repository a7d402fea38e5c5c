/*
 * Shows an update prompt for an Update and lets the user download the new APK or install one
 * already downloaded. The constructor checks whether a matching file is already in the download
 * folder, picks the positive button label from that, and builds the dialog. show() displays it and
 * registers a receiver for download-complete broadcasts. When the tracked download succeeds, the
 * receiver relabels the button to install. For forced updates, show() replaces the button
 * listeners so the dialog stays open and the negative button exits the activity. The receiver is
 * registered in show() and unregistered in the dismiss listener, so show() must run before the
 * dialog is dismissed.
 */
package im.tower.plus.android.widget

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.support.v4.content.PermissionChecker
import android.support.v7.app.AlertDialog
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.StringUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import im.tower.plus.android.R
import im.tower.plus.android.data.Update
import im.tower.plus.android.util.DownloadUtils
import im.tower.plus.android.util.SettingUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File

class UpdateDialog(private val mActivity: Activity, private val mUpdate: Update) {
  private val mUpdateApkFile: File
  /**
   * Id returned by DownloadUtils.download, or 0 until a download starts; the receiver looks up
   * status by this id.
   */
  private var mDownloadId: Long = 0
  /**
   * True once the APK is known to be complete, either from the checksum check in init or from a
   * successful download broadcast; downloadOrInstall uses it to choose between install and
   * download.
   */
  private var mDownloadSuccess: Boolean = false
  private var mAlertDialog: AlertDialog? = null
  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // The status is read for the stored id rather than from the intent, so every
      // download-complete broadcast causes a query.
      val cursor = DownloadUtils.getInstance().queryDownloadStatus(mDownloadId)

      if (cursor.moveToFirst()) {
        val index = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
        when (cursor.getInt(index)) {
          DownloadManager.STATUS_PAUSED -> {
          }
          DownloadManager.STATUS_PENDING -> {
          }
          DownloadManager.STATUS_SUCCESSFUL -> {
            // Only success has an effect: the button is relabelled and the flag is set, so the
            // next positive click installs.
            mAlertDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setText(R.string.update_dialog_btn_install)
            mDownloadSuccess = true
          }
          DownloadManager.STATUS_FAILED -> {
          }
          else -> {
          }
        }
      }
      // The cursor is closed whether or not a row was found.
      cursor.close()
    }
  }

  init {
    val downloadPath = DownloadUtils.getInstance().getDownloadPath()
    mUpdateApkFile = File(downloadPath, UPDATE_FILE_NAME)

    val positiveTextRes: Int

    // Reuses an earlier download only when read permission is held and its MD5 matches the
    // update's.
    if (checkFile()) {
      positiveTextRes = R.string.update_dialog_btn_install
      mDownloadSuccess = true
    } else {
      positiveTextRes = R.string.update_dialog_btn_download
    }

    val builder = AlertDialog.Builder(mActivity)
    builder.setTitle(R.string.update_dialog_title)

    if (mUpdate.isForcedUpdate) {
      builder.setMessage(mUpdate.message + mActivity.resources.getString(R.string.update_dialog_force_tips))
    } else {
      builder.setMessage(mUpdate.message)
    }

    // For forced updates, show() replaces this listener, so ignoreUpdate is not called from here.
    builder.setPositiveButton(positiveTextRes) { dialog, which ->
      downloadOrInstall()
      ignoreUpdate()
    }

    builder.setNegativeButton(R.string.update_dialog_btn_cancel) { dialog, which -> ignoreUpdate() }
    // A forced update is never recorded as ignored on dismiss, but the receiver is always
    // unregistered.
    builder.setOnDismissListener { dialog ->
      if (!mUpdate.isForcedUpdate) {
        ignoreUpdate()
      }

      mActivity.unregisterReceiver(receiver)
    }
    mAlertDialog = builder.create()
  }

  fun show() {
    mAlertDialog?.apply {
      setCanceledOnTouchOutside(false)
      show()
    }

    // AlertDialog buttons exist only after show(), so the overrides come after it; a custom click
    // listener also stops the button from closing the dialog.
    if (mUpdate.isForcedUpdate) {
      mAlertDialog?.setCancelable(false)
      mAlertDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener({
        downloadOrInstall()
      })
      mAlertDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.apply {
        setText(R.string.update_dialog_btn_exit)
        setOnClickListener {
          if (mAlertDialog != null && mAlertDialog!!.isShowing) {
            // cancel() also dismisses, which runs the dismiss listener and unregisters the
            // receiver before the activity finishes.
            mAlertDialog!!.cancel()
          }

          mActivity.finish()
        }
      }
    }

    val filter = IntentFilter()
    filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
    mActivity.registerReceiver(receiver, filter)
  }

  private fun downloadOrInstall() {
    // Both storage permissions are requested on every click; results come on the main thread so
    // views can be touched. If permission is denied, nothing happens.
    RxPermissions(mActivity)
        .request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { granted ->
          if (granted) {
            if (mDownloadSuccess) {
              install()
            } else {
              mDownloadId = DownloadUtils.getInstance().download(mUpdate.download, UPDATE_FILE_NAME, !mUpdate.isForcedUpdate)

              // A forced dialog stays open, so its button shows downloading progress text.
              if (mUpdate.isForcedUpdate) {
                mAlertDialog?.apply {
                  getButton(DialogInterface.BUTTON_POSITIVE)?.setText(R.string.update_dialog_btn_downloading)
                }
              }
            }
          }
        }
  }

  private fun ignoreUpdate() {
    // Records the version code as ignored and marks the Update so the dialog is not shown again.
    mUpdate.setShowDialog(false)

    SettingUtils.getInstance().setCheckUpdateIgnore(mUpdate.versionCode)
  }

  private fun checkFile(): Boolean {
    if (PermissionChecker.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      return false
    }

    val md5sum = EncryptUtils.encryptMD5File2String(mUpdateApkFile)

    // The comparison ignores case, so upper-case and lower-case hex digests match.
    return StringUtils.equalsIgnoreCase(mUpdate.md5sum, md5sum)
  }

  private fun install() {
    // The file and checksum are checked again before the APK is passed to the installer through
    // the file provider authority.
    if (mUpdateApkFile.exists() && checkFile()) {
      AppUtils.installApp(mActivity, mUpdateApkFile, "im.tower.plus.android.fileProvider", 0)
    }
  }

  companion object {
    /**
     * A fixed name lets a later dialog find an earlier download.
     */
    private const val UPDATE_FILE_NAME = "tower-latest.apk"
  }
}
