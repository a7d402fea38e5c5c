/*
 * Declares the two roles for PDF preview. The presenter checks storage permission, probes and runs
 * a download, or copies a content file. It answers through the view's permission result, network
 * prompt and showPDF callbacks.
 */
package im.tower.plus.android.ui.pdf

import android.app.Activity
import android.os.ParcelFileDescriptor
import im.tower.plus.lib.base.ui.mvp.BasePresenter
import im.tower.plus.lib.base.ui.mvp.BaseView
import zlc.season.rxdownload3.core.Status

class PDFContract {

    /**
     * PDFFragment implements this, and PDFPresenter calls it back from subscriptions observed on
     * the main thread.
     */
    interface View : BaseView<Presenter> {
        /**
         * 展示 pdf 文件
         * pdf 文件必须要有读取权限
         */
        fun showPDF(uri: String)

        /**
         * 网络连接以及其他状态提示
         */
        fun showNetworkDialog(status: Status)

        /**
         * 权限检查结果回调
         */
        fun checkPermissionResult(result: Boolean)
    }

    interface Presenter : BasePresenter {
        /**
         * 检查文件读写权限
         */
        fun checkPermission(activity: Activity)

        /**
         * 预下载
         */
        fun preDownload(url: String)

        /**
         * 开始下载
         */
        fun startDownload(url: String)

        /**
         * 复制文件
         */
        fun copyFile(mInputPFD: ParcelFileDescriptor)
    }
}
