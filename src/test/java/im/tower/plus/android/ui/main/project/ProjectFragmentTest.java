/*
 * Robolectric tests of the project tab of the main screen, plus view-tree helpers that
 * TeamFragmentTest reuses. openTab signs in, starts MainActivity on the given tab and team on a
 * tall screen, then waits until the given text is shown. find does a depth-first search of the
 * shown views and rows reads one text per attached list child. tap climbs to a clickable view,
 * clicks it and drains the main looper so the posted work runs before the caller asserts. The
 * tests cover grouping by chips, pull-to-refresh, opening a project page and coach marks that show
 * only on the first opening.
 */
package im.tower.plus.android.ui.main.project;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.R;
import im.tower.plus.android.data.v1.ProjectBean;
import im.tower.plus.android.data.source.TowerRepositoryImpl;
import im.tower.plus.android.ui.main.MainActivity;
import im.tower.plus.android.ui.main.MainFragment;
import im.tower.plus.android.ui.turbolinks.TurbolinksActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProjectFragmentTest extends AppTestCase {

    /** Signs in as alice and opens the main screen on the given tab, once its list shows the given text. */
    public static Activity openTab(int tab, String teamId, String shown) {
        // Signing in comes before the activity is built, so the screen is created for the given
        // team.
        login("alice@example.com", "alice123", teamId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainFragment.INTENT_ITEM_ID, tab).putExtra(MainFragment.INTENT_TEAM_ID, teamId);
        // The leading plus adds a 1200dp height to the current qualifiers; rows() reads only the
        // children the RecyclerView has attached, so a short screen would cut the list.
        RuntimeEnvironment.setQualifiers("+h1200dp");
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out.
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Loading may finish after setup, so waiting for the text ensures the list rows exist
        // before the caller reads them.
        waitFor(activity, shown);
        return activity;
    }

    /** Waits until the text shows; prints what shows if it never does. */
    public static void waitFor(Activity activity, String shown) {
        try {
            // The condition searches the whole decor view again on each poll.
            waitUntil(() -> find(activity.getWindow().getDecorView(), shown) != null);
        } catch (AssertionError e) {
            // On timeout the view tree is dumped to stdout before rethrowing, so the failure log
            // shows which texts did appear.
            print(activity.getWindow().getDecorView());
            throw e;
        }
    }

    private static void print(View view) {
        // Every TextView is printed, hidden ones too, with its isShown flag, in depth-first child
        // order.
        if (view instanceof TextView) System.out.println("SHOWN " + view.isShown() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The shown TextView whose text starts with the given text, or null. */
    public static TextView find(View view, String text) {
        // A hidden view ends the search of its whole subtree.
        if (!view.isShown()) return null;
        // The match is by prefix, so find(root, "鲍博") returns a row text such as "鲍博  管理员".
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                // The first match in depth-first order wins when several texts share the prefix.
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the given ids shown in the list's rows, top to bottom. */
    public static List<String> rows(Activity activity, int textId) {
        // Only attached children are read, so rows that were never laid out are missing from the
        // result.
        ViewGroup list = activity.findViewById(R.id.recyclerView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            // Children without that id, such as headers, or whose text is hidden are skipped.
            if (text != null && text.isShown()) texts.add(text.getText().toString());
        }
        return texts;
    }

    /** Taps the view: the click goes to it or to the first parent that takes clicks. */
    public static void tap(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Idling runs the work the click posted, such as starting an activity or filtering the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the list that holds the view. */
    public static View rowOf(View view) {
        while (((View) view.getParent()).getId() != R.id.recyclerView) view = (View) view.getParent();
        // The result is the RecyclerView's direct child that contains the view, the row's item
        // view.
        return view;
    }

    @Test
    public void projectsAreGroupedByChipsAndRefreshOnPull() throws Exception {
        // The tab for team-star counts as ready once the first project name shows.
        Activity activity = openTab(R.id.navigation_project, "team-star", "移动应用改版");
        assertEquals(Arrays.asList("移动应用改版", "官网升级", "年度计划"), rows(activity, R.id.project_item_name));
        View root = activity.getWindow().getDecorView();
        assertNotNull(find(root, "所有项目"));
        assertNotNull(find(root, "内部项目"));

        // Picking the 客户项目 chip narrows the list to one project.
        tap(find(root, "客户项目"));
        assertEquals(Arrays.asList("移动应用改版"), rows(activity, R.id.project_item_name));

        // A project added elsewhere shows after a pull, in the group still picked.
        TowerRepositoryImpl.getInstance().postProject(new ProjectBean("季度复盘", "", new ArrayList<>())).blockingFirst();
        // The pull happens with 所有项目 picked, so the refreshed list is checked under that group.
        tap(find(root, "所有项目"));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.contentView);
        // All events share the down time t; the moves step y by 40 from 20 to 900, 23 events each
        // stamped t + y.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 900; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        // After the release the layout is refreshing, but its listener has not been called yet.
        assertTrue(swipe.isRefreshing());
        // The layout hands over to its listener when the spinner's animation ends, and Robolectric
        // runs no view animations: the listener the layout holds is called in its place.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // getDeclaredField throws NoSuchFieldException if the support library has no field of that
        // name.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(activity, "季度复盘");
        waitUntil(() -> !swipe.isRefreshing());
        // containsAll is used because this check does not fix where the new project lands in the
        // list.
        assertTrue(rows(activity, R.id.project_item_name).containsAll(Arrays.asList("移动应用改版", "官网升级", "年度计划")));
    }

    @Test
    public void openingAProjectOpensItsPage() {
        // Called once here so that the later call reads the start caused by the row click, not one
        // from opening the screen.
        Activity activity = openTab(R.id.navigation_project, "team-star", "官网升级");
        nextStarted(activity);

        // The click goes to the row that holds the name, not to the name text.
        rowOf(find(activity.getWindow().getDecorView(), "官网升级")).performClick();

        Intent next = nextStarted(activity);
        assertEquals(TurbolinksActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("intentUrl").endsWith("/projects/p-site"));
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(next.getBooleanExtra("intentIsPlus", true));
    }

    @Test
    public void addProjectAndTeamCoachMarksShowOnce() {
        // Both openings run in one test: the first must show the coach marks and the second must
        // not, so whatever records them outlives the first activity.
        for (int run = 0; run < 2; run++) {
            Activity activity = openTab(R.id.navigation_project, "team-star", "移动应用改版");
            // 300 ms of looper time lets delayed work, such as the coach mark, run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            View root = activity.getWindow().getDecorView();
            assertEquals(run == 0, find(root, "📂 项目") != null);
            // The team tab is ready when a member name shows; its coach mark is checked the same
            // way.
            activity.findViewById(R.id.navigation_team).performClick();
            waitFor(activity, "亨利");
            assertEquals(run == 0, find(root, "✈️ 团队") != null);
        }
    }
}
