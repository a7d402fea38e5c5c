package im.tower.plus.android.data.v1;

/**
 * 更新任务(todos) 的请求体, TowerRepository.patchTodo 的 body; 目前没有调用方构造它。
 */
public class TodoBean {
}
