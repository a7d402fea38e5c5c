package im.tower.plus.android.util.rx

import com.blankj.utilcode.util.StringUtils

import im.tower.plus.android.data.Todo
import im.tower.plus.android.data.bean.TodoBean
import im.tower.plus.android.data.bean.TodoEmptyBean
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.lib.util.ThreeTenTimeUtils

import io.reactivex.functions.Function

class TodoList2TodoBeanListFunction(private val isAddEmptyBean: Boolean = false, private val isSelf: Boolean = false) : Function<List<Todo>, List<Any>> {

    override fun apply(t: List<Todo>): List<Any> {
        val list = ArrayList<Any>()
        if (isAddEmptyBean && t.isEmpty()) {
            if (isSelf) list.add(TodoEmptyBean("还没有发起过任务"))
            else list.add(TodoEmptyBean("该成员还没有发起过任务"))
            return list
        }
        t.forEach { todo ->

            val content = todo.realContent
            val time = if (todo.isCompleted) {
                "${ThreeTenTimeUtils.parse(todo.closedAt)} 完成"
            } else {
                todo.dueAt?.let {
                    ThreeTenTimeUtils.parse(todo.dueAt)
                } ?: ""
            }
            val assignee = (if (todo.isCompleted) todo.closer else todo.assignee)
            val assigneeNickname = assignee?.nickname ?: ""

            // des is "" only when both halves are blank after trimming; otherwise they are joined
            // by a space, so a missing half leaves a leading or trailing space.
            val des = if (StringUtils.isTrimEmpty(assigneeNickname) && StringUtils.isTrimEmpty(time)) "" else "$assigneeNickname $time"
            val projectName = if (todo.project == null) "" else todo.project.name
            val isMe = assignee?.id == LoginUtils.getInstance().member?.id
            // The box argument is null because this list has no grouping.
            list.add(TodoBean(todo.id, content, des, projectName, todo.project?.id, null, todo.isCompleted, todo.isDayBefore, todo.nextLink, isMe, todo.todoCheckItem))
        }
        return list
    }
}
