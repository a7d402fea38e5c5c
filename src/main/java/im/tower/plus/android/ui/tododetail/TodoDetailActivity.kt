package im.tower.plus.android.ui.tododetail

import android.support.v4.app.Fragment

import im.tower.plus.lib.base.ui.app.BaseSwipeBackActivity

class TodoDetailActivity : BaseSwipeBackActivity() {
	override fun createFragment(): Fragment {
		// The launching intent's extras pass straight to the fragment and may be null.
		return TodoDetailFragment.newInstance(intent.extras)
	}

	override fun analyticsTag(): String {
		return "TodoDetailActivity"
	}


}
