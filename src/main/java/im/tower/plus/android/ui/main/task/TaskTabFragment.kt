/*
 * Shows a member's tasks in a two-tab pager and puts shortcut entries into the activity's action
 * bar spinner. When the activity is created, the member id comes from the arguments. If there is
 * none, the presenter loads the current member and then calls back updateView, showProgress or
 * showErrorTips, which switch between the progress, error and pager views. The presenter either
 * registers itself through setPresenter when newInstance builds it, or getPresenter creates it
 * lazily. onCreate subscribes it and onDestroy unsubscribes it. Each page switch sends that page's
 * title to Google Analytics.
 */
package im.tower.plus.android.ui.main.task

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBar
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.blankj.utilcode.util.StringUtils

import im.tower.plus.android.R
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.Constants
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.ga.GoogleAnalyticsUtils
import im.tower.plus.lib.base.ui.app.BaseFragment
import im.tower.plus.lib.base.ui.app.IPageScrollable

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_tab.*

open class TaskTabFragment : BaseFragment(), TaskTabContract.View, ViewPager.OnPageChangeListener {
    private var mAdapter: Adapter? = null
    override fun setPresenter(presenter: TaskTabContract.Presenter) {
        mPresenter = presenter
    }

    // A fragment recreated by the system has no presenter from newInstance, so one is created here
    // on first use. The TaskTabPresenter constructor also calls setPresenter with the same object.
    @Synchronized
    override fun getPresenter(): TaskTabContract.Presenter {
        if (mPresenter == null) {
            mPresenter = TaskTabPresenter(this)
        }
        return mPresenter!!
    }

    // Set by updateView to the id whose task pages are shown.
    private var memberId: String? = null

