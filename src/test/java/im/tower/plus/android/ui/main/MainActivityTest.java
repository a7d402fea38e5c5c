/*
 * Checks the main screen after login: loading the member into the drawer, with an error page and
 * retry; the bottom tabs and their titles; scrolling back to the top when the current tab is
 * tapped again; the drawer items; toolbar search; the back key; and a coach mark shown once. Each
 * test logs in through AppTestCase and builds MainActivity with an intent naming no team, through
 * open() or signedIn(). It then polls with until, which also moves the main looper's clock so
 * layout, animations and delayed posts run. The finders shown, webView, coachMark and listOnScreen
 * each pass a different predicate to AppTestCase.findShown.
 */
package im.tower.plus.android.ui.main;

import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.R;
import im.tower.plus.android.data.Team;
import im.tower.plus.android.ui.download.DownloadListActivity;
import im.tower.plus.android.ui.launchpad.LaunchpadActivity;
import im.tower.plus.android.ui.login.LoginActivity;
import im.tower.plus.android.ui.setting.SettingActivity;
import im.tower.plus.android.util.Constants;
import im.tower.plus.android.util.LoginUtils;
import im.tower.plus.android.widget.quickstart.QuickStartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as alice of the Pro team opens it (no team in the intent, as ActivityRouter.gotoMain(context) starts it). */
public class MainActivityTest extends AppTestCase {

