package im.tower.plus.android.data.bean

import im.tower.plus.android.data.TodoCheckItem

/**
 * box is mutable but counts in equals; null checkItems differs from an empty list.
 */
data class TodoBean(
    val id: String,
    val title: CharSequence,
    val name: String,
    val project: String,
    val projectId: String?,
    var box: TodoBoxBean?,
    val isCompleted: Boolean = false,
    val isDelay: Boolean = false,
    val nextLink: String? = null,
    val isMe: Boolean = false,
    val checkItems: List<TodoCheckItem>? = null,

    )
