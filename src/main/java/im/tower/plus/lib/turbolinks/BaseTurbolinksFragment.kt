/*
 * Hosts a Turbolinks web session inside a fragment and links the page's JavaScript to native UI.
 * The session is built on the first call to getTurbolinksSession, which also extends the user
 * agent, registers a NativeBridge under its TAG and installs a chrome client. onDestroy tears the
 * WebView down again. Bridge calls from the page are posted to the main thread through handler
 * before they touch menus or start activities. Title-bar buttons the page asks for are stored in
 * menuItemBeans and re-added each time the options menu is prepared, and tapping one runs its
 * JavaScript callback in the session.
 */
package im.tower.plus.lib.turbolinks

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import cn.altator.polaris.Polaris
import com.basecamp.turbolinks.TurbolinksAdapter
import com.basecamp.turbolinks.TurbolinksSession
import com.basecamp.turbolinks.TurbolinksView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import im.tower.plus.lib.base.ui.app.BaseFragment
import im.tower.plus.lib.turbolinks.bean.CommentViewBean
import im.tower.plus.lib.turbolinks.bean.MenuItemBean
import im.tower.plus.lib.turbolinks.bean.NativePageUIBean
import im.tower.plus.lib.turbolinks.bean.ShareTextBean

abstract class BaseTurbolinksFragment : BaseFragment(), TurbolinksAdapter {

    /**
     * Subclasses return true to let page titles replace the action bar title in onReceivedTitle.
     */
    protected open fun enableReceivedTitle(): Boolean = false

    /**
     * Bound to the main looper so that work posted from bridge calls runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var turbolinksSession: TurbolinksSession? = null

    /**
     * Read only when a session is created, so changing it after the first getTurbolinksSession
     * call does not affect the existing session.
     */
    var isPullToRefreshEnabled: Boolean = true

    /**
     * The setup steps below call back into this method. The field is assigned before they run, and
     * the monitor is reentrant, so those calls get the same session instead of building another.
     */
    @Synchronized
    protected fun getTurbolinksSession(): TurbolinksSession? {
        if (turbolinksSession != null) {
            return turbolinksSession
        }

        try {
            turbolinksSession = TurbolinksSession.getNew(activity)
            turbolinksSession?.setPullToRefreshEnabled(isPullToRefreshEnabled)
            // Wires in the host activity, this fragment as adapter, the subclass view, and the
            // hook that routes pull-to-refresh to onRefresh.
            turbolinksSession?.activity(activity)?.adapter(this)?.view(getTurbolinksView())
                    ?.setHookSwipeRefreshListener(hookSwipeRefreshListener)
            setupWebView()
            setupWebViewBridge()
            setupWebChromeClient()
        } catch (e: Exception) {
            // Any failure during creation or setup is swallowed, and whatever was assigned,
            // possibly null, is returned. The toast appears only when the message mentions a
            // webview.
            if (e.message?.contains("webview") == true) {
                ToastUtils.showShort("WebView 初始化出错，可能是手机没有安装 WebView 导致")
            }
        }

        return turbolinksSession
    }

    abstract fun getTurbolinksView(): TurbolinksView

    override fun onDestroy() {
        super.onDestroy()
        releaseTurbolinks()
    }

    override fun setupActionBar(actionBar: ActionBar) {
        super.setupActionBar(actionBar)
        actionBar.setDisplayShowTitleEnabled(true)
    }

