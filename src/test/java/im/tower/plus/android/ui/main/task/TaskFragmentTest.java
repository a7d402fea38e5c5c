/*
 * Robolectric tests of the Me tab: the task list grouped into boxes, the tab of tasks the user
 * created, pull-to-refresh with an error case, row and toolbar spinner navigation, paging of
 * completed tasks, and drag reordering that the server keeps. openMeTab runs before each test and
 * stores the activity in the static main, which every helper reads. list() finds the RecyclerView
 * on screen and rows() takes one main text from each attached row. frame, settle and until move
 * the looper clock and draw the window, so layout, scrolls and animations progress. Each test that
 * sets apistub.pageSize clears it in a finally block.
 */
package im.tower.plus.android.ui.main.task;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.R;
import im.tower.plus.android.data.Todo;
import im.tower.plus.android.data.source.TowerRepositoryImpl;
import im.tower.plus.android.ui.download.DownloadListActivity;
import im.tower.plus.android.ui.main.MainActivity;
import im.tower.plus.android.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Me tab of the main screen (TaskTabFragment and its two TaskFragment pages), as alice of
 * team-star, who has open tasks in all four boxes, sees it.
 */
public class TaskFragmentTest extends AppTestCase {
    private static MainActivity main;

    @Before
    public void openMeTab() {
        // Without a leading plus this replaces the earlier qualifiers, unlike openTab's
        // "+h1200dp".
        RuntimeEnvironment.setQualifiers("h1600dp"); // tall enough for every row of the list
        login("alice@example.com", "alice123", "team-star");
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        // The tab counts as loaded once a known task row shows.
        until(() -> rows(list()).contains("修复登录页崩溃"));
        settle();
    }

    private static void settle() {
        // 50 frames of 20 ms each move the clock on by 1000 ms, enough for animations to end.
        for (int i = 0; i < 50; i++) frame();
    }

    /** Lets 20 ms of the screen's clock pass and draws the screen, which moves scrolls and view animations on. */
    private static void frame() {
        // Runs the main looper tasks that fall due within the next 20 ms.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        View screen = main.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a zero width or height, so this needs the window laid out
        // first.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void showsMyTasksInBoxesAndTheTasksICreated() {
        // Each box header carries its task count and is followed by its tasks; the last row
        // toggles completed tasks.
        assertEquals(Arrays.asList("新任务 (1)", "完成首页设计评审", "今天 (2)", "修复登录页崩溃", "整理接口文档",
                "接下来 (2)", "准备发布说明", "优化图片加载", "以后 (1)", "调研推送服务", "查看已完成的任务"), rows(list()));
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals("我发起的任务", tabs.getTabAt(1).getText().toString());
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        // list() finds the visible RecyclerView again on each poll, so it reads the new page and
        // not the page that was left.
        until(() -> rows(list()).contains("备份数据库"));
        settle();
        assertEquals(Arrays.asList("备份数据库", "绘制图标", "调研推送服务", "修复登录页崩溃", "查看已完成的任务"), rows(list()));
    }

    @Test
    public void pullToRefreshShowsChangesAndStopsSpinningOnError() throws Exception {
        // The task is closed through the repository, not the screen, so only a refresh can drop it
        // from the list.
        TowerRepositoryImpl.getInstance().closeTodo("td-crash").blockingFirst();
        // The list's parent is the SwipeRefreshLayout that handles the pull.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list().getParent();
        pull(refresh);
        until(() -> !rows(list()).contains("修复登录页崩溃") && !refresh.isRefreshing());
        settle();
        // Index 2 is the 今天 header (0 is 新任务, 1 is its task); its count drops from 2 to 1.
        assertEquals("今天 (1)", rows(list()).get(2));

        System.setProperty("apistub.pageSize", "broken"); // the stand-in now answers lists with 500
        // The finally block clears the property even if the wait fails, so later tests get normal
        // lists.
        try {
            pull(refresh);
            until(() -> !refresh.isRefreshing());
        } finally {
            System.clearProperty("apistub.pageSize");
        }
        // The failed refresh shows the 500 title as a toast, and the list keeps its last content,
        // with the header still at 1.
        assertEquals(main.getString(R.string.error_tips_500_title), ShadowToast.getTextOfLatestToast());
        assertEquals("今天 (1)", rows(list()).get(2));
    }

