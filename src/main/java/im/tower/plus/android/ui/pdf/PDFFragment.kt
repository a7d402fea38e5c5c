/*
 * Displays a PDF that is either downloaded from a remote location or copied from a content Uri,
 * working through a PDFPresenter. After the view is created only the progress view shows, and
 * onActivityCreated reads the location and Uri from the arguments and requests storage permission.
 * If permission is granted, a location starts a download probe and a content Uri is copied
 * locally; if it is denied, the screen closes. Download statuses either start the download
 * directly on Wi-Fi or prompt through a dialog. showPDF finally swaps in the web view with the
 * local file.
 */
package im.tower.plus.android.ui.pdf

import android.net.Uri
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.view.View
import cn.gavinliu.android.lib.pdfjs.PDFWebView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.StringUtils
import im.tower.plus.android.R
import im.tower.plus.lib.base.ui.app.BaseFragment
import im.tower.plus.lib.base.ui.widget.EmptyView
import im.tower.plus.lib.base.ui.widget.ProgressView
import zlc.season.rxdownload3.core.Failed
import zlc.season.rxdownload3.core.Status

class PDFFragment : BaseFragment(), PDFContract.View {

    private var mPresenter: PDFContract.Presenter? = null
    private var mLocation: String? = null
    private var mContentUri: Uri? = null
    private var mAlertDialog: AlertDialog? = null
    /**
     * Set when the user taps continue in the dialog, so the dismissal that follows does not close
     * the screen.
     */
    private var isContinue = false
    /**
     * Records that a Wi-Fi download was already requested, so a later Failed status does not start
     * another.
     */
    private var isStarted = false

    override fun setPresenter(presenter: PDFContract.Presenter) {
        mPresenter = presenter
    }

    override fun getPresenter(): PDFContract.Presenter {
        // Builds a presenter when none was injected through setPresenter, so callers never see
        // null.
        if (mPresenter == null) {
            mPresenter = PDFPresenter(this)
        }
        return mPresenter!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getPresenter().subscribe()

    }

    override fun onDestroy() {
        super.onDestroy()
        getPresenter().unsubscribe()
    }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Starts in the loading state, with the empty and PDF views hidden until showPDF swaps
            // them.
            requireView().findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
            requireView().findViewById<PDFWebView>(R.id.pdf_view).visibility = View.GONE
            requireView().findViewById<ProgressView>(R.id.progress_view).visibility = View.VISIBLE
        }

    // Support Fragment 28 has no requireView().
    private fun requireView(): View = view!!

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle("预览 PDF")
        // 文件地址
        mLocation = arguments?.getString(INTENT_LOCATION)
        // 文件 Uri
        mContentUri = arguments?.getParcelable(INTENT_FILE_PATH)
        // Skipped when no activity is attached. Otherwise the result arrives in
        // checkPermissionResult, which picks the file source.
        activity?.let { getPresenter().checkPermission(it) }
    }

    override fun setupActionBar(actionBar: ActionBar) {
        super.setupActionBar(actionBar)
        actionBar.setDisplayHomeAsUpEnabled(true)
    }

    override fun showPDF(uri: String) {
        requireView().findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
        requireView().findViewById<ProgressView>(R.id.progress_view).visibility = View.GONE
        requireView().findViewById<PDFWebView>(R.id.pdf_view).visibility = View.VISIBLE
        requireView().findViewById<PDFWebView>(R.id.pdf_view).loadFromFile(uri)

    }

    override fun showNetworkDialog(status: Status) {
        // On Wi-Fi the download starts without asking, once; a failure of that download is not
        // started again. mLocation is set here, because this path is reached only through
        // preDownload.
        if (NetworkUtils.isWifiConnected()) {
            // wifi状态
            if (status !is Failed || !isStarted) getPresenter().startDownload(mLocation!!)
            isStarted = true
        } else {
            // The dialog is built once and reused. Dismissing it without tapping continue finishes
            // the activity.
            if (mAlertDialog == null && activity != null) {
                mAlertDialog = AlertDialog.Builder(activity!!)
                        .setMessage(resources.getString(R.string.download_pdf_network_tips, status.formatTotalSize()))
                        .setNegativeButton(R.string.download_continue) { _, _ ->
                            getPresenter().startDownload(mLocation!!)
                            isContinue = true
                        }
                        .setOnDismissListener {
                            if (!isContinue) {
                                finish()
                            }
                        }
                        .create()
            }
            // Shows the dialog only when it is not already visible, so repeated status updates do
            // not stack it.
            if (mAlertDialog != null && !mAlertDialog!!.isShowing) {
                mAlertDialog?.show()
            }
        }
    }

    override fun checkPermissionResult(result: Boolean) {
        if (result) {
            // 有权限
            if (!StringUtils.isEmpty(mLocation)) {
                // A location wins over a content Uri when both are present.
                getPresenter().preDownload(mLocation!!)
            } else {
                // 从 content 里读取
                if (mContentUri != null) {
                    try {
                        // Opened read-only, and use closes the descriptor after copyFile returns.
                        // A null context or descriptor throws inside the try and is only logged,
                        // leaving the progress view showing.
                        val fileDescriptor = context?.contentResolver?.openFileDescriptor(mContentUri!!, "r")
                        fileDescriptor!!.use { getPresenter().copyFile(it) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } else {
            // Without storage permission the screen closes.
            finish()
        }
    }

    override fun analyticsTag(): String {
        return TAG
    }

    override fun bindView(): Int {
        return R.layout.fragment_pdf
    }

    override fun enableAnalytics(): Boolean {
        return true
    }

    override fun forceGAnalyticsData(): Boolean {
        return true
    }

    companion object {
        const val INTENT_LOCATION = "intentLocation"
        const val INTENT_FILE_PATH = "intentFilePath"
        private const val TAG = "PDF 预览"
        fun newInstance(args: Bundle?): PDFFragment {
            val arguments = args ?: Bundle()
            val fragment = PDFFragment()
            fragment.arguments = arguments
            // Injects the presenter so getPresenter need not build one.
            fragment.setPresenter(PDFPresenter(fragment))
            return fragment
        }
    }

}
