/*
 * Shows a web page through a Turbolinks session inside the fragment_webview layout. The page URL
 * comes from the INTENT_URL string in the fragment arguments and is visited once the activity
 * exists; without a URL or session nothing loads. The action bar gets an empty title and a close
 * icon as its up indicator. Most session callbacks only log. visitProposedToLocationWithAction is
 * the exception: it closes the screen and shows a sign-up toast when the proposed URL's type
 * parameter is active or signup_success.
 */
package im.tower.plus.android.ui.webview

import android.os.Bundle
import android.support.v7.app.ActionBar

import com.basecamp.turbolinks.TurbolinksView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils

import im.tower.plus.android.R
import im.tower.plus.lib.turbolinks.BaseTurbolinksFragment
import im.tower.plus.lib.util.UrlUtils

class WebViewFragment : BaseTurbolinksFragment() {
    companion object {
        private val TAG = WebViewFragment::class.java.simpleName
        const val INTENT_URL = "intentUrl"


        /**
         * A null bundle is replaced with an empty one, so arguments are never null.
         * onActivityCreated then finds no URL and skips the visit.
         */
        fun newInstance(args: Bundle?): WebViewFragment {
            val bundle = args ?: Bundle()
            val fragment = WebViewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun enableReceivedTitle(): Boolean {
        return false
    }

    override fun bindView(): Int {
        return R.layout.fragment_webview
    }

    override fun getTurbolinksView(): TurbolinksView {
        // The non-null assertion on view throws if this is called before the view is created or
        // after it is destroyed.
        return view!!.findViewById(R.id.turbolinks_view)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Returns early when the fragment has no activity, so no visit starts.
        activity ?: return
        val url = arguments?.getString(INTENT_URL)
        if (url != null && getTurbolinksSession() != null) {
            getTurbolinksSession()?.view(getTurbolinksView())?.visit(url, null)
        }
    }

    override fun setupActionBar(actionBar: ActionBar) {
        super.setupActionBar(actionBar)
        actionBar.run {
            // The blank title and close icon replace the usual title and back arrow.
            title = ""
            setDisplayHomeAsUpEnabled(true)
            setElevation(0F)
            setHomeAsUpIndicator(R.mipmap.ic_actionbar_close)
        }
    }

    override fun analyticsTag(): String {
        return TAG
    }

    override fun pageInvalidated() {
        LogUtils.d("pageInvalidated")
    }

    override fun requestFailedWithStatusCode(statusCode: Int) {
        LogUtils.d(statusCode)
    }

    override fun onPageFinished() {
        LogUtils.d("onPageFinished")
    }

    override fun onReceivedError(errorCode: Int) {
        LogUtils.d(errorCode)
    }

    override fun visitCompleted() {
        LogUtils.d("visitCompleted")

    }

    override fun visitProposedToLocationWithAction(location: String, action: String) {
        LogUtils.d("visitProposedToLocationWithAction: ", location, action)
        // For example, a location carrying type=signup_success finishes the host activity and then
        // shows the toast. Any other or missing type does nothing here.
        val type = UrlUtils.getParamByName(location, "type")
        if (StringUtils.equals(type, "active") || StringUtils.equals(type, "signup_success")) {
            finish()
            ToastUtils.showLong("注册成功请登录")
        }
    }
}