    /** Pulls the list down as a finger would, until the spinner takes its place. */
    public static void pull(SwipeRefreshLayout refresh) throws Exception {
        // All events share the down time; the moves run from 40 to 800 in steps of 40, 20 events.
        long down = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 800; y += 40) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 800, 0));
        // This fails if the drag did not carry the layout into refreshing.
        assertTrue(refresh.isRefreshing());
        // On a device the spinner's view animation ends in a draw and calls this; Robolectric draws no such frame.
        Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        // getDeclaredField throws NoSuchFieldException if the support library has no such field.
        end.setAccessible(true);
        ((Animation.AnimationListener) end.get(refresh)).onAnimationEnd(null);
    }

    @Test
    public void taskRowAndToolbarSpinnerOpenTheirPages() {
        RecyclerView list = list();
        // findContainingItemView maps the text to its row, so the click goes to the row.
        list.findContainingItemView(shown(list, "修复登录页崩溃")).performClick();
        assertEquals(String.format(Constants.URL.todoDetail, "p-app", "td-crash"), nextStarted(main).getStringExtra("intentUrl"));

        Spinner spinner = main.findViewById(R.id.spinner);
        // Each selection starts a page; 100 ms of idling lets the selection callback run.
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(String.format(Constants.URL.star, "m-alice"), nextStarted(main).getStringExtra("intentUrl"));
        spinner.setSelection(2);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(String.format(Constants.URL.reports, "m-alice"), nextStarted(main).getStringExtra("intentUrl"));
        spinner.setSelection(3);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(DownloadListActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // After opening the last entry's page the spinner is back at position 0.
        assertEquals(0, spinner.getSelectedItemPosition());
    }

    @Test
    public void completedTasksShowPageByPageAndHideAgain() {
        // Set while the completed list loads, so it is fetched one item per page and the wait
        // below ends only when the second completed task has arrived.
        System.setProperty("apistub.pageSize", "1");
        try {
            RecyclerView list = list();
            list.findContainingItemView(shown(list, "查看已完成的任务")).performClick();
            until(() -> rows(list).contains("搭建测试环境"));
            settle();
            List<String> rows = rows(list);
            // The first 10 rows are unchanged; the toggle at index 10 now reads as hide, followed
            // by the two completed tasks.
            assertEquals(Arrays.asList("隐藏已完成的任务", "确定配色方案", "搭建测试环境"), rows.subList(10, rows.size()));
        } finally {
            System.clearProperty("apistub.pageSize");
        }
        // The list is looked up again after the finally block, under normal paging.
        RecyclerView list = list();
        list.findContainingItemView(shown(list, "隐藏已完成的任务")).performClick();
        until(() -> rows(list).contains("查看已完成的任务"));
        settle();
        // 11 rows again: the 10 box rows plus the toggle for viewing completed tasks.
        assertEquals(11, rows(list).size());
    }

    @Test
    public void draggingTasksSortsThemAndTheServerKeepsTheOrder() throws Exception {
        // Adapter positions: 0 is the 新任务 header, 1 完成首页设计评审, 2 the 今天 header, 3 修复登录页崩溃, 4
        // 整理接口文档.
        drag(list(), 4, 3); // 整理接口文档 above 修复登录页崩溃, both in 今天
        assertEquals(Arrays.asList("今天 (2)", "整理接口文档", "修复登录页崩溃"), rows(list()).subList(2, 5));
        // Dragging position 1 over the header moves the task into 今天, leaving 新任务 with only its
        // empty text.
        drag(list(), 1, 2); // 完成首页设计评审 from 新任务 past the 今天 header
        assertEquals(Arrays.asList("新任务 (0)", "当前没有新任务", "今天 (3)", "完成首页设计评审", "整理接口文档", "修复登录页崩溃"),
                rows(list()).subList(0, 6));

        // The first three ids are the 今天 order after both drags; the last three stay as they were.
        List<String> sent = Arrays.asList("td-review", "td-apidoc", "td-crash", "td-notes", "td-images", "td-push");
        // Polls the repository until it returns that order, so saving the order may finish after
        // the drag.
        until(() -> ids(TowerRepositoryImpl.getInstance().getAssignedUncompletedTodos("m-alice").blockingFirst()).equals(sent));
        // A new activity loads the rows from the server, so this checks the kept order and not the
        // old adapter state.
        openMeTab();
        assertEquals(Arrays.asList("新任务 (0)", "当前没有新任务", "今天 (3)", "完成首页设计评审", "整理接口文档", "修复登录页崩溃"),
                rows(list()).subList(0, 6));
    }

    /** Long-presses the row at one position and drags it over the row at another, as a finger would. */
    private static void drag(RecyclerView list, int from, int over) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so both rows
        // must be on the tall screen.
        View row = list.findViewHolderForAdapterPosition(from).itemView;
        View target = list.findViewHolderForAdapterPosition(over).itemView;
        // The press lands at the centre of the dragged row.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // The move reaches past the target's far edge, at least half a row, plus 2 px; for
        // adjacent 100 px rows down gives max(100, 50) + 2 = 102 and up gives min(-100, -50) - 2 =
        // -102.
        float dy = over > from ? Math.max(target.getBottom() - row.getBottom(), row.getHeight() / 2) + 2
                : Math.min(target.getTop() - row.getTop(), -row.getHeight() / 2) - 2;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout turns the press into a drag before any move.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        // Ten steps of dy / 10, with 20 ms of clock after each, let the drag follow the finger.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        // Settling lets the drop animation and the list update end before the caller reads rows.
        settle();
    }

    private static List<String> ids(List<Todo> todos) {
        List<String> ids = new ArrayList<>();
        for (Todo todo : todos) ids.add(todo.getId());
        return ids;
    }

    /** The list of the page the user sees. */
    private RecyclerView list() {
        return listOnScreen(main.getWindow().getDecorView());
    }

    private static RecyclerView listOnScreen(View view) {
        // A RecyclerView counts only if part of it is on screen, which leaves out a page laid out
        // off screen.
        return findShown(view, v -> v instanceof RecyclerView && v.getGlobalVisibleRect(new android.graphics.Rect()));
    }

    /** The main text of each row on screen, top to bottom. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // With no list on screen the result is empty, so polls made before the list exists return
        // false rather than throwing.
        if (list == null) return rows;
        // The ids are tried in order and the first one found in a row wins: box header, task,
        // empty box, completed toggle, empty list.
        int[] ids = {R.id.box_name, R.id.todo_title, R.id.box_empty_text, R.id.todo_completed_title_text, R.id.todo_empty_text};
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : ids) {
                TextView text = list.getChildAt(i).findViewById(id);
                if (text != null) {
                    rows.add(text.getText().toString());
                    break;
                }
            }
        }
        return rows;
    }

    private static TextView shown(View view, String text) {
        // The text must match exactly, unlike ProjectFragmentTest.find, which matches a prefix.
        return findShown(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    /** Waits as AppTestCase.waitUntil does, letting the screen's clock run too (layout, animations). */
    private static void until(java.util.function.BooleanSupplier condition) {
        // Each poll moves the clock 20 ms and draws before checking the condition.
        waitUntil(() -> {
            frame();
            return condition.getAsBoolean();
        });
    }
}
