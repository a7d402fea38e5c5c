/*
 * Builds a styled title from text that TagTokenizer splits into priority labels, tag labels and
 * remaining content. The pieces are appended in that order into one spanned CharSequence.
 */
package im.tower.plus.android.util

import android.graphics.Color

import cn.iwgang.simplifyspan.SimplifySpanBuild
import cn.iwgang.simplifyspan.unit.SpecialLabelUnit

import com.blankj.utilcode.util.SizeUtils

object UITextUtils {
    fun parseTagTitle(title: String?): CharSequence? {
        val builder = SimplifySpanBuild()
        val data = TagTokenizer.segment(title)
        // Priority labels are bold 14sp labels with a zero background color. They sit side by
        // side, and a single space follows the whole group.
        if (data.priorities.size > 0) {
            data.priorities.forEach {
                builder.append(SpecialLabelUnit(it, Color.parseColor("#F66239"), SizeUtils.sp2px(14f), 0)
                        .useTextBold()
                        .setGravity(2))
            }
            builder.append(" ")
        }

        // Each tag is a rounded 12sp label with a background, and unlike priorities each one gets
        // its own trailing space.
        if (data.tags.size > 0) {
            data.tags.forEach {
                builder.append(SpecialLabelUnit(it, Color.parseColor("#44acb6"), SizeUtils.sp2px(12f), Color.parseColor("#DBEEFC"))
                        .setLabelBgRadius(SizeUtils.dp2px(5f))
                        .setPadding(SizeUtils.dp2px(4f))
                        .setGravity(2)
                )
                builder.append(" ")
            }
        }

        val content = data.content
        // Empty content is replaced by a placeholder, so a title made only of labels still shows
        // text after them.
        builder.append(
                if (content.isEmpty()) {
                    "( 无内容 )"
                } else {
                    content
                }
        )
        return builder.build()
    }
}
