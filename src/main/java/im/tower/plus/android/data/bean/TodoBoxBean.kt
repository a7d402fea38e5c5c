/*
 * Maps box id 0, 1 or 2 to fixed display names and empty-state hints; any other id, negatives
 * included, falls to the last case.
 */
package im.tower.plus.android.data.bean

data class TodoBoxBean(
    val id: Int,
    var count: Int
) {
    fun getName(): String {
        return when (id) {
            0 -> "新任务"
            1 -> "今天"
            2 -> "接下来"
            else -> "以后"
        }
    }

    fun getEmptyText(): String {
        return when (id) {
            0 -> "当前没有新任务"
            1 -> "拖动今日任务到这里"
            2 -> "拖动已确定的任务到这里"
            else -> "拖动待考虑的任务到这里"
        }
    }
}
