/*
 * Tests the Notifications tab of the main screen, opened through MainActivity with the tab's id in
 * the intent. It covers the list with its paging and pull-to-refresh, marking read by tap or by
 * menu, the menu's search and team switch, the unread badge fed by TowerService jobs, and a coach
 * mark shown once. Rows are read through row(), which scrolls the RecyclerView so the position is
 * bound before it is read. waitFor polls while moving the main looper 50 ms at a time. The
 * spinner's animation end and the badge's state are reached by reflection on non-public members,
 * and unread totals are checked through the repository, apart from the UI.
 */
package im.tower.plus.android.ui.main.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.JobQueue;
import im.tower.plus.android.R;
import im.tower.plus.android.data.source.TowerRepositoryImpl;
import im.tower.plus.android.service.TowerService;
import im.tower.plus.android.ui.launchpad.LaunchpadActivity;
import im.tower.plus.android.ui.main.MainActivity;
import im.tower.plus.android.ui.main.MainFragment;
import im.tower.plus.android.ui.turbolinks.TurbolinksActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Notifications tab of the main screen, opened as alice in team-star (6 notifications, 3 unread;
 * 1 more unread in team-pro; the stand-in serves 5 a page).
 */
public class NotificationFragmentTest extends AppTestCase {
    /**
     * shows() matches it with contains, so a prefix of the coach mark's text is enough.
     */
    private static final String COACH_TEXT = "当和你有关的任务";

    @Test
    public void listsNotificationsNewestFirstLoadsNextPageAndRefreshes() throws Exception {
        Activity a = openTab();
        // The first row is unread, with its unread marker visible and a time filled in; the second
        // is read, and its marker is INVISIBLE, which keeps its layout space.
        View first = row(a, 0);
        assertEquals("鲍博 回复了任务", text(first, R.id.notification_title));
        assertEquals("设计稿已上传，请查看。", text(first, R.id.notification_content));
        assertFalse(text(first, R.id.notification_time).isEmpty());
        assertEquals(View.VISIBLE, first.findViewById(R.id.notification_unread).getVisibility());
        assertEquals(View.INVISIBLE, row(a, 1).findViewById(R.id.notification_unread).getVisibility());
        // Scrolling to the end of the first page loads links.next.
        waitFor(() -> "编写单元测试".equals(subject(a, 5)));
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < 6; i++) subjects.add(subject(a, i));
        assertEquals(Arrays.asList("完成首页设计评审", "首页", "整理接口文档", "整理接口文档", "准备发布说明", "编写单元测试"), subjects);
        // Exactly 6 items means the second page was appended once, not added twice.
        assertEquals(6, list(a).getAdapter().getItemCount());

