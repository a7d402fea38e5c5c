/*
 * Abstracts the lookups that quick-start code needs: views, context, parent container, resources,
 * strings, drawables and styled attributes. ActivityResourceFinder backs it with an Activity.
 * Every member is nullable, so callers must handle a missing host.
 */
package im.tower.plus.android.widget.quickstart

import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.annotation.IdRes
import android.support.annotation.StringRes
import android.support.annotation.StyleRes
import android.support.annotation.StyleableRes
import android.view.View
import android.view.ViewGroup

interface ResourceFinder {
  fun findViewById(@IdRes id: Int): View?
  val context: Context?
  fun getDrawable(@DrawableRes resId: Int): Drawable?
  val parentView: ViewGroup?
  val resource: Resources?
  fun getString(@StringRes resId: Int): String?
  fun obtainStyledAttributes(@StyleRes resId: Int, @StyleableRes attrs: IntArray): TypedArray?
}