    private var mPresenter: TaskTabContract.Presenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getPresenter().subscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        getPresenter().unsubscribe()
    }

    override fun setupActionBar(actionBar: ActionBar) {
        super.setupActionBar(actionBar)
        // The adapter is built with the action bar's themed context so the spinner entries match
        // the bar's styling.
        val adapter = ArrayAdapter.createFromResource(
                actionBar.themedContext,
                R.array.me,
                R.layout.spinner_list_style)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        // The spinner belongs to the activity's layout, not this fragment's. If the activity or
        // the view is missing, the safe calls skip both the adapter and the listener.
        activity?.findViewById<Spinner?>(im.tower.plus.lib.base.ui.R.id.spinner)?.adapter = adapter
        activity?.findViewById<Spinner?>(im.tower.plus.lib.base.ui.R.id.spinner)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                onSpinnerItemClick(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    // The spinner is reset to entry 0 first, so each entry acts as a one-shot action and can be
    // chosen again. The reset fires onItemSelected(0), which falls into the empty else branch. For
    // example, choosing entry 2 resets to 0, formats the reports URL with the logged-in member's
    // id and opens it. Entries 1 and 2 do nothing when no member is logged in.
    fun onSpinnerItemClick(position: Int) {
        activity?.findViewById<Spinner?>(im.tower.plus.lib.base.ui.R.id.spinner)?.setSelection(0)
        when (position) {
            1 -> {
                if (LoginUtils.getInstance().member != null) {
                    val url = String.format(Constants.URL.star, LoginUtils.getInstance().member.id)
                    ActivityRouter.gotoTurbolinks(context, false, false, url)
                }
            }
            2 -> {
                if (LoginUtils.getInstance().member != null) {
                    val url = String.format(Constants.URL.reports, LoginUtils.getInstance().member.id)
                    ActivityRouter.gotoTurbolinks(context, false, false, url)
                }
            }
            3 -> {
                ActivityRouter.gotoDownloadList(context)
            }
            else -> {
            }
        }
    }

    // Each call builds a fresh adapter holding two TaskFragment pages, "mine" and "created by me".
    // Both pages receive the same memberId.
    override fun updateView(memberId: String) {
        this.memberId = memberId
        progress_view?.visibility = View.GONE
        empty_view?.visibility = View.GONE
        tabs?.visibility = View.VISIBLE
        pager?.visibility = View.VISIBLE

        val fm = childFragmentManager
        mAdapter = Adapter(fm)
        mAdapter?.addFragment(TaskFragment.newInstance(TaskFragment.PAGE_TAG_ME, memberId), "我的任务")
        mAdapter?.addFragment(TaskFragment.newInstance(TaskFragment.PAGE_TAG_ME_CREATE, memberId), "我发起的任务")
        pager?.adapter = mAdapter

        pager?.addOnPageChangeListener(this)
        pager?.setCurrentItem(0, false)

        // Only later page changes reach onPageSelected, so the title of the first page is reported
        // here.
        GoogleAnalyticsUtils.getInstance().sendScreen("我的任务", true)
        // This runs after the pager has its adapter, so the tabs take their labels from the
        // adapter's getPageTitle.
        tabs?.setupWithViewPager(pager)
        tabs?.tabGravity = TabLayout.GRAVITY_CENTER

    }


    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        // With this fragment's Adapter the title is never null; the check only matters for another
        // adapter.
        val title = pager?.adapter?.getPageTitle(position)
        if (title != null) {
            GoogleAnalyticsUtils.getInstance().sendScreen(title.toString(), true)
        }
    }


    override fun onPageScrollStateChanged(state: Int) {}


    override fun scrollToHead() {
        // Does nothing until updateView has installed an adapter. Child fragments that don't
        // implement IPageScrollable are ignored.
        if (mAdapter != null && pager != null) {
            // The page the pager shows, which after a recreation is a restored one, not the adapter's.
            (childFragmentManager.fragments.firstOrNull { it.userVisibleHint } as? IPageScrollable)?.scrollToHead()
        }
    }

    // Shows progress only. showErrorTips and updateView likewise leave exactly one of progress,
    // error or pager visible.
    override fun showProgress() {
        progress_view?.visibility = View.VISIBLE
        empty_view?.visibility = View.GONE
        tabs?.visibility = View.GONE
        pager?.visibility = View.GONE
    }

    override fun showErrorTips(errorCode: Int, errorMsg: String) {
        progress_view?.visibility = View.GONE
        empty_view?.visibility = View.VISIBLE
        tabs?.visibility = View.GONE
        pager?.visibility = View.GONE
        empty_view?.showErrorByResponseCode(errorCode, errorMsg)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A null or empty id, as from the no-argument newInstance, makes the presenter load the
        // current member. An id such as "42" from the two-argument newInstance goes straight to
        // updateView("42").
        val memberId = arguments?.getString(ARGS_MEMBER_ID)
        if (StringUtils.isEmpty(memberId)) {
            getPresenter().loadData()
        } else {
            updateView(memberId!!)
        }
    }

    override fun analyticsTag(): String = TAG

    override fun bindView(): Int = R.layout.fragment_tab

    override fun forceGAnalyticsData(): Boolean = true

    // Titles and fragments are kept in two parallel lists, and addFragment keeps their indexes in
    // step.
    private class Adapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private val mFragments = ArrayList<Fragment>()
        private val mFragmentTitles = ArrayList<String>()

        fun addFragment(fragment: Fragment, title: String) {
            mFragments.add(fragment)
            mFragmentTitles.add(title)
        }

        override fun getItem(position: Int): Fragment {
            return mFragments[position]
        }

        override fun getCount(): Int {
            return mFragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            // A position outside the title list falls back to TAG, so a title is always returned.
            return if (position in 0..(mFragmentTitles.size - 1)) mFragmentTitles[position] else TAG
        }
    }

    companion object {
        private const val TAG = "我的"

        const val ARGS_MEMBER_NAME = "args_member_name"
        const val ARGS_MEMBER_ID = "args_member_id"

        fun newInstance(): TaskTabFragment {
            val args = Bundle()
            val fragment = TaskTabFragment()
            fragment.arguments = args

            // The presenter instance isn't stored here; its constructor hands it to the fragment
            // through setPresenter.
            TaskTabPresenter(fragment)
            return fragment
        }

        fun newInstance(memberName: String, memberId: String): TaskTabFragment {
            val args = Bundle()
            args.putString(ARGS_MEMBER_NAME, memberName)
            args.putString(ARGS_MEMBER_ID, memberId)

            val fragment = TaskTabFragment()
            fragment.arguments = args

            TaskTabPresenter(fragment)
            return fragment
        }
    }
}