    private fun releaseTurbolinks() {
        // Returns early when no session exists, so teardown never builds one just to destroy it.
        if (turbolinksSession == null) return
        getTurbolinksSession()?.webView?.let {
            val parent = it.parent
            // Detaches the WebView from its parent before it is destroyed.
            parent?.run { (this as ViewGroup).removeView(it) }
            try {
                it.stopLoading()
                it.settings?.javaScriptEnabled = false
                it.clearHistory()
                it.clearView()
                it.removeAllViews()
                it.webViewClient = null
                it.webChromeClient = null
                it.destroy()
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
            // Clearing the field makes a later getTurbolinksSession call build a fresh session.
            turbolinksSession = null
        }
    }

    override fun scrollToHead() {
        super.scrollToHead()
        getTurbolinksSession()?.webView?.scrollTo(0, 0)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        getTurbolinksSession()?.webView?.settings?.let {
            // Appends the bridge VERSION and the app version name to the existing user agent,
            // keeping the platform's default text in front.
            val userAgent = it.userAgentString + " TowerPlus/${NativeBridge.VERSION} Tower-Android-App/${AppUtils.getAppVersionName()}"
            it.userAgentString = userAgent
            LogUtils.d(userAgent)
        }
    }

    @SuppressLint("JavascriptInterface")
    private fun setupWebViewBridge() {
        // Exposes NativeBridge to page scripts as a global object named by NativeBridge.TAG. The
        // WebView calls its methods on a background thread, not the UI thread.
        getTurbolinksSession()?.webView?.addJavascriptInterface(NativeBridge(this), NativeBridge.TAG)
    }

    private fun setupWebChromeClient() {
        getTurbolinksSession()?.webView?.webChromeClient = CustomWebChromeClient()
    }

    private inner class CustomWebChromeClient : WebChromeClient() {
        /**
         * 收到页面标题后，若标题不为空且不是 URL，则显示在标题栏。
         *
         * @param view  WebView
         * @param title 标题
         */
        override fun onReceivedTitle(view: WebView, title: String) {
            if (!enableReceivedTitle()) return
            if (TextUtils.isEmpty(title) || title.matches(Regex("[a-zA-z]+://[^\\s]*"))) return
            supportActionBar?.title = title
            LogUtils.d("onReceivedTitle: $title")
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            LogUtils.d(
                "JsConsole",
                consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId()
            )
            return super.onConsoleMessage(consoleMessage)
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // Returning true promises the WebView exactly one onReceiveValue call. The callback is
            // therefore held until onActivityResult answers it.
            uploadMessageAboveL = filePathCallback
            // The base implementation opens nothing; a subclass must start the picker with this
            // request code.
            openImageChooserActivity(FILE_CHOOSER_RESULT_CODE)
            return true
        }

        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            // With no attached activity no dialog can be shown, so returning false leaves the
            // alert to the WebView's default handling.
            activity?.let {
                // Not cancelable, so the JsResult is always completed by the button while the
                // page's alert call waits.
                AlertDialog.Builder(it)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                    .setCancelable(false)
                    .create()
                    .show()
                return true
            }

            return false
        }

        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            // Same dialog as onJsAlert, but OK confirms, so confirm() returns true in the page,
            // and Cancel cancels, so it returns false.
            activity?.let {
                AlertDialog.Builder(it)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
                    .setCancelable(false)
                    .create()
                    .show()
                return true
            }

            return false
        }
    }

    /**
     * Forwards the session's pull-to-refresh to the overridable onRefresh and hands its result
     * back to the session.
     */
    private val hookSwipeRefreshListener = object : TurbolinksSession.HookSwipeRefreshListener {
        override fun onRefresh(): Boolean {
            return this@BaseTurbolinksFragment.onRefresh()
        }
    }

    private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // A result with no pending chooser callback is ignored.
            if (uploadMessageAboveL == null) return
            val files = Polaris.obtainResult(data)
            // A cancelled pick or missing data still gets a reply, an empty array, so the pending
            // chooser is always answered.
            if (resultCode == Activity.RESULT_OK && files != null) {
                uploadMessageAboveL?.onReceiveValue(files.toTypedArray())
            } else {
                uploadMessageAboveL?.onReceiveValue(arrayOf())
            }
            // Cleared so that a repeated result for the same request code is not delivered twice.
            uploadMessageAboveL = null
        }
    }

    /**
     * These hooks do nothing by default; subclasses override the ones their screen supports.
     */
    open fun onRefresh(): Boolean = false
    open fun signOut() {}
    open fun setPageImages(index: Int, urls: Array<String>) {}
    open fun openImageChooserActivity(code: Int) {}
    open fun showCommentView(commentViewBean: CommentViewBean?) {}
    open fun downloadFile(url: String) {}
    open fun popViewController() {}
    open fun popToRootViewController() {}

    open fun share(bean: ShareTextBean) {
        // Posted because bridge calls arrive off the main thread and starting an activity needs
        // it.
        @Suppress("CheckResult")
        handler.post { shareText(bean) }
    }

    @Suppress("CheckResult")
    fun buildNativePageUI(nativePageUI: NativePageUIBean?) {
        if (nativePageUI == null) return
        handler.post { showTitleBarButton(nativePageUI.titleBarButtons) }
        handler.post { showCommentView(nativePageUI.showCommentView) }
    }

    /**
     * Captured in onPrepareOptionsMenu; until then showTitleBarButton returns without doing
     * anything.
     */
    private var menu: Menu? = null
    /**
     * The last button list from the page, kept so the buttons can be re-added each time the menu
     * is prepared.
     */
    private var menuItemBeans: List<MenuItemBean>? = null

    private fun shareText(bean: ShareTextBean) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        // Shares the bean's toString output as plain text through the system chooser.
        intent.putExtra(Intent.EXTRA_TEXT, bean.toString())
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, "分享给"))
    }

    private fun showTitleBarButton(beans: List<MenuItemBean>?) {
        if (menu == null) return
        // Removes only the js_build_menu group, so other menu items stay. A null list clears that
        // group without replacing the stored list.
        menu?.removeGroup(R.id.js_build_menu)
        if (beans == null) return
        menuItemBeans = beans
        beans.forEach {
            // Every item gets id 0 and order 0, so onOptionsItemSelected matches taps by title,
            // not by id.
            val item = menu?.add(R.id.js_build_menu, 0, 0, it.name)
            // An imageRes of 0 means the item has no icon.
            if (it.imageRes != 0) item?.setIcon(it.imageRes)
            item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        this.menu = menu
        showTitleBarButton(menuItemBeans)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (menuItemBeans == null) return super.onOptionsItemSelected(item)
        // Only entries with both a name and a callback are checked. The first whose name equals
        // the tapped title runs its callback and consumes the event. For example, with two beans
        // both named Edit, only the first one's callback runs.
        menuItemBeans?.forEach {
            if (it.callback.isNullOrEmpty() || it.name.isNullOrEmpty()) return@forEach
            if (it.name == item?.title) {
                getTurbolinksSession()?.runJavascript(it.callback)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val FILE_CHOOSER_RESULT_CODE = 10000
    }
}
