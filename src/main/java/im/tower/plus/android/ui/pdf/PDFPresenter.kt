/*
 * Performs the PDF screen's work with RxPermissions and RxDownload and posts each result back to
 * the view. preDownload creates a mission saved in the preview directory and watches its status.
 * Normal, Failed and Suspend go to the view as a network prompt, while Succeed triggers a lookup
 * of the saved file, which is passed to showPDF. copyFile writes a content stream to a fixed file
 * in the preview directory. All subscriptions share one CompositeDisposable.
 */
package im.tower.plus.android.ui.pdf

import android.Manifest
import android.app.Activity
import android.os.ParcelFileDescriptor
import android.util.Log
import com.blankj.utilcode.util.FileIOUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import im.tower.plus.android.lib.downloader.FileExistCheckerExtension
import im.tower.plus.android.util.CommonUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.io.FileInputStream
import zlc.season.rxdownload3.RxDownload
import zlc.season.rxdownload3.core.Failed
import zlc.season.rxdownload3.core.Mission
import zlc.season.rxdownload3.core.Normal
import zlc.season.rxdownload3.core.Status
import zlc.season.rxdownload3.core.Succeed
import zlc.season.rxdownload3.core.Suspend

class PDFPresenter(private val mView: PDFContract.View) : PDFContract.Presenter {

    private val mDisposables = CompositeDisposable()
    private var mLocation: String? = null

    override fun subscribe() {

    }

    override fun unsubscribe() {
        // Uses clear rather than dispose, so the container still accepts new subscriptions
        // afterwards.
        mDisposables.clear()
    }

    override fun checkPermission(activity: Activity) {
        // A finishing activity gets no request, and therefore no checkPermissionResult callback.
        if (activity.isFinishing) {
            return
        }
        val disposable = RxPermissions(activity)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result ->
                    mView.checkPermissionResult(result)
                }
        mDisposables.add(disposable)
    }

    override fun preDownload(url: String) {
        val mission = Mission(url, false)
        mission.savePath = CommonUtils.getPreviewDir()
        val disposable = RxDownload.create(mission)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { status: Status ->
                    if (status is Normal || status is Failed || status is Suspend) {
                        mView.showNetworkDialog(status)
                    } else if (status is Succeed) {
                        loadFile(url)
                    }
                    Log.d(TAG, "accept: " + status + " " + status.formatString())
                }
        mDisposables.add(disposable)
    }

    override fun copyFile(mInputPFD: ParcelFileDescriptor) {
        val fileDescriptor = mInputPFD.fileDescriptor
        val fileInputStream = FileInputStream(fileDescriptor)
        // Each content copy overwrites the same hidden .content file, since append is false.
        mLocation = CommonUtils.getPreviewDir() + File.separator + ".content"
        // Runs on the calling thread, which is the main thread when reached from
        // checkPermissionResult.
        FileIOUtils.writeFileFromIS(File(mLocation!!), fileInputStream, false)
        mView.showPDF(mLocation!!)
    }

    override fun startDownload(url: String) {
        val disposable = RxDownload.start(url)
                .subscribe()
        mDisposables.add(disposable)
    }

    private fun loadFile(url: String) {
        // Asks FileExistCheckerExtension for the saved file. Only a File result is shown, and
        // errors are dropped.
        val disposable = RxDownload.extension(url, FileExistCheckerExtension::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ o ->
                    if (o is File) {
                        Log.d(TAG, "accept: " + o.absolutePath)
                        mView.showPDF(o.absolutePath)
                    }
                }, { })
        mDisposables.add(disposable)
    }

    companion object {
        private val TAG = PDFPresenter::class.java.simpleName
    }
}
