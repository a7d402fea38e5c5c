// Stand-in for the Kotlin Android Extensions synthetic accessors of layout item_comment_add_attachment.xml
// (kotlinx.android.synthetic.main.item_comment_add_attachment.view.*): one extension property per view the code uses, found by its id in
// im.tower.plus.android.R. The compiler plugin that generates these does not run in this build.
@file:JvmName("ItemCommentAddAttachmentViewSynthetic")

package kotlinx.android.synthetic.main.item_comment_add_attachment.view

import android.view.View
import android.widget.ImageButton
import im.tower.plus.android.R
import kotlinx.android.synthetic.SyntheticViews

val View.btn_add_attachment
    get() = SyntheticViews.find<ImageButton>(this, R.id.btn_add_attachment)
