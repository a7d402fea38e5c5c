/*
 * Overlays a quick-start guide on a parent view: a full-size frame holding an optional arrow and
 * tip text placed beside a target view, plus a page note pinned to the bottom. Build collects the
 * target, gravities, texts and arrow drawable, and the overlay reads them again while laying out.
 * show() tries to build the children at once, registers a global layout listener that retries
 * until the target has a window position and size, then adds the frame to the parent. cancel()
 * removes the listener and the frame, and the isPrepared flag keeps the children from being added
 * more than once.
 */
package im.tower.plus.android.widget.quickstart

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import im.tower.plus.android.R

class TWQuickStart (
        private val build: Build
) {


    /**
     * Full-size frame holding all overlay children; the same instance is added to and removed from
     * the parent.
     */
    private val view: QuickStartView
    /**
     * Set once prepare() gets past its guards and never reset, so cancel() followed by show()
     * reuses the children already in view.
     */
    private var isPrepared = false
    /**
     * Copied once at construction, so calling setTargetView on the Build afterwards does not
     * change what prepare() measures.
     */
    private val targetView: View?
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener

    init {
        val finder = build.resourceFinder
        view = QuickStartView(finder.context, this, build)
        view.setBackgroundColor(0x01000000)
        view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        targetView = build.targetView

        // Runs on each global layout of the parent's tree and skips until the Build's target is
        // attached. After the first successful prepare(), the isPrepared flag makes later calls
        // return early.
        globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val v = build.targetView ?: return@OnGlobalLayoutListener
            if (!v.isAttachedToWindow) {
                return@OnGlobalLayoutListener
            }

            prepare()
        }
    }

    fun show() {
        // Called before the listener is added, so a target that is already laid out gets its
        // overlay without waiting for a layout pass.
        prepare()
        addGlobalLayoutListener()
        build.resourceFinder.parentView?.addView(view)
    }

    fun cancel() {
        removeGlobalLayoutListener()
        build.resourceFinder.parentView?.removeView(view)
    }

    /**
     * 当布局准备好的时候，添加提醒界面
     */
    private fun prepare() {
        // The position and size are read even when the overlay is already prepared. A null target
        // leaves all four values at zero, so prepare() returns without adding anything.
        val location = IntArray(2)
        targetView?.getLocationInWindow(location)
        val x = location[0]
        val y = location[1]
        val width = targetView?.width ?: 0
        val height = targetView?.height ?: 0

        if (isPrepared) return
        // A window location of (0, 0) is taken as not laid out yet. Only a zero width and a zero
        // height together cause a skip, so a target with one zero dimension passes.
        if (x == 0 && y == 0) return
        if (width == 0 && height == 0) return
        isPrepared = true

        // 常量
        val tipsTextMargin = build.resourceFinder.resource?.getDimensionPixelSize(R.dimen.tips_text_margin) ?: 0
        val tipsTextPadding = build.resourceFinder.resource?.getDimensionPixelSize(R.dimen.tips_text_padding) ?: 0

        // 添加 arrow 区域
        if (build.targetViewTipsArrowDrawable != null) {
            // The tips text is added only inside this branch, so without an arrow drawable no tip
            // text is shown, and only when setTargetTips gave the tip its layout.
            val imageView = ImageView(build.resourceFinder.context)
            imageView.setImageDrawable(build.targetViewTipsArrowDrawable)
            val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // For a target at (100, 400) sized 200 by 80, RIGHT puts the arrow at left 300, top
            // 440, the target's vertical middle. BOTTOM puts it at left 100, top 480. Any other
            // gravity, including none, leaves both margins at 0.
            when {
                build.tipsArrowGravity != null && build.tipsArrowGravity == Gravity.RIGHT -> {
                    lp.leftMargin = x + width
                    lp.topMargin = y + height / 2
                }

                build.tipsArrowGravity == Gravity.BOTTOM -> {
                    lp.leftMargin = x
                    lp.topMargin = y + height
                }
            }

            view.addView(imageView, lp)


            val textView = TextView(build.resourceFinder.context)
            textView.text = build.targetViewTips
            textView.setLineSpacing(1f, 1.2f)
            textView.setBackgroundResource(R.drawable.bg_qs_text)

            textView.textSize = 16f
            textView.setTextColor(0xFF333333.toInt())
            textView.setPadding(tipsTextPadding, tipsTextPadding, tipsTextPadding, tipsTextPadding)

            // Without setTipsTextGravity the tip is right-aligned, as in the when below. The
            // Build's own layout params are changed, so another create() from the same Build
            // reuses them.
            build.targetViewTipsLayoutParams?.gravity = build.tipsTextGravity ?: Gravity.RIGHT
            when (build.tipsTextGravity) {
                Gravity.LEFT -> {
                    build.targetViewTipsLayoutParams?.leftMargin = tipsTextMargin
                }
                else -> {
                    build.targetViewTipsLayoutParams?.rightMargin = tipsTextMargin
                }
            }

            // 添加 top margin, 这里要合成 location y, 文本 top margin, 和箭头的高度
            build.targetViewTipsLayoutParams?.topMargin = lp.topMargin + (build.resourceFinder.context?.resources?.getDimensionPixelSize(R.dimen.tips_margin) ?: 0) + (build.targetViewTipsArrowDrawable?.intrinsicHeight ?: 0)

            build.targetViewTipsLayoutParams?.let { view.addView(textView, it) }

        }


        // 添加底部注释
        val pageNotesTextMarginLeft = build.resourceFinder.resource?.getDimensionPixelSize(R.dimen.page_notes_text_margin_left) ?: 0
        val pageNotesTextMarginRight = build.resourceFinder.resource?.getDimensionPixelSize(R.dimen.page_notes_text_margin_right) ?: 0
        val pageNotesTextMarginBottom = build.resourceFinder.resource?.getDimensionPixelSize(R.dimen.page_notes_text_margin_bottom) ?: 0

        // The page note is added whether or not setPageNotes was called; with null notes it is an
        // empty boxed TextView along the bottom.
        val pageNotesTextView = TextView(build.resourceFinder.context)
        pageNotesTextView.text = build.pageNotes
        pageNotesTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        pageNotesTextView.setLineSpacing(1f, 1.2f)
        pageNotesTextView.setBackgroundResource(R.drawable.bg_qs_text)

        pageNotesTextView.textSize = 16f
        pageNotesTextView.setTextColor(0xFF333333.toInt())
        pageNotesTextView.setPadding(tipsTextPadding, tipsTextPadding, tipsTextPadding, tipsTextPadding)


        // Spans the frame width minus the left and right margins, bottom-aligned above the bottom
        // margin.
        val pageNotesTextLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        pageNotesTextLp.gravity = Gravity.BOTTOM
        pageNotesTextLp.leftMargin = pageNotesTextMarginLeft
        pageNotesTextLp.rightMargin = pageNotesTextMarginRight
        pageNotesTextLp.bottomMargin = pageNotesTextMarginBottom



        view.addView(pageNotesTextView, pageNotesTextLp)

    }

    private fun addGlobalLayoutListener() {
        val viewTreeObserver = build.resourceFinder.parentView?.viewTreeObserver ?: return
        // Adding to a dead ViewTreeObserver throws IllegalStateException, so the call is skipped.
        // The retry listener is then never registered, and only the first prepare() in show()
        // runs.
        if (!viewTreeObserver.isAlive) return
        viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    }

    private fun removeGlobalLayoutListener() {
        // Uses the parent's current observer; if that observer is dead, removal is skipped.
        val viewTreeObserver = build.resourceFinder.parentView?.viewTreeObserver ?: return
        if (!viewTreeObserver.isAlive) return
        viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)

    }

    /**
     * Mutable builder whose setters return this for chaining. prepare() reads the fields when it
     * runs, except for targetView, which it takes from the overlay's constructor copy.
     */
    class Build {
        val resourceFinder: ResourceFinder

        var targetView: View? = null
        var tipsArrowGravity: Int? = null
        var tipsTextGravity: Int? = null
        var targetViewTips: CharSequence? = null
        var targetViewTipsArrowDrawable: Drawable? = null
        var targetViewTipsLayoutParams: FrameLayout.LayoutParams? = null
        var pageNotes: CharSequence? = null

        constructor(activity: Activity) {
            resourceFinder = ActivityResourceFinder(activity)
        }

        constructor(resourceFinder: ResourceFinder) {
            this.resourceFinder = resourceFinder
        }

        fun setTargetView(view: View?): Build {
            this.targetView = view
            return this
        }

        fun setTipsArrowGravity(gravity: Int): Build {
            this.tipsArrowGravity = gravity
            return this
        }

        fun setTipsTextGravity(gravity: Int): Build {
            this.tipsTextGravity = gravity
            return this
        }

        fun setTargetTipsArrowDrawable(drawable: Drawable): Build {
            this.targetViewTipsArrowDrawable = drawable
            return this
        }

        /**
         * width and height become the tip's layout size, so constants such as WRAP_CONTENT also
         * work. Gravity and margins are filled in later by prepare().
         */
        fun setTargetTips(tips: CharSequence, width: Int, height: Int): Build {
            this.targetViewTips = tips
            this.targetViewTipsLayoutParams = FrameLayout.LayoutParams(width, height)
            return this
        }

        fun setPageNotes(notes: CharSequence): Build {
            this.pageNotes = notes
            return this
        }

        /**
         * Each call makes a new overlay with its own frame, but every overlay shares this Build
         * and its tip layout params.
         */
        fun create(): TWQuickStart {
            return TWQuickStart(this)
        }

        /**
         * Returns nothing, so the caller keeps no overlay to pass to cancel().
         */
        fun show() {
            create().show()
        }
    }
}
