/*
 * Implements ResourceFinder on top of an Activity. Each lookup delegates to the activity and gives
 * null when the activity reference is null.
 */
package im.tower.plus.android.widget.quickstart

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.annotation.DrawableRes
import android.support.annotation.IdRes
import android.support.annotation.StringRes
import android.support.annotation.StyleRes
import android.support.annotation.StyleableRes
import android.view.View
import android.view.ViewGroup

class ActivityResourceFinder(private var activity: Activity?) : ResourceFinder {

  override fun findViewById(@IdRes id: Int): View? {
    return activity?.findViewById(id)
  }

  override val context: Context? get() {
    return activity
  }

  override val parentView: ViewGroup? get() {
    // The window's top-level decor view serves as the parent container.
    return activity?.window?.decorView as ViewGroup
  }

  override val resource: Resources? get() {
    return activity?.resources
  }

  override fun obtainStyledAttributes(@StyleRes resId: Int, @StyleableRes attrs: IntArray): TypedArray? {
    return activity?.obtainStyledAttributes(resId, attrs)
  }

  override fun getString(@StringRes resId: Int): String? {
    return activity?.getString(resId)
  }

  override fun getDrawable(@DrawableRes resId: Int): Drawable? {
    // From Lollipop, the Context overload resolves the drawable with the activity theme; older
    // versions use the Resources overload, which takes no theme.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      activity?.getDrawable(resId)
    } else {
      activity?.resources?.getDrawable(resId)
    }
  }
}
