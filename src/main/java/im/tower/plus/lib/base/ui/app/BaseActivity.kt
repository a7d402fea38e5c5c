/*
 * Base single-fragment activity: onCreate inflates a shared layout and puts the fragment from the
 * subclass's createFragment into base_container. Back presses go first to a BaseFragment in that
 * container, then, if the hook is on, send the task to the background, and otherwise fall through
 * to the default behaviour. Analytics resume and pause are reported only when a subclass makes
 * enableAnalytics return true. The saved state also gets a process id through RestartUtils, and
 * helpers switch the system bars between immersive and normal.
 */
package im.tower.plus.lib.base.ui.app

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View

import com.avos.avoscloud.AVAnalytics

import im.tower.plus.lib.base.ui.R
import im.tower.plus.lib.util.RestartUtils

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, because addInitFragment looks up base_container inside it.
        bindView()
        addInitFragment(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        RestartUtils.savePIDInstanceState(outState)
    }

    protected fun bindView() {
        try {
            setContentView(R.layout.base_activity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    protected open fun addInitFragment(savedInstanceState: Bundle?) {
        // After recreation the fragment manager has already restored the fragment, so
        // createFragment is called only when none is found.
        var fragment = supportFragmentManager.findFragmentById(R.id.base_container)
        if (fragment == null) {
            fragment = createFragment()
        }

        // On restore nothing is added, since the restored fragment already sits in the container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.base_container, fragment!!)
                    .commitAllowingStateLoss()
        }
    }

    protected val containerFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.base_container)

    protected abstract fun createFragment(): Fragment

    /**
     * Builds a fresh fragment and swaps it into the container; committing with state loss avoids
     * an exception after onSaveInstanceState, at the cost that the swap may not survive a restore.
     */
    protected fun replaceFragment() {
        val fragment = createFragment()
        supportFragmentManager.beginTransaction()
                .replace(R.id.base_container, fragment)
                .commitAllowingStateLoss()
    }

    override fun onResume() {
        super.onResume()
        if (enableAnalytics()) {
            AVAnalytics.onResume(this, analyticsTag())
        }
    }

    override fun onPause() {
        super.onPause()
        if (enableAnalytics()) {
            AVAnalytics.onPause(this, analyticsTag())
        }
    }

    /**
     * Off by default; subclasses must still supply analyticsTag even when it is never used.
     */
    open fun enableAnalytics(): Boolean {
        return false
    }

    protected abstract fun analyticsTag(): String

    protected open fun enableHookBackToHome(): Boolean {
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // With the hook on, releasing Back goes through onBackPressed, so the fragment may consume
        // it before the whole task is sent to the background instead of finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK && enableHookBackToHome()) {
            onBackPressed()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onBackPressed() {
        val fragment = containerFragment
        // A fragment returning true has consumed the press and nothing else happens.
        if (fragment is BaseFragment && fragment.onBackPressed()) {
            return
        }
        if (enableHookBackToHome()) {
            // The activity is not finished; the whole task moves behind others and keeps its
            // state.
            moveTaskToBack(true)
            return
        }
        super.onBackPressed()
    }

    /**
     * Up closes this activity rather than navigating to a declared parent.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Non-sticky immersive mode: a swipe brings the bars back and they stay until hidden again.
     */
    protected fun hideSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    /**
     * Sticky immersive mode: a swipe shows the bars only briefly and they hide again by
     * themselves.
     */
    protected fun hideSystemUISticky() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * Clears the hide flags but keeps the layout flags, so content stays laid out behind the bars
     * and does not shift.
     */
    protected fun showSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }
}
