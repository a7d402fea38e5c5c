/*
 * Drives the team-picker screen under Robolectric against the server that AppTestCase provides.
 * Each test logs in through AppTestCase.login, builds the activity with open(), works its views,
 * and reads the activity it starts through waitForNext. Every helper reads the shared launchpad
 * field, so open() must run before pick or waitForNext, and a second open() switches them to the
 * new screen. The tests cover where each team leads, how logout drops the registered device and
 * the session, and what happens when a session's token and its renewal both fail.
 */
package im.tower.plus.android.ui.launchpad;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.R;
import im.tower.plus.android.data.source.TowerRepositoryImpl;
import im.tower.plus.android.ui.login.LoginActivity;
import im.tower.plus.android.ui.main.MainActivity;
import im.tower.plus.android.ui.turbolinks.TurbolinksActivity;
import im.tower.plus.android.util.Constants;
import im.tower.plus.android.util.LoginUtils;
import im.tower.plus.lib.util.PreferencesUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LaunchpadActivityTest extends AppTestCase {
    private Activity launchpad;

    private void open() {
        launchpad = Robolectric.buildActivity(LaunchpadActivity.class).setup().get();
    }

    private Intent waitForNext() {
        Intent[] next = new Intent[1];
        // waitUntil re-evaluates the lambda until nextStarted returns an intent, and the
        // one-element array carries that intent out of the lambda, which cannot assign a local
        // directly.
        waitUntil(() -> (next[0] = nextStarted(launchpad)) != null);
        return next[0];
    }

    /** Taps the team row that shows the given name. */
    private void pick(String name) {
        RecyclerView teams = launchpad.findViewById(R.id.launchpad_teams);
        // The loop below reads rows only after two rows are bound, so it sees both teams instead
        // of an empty or half-filled list.
        waitUntil(() -> teams.getChildCount() == 2);
        for (int i = 0; i < teams.getChildCount(); i++) {
            TextView row = teams.getChildAt(i).findViewById(R.id.launchpad_team_name);
            // contentEquals compares with the shown CharSequence without converting it; every row
            // whose name matches is clicked, and a name that matches no row clicks nothing.
            if (name.contentEquals(row.getText())) teams.getChildAt(i).performClick();
        }
    }

    @Test
    public void greetsAndPicksTeam() {
        login("alice@example.com", "alice123", null);
        open();
        TextView hi = launchpad.findViewById(R.id.launchpad_hi);
        // The greeting is filled in asynchronously, so the test polls for the member's name
        // instead of reading the view once.
        waitUntil(() -> hi.getText().toString().contains("艾丽"));

        pick("远航市场部");
        Intent main = waitForNext();
        // The first team leads to MainActivity with its id under intentTeamID, is stored as the
        // selected team in LoginUtils, and the launchpad finishes itself.
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("team-pro", main.getStringExtra("intentTeamID"));
        assertEquals("team-pro", LoginUtils.getInstance().getSelectedTeam().getId());
        assertTrue(launchpad.isFinishing());

        // The first screen is finishing, so a new one is built for the second pick, which leads to
        // TurbolinksActivity instead of the main screen.
        open();
        pick("星辰工作室");
        Intent web = waitForNext();
        assertEquals(TurbolinksActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("team-star", LoginUtils.getInstance().getSelectedTeam().getId());
    }

    @Test
    public void logOut() {
        login("alice@example.com", "alice123", null);
        // A device is registered first so the server holds exactly one id, which logout must
        // remove.
        TowerRepositoryImpl.getInstance().registerDevice().blockingSubscribe();
        assertEquals(1, server.deviceIds().size());
        open();
        launchpad.findViewById(R.id.launchpad_logout).performClick();

        assertEquals(LoginActivity.class.getName(), waitForNext().getComponent().getClassName());
        assertTrue(server.deviceIds().isEmpty());
        assertFalse(LoginUtils.getInstance().isLogin());
    }

    @Test
    public void anEndedSessionEndsAtLoginAndARenewedOneShowsTheTeams() throws Exception {
        // With this property set, the login below is issued a short-lived token; the finally block
        // clears the property even if login throws, so later logins in the same JVM get ordinary
        // tokens.
        System.setProperty("apistub.tokenSeconds", "1");
        try {
            login("alice@example.com", "alice123", null);
        } finally {
            System.clearProperty("apistub.tokenSeconds");
        }
        // Sleeping 1.5 s outlasts the one-second token, so this first open must renew the session
        // and still show both teams.
        Thread.sleep(1500);
        open();
        RecyclerView teams = launchpad.findViewById(R.id.launchpad_teams);
        waitUntil(() -> teams.getChildCount() == 2);

        server.reset(); // the server forgets every token it issued, so the refresh is refused too
        // Once every token is forgotten the renewal fails: the screen goes to login, LoginUtils
        // reports no login, and the stored token preference is the empty string.
        open();
        assertEquals(LoginActivity.class.getName(), waitForNext().getComponent().getClassName());
        assertFalse(LoginUtils.getInstance().isLogin());
        assertEquals("", PreferencesUtils.Companion.getInstance().getString(Constants.PreferenceKey.KEY_TOKEN));

        // The logout button still leads to login when no session remains.
        launchpad.findViewById(R.id.launchpad_logout).performClick();
        assertEquals(LoginActivity.class.getName(), waitForNext().getComponent().getClassName());
    }
}
