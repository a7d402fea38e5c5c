// Stand-in for the Kotlin Android Extensions synthetic accessors of layout item_comment_attachment.xml
// (kotlinx.android.synthetic.main.item_comment_attachment.view.*): one extension property per view the code uses, found by its id in
// im.tower.plus.android.R. The compiler plugin that generates these does not run in this build.
@file:JvmName("ItemCommentAttachmentViewSynthetic")

package kotlinx.android.synthetic.main.item_comment_attachment.view

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import im.tower.plus.android.R
import kotlinx.android.synthetic.SyntheticViews

val View.pb_attachment
    get() = SyntheticViews.find<ProgressBar>(this, R.id.pb_attachment)

val View.iv_attachment
    get() = SyntheticViews.find<ImageView>(this, R.id.iv_attachment)

val View.iv_attachment_format
    get() = SyntheticViews.find<ImageView>(this, R.id.iv_attachment_format)

val View.ib_attachment_close
    get() = SyntheticViews.find<ImageButton>(this, R.id.ib_attachment_close)
