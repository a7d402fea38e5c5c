/*
 * Shows coach-mark overlays through TWQuickStart, each meant to appear once per install, for the
 * help entry, the add-project button, the notification page and the team page. Each method returns
 * early on null arguments or when its SPManager flag is already set. Otherwise it builds a header
 * line followed by body text with SimplifySpanBuild, shows the overlay, and only then writes the
 * flag. The persisted flags are the only state shared between calls. A prompt that bails out
 * before show(), for example when the toolbar is missing, is tried again on the next call.
 */
package im.tower.plus.android.ui.quickstart

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import cn.iwgang.simplifyspan.SimplifySpanBuild
import cn.iwgang.simplifyspan.unit.SpecialTextUnit
import im.tower.plus.android.util.SPManager
import im.tower.plus.android.widget.quickstart.TWQuickStart
import im.tower.plus.lib.turbolinks.R

object QuickStart {

    /**
     * 工具栏上帮助入口的 Tips 界面，只显示一次
     */
    fun showHelpPrompt(activity: Activity?) {
        if (activity == null) {
            return
        }
        val helpShown = SPManager.getIsQS("config_qs_help")
        if (helpShown) {
            return
        }
        val toolbar = activity.findViewById<ViewGroup>(R.id.toolbar)
        if (toolbar != null) {
            // The toolbar child at index 2 is taken as the help entry. If the toolbar has fewer
            // than three children, getChildAt returns null, and nothing is shown or flagged.
            val helpView = toolbar.getChildAt(2)
            if (helpView != null) {
                val dimenTipsWidth = activity.resources.getDimensionPixelSize(im.tower.plus.android.R.dimen.tips_width)
                val dimenTipsHeight = activity.resources.getDimensionPixelSize(im.tower.plus.android.R.dimen.tips_height)
                // Uses a top-right arrow drawable together with RIGHT arrow gravity, so the tip
                // points toward the toolbar entry.
                val drawableTopRight = activity.resources.getDrawable(im.tower.plus.android.R.drawable.ic_qs_me_arrow)
                val pageNotes = SimplifySpanBuild()
                        .append(SpecialTextUnit("🎉 欢迎使用 Tower！", -0xcccccd, 20f))
                        .append("\n你的所有工作任务会在这个页面显示。\n你可以在项目页面中创建任务给自己或指派给别人。")
                        .build()
                TWQuickStart.Build(activity)
                        .setPageNotes(pageNotes)
                        .setTargetView(helpView)
                        .setTargetTipsArrowDrawable(drawableTopRight)
                        .setTargetTips("点击左上角头像设置你的账号和查看 Tower 使用帮助。", dimenTipsWidth, dimenTipsHeight)
                        .setTipsArrowGravity(Gravity.RIGHT)
                        .setTipsTextGravity(Gravity.LEFT)
                        .show()
                // Written only inside the null checks, so a missing toolbar or child leaves the
                // prompt pending for a later call.
                SPManager.putIsQS("config_qs_help")
            }
        }
    }

    /**
     * 新建项目按钮的 Tips 界面，只显示一次
     */
    fun showAddProjectPrompt(activity: Activity?, addProjectBtn: View?) {
        if (activity == null || addProjectBtn == null) {
            return
        }
        val addProjectShown = SPManager.getIsQS("config_qs_add_project")
        if (addProjectShown) {
            return
        }
        val dimenTipsWidth = activity.resources.getDimensionPixelSize(im.tower.plus.android.R.dimen.tips_width)
        val dimenTipsHeight = activity.resources.getDimensionPixelSize(im.tower.plus.android.R.dimen.tips_height)
        // The arrow drawable points up while the arrow gravity is BOTTOM, so the tip sits below
        // the button and points at it.
        val drawableTop = activity.resources.getDrawable(im.tower.plus.android.R.drawable.ic_qs_arrow_top)
        val pageNotes = SimplifySpanBuild()
                .append(SpecialTextUnit("📂 项目", -0xcccccd, 20f))
                .append("\n使用项目来组织和管理你的工作内容")
                .build()
        TWQuickStart.Build(activity)
                .setPageNotes(pageNotes)
                .setTargetView(addProjectBtn)
                .setTargetTipsArrowDrawable(drawableTop)
                .setTargetTips("点这里来创建你的第一个项目。", dimenTipsWidth, dimenTipsHeight)
                .setTipsArrowGravity(Gravity.BOTTOM)
                .setTipsTextGravity(Gravity.RIGHT)
                .show()
        // Set right after show(), so a second call returns at the flag check even if the user
        // never dismissed the overlay.
        SPManager.putIsQS("config_qs_add_project")
    }

    /**
     * 通知页面的 Tips 界面，只显示一次
     */
    fun showNotificationPrompt(activity: Activity?, markReadBtn: View?, markStarBtn: View?) {
        if (activity == null || markReadBtn == null || markStarBtn == null) {
            return
        }
        val notificationShown = SPManager.getIsQS("config_qs_notification")
        if (notificationShown) {
            return
        }
        val pageNotes = SimplifySpanBuild()
                .append(SpecialTextUnit("🔔 通知", -0xcccccd, 20f))
                .append("\n当和你有关的任务、讨论等有新的动态，可以在这里查看通知消息。")
                .build()
        // Sets only a target view and page notes, with no target tips text or arrow, unlike the
        // help and add-project prompts.
        TWQuickStart.Build(activity)
                .setTargetView(markReadBtn)
                .setPageNotes(pageNotes)
                .show()
        SPManager.putIsQS("config_qs_notification")
    }

    /**
     * 团队页面的 Tips 界面，只显示一次
     */
    fun showTeamPrompt(activity: Activity?, leftTopBtn: View?) {
        if (activity == null || leftTopBtn == null) {
            return
        }
        val teamShown = SPManager.getIsQS("config_qs_team")
        if (teamShown) {
            return
        }
        val pageNotes = SimplifySpanBuild()
                .append(SpecialTextUnit("✈️ 团队", -0xcccccd, 20f))
                .append("\n在这里你可以查看团队成员信息，访问日历管理日程，通过鹰眼查看工作概览，以及使用汇报进行工作计划或总结。")
                .build()
        // Like the notification prompt, shows page notes anchored to the given button without a
        // tip bubble.
        TWQuickStart.Build(activity)
                .setTargetView(leftTopBtn)
                .setPageNotes(pageNotes)
                .show()
        SPManager.putIsQS("config_qs_team")
    }
}
