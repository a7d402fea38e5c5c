/*
 * Base fragment that inflates the layout id returned by bindView, restores its hidden or shown
 * state after recreation, and sets up the action bar once the activity exists. It adds an
 * onRestart hook that runs on a start following a stop, and reports page views to AVAnalytics and
 * GoogleAnalyticsObserver when enableAnalytics is true. onBackPressed is the hook BaseActivity
 * consults before handling Back itself.
 */
package im.tower.plus.lib.base.ui.app

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.avos.avoscloud.AVAnalytics

import im.tower.plus.lib.util.ga.GoogleAnalyticsObserver

abstract class BaseFragment : Fragment(), IPageScrollable, IGAnalytical {

    /**
     * Set in onStop and cleared in onStart, so it tells a restart apart from the first start.
     */
    private var isStopped: Boolean = false


    val supportActionBar: ActionBar?
        get() {
            if (activity is AppCompatActivity) {
                return (activity as AppCompatActivity).supportActionBar
            }
            return null
        }

    val appCompatActivity: AppCompatActivity?
        get() {
            if(activity!=null){
                return activity as AppCompatActivity
            }
            return null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Reapplies the flag saved in onSaveInstanceState, so the recreated fragment comes back
        // hidden or shown as it was.
        if (savedInstanceState != null) {
            val isSupportHidden = savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN)
            val manager = fragmentManager
            val ft = manager?.beginTransaction()
            if (isSupportHidden) {
                ft?.hide(this)
            } else {
                ft?.show(this)
            }
            ft?.commit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(bindView(), container, false)
    }

    protected abstract fun bindView(): Int

    override fun onStart() {
        // onRestart runs before super.onStart and only after a stop; the first start skips it.
        if (isStopped) {
            onRestart()
            isStopped = false
        }
        super.onStart()
    }

    open fun onRestart() {

    }

    override fun onStop() {
        super.onStop()
        isStopped = true
    }

    override fun onResume() {
        super.onResume()
        if (enableAnalytics()) {
            AVAnalytics.onFragmentStart(analyticsTag())
            // The tag and the force flag are passed together to the Google Analytics observer on
            // every resume.
            GoogleAnalyticsObserver.getInstance().analyticsChange(analyticsTag(), forceGAnalyticsData())
        }
    }

    override fun onPause() {
        super.onPause()
        if (enableAnalytics()) {
            AVAnalytics.onFragmentEnd(analyticsTag())
        }
    }


    override fun enableAnalytics(): Boolean {
        return false
    }

    override fun forceGAnalyticsData(): Boolean {
        return false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val actionBar = supportActionBar
        if (actionBar != null) {
            setupActionBar(actionBar)
        }
    }

    protected open fun setupActionBar(actionBar: ActionBar) {
        // Removes the action bar's shadow by default; subclasses may override this to style the
        // bar differently.
        actionBar.elevation = 0f
    }

    /**
     * Return true to consume Back; false lets BaseActivity carry on.
     */
    open fun onBackPressed(): Boolean {
        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, isHidden)
    }

    /**
     * Does nothing when the host has no support action bar.
     */
    fun setTitle(title: String) {
        if (supportActionBar != null) {
            supportActionBar!!.title = title
        }
    }

    fun setTitle(title: Int) {
        if (supportActionBar != null) {
            supportActionBar!!.setTitle(title)
        }
    }

    fun finish() {
        activity?.finish()
    }


    override fun scrollToHead() {

    }

    override fun scrollToFoot() {

    }


    companion object {
        private const val STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN"
    }
}
