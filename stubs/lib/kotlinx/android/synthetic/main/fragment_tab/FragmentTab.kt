// Stand-in for the Kotlin Android Extensions synthetic accessors of layout fragment_tab.xml
// (kotlinx.android.synthetic.main.fragment_tab.*): one extension property per view the code uses, found by its id in
// im.tower.plus.android.R. The compiler plugin that generates these does not run in this build.
@file:JvmName("FragmentTabSynthetic")

package kotlinx.android.synthetic.main.fragment_tab

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import im.tower.plus.android.R
import im.tower.plus.lib.base.ui.widget.EmptyView
import im.tower.plus.lib.base.ui.widget.ProgressView
import kotlinx.android.synthetic.SyntheticViews

val Fragment.progress_view
    get() = SyntheticViews.find<ProgressView>(this, R.id.progress_view)

val Fragment.empty_view
    get() = SyntheticViews.find<EmptyView>(this, R.id.empty_view)

val Fragment.tabs
    get() = SyntheticViews.find<TabLayout>(this, R.id.tabs)

val Fragment.pager
    get() = SyntheticViews.find<ViewPager>(this, R.id.pager)
