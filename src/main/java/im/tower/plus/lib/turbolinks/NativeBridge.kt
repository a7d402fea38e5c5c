/*
 * Receives calls from page JavaScript and forwards each one to the fragment it was built with, so
 * each forwarding call does nothing when that fragment is null. Payloads for page UI and sharing
 * arrive as JSON text and are parsed with fastjson into beans before they are handed over. Moving
 * work onto the main thread is left to the fragment.
 */
package im.tower.plus.lib.turbolinks

import android.content.pm.ApplicationInfo
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.alibaba.fastjson.JSON
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.Utils
import im.tower.plus.lib.turbolinks.bean.NativePageUIBean
import im.tower.plus.lib.turbolinks.bean.ShareTextBean

class NativeBridge(private val fragment: BaseTurbolinksFragment?) {

    companion object {
        const val VERSION = "0.5.8"
        /**
         * Also the name under which page scripts see this object.
         */
        val TAG: String = NativeBridge::class.java.simpleName
        private const val RES_ERROR = "res_code_500"
    }

    @JavascriptInterface
    fun setDebuggingEnabled(isDebug: Boolean) {
        // A page can turn on remote debugging only in a debuggable build.
        WebView.setWebContentsDebuggingEnabled(isDebug && Utils.getApp().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
    }

    @JavascriptInterface
    fun logout() {
        fragment?.signOut()
    }

    @JavascriptInterface
    fun setPageImages(index: Int, urls: Array<String>) {
        fragment?.setPageImages(index, urls)
    }

    @JavascriptInterface
    fun downloadFile(url: String) {
        fragment?.downloadFile(url)
    }

    @JavascriptInterface
    fun buildNativePageUI(json: String) {
        // The fragment's buildNativePageUI ignores a null bean.
        val bean = JSON.parseObject(json, NativePageUIBean::class.java)
        fragment?.buildNativePageUI(bean)
    }

    @JavascriptInterface
    fun share(text: String) {
        // Empty text returns before parsing, so share is never called.
        if (StringUtils.isEmpty(text)) return
        val bean = JSON.parseObject(text, ShareTextBean::class.java)
        fragment?.share(bean)
    }

    @JavascriptInterface
    fun NavigationController(text: String) {
        // Only these two exact strings act; any other text is ignored.
        when (text) {
            "popToRootViewController" -> fragment?.popToRootViewController()
            "popViewController" -> fragment?.popViewController()
        }
    }
}
