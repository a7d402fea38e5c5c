/*
 * Shows another member's task tabs by reusing TaskTabFragment, with the action bar titled from the
 * member name in the arguments. When the arguments carry a member id but no name,
 * onActivityCreated looks the member up on the IO scheduler and sets the nickname as the title on
 * the main thread. onDestroy disposes that lookup. Both factories attach the arguments and
 * construct a TaskTabPresenter for the fragment before returning it.
 */
package im.tower.plus.android.ui.member

import android.os.Bundle
import android.support.v7.app.ActionBar
import com.blankj.utilcode.util.StringUtils
import im.tower.plus.android.data.Member
import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.ui.main.task.TaskTabFragment
import im.tower.plus.android.ui.main.task.TaskTabPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * 查看他人任务
 */
class MemberFragment : TaskTabFragment() {
    /**
     * Holds the nickname lookup so onDestroy can cancel it; stays null when a name was passed or
     * no id is present.
     */
    private var mMemberDisposable: Disposable? = null

    override fun setupActionBar(actionBar: ActionBar) {
        super.setupActionBar(actionBar)
        actionBar.let {
            it.title = arguments?.getString(TaskTabFragment.ARGS_MEMBER_NAME)
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val name = arguments?.getString(TaskTabFragment.ARGS_MEMBER_NAME)
        arguments?.getString(TaskTabFragment.ARGS_MEMBER_ID)?.let {
            // Title not passed in: load the member to show the nickname
            if (StringUtils.isEmpty(name)) {
                // Errors are ignored, so a failed lookup leaves the title as setupActionBar left
                // it.
                mMemberDisposable = TowerRepositoryImpl.getInstance().getMemberById(it)
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ member: Member ->
                            supportActionBar?.title = member.nickname
                        }, { _: Throwable? -> })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mMemberDisposable?.dispose()
    }

    override fun analyticsTag(): String {
        return TAG
    }

    override fun enableAnalytics(): Boolean {
        return true
    }

    override fun forceGAnalyticsData(): Boolean {
        return true
    }

    companion object {
        private const val TAG = "查看他人任务"
        fun newInstance(bundle: Bundle?): MemberFragment {
            // A null bundle becomes an empty one, so both argument lookups simply return null
            // instead of failing.
            val arguments = bundle ?: Bundle()
            val memberFragment = MemberFragment()
            memberFragment.arguments = arguments
            // The constructed presenter is not stored here, so any link between it and the
            // fragment comes from the TaskTabPresenter constructor itself.
            TaskTabPresenter(memberFragment)
            return memberFragment
        }

        fun newInstance(memberName: String, memberId: String): MemberFragment {
            val arguments = Bundle()
            arguments.putString(TaskTabFragment.ARGS_MEMBER_NAME, memberName)
            arguments.putString(TaskTabFragment.ARGS_MEMBER_ID, memberId)
            val memberFragment = MemberFragment()
            memberFragment.arguments = arguments
            TaskTabPresenter(memberFragment)
            return memberFragment
        }
    }
}
