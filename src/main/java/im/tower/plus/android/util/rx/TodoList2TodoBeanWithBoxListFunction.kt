package im.tower.plus.android.util.rx

import com.blankj.utilcode.util.StringUtils

import im.tower.plus.android.data.Todo
import im.tower.plus.android.data.bean.TodoBean
import im.tower.plus.android.data.bean.TodoBoxBean
import im.tower.plus.android.data.bean.TodoBoxEmptyBean
import im.tower.plus.android.data.bean.TodoEmptyBean
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.lib.util.ThreeTenTimeUtils

import io.reactivex.functions.Function

class TodoList2TodoBeanWithBoxListFunction(private val isAddEmptyBean: Boolean = false, private val isSelf: Boolean = false) : Function<List<Todo>, List<Any>> {

    override fun apply(t: List<Todo>): List<Any> {
        val list = ArrayList<Any>()
        // If isAddEmptyBean is false, an empty input still yields the four headers, each followed
        // by its empty row.
        if (isAddEmptyBean && t.isEmpty()) {
            if (isSelf) {
                list.add(TodoEmptyBean("没有正在进行的任务"))
            } else {
                list.add(TodoEmptyBean("该成员没有正在进行的任务"))
            }
            return list
        }
        val todoBox0 = TodoBoxBean(0, 0)
        val todoBoxList0 = ArrayList<TodoBean>()
        val todoBox1 = TodoBoxBean(1, 0)
        val todoBoxList1 = ArrayList<TodoBean>()
        val todoBox2 = TodoBoxBean(2, 0)
        val todoBoxList2 = ArrayList<TodoBean>()
        val todoBox3 = TodoBoxBean(3, 0)
        val todoBoxList3 = ArrayList<TodoBean>()
        val todoBox4 = TodoBoxBean(4, 0)
        val todoBoxList4 = ArrayList<TodoBean>()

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

            // Blank only when both halves are blank after trimming; otherwise joined by a space.
            val des = if (StringUtils.isTrimEmpty(assigneeNickname) && StringUtils.isTrimEmpty(time)) "" else "$assigneeNickname $time"
            val projectName = if (todo.project == null) "" else todo.project.name

            // Any value outside 0..3, including negatives, falls into the fifth box.
            val box = when (todo.box) {
                0 -> todoBox0
                1 -> todoBox1
                2 -> todoBox2
                3 -> todoBox3
                else -> todoBox4
            }

            box.count += 1

            val isMe = assignee?.id == LoginUtils.getInstance().member?.id

            val todoBean = TodoBean(
                    todo.id,
                    content,
                    des,
                    projectName,
                    todo.project?.id,
                    box,
                    todo.isCompleted,
                    todo.isDayBefore,
                    todo.nextLink,
                    isMe,
                    todo.todoCheckItem
            )

            // This uses the same mapping as the header choice above, so each bean sits in the list
            // of the box it references.
            when (todo.box) {
                0 -> todoBoxList0.add(todoBean)
                1 -> todoBoxList1.add(todoBean)
                2 -> todoBoxList2.add(todoBean)
                3 -> todoBoxList3.add(todoBean)
                else -> todoBoxList4.add(todoBean)
            }
        }
        // the last box is counted but not listed
        list.add(todoBox0)
        // An empty box still shows its header, followed by a placeholder that holds the same
        // header object.
        if (todoBoxList0.size == 0) {
            list.add(TodoBoxEmptyBean(todoBox0))
        } else {
            list.addAll(todoBoxList0)
        }
        list.add(todoBox1)
        if (todoBoxList1.size == 0) {
            list.add(TodoBoxEmptyBean(todoBox1))
        } else {
            list.addAll(todoBoxList1)
        }
        list.add(todoBox2)
        if (todoBoxList2.size == 0) {
            list.add(TodoBoxEmptyBean(todoBox2))
        } else {
            list.addAll(todoBoxList2)
        }
        list.add(todoBox3)
        if (todoBoxList3.size == 0) {
            list.add(TodoBoxEmptyBean(todoBox3))
        } else {
            list.addAll(todoBoxList3)
        }
        return list
    }
}
