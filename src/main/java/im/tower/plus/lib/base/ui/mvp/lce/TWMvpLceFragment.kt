/*
 * Base Mosby LCE fragment that adds optional page analytics and a shared error and empty-state
 * screen. When enableAnalytics returns true (it returns false unless overridden), onResume starts
 * AVAnalytics tracking and notifies the Google Analytics observer, and onPause ends AVAnalytics
 * tracking, both using analyticsTag. showError picks a title: a mapped status title for a retrofit
 * HttpException, otherwise the throwable's message. On pull-to-refresh it only stops the spinner
 * and shows a light error. Otherwise it fills errorView with a status icon and two-style text and
 * animates it in, and showEmpty reuses the same errorView and text builder.
 */
package im.tower.plus.lib.base.ui.mvp.lce

import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View

import cn.iwgang.simplifyspan.SimplifySpanBuild
import cn.iwgang.simplifyspan.unit.SpecialTextUnit

import com.avos.avoscloud.AVAnalytics
import com.hannesdorfmann.mosby3.mvp.MvpPresenter
import com.hannesdorfmann.mosby3.mvp.lce.MvpLceFragment
import com.hannesdorfmann.mosby3.mvp.lce.MvpLceView

import im.tower.plus.lib.base.ui.R
import im.tower.plus.lib.base.ui.app.IGAnalytical
import im.tower.plus.lib.base.ui.app.IPageScrollable
import im.tower.plus.lib.util.ga.GoogleAnalyticsObserver

import retrofit2.HttpException

@Suppress("unused")
abstract class TWMvpLceFragment<CV : View, M, V : MvpLceView<M>, P : MvpPresenter<V>> :
        MvpLceFragment<CV, M, V, P>(),
        IGAnalytical, IPageScrollable {

    override fun enableAnalytics(): Boolean {
        return false
    }

    override fun forceGAnalyticsData(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turns on options-menu callbacks for every subclass, so none has to call this itself.
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        // analyticsTag is called separately on resume and pause, so it should return the same
        // value both times for the start and end events to pair up.
        if (enableAnalytics()) {
            AVAnalytics.onFragmentStart(analyticsTag())
            GoogleAnalyticsObserver.getInstance().analyticsChange(analyticsTag(), forceGAnalyticsData())
        }

    }

    override fun onPause() {
        super.onPause()
        if (enableAnalytics()) {
            AVAnalytics.onFragmentEnd(analyticsTag())
        }
    }

    /**
     * Used when the throwable is null or has no message.
     */
    override fun getErrorMessage(e: Throwable?, pullToRefresh: Boolean): String = e?.message ?: "发生了未知错误"

    override fun showError(e: Throwable?, pullToRefresh: Boolean) {
        val isHttpError = e is HttpException
        // For example, code 404 gives the localized 404 title, while code 502 falls to the else
        // branch and gives "错误 502".
        val errorMsg = if (isHttpError) getHttpErrorMessage(e as HttpException) else getErrorMessage(e, pullToRefresh)

        // A pull-to-refresh failure keeps the content visible. The safe cast leaves the refresh
        // state untouched when contentView is not a SwipeRefreshLayout.
        if (pullToRefresh) {
            (contentView as? SwipeRefreshLayout)?.isRefreshing = false
            showLightError(errorMsg)
        } else {
            if (isHttpError) {
                showHttpCodeError((e as HttpException).code(), errorMsg)
            } else {
                // Code 0 matches none of the status branches, so non-HTTP failures get the network
                // icon and text.
                showHttpCodeError(0, errorMsg)
            }
            animateErrorViewIn()
        }
    }


    /**
     * Each mapped code falls back to the bare number as a string when the fragment has no context.
     */
    private fun getHttpErrorMessage(httpException: HttpException): String {
        return when (httpException.code()) {
            500 -> context?.getString(R.string.error_tips_500_title) ?: "500"
            404 -> context?.getString(R.string.error_tips_404_title) ?: "404"
            403 -> context?.getString(R.string.error_tips_403_title) ?: "403"
            else -> "错误 ${httpException.code()}"
        }
    }


    private fun showHttpCodeError(code: Int, msg: String) {
        // When there is no context, errorView is left unchanged.
        context?.let { context ->
            val content = when (code) {
                500 -> context.getString(R.string.error_tips_500) ?: ""
                404 -> context.getString(R.string.error_tips_404) ?: ""
                403 -> context.getString(R.string.error_tips_403) ?: ""
                else -> context.getString(R.string.error_tips_network) ?: ""
            }
            val drawable = when (code) {
                500 -> ContextCompat.getDrawable(context, R.drawable.ic_error_500_tower2)
                404 -> ContextCompat.getDrawable(context, R.drawable.ic_error_404_tower2)
                403 -> ContextCompat.getDrawable(context, R.drawable.ic_error_403_tower2)
                else -> ContextCompat.getDrawable(context, R.drawable.ic_error_network_tower2)
            }
            // Puts the icon above the text.
            errorView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
            errorView.text = buildErrorText(msg, content)
        }

    }

    /**
     *  公用显示 Empty View
     *
     *  @param title 标题
     *  @param content 内容
     *  @param drawableRes [android.support.annotation.DrawableRes]
     */
    fun showEmpty(title: String, content: String, @DrawableRes drawableRes: Int) {
        // When there is no context, nothing happens, not even the animation.
        context?.let { context ->
            animateErrorViewIn()
            val drawable = ContextCompat.getDrawable(context, drawableRes)
            errorView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
            errorView.text = buildErrorText(title, content)
        }
    }

    /**
     * 构建 Error Text
     */
    private fun buildErrorText(title: String, content: String): CharSequence =
            SimplifySpanBuild()
                    .append(SpecialTextUnit(title, 0xff555555.toInt(), 18f).useTextBold())
                    .append("\n")
                    .append(SpecialTextUnit(content, 0xff999999.toInt(), 14f)).build()

    /**
     * Empty by default, so it is a no-op unless a subclass overrides it.
     */
    override fun scrollToHead() {

    }

    override fun scrollToFoot() {
    }

}
