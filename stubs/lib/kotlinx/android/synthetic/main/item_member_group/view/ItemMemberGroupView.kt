// Stand-in for the Kotlin Android Extensions synthetic accessors of layout item_member_group.xml
// (kotlinx.android.synthetic.main.item_member_group.view.*): one extension property per view the code uses, found by its id in
// im.tower.plus.android.R. The compiler plugin that generates these does not run in this build.
@file:JvmName("ItemMemberGroupViewSynthetic")

package kotlinx.android.synthetic.main.item_member_group.view

import android.view.View
import android.widget.TextView
import im.tower.plus.android.R
import kotlinx.android.synthetic.SyntheticViews

val View.member_group_name
    get() = SyntheticViews.find<TextView>(this, R.id.member_group_name)
