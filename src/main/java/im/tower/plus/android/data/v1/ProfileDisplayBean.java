package im.tower.plus.android.data.v1;

/**
 * 更新任务显示排序
 */
public class ProfileDisplayBean {
    private Bean todos_sort;

    /**
     * Builds the nested object in one step; the three values are stored as given, so a null id
     * stays null.
     */
    public ProfileDisplayBean(int box, String prev_todo_id, String next_todo_id) {
        todos_sort = new Bean(box, prev_todo_id, next_todo_id);
    }

    public Bean getTodos_sort() {
        return todos_sort;
    }

    public void setTodos_sort(Bean todos_sort) {
        this.todos_sort = todos_sort;
    }

    /**
     * Non-static inner class with a private constructor, so only the outer constructor creates
     * instances. Its setters let callers edit the values later through getTodos_sort().
     */
    class Bean {
        int box;
        String prev_todo_id;
        String next_todo_id;

        private Bean(int box, String prev_todo_id, String next_todo_id) {
            this.box = box;
            this.prev_todo_id = prev_todo_id;
            this.next_todo_id = next_todo_id;
        }

        public int getBox() {
            return box;
        }

        public void setBox(int box) {
            this.box = box;
        }

        public String getPrev_todo_id() {
            return prev_todo_id;
        }

        public void setPrev_todo_id(String prev_todo_id) {
            this.prev_todo_id = prev_todo_id;
        }

        public String getNext_todo_id() {
            return next_todo_id;
        }

        public void setNext_todo_id(String next_todo_id) {
            this.next_todo_id = next_todo_id;
        }
    }
}
