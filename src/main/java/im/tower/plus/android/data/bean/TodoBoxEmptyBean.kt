package im.tower.plus.android.data.bean

/**
 * Keeps the whole box, so its name and empty text stay reachable.
 */
data class TodoBoxEmptyBean(
    val box: TodoBoxBean
)
