/*
 * Main screen activity. It hosts MainFragment, built from the launch intent's extras, and stays
 * registered with RxBus from onCreate to onDestroy. On each resume it schedules a notification
 * check 500 ms later, and onPause cancels that check if it has not yet run. Its search menu turns
 * a submitted query into a team-scoped search URL and opens it in a Turbolinks screen. When saved
 * state is restored, it resets the cookie-updated flag.
 */
package im.tower.plus.android.ui.main

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem

import com.blankj.utilcode.util.LogUtils

import im.tower.plus.android.R
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.Constants
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.RxBus
import im.tower.plus.android.util.ServiceRouter
import im.tower.plus.lib.base.ui.app.BaseActivity

class MainActivity : BaseActivity() {
    private var mSearchItem: MenuItem? = null
    /**
     * Bound to the main looper, so the delayed check runs on the UI thread and onPause can cancel
     * it before it fires.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    override fun createFragment(): Fragment {
        return MainFragment.newInstance(intent.extras)
    }

    override fun analyticsTag(): String {
        return TAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RxBus.getInstance().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate, so the bus no longer holds this activity after
        // it is destroyed.
        RxBus.getInstance().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs again on every resume. A pause within the 500 ms window drops the pending check.
        mHandler.postDelayed({ ServiceRouter.checkNotification(this@MainActivity) }, 500)
    }

    override fun onPause() {
        super.onPause()
        // onResume posts the check again.
        mHandler.removeCallbacksAndMessages(null)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)

        LogUtils.d("onRestoreInstanceState")

        // After a restore, the cookie-updated flag is set back to false.
        LoginUtils.getInstance().setCookieUpdated(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search, menu)

        mSearchItem = menu.findItem(R.id.action_search)

        // Returning false here hides the menu when the search item or its action view is missing.
        if (mSearchItem == null || mSearchItem?.actionView == null)
            return false

        // The action view is assumed to be a SearchView. Any other view type throws here.
        val searchView = mSearchItem?.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {

                if (!TextUtils.isEmpty(query)) {
                    // searchByKeyWord is a format string taking the selected team id first, then
                    // the encoded query. An empty submit is ignored but still reported as handled.
                    val searchURL = String.format(Constants.URL.searchByKeyWord,
                            LoginUtils.getInstance().selectedTeam.id, Uri.encode(query))
                    ActivityRouter.gotoTurbolinks(this@MainActivity, false, false, searchURL)

                    // Collapsing the search item after launching means the toolbar is back to
                    // normal when the user returns.
                    mSearchItem?.collapseActionView()
                }

                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return true
            }
        })

        // Leaving the search field collapses the item, so an abandoned query is not left open.
        searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                mSearchItem?.collapseActionView()
            }
        }

        // Both callbacks return true, so expanding and collapsing are always allowed.
        mSearchItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                return true
            }
        })

        return true
    }

    override fun enableHookBackToHome(): Boolean {
        return true

    }

    override fun onSupportNavigateUp(): Boolean {
        return false
    }

    companion object {
        private val TAG = MainActivity::class.java.simpleName
    }
}