        // Read elsewhere (say on the web), then pulled down here.
        TowerRepositoryImpl.getInstance().readNotification("n-1").blockingFirst();
        // Scrolls back to the top, since SwipeRefreshLayout starts a pull only when its child
        // cannot scroll further up.
        row(a, 0);
        SwipeRefreshLayout pull = a.findViewById(R.id.contentView);
        pullDown(pull);
        assertTrue(pull.isRefreshing());
        // Robolectric does not draw, so the spinner's animation never reports its end; end it as
        // the draw pass would, and the layout hands the pull to its refresh listener.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The spinner view comes from SwipeRefreshLayout's private mCircleView field, so the
        // lookup depends on that field's name.
        end.invoke(field(pull, SwipeRefreshLayout.class, "mCircleView"));
        // Once the refresh has run, the first row shows as read.
        waitFor(() -> row(a, 0).findViewById(R.id.notification_unread).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void tappingNotificationMarksItReadAndOpensItsPage() throws Exception {
        Activity a = openTab();
        // The tap opens the notification's page in TurbolinksActivity and marks it read, leaving 2
        // of team-star's 3 unread.
        row(a, 0).performClick();
        Intent next = nextStarted(a);
        assertEquals(TurbolinksActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("intentUrl"), next.getStringExtra("intentUrl").endsWith("/teams/team-star/notifications/n-1"));
        waitFor(() -> row(a, 0).findViewById(R.id.notification_unread).getVisibility() == View.INVISIBLE);
        assertEquals(2, unread("team-star"));
    }

    @Test
    public void menuMarksAllReadSearchesAndSwitchesTeam() throws Exception {
        Activity a = openTab();
        // Mark-all-read clears team-star, checked on rows 0 and 2, while team-pro keeps its 1
        // unread, so the action covers only the current team.
        tapMenu(a, R.id.action_noti_markread);
        waitFor(() -> row(a, 0).findViewById(R.id.notification_unread).getVisibility() == View.INVISIBLE
                && row(a, 2).findViewById(R.id.notification_unread).getVisibility() == View.INVISIBLE);
        assertEquals(0, unread("team-star"));
        assertEquals(1, unread("team-pro"));

        tapMenu(a, R.id.action_search);
        // Search and team switch start their activity synchronously, so nextStarted is read
        // without waiting.
        String url = nextStarted(a).getStringExtra("intentUrl");
        assertTrue(url, url.endsWith("/teams/team-star/search"));
        tapMenu(a, R.id.action_noti_switchteam);
        assertEquals(LaunchpadActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void badgeShowsUnreadTotalFromTowerServiceAndDropsOnRead() throws Exception {
        // Watching starts before the activity opens, so the job queued during its resume is one
        // JobQueue.run can then run.
        JobQueue.watch(TowerService.class);
        Activity a = openTab();
        // MainActivity's resume queues TowerService; the job runs as the system would run it.
        JobQueue.run(TowerService.class);
        // The badge shows the total over all teams: 3 unread in team-star plus 1 in team-pro gives
        // 4.
        waitFor(() -> badge(a) == 4);
        row(a, 0).performClick();
        JobQueue.run(TowerService.class);
        // Reading one notification lowers the badge to 3 only after the service job runs again.
        waitFor(() -> badge(a) == 3);
    }

    @Test
    public void coachMarkShowsOnFirstVisitOnly() throws Exception {
        Activity first = openTab();
        waitFor(() -> shows(first.getWindow().getDecorView(), COACH_TEXT));
        // launchTab skips login and reuses the session, so this second visit tests that the
        // shown-once state persisted.
        Activity second = launchTab();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(shows(second.getWindow().getDecorView(), COACH_TEXT));
    }

    private Activity openTab() {
        login("alice@example.com", "alice123", "team-star");
        return launchTab();
    }

    private Activity launchTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainFragment.INTENT_ITEM_ID, R.id.navigation_notification);
        Activity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Returns only once the first row is bound, so callers get a filled list.
        waitFor(() -> subject(a, 0) != null);
        return a;
    }

    /** Idles the main looper with its clock moving, so frames, animations and delayed posts run. */
    private static void waitFor(BooleanSupplier condition) {
        waitUntil(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recyclerView);
    }

    /** Scrolls the list to the position and returns its row, or null. */
    private static View row(Activity a, int position) {
        RecyclerView list = list(a);
        // Returns null instead of failing while the list, its adapter or enough items are missing,
        // so callers can keep polling through waitFor.
        if (list == null || list.getAdapter() == null || list.getAdapter().getItemCount() <= position) return null;
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // Gives null for a position that the 50 ms of layout after scrollToPosition did not bind.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String subject(Activity a, int position) {
        View row = row(a, position);
        // Null when the row is not bound or has no subject view, so waitFor keeps polling.
        return row == null || row.findViewById(R.id.notification_subject) == null ? null : text(row, R.id.notification_subject);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int unread(String teamId) {
        // findCount picks the given team from the per-team counts the repository returns.
        return TowerRepositoryImpl.getInstance().getUnreadNotificationCounts().blockingFirst().findCount(teamId);
    }

    /** Taps the visible toolbar menu item with this id. */
    private static void tapMenu(Activity a, int id) {
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Items belonging to other tabs can sit in the menu hidden, so only a visible one is
            // tapped; performItemAction must report it handled.
            if (menu.getItem(i).getItemId() == id && menu.getItem(i).isVisible()) {
                assertTrue(((MenuBuilder) menu).performItemAction(menu.getItem(i), 0));
                return;
            }
        }
        // A missing item fails with the id's resource name, which is easier to read than the
        // number.
        fail("no visible menu item " + a.getResources().getResourceEntryName(id));
    }

    private static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // DOWN at y = 10, ten MOVEs 40 px and 16 ms apart, then UP at y = 410 = 10 + 10 × 40 and t
        // + 176 = t + 11 × 16: a steady 400 px drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 10 + i * 40, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x, 410, 0));
    }

    /** The number on the badge bound to the Notifications item of the bottom bar. */
    private static int badge(Activity a) {
        try {
            Object main = null;
            // Keeps the last MainFragment among the attached fragments; if there is none, main
            // stays null and the field lookup below fails.
            for (Object f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                if (f instanceof MainFragment) main = f;
            }
            Object badge = field(main, "mBadge");
            // Checks that the private badge is bound to the Notifications item view before its
            // number is read.
            assertSame(a.findViewById(R.id.navigation_notification), field(badge, "target"));
            return (Integer) field(badge, "number");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Looks only at the runtime class; fields declared on a superclass need the three-argument
        // form with the declaring class, as for SwipeRefreshLayout.
        return field(owner, owner.getClass(), name);
    }

    private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        // getDeclaredField finds private fields of type itself but not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static boolean shows(View view, String text) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is
        // skipped; the search then goes depth first through the children.
        if (!view.isShown()) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
