package im.tower.plus.android.data.v1;

/**
 * 更新任务(todos) 的描述, 用于描述编辑
 */
public class TodoDescBean {
    private Bean todos_desc;

    public TodoDescBean(String desc) {
        todos_desc = new Bean(desc);
    }

    class Bean {
        String desc;

        public Bean(String desc) {
            this.desc = desc;
        }
    }
}
