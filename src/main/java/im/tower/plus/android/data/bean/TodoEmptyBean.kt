/*
 * Carries a single immutable string in its own data type.
 */
package im.tower.plus.android.data.bean

data class TodoEmptyBean(
    val empty: String
)
