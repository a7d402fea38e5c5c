package im.tower.plus.android.data.v1;

/**
 * 更新任务(todos) 将被设为负责人, 用于任务指派
 */
public class TodoAssignmentBean {
    private Bean todos_assignment;

    /**
     * The id is stored as given; nothing here checks that it is non-null or that it matches a
     * member.
     */
    public TodoAssignmentBean(String assigneeId) {
        todos_assignment = new Bean(assigneeId);
    }

    public Bean getTodos_assignment() {
        return todos_assignment;
    }

    public void setTodos_assignment(Bean todos_assignment) {
        this.todos_assignment = todos_assignment;
    }

    class Bean {
        private String assignee_id;

        public Bean(String assignee_id) {
            this.assignee_id = assignee_id;
        }

        public String getAssignee_id() {
            return assignee_id;
        }

        public void setAssignee_id(String assignee_id) {
            this.assignee_id = assignee_id;
        }
    }

}
