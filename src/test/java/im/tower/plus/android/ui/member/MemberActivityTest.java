/*
 * Drives the app from the main screen's team tab into one member's task screen under Robolectric.
 * It checks that tapping the member's row starts MemberActivity, and that the new screen shows the
 * member's name as its title, the tasks, two tabs and no drag support. Every wait goes through
 * until, which moves the main looper's clock forward on each poll. shown and lists walk the decor
 * view recursively to find matching text views and every RecyclerView.
 */
package im.tower.plus.android.ui.member;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.R;
import im.tower.plus.android.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A member's tasks, opened from the member's row on the team tab. */
public class MemberActivityTest extends AppTestCase {

    @Test
    public void teamRowOpensThatMembersTasksWithoutDragging() throws Exception {
        login("alice@example.com", "alice123", "team-star");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        until(() -> main.findViewById(R.id.navigation).isShown());
        main.findViewById(R.id.navigation_team).performClick();
        View screen = main.getWindow().getDecorView();
        until(() -> shown(screen, "卡萝") != null);
        View row = shown(screen, "卡萝");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();

        // Robolectric only records the intent the main activity asked to start and does not start
        // it. The test reads it with nextStarted and launches it explicitly to get the member
        // screen.
        Intent next = nextStarted(main);
        assertEquals(MemberActivity.class.getName(), next.getComponent().getClassName());
        Activity member = launch(next);
        View page = member.getWindow().getDecorView();
        until(() -> shown(page, "绘制图标") != null);
        assertEquals("卡萝", ((AppCompatActivity) member).getSupportActionBar().getTitle().toString());
        assertTrue(shown(page, "新任务 (1)") != null);
        TabLayout tabs = member.findViewById(R.id.tabs);
        assertEquals("我的任务", tabs.getTabAt(0).getText().toString());
        assertEquals("我发起的任务", tabs.getTabAt(1).getText().toString());
        // ItemTouchHelper attaches itself to a RecyclerView as an item decoration. Finding none on
        // any list in the page means no list accepts drag or swipe.
        for (RecyclerView list : lists(page, new ArrayList<>())) {
            for (int i = 0; i < list.getItemDecorationCount(); i++) {
                assertFalse(list.getItemDecorationAt(i) instanceof ItemTouchHelper);
            }
        }
    }

    /**
     * Depth-first walk that appends to found and returns that same list, so each caller passes a
     * fresh empty list. An empty result means the tree holds no RecyclerView.
     */
    private static List<RecyclerView> lists(View view, List<RecyclerView> found) {
        if (view instanceof RecyclerView) found.add((RecyclerView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lists(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static TextView shown(View view, String text) {
        // startsWith makes this a prefix match, so passing a name also matches any longer label
        // that begins with it.
        return findShown(view, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
    }

    /** Waits as AppTestCase.waitUntil does, letting the screen's clock run too (layout, animations). */
    private static void until(java.util.function.BooleanSupplier condition) {
        waitUntil(() -> {
            // Idling 20 ms before each check runs posted and delayed UI work. Without it, a
            // condition that depends on that work would stay false however long waitUntil polls.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
}
