// Stand-in for the Kotlin Android Extensions synthetic accessors of layout fragment_turblinks.xml
// (kotlinx.android.synthetic.main.fragment_turblinks.*): one extension property per view the code uses, found by its id in
// im.tower.plus.android.R. The compiler plugin that generates these does not run in this build.
@file:JvmName("FragmentTurblinksSynthetic")

package kotlinx.android.synthetic.main.fragment_turblinks

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.basecamp.turbolinks.TurbolinksView
import im.tower.plus.android.R
import im.tower.plus.android.widget.MentionEditText
import im.tower.plus.lib.base.ui.widget.EmptyView
import im.tower.plus.lib.base.ui.widget.ProgressView
import kotlinx.android.synthetic.SyntheticViews

val Fragment.turbolinks_view
    get() = SyntheticViews.find<TurbolinksView>(this, R.id.turbolinks_view)

val Fragment.empty_view
    get() = SyntheticViews.find<EmptyView>(this, R.id.empty_view)

val Fragment.progress_view
    get() = SyntheticViews.find<ProgressView>(this, R.id.progress_view)

val Fragment.comment_input_container
    get() = SyntheticViews.find<LinearLayout>(this, R.id.comment_input_container)

val Fragment.comment_input_edit
    get() = SyntheticViews.find<MentionEditText>(this, R.id.comment_input_edit)

val Fragment.comment_input_enter
    get() = SyntheticViews.find<ImageButton>(this, R.id.comment_input_enter)

val Fragment.comment_input_progress
    get() = SyntheticViews.find<ProgressBar>(this, R.id.comment_input_progress)

val Fragment.comment_input_attachment
    get() = SyntheticViews.find<ImageButton>(this, R.id.comment_input_attachment)

val Fragment.comment_input_ext
    get() = SyntheticViews.find<LinearLayout>(this, R.id.comment_input_ext)

val Fragment.comment_input_attachment_recycler
    get() = SyntheticViews.find<RecyclerView>(this, R.id.comment_input_attachment_recycler)
