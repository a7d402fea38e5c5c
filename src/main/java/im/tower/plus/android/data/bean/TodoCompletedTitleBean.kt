/*
 * Holds one mutable flag that callers may toggle in place.
 */
package im.tower.plus.android.data.bean

data class TodoCompletedTitleBean(
    var isShowCompletedTodo: Boolean
)
