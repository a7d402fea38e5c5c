package im.tower.plus.lib.base.ui.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v4.widget.ViewDragHelper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * BaseActivity that the user can close by dragging the screen from its left edge to the right.
 * The window's content is moved into a SwipeBackLayout once the base layout is set. What shows
 * behind the sliding screen is whatever the theme puts behind the window.
 */
abstract class BaseSwipeBackActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        attachSwipeBack()
    }

    private fun attachSwipeBack() {
        val decor = window.decorView as ViewGroup
        val content = decor.getChildAt(0) ?: return
        val swipeBackLayout = SwipeBackLayout(this)
        decor.removeView(content)
        swipeBackLayout.addView(content)
        decor.addView(swipeBackLayout, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Called once the screen has been dragged off; it leaves without the closing animation,
     * because the screen has already slid away.
     */
    private fun onSwipedBack() {
        finish()
        overridePendingTransition(0, 0)
    }

    private inner class SwipeBackLayout(context: Context) : FrameLayout(context) {

        private val dragCallback = object : ViewDragHelper.Callback() {

            // Only an edge drag captures the screen; drags that start inside it go to the page.
            override fun tryCaptureView(child: View, pointerId: Int): Boolean = false

            override fun onEdgeDragStarted(edgeFlags: Int, pointerId: Int) {
                val content = getChildAt(0) ?: return
                dragHelper.captureChildView(content, pointerId)
            }

            override fun getViewHorizontalDragRange(child: View): Int = width

            override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int =
                    Math.min(Math.max(left, 0), width)

            override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
                scrimAlpha = 1f - left.toFloat() / Math.max(width, 1)
                invalidate()
            }

            // Released past a third of the width, or flung to the right: the screen leaves.
            // Otherwise it slides back.
            override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
                val leave = releasedChild.left > width / 3 || xvel > minFlingVelocity
                dragHelper.settleCapturedViewAt(if (leave) width else 0, 0)
                invalidate()
            }
        }

        private val dragHelper: ViewDragHelper = ViewDragHelper.create(this, dragCallback)

        private val minFlingVelocity = 400 * resources.displayMetrics.density
        private var scrimAlpha = 0f

        init {
            dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT)
            dragHelper.minVelocity = minFlingVelocity
        }

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            return try {
                dragHelper.shouldInterceptTouchEvent(ev)
            } catch (e: ArrayIndexOutOfBoundsException) {
                false
            }
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            dragHelper.processTouchEvent(event)
            return true
        }

        override fun computeScroll() {
            if (dragHelper.continueSettling(true)) {
                ViewCompat.postInvalidateOnAnimation(this)
            } else {
                val content = getChildAt(0)
                if (content != null && width > 0 && content.left >= width) {
                    onSwipedBack()
                }
            }
        }

        // Darkens the uncovered area left of the sliding screen, fading as it leaves.
        override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
            val drawn = super.drawChild(canvas, child, drawingTime)
            if (child.left > 0 && scrimAlpha > 0f) {
                val alpha = (0x99 * scrimAlpha).toInt()
                canvas.save()
                canvas.clipRect(0, 0, child.left, height)
                canvas.drawColor(Color.argb(alpha, 0, 0, 0))
                canvas.restore()
            }
            return drawn
        }
    }
}
