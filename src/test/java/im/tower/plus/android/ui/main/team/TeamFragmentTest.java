/*
 * Robolectric tests of the team tab, built on ProjectFragmentTest's helpers for opening tabs,
 * finding texts and tapping. teamTab opens the tab and takes the activity start queued during
 * opening, so later reads see only the start from a click. opened drains the looper and reduces
 * the next started intent to the activity's short class name plus the url path. The tests cover
 * the member list and its filters, the Pro expiry banner, the header buttons and menu, and the
 * rows of members and invitations.
 */
package im.tower.plus.android.ui.main.team;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.R;
import im.tower.plus.android.ui.launchpad.LaunchpadActivity;
import im.tower.plus.android.ui.member.MemberActivity;
import im.tower.plus.android.ui.turbolinks.TurbolinksActivity;

import static im.tower.plus.android.ui.main.project.ProjectFragmentTest.find;
import static im.tower.plus.android.ui.main.project.ProjectFragmentTest.openTab;
import static im.tower.plus.android.ui.main.project.ProjectFragmentTest.rowOf;
import static im.tower.plus.android.ui.main.project.ProjectFragmentTest.rows;
import static im.tower.plus.android.ui.main.project.ProjectFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TeamFragmentTest extends AppTestCase {

    private static Activity teamTab(String teamId, String lastRow) {
        Activity activity = openTab(R.id.navigation_team, teamId, lastRow);
        // Takes any start from opening the screen, so opened() reads only the one a click causes.
        nextStarted(activity);
        return activity;
    }

    private static void click(Activity activity, String text) {
        tap(find(activity.getWindow().getDecorView(), text));
    }

    /** The page the last click opened, as its activity name and url. */
    private static String opened(Activity activity) {
        // Idling runs the click's posted work, which starts the activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = nextStarted(activity);
        String url = next.getStringExtra("intentUrl");
        return next.getComponent().getShortClassName() + (url == null ? "" : " " + url.replaceFirst("^https?://[^/]+", ""));
    }

    @Test
    public void teamTabListsMembersVisitorsInvitationsAndProDays() {
        Activity activity = teamTab("team-star", "亨利");
        View root = activity.getWindow().getDecorView();
        assertEquals("星辰工作室", ((TextView) activity.findViewById(R.id.team_name)).getText().toString());
        // team-star shows no Pro banner.
        assertTrue(!activity.findViewById(R.id.pro_tips).isShown());
        // visitors apart; the invitations, which come before the members' second page, at the end
        assertEquals(Arrays.asList("艾丽  超级管理员", "鲍博  管理员", "卡萝  成员", "艾琳  成员", "弗兰克  成员",
                "格蕾丝  已邀请", "亨利  已邀请"), rows(activity, R.id.member_name));
        // find matches the name by prefix; rowOf climbs to the row so its other views can be read.
        View bob = rowOf(find(root, "鲍博"));
        // Email and phone are joined by " / "; the next row has only an email.
        assertEquals("bob@example.com / 13800000002", ((TextView) bob.findViewById(R.id.member_info)).getText().toString());
        assertEquals("carol@example.com", ((TextView) rowOf(find(root, "卡萝")).findViewById(R.id.member_info)).getText().toString());
        assertNotNull(((ImageView) bob.findViewById(R.id.member_icon)).getDrawable());

        // The 研发组 filter narrows the seven rows to three.
        click(activity, "研发组");
        assertEquals(Arrays.asList("艾丽  超级管理员", "鲍博  管理员", "艾琳  成员"), rows(activity, R.id.member_name));
        click(activity, "访客");
        assertEquals(Arrays.asList("大卫  访客"), rows(activity, R.id.member_name));
        // The error view stays hidden while the visitor list has a row.
        assertTrue(!activity.findViewById(R.id.errorView).isShown());
        click(activity, "团队成员");
        assertEquals(7, rows(activity, R.id.member_name).size());

        // Opening team-pro; 艾薇 is the row it waits for.
        activity = teamTab("team-pro", "艾薇");
        assertEquals("远航市场部", ((TextView) activity.findViewById(R.id.team_name)).getText().toString());
        TextView tips = activity.findViewById(R.id.pro_tips_text);
        assertTrue(tips.isShown());
        assertEquals("你的 Tower Pro 还有 12 天到期\n立刻续费", tips.getText().toString());
        Spanned text = (Spanned) tips.getText();
        // A span's click does not go through performClick, so the first ClickableSpan is called
        // directly.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(tips);
        // The regex drops the package up to the last dot before the space, giving
        // "TurbolinksActivity /subscriptions/new".
        assertEquals("TurbolinksActivity /subscriptions/new", opened(activity).replaceFirst("^\\S*\\.", ""));
        click(activity, "访客");
        assertEquals(new ArrayList<String>(), rows(activity, R.id.member_name));
        // An empty visitor list shows an empty-state text instead of rows.
        assertTrue(find(activity.getWindow().getDecorView(), "当前团队还没有访客") != null);
    }

    @Test
    public void headerButtonsAndMenusOpenTheirPages() {
        Activity activity = teamTab("team-star", "亨利");
        List<String> pages = new ArrayList<>();
        // Each button is clicked and its page read in turn, so pages follows this order.
        for (int id : new int[]{R.id.team_setting, R.id.calendar_btn, R.id.dashboard_btn, R.id.report_btn, R.id.action_member_add}) {
            activity.findViewById(id).performClick();
            pages.add(opened(activity));
        }
        // The switch-team menu item is clicked through the activity's shadow.
        shadowOf(activity).clickMenuItem(R.id.action_noti_switchteam);
        pages.add(opened(activity));
        // Removing the app package from the class name gives the same form as getShortClassName.
        String web = TurbolinksActivity.class.getName().replace("im.tower.plus.android", "");
        assertEquals(Arrays.asList(web + " /teams/team-star/settings", web + " /teams/team-star/calendars",
                web + " /teams/team-star/dashboard", web + " /teams/team-star/reports", web + " /teams/team-star/invite/new",
                LaunchpadActivity.class.getName().replace("im.tower.plus.android", "")), pages);
    }

    @Test
    public void memberRowOpensTasksAndInvitationRowItsPage() throws Exception {
        Activity activity = teamTab("team-star", "亨利");
        click(activity, "鲍博");
        Intent member = nextStarted(activity);
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        // The member row passes the member's id and name as extras.
        assertEquals("m-bob", member.getStringExtra("args_member_id"));
        assertEquals("鲍博", member.getStringExtra("args_member_name"));
        // The member's page is started from that intent, and its action bar title is checked.
        Activity tasks = launch(member);
        assertEquals("鲍博", String.valueOf(((AppCompatActivity) tasks).getSupportActionBar().getTitle()));

        click(activity, "格蕾丝");
        // An invitation row opens the web page of that invitation.
        assertTrue(opened(activity).endsWith("TurbolinksActivity /invitations/inv-grace"));
    }
}
