// Stand-in for the Kotlin Android Extensions synthetic accessors of layout base_mvp_lce.xml
// (kotlinx.android.synthetic.main.base_mvp_lce.*): one extension property per view the code uses, found by its id in
// im.tower.plus.android.R. The compiler plugin that generates these does not run in this build.
@file:JvmName("BaseMvpLceSynthetic")

package kotlinx.android.synthetic.main.base_mvp_lce

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import im.tower.plus.android.R
import kotlinx.android.synthetic.SyntheticViews

val Fragment.recyclerView
    get() = SyntheticViews.find<RecyclerView>(this, R.id.recyclerView)
