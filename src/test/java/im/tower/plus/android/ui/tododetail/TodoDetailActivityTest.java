package im.tower.plus.android.ui.tododetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.R;
import im.tower.plus.android.data.Comment;
import im.tower.plus.android.data.source.TowerRepositoryImpl;
import im.tower.plus.android.data.v1.TodoDescBean;
import im.tower.plus.android.util.ActivityRouter;
import im.tower.plus.android.widget.MentionEditText;

import static im.tower.plus.android.ui.main.project.ProjectFragmentTest.find;
import static im.tower.plus.android.ui.main.task.TaskFragmentTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The native task page, opened by its public call, as alice of team-star works on 完成首页设计评审. */
public class TodoDetailActivityTest extends AppTestCase {

    /** Taps the member row that shows the name in the member sheet on screen, then its complete button. */
    private static void pickInSheet(String name) {
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitUntil(() -> find(sheet, name) != null);
        RecyclerView members = sheet.findViewById(R.id.recycler_view);
        members.findContainingItemView(find(sheet, name)).performClick();
        sheet.findViewById(R.id.select_complet).performClick();
    }

    private static List<Comment> serverComments() {
        return TowerRepositoryImpl.getInstance().getTodoDetail("td-review").blockingFirst().getComments();
    }

    @Test
    public void assignClearDueRefreshMentionAndEmptyComment() throws Exception {
        login("alice@example.com", "alice123", "team-star");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityRouter.gotoTodoDetail(from, "td-review");
        Activity page = launch(nextStarted(from));
        View root = page.getWindow().getDecorView();
        SwipeRefreshLayout refresh = page.findViewById(R.id.contentView);
        waitUntil(() -> find(root, "艾丽 负责") != null);

        // Assign: the sheet lists the project's members only; the pick is assigned.
        find(root, "艾丽 负责").performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitUntil(() -> find(sheet, "艾琳") != null);
        assertNull("not in the project", find(sheet, "大卫"));
        pickInSheet("卡萝");
        waitUntil(() -> find(root, "卡萝 负责") != null && !refresh.isRefreshing());

        // 清除 in the date picker clears the due date.
        page.findViewById(R.id.tv_due_date).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> find(root, "选择截至日期") != null && !refresh.isRefreshing());

        // A pull shows a change made on the server, and what was saved above.
        TowerRepositoryImpl.getInstance().patchTodoDesc("td-review", new TodoDescBean("服务器上改过")).blockingFirst();
        pull(refresh);
        waitUntil(() -> find(root, "服务器上改过") != null && !refresh.isRefreshing());
        assertTrue(find(root, "卡萝 负责") != null && find(root, "选择截至日期") != null);

        // @ opens the team's members; the pick goes out as the member's link.
        MentionEditText edit = page.findViewById(R.id.comment_input_edit);
        assertEquals("草稿", new MentionEditText(page, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "草稿").build()).getText().toString());
        edit.getText().append("请看 ");
        edit.getText().append("@");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        pickInSheet("弗兰克");
        assertEquals("请看 @弗兰克 ", edit.getText().toString());
        // A mention that ends the text goes out too.
        edit.getText().delete(edit.length() - 1, edit.length());
        page.findViewById(R.id.comment_input_enter).performClick();
        waitUntil(() -> find(root, "请看 @弗兰克") != null && !refresh.isRefreshing());
        List<Comment> comments = serverComments();
        assertTrue(comments.get(comments.size() - 1).getContent()
                .contains("请看 <a href=\"/members/m-frank\" data-mention=\"true\">@弗兰克</a>"));

        // 发送 with an empty box sends nothing.
        page.findViewById(R.id.comment_input_enter).performClick();
        assertFalse(refresh.isRefreshing());
        assertEquals(comments.size(), serverComments().size());
    }
}
