/*
 * A full-frame overlay for TWQuickStart that takes focus and consumes all input. Any touch-down or
 * key event cancels the quick start.
 */
package im.tower.plus.android.widget.quickstart

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.text.TextPaint
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout

@SuppressLint("ViewConstructor")
class QuickStartView(context: Context?, private val quickStart: TWQuickStart, val build: TWQuickStart.Build) : FrameLayout(context) {
  private val textPaint: TextPaint = TextPaint()

  init {
    // Focus is needed so key events reach dispatchKeyEventPreIme.
    isFocusableInTouchMode = true
    requestFocus()

    // Configures the paint for rounded, stroked text outlines.
    textPaint.apply {
      isAntiAlias = true
      textSize = 42f
      style = Paint.Style.STROKE
      strokeWidth = 5f
      color = 0xfff5d676L.toInt()
      strokeCap = Paint.Cap.ROUND
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent?): Boolean {
    if (event?.action == MotionEvent.ACTION_DOWN) {
      quickStart.cancel()
    }
    // Returning true consumes every touch, so views under the overlay receive none.
    return true
  }

  override fun dispatchKeyEventPreIme(event: KeyEvent?): Boolean {
    // Every key event, whether down or up, cancels and is consumed before the IME sees it.
    quickStart.cancel()
    return true
  }
}