    private static MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        // The navigation bar is shown only once the member has loaded (the error test sees it
        // hidden), so open() returns a screen that is ready.
        until(() -> main.findViewById(R.id.navigation).isShown());
        return main;
    }

    private static MainActivity signedIn() {
        // Logs in with team-pro preselected, matching the main screen's own lookup of the selected
        // team.
        login("alice@example.com", "alice123", "team-pro");
        return open();
    }

    @Test
    public void loadsMemberIntoDrawerAndRetriesAfterError() {
        login("alice@example.com", "alice123", "team-pro");
        // The real team is kept so it can be restored before the retry.
        Team pro = LoginUtils.getInstance().getSelectedTeam();
        Team gone = new Team();
        gone.setId("team-gone"); // a team the member is no longer in: the member request answers 404
        // With an unknown team selected, the member request fails, and the screen shows its empty
        // view with the 404 title and keeps the navigation bar hidden.
        LoginUtils.getInstance().selectedTeam(gone);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        until(() -> main.findViewById(R.id.empty_view).isShown());
        assertNotNull(shown(main.findViewById(R.id.empty_view), main.getString(R.string.error_tips_404_title)));
        assertFalse(main.findViewById(R.id.navigation).isShown());

        LoginUtils.getInstance().selectedTeam(pro);
        // The retry shows the progress view at once, then rereads the selected team, now restored,
        // and fills the drawer header with name, team, email and avatar.
        main.findViewById(R.id.empty_view_retry).performClick();
        assertTrue(main.findViewById(R.id.progress_view).isShown());
        until(() -> main.findViewById(R.id.navigation).isShown());
        assertFalse(main.findViewById(R.id.empty_view).isShown());
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("艾丽", ((TextView) header.findViewById(R.id.name)).getText().toString());
        assertEquals("远航市场部", ((TextView) header.findViewById(R.id.team)).getText().toString());
        assertEquals("alice@example.com", ((TextView) header.findViewById(R.id.email)).getText().toString());
        assertNotNull(((ImageView) header.findViewById(R.id.avatar)).getDrawable());
    }

    @Test
    public void bottomTabsSwitchPagesAndTitleAndRetapScrollsToTop() {
        RuntimeEnvironment.setQualifiers("h360dp"); // a short screen: the Me list scrolls
        MainActivity main = signedIn();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        View screen = main.getWindow().getDecorView();
        // Waits until the Me list shows a known item, so the list has content to scroll.
        until(() -> shown(screen, "联系投放渠道") != null);
        RecyclerView list = listOnScreen(screen);
        // Scrolling 5000 px goes past the short screen's visible rows, so the first visible
        // position moves beyond 0; idling 100 ms lets the scroll settle.
        list.scrollBy(0, 5000);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        // The Me tab is already selected, so this tap is a retap, and it brings the list back to
        // position 0.
        main.findViewById(R.id.navigation_me).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertTrue(main.findViewById(R.id.spinner).isShown()); // the Me tab shows its spinner, no title

        main.findViewById(R.id.navigation_project).performClick();
        until(() -> shown(screen, "市场活动") != null);
        // Each other tab sets its own toolbar title and hides the Me tab's spinner.
        assertEquals("项目", toolbar.getTitle().toString());
        assertFalse(main.findViewById(R.id.spinner).isShown());

        main.findViewById(R.id.navigation_event).performClick();
        until(() -> webView(screen) != null);
        assertEquals("动态", toolbar.getTitle().toString());
        // The events tab is a WebView whose last loaded URL is the events address formatted with
        // the team id.
        assertEquals(String.format(Constants.URL.event, "team-pro"), shadowOf(webView(screen)).getLastLoadedUrl());

        main.findViewById(R.id.navigation_notification).performClick();
        assertEquals("通知", toolbar.getTitle().toString());
        until(() -> shown(screen, "联系投放渠道") != null);

        main.findViewById(R.id.navigation_team).performClick();
        assertEquals("团队", toolbar.getTitle().toString());
        until(() -> shown(screen, "鲍博") != null);

        // After a recreation (a rotation, say) the retap scrolls the restored page.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // recreate() replaces the activity, so the decor view is taken from the new instance,
        // whose restored Me page must show its list again.
        View restored = controller.recreate().get().getWindow().getDecorView();
        until(() -> shown(restored, "联系投放渠道") != null);
        RecyclerView again = listOnScreen(restored);
        again.scrollBy(0, 5000);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(((LinearLayoutManager) again.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        // After the recreation, controller.get() returns the new instance, so the retap reaches
        // its bottom bar and scrolls the restored list.
        controller.get().findViewById(R.id.navigation_me).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(0, ((LinearLayoutManager) again.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void drawerOpensFromAvatarAndItsItemsOpenTheirPages() {
        MainActivity main = signedIn();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Clicking every ImageButton child reaches the avatar without relying on its index among
        // the toolbar's children.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick(); // the avatar
        }
        View screen = main.getWindow().getDecorView();
        until(() -> {
            // Drawing the window into a bitmap on each poll runs the drawer's draw-time scrolling
            // step, which Robolectric never triggers by itself, so the drawer can finish opening.
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            return drawer.isDrawerOpen(GravityCompat.START);
        });

        String member = LoginUtils.getInstance().getMember().getId();
        // Each row pairs a menu id with what it should open: a web URL, formatted with the member
        // id where it has a slot, or an activity class name.
        Object[][] items = {
                {R.id.action_switch_team, LaunchpadActivity.class.getName()},
                {R.id.action_setting, SettingActivity.class.getName()},
                {R.id.action_my_download, DownloadListActivity.class.getName()},
                {R.id.action_setting_email, String.format(Constants.URL.settingsEmail, member)},
                {R.id.action_setting_password, String.format(Constants.URL.settingsPassword, member)},
                {R.id.action_my_star, String.format(Constants.URL.star, member)},
                {R.id.action_my_report, String.format(Constants.URL.reports, member)},
                {R.id.action_use_guide, Constants.URL.userGuide},
                {R.id.action_choices, Constants.URL.choices},
                {R.id.action_roadmap, Constants.URL.roadmap},
                {R.id.action_use_help, Constants.URL.help},
                {R.id.action_logout, LoginActivity.class.getName()},
        };
        NavigationView nav = main.findViewById(R.id.nav_view);
        for (Object[] item : items) {
            // performIdentifierAction runs the item as a tap would; the result is compared with
            // the intentUrl extra when there is one, and with the started component otherwise.
            nav.getMenu().performIdentifierAction((Integer) item[0], 0);
            Intent[] next = new Intent[1];
            until(() -> (next[0] = nextStarted(main)) != null);
            String url = next[0].getStringExtra("intentUrl");
            assertEquals(item[1], url != null ? url : next[0].getComponent().getClassName());
        }
        // Logout is the last item, so the session ends only after every other item has been
        // checked.
        assertFalse(LoginUtils.getInstance().isLogin());
    }

    @Test
    public void searchFromMeAndProjectTabsOpensResults() {
        MainActivity main = signedIn();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        // On the Me tab search is visible, and submitting opens the search URL with the team id
        // and the Uri-encoded keyword.
        assertTrue(search.isVisible());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("渠道", true);
        assertEquals(String.format(Constants.URL.searchByKeyWord, "team-pro", Uri.encode("渠道")),
                nextStarted(main).getStringExtra("intentUrl"));

        main.findViewById(R.id.navigation_event).performClick();
        // The events tab hides search and the project tab shows it again; the item is then looked
        // up afresh instead of reusing the earlier reference.
        until(() -> !toolbar.getMenu().findItem(R.id.action_search).isVisible());
        main.findViewById(R.id.navigation_project).performClick();
        until(() -> toolbar.getMenu().findItem(R.id.action_search).isVisible());
        search = toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("活动 & 会议#1", true);
        // A keyword with a space, an ampersand and a hash comes back unchanged as the keyword
        // parameter, which holds only if the keyword was encoded.
        assertEquals("活动 & 会议#1", Uri.parse(nextStarted(main).getStringExtra("intentUrl")).getQueryParameter("keyword"));
    }

    @Test
    public void backMovesTaskToBack() {
        MainActivity main = signedIn();
        // Back is sent as a down and up pair; the screen moves its task to the back instead of
        // finishing.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    public void helpCoachMarkShowsOnceAndTouchDismissesIt() throws Exception {
        // The mark waits for its target to be placed off the window's origin. The toolbar's up button
        // (the avatar the mark points at when the member comes after the first frames, as over a
        // network) is there only below a status bar.
        showStatusBar(true);
        MainActivity main = signedIn();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // Waits for both the coach mark view and its welcome text, since the mark waits for its
        // target to be placed.
        until(() -> coachMark(decor) != null && shown(decor, "欢迎使用") != null);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) on the mark removes it at once.
        coachMark(decor).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertNull(coachMark(decor));

        // A second screen, idled one second, shows no mark, so the shown-once state outlives the
        // first activity.
        MainActivity again = open();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(coachMark((ViewGroup) again.getWindow().getDecorView()));
    }

    private static View coachMark(ViewGroup decor) {
        return findShown(decor, v -> v instanceof QuickStartView);
    }

    private static TextView shown(View view, String text) {
        return findShown(view, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
    }

    private static WebView webView(View view) {
        return findShown(view, v -> v instanceof WebView);
    }

    /** The list the user sees (the current page of a pager). */
    private static RecyclerView listOnScreen(View view) {
        // getGlobalVisibleRect returns false for a view with no visible area, which rules out the
        // pager's off-screen pages.
        return findShown(view, v -> v instanceof RecyclerView && v.getGlobalVisibleRect(new android.graphics.Rect()));
    }

    /** Waits as AppTestCase.waitUntil does, letting the screen's clock run too (layout, animations). */
    private static void until(java.util.function.BooleanSupplier condition) {
        waitUntil(() -> {
            // Each poll first moves the main looper 20 ms, then checks the condition.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
}
