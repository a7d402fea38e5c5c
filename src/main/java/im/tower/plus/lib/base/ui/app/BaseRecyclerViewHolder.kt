/*
 * A RecyclerView view holder base that inflates its item layout into the parent without attaching
 * it, and exposes nullable context, resources and a string helper. The attach and detach hooks do
 * nothing unless a subclass overrides them.
 */
package im.tower.plus.lib.base.ui.app

import android.content.Context
import android.content.res.Resources
import android.support.annotation.LayoutRes
import android.support.annotation.StringRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

abstract class BaseRecyclerViewHolder : RecyclerView.ViewHolder {

    protected constructor(parent: ViewGroup, @LayoutRes itemViewRes: Int) :
            super(LayoutInflater.from(parent.context).inflate(itemViewRes, parent, false))

    constructor(parent: ViewGroup) : this(parent, 0)

    /**
     * Formats the string through the item view's resources, and falls back to an empty string when
     * those resources are null.
     */
    fun getString(@StringRes id: Int, vararg formatArgs: Any?): String =
            resource?.getString(id, *formatArgs) ?: ""

    /**
     * Lazy, so it is read from the item view once and then cached.
     */
    val context: Context? by lazy { itemView?.context }

    val resource: Resources? by lazy { itemView?.resources }

    open fun onAttach() {}

    open fun onDetach() {}


}
