package im.tower.plus.android.data.v1;

/**
 * 更新任务(todos) 将被设置截止时间, 用于截止时间设置
 */
public class TodoDueBean {
    private Bean todos_due;

    public TodoDueBean(String dueAt) {
        todos_due = new Bean(dueAt);
    }

    public Bean getTodos_due() {
        return todos_due;
    }

    public void setTodos_due(Bean todos_due) {
        this.todos_due = todos_due;
    }

    class Bean {
        String due_at;

        public Bean(String due_at) {
            this.due_at = due_at;
        }

        public String getDue_at() {
            return due_at;
        }

        public void setDue_at(String due_at) {
            this.due_at = due_at;
        }
    }
}
