/*
 * Starts the app through SplashActivity and checks where it routes for each kind of stored login.
 * startApp builds the splash screen and polls until it has asked to start another activity. It
 * then checks that the splash is finishing and launches that intent as the next screen.
 */
package im.tower.plus.android.ui.splash;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.R;
import im.tower.plus.android.ui.launchpad.LaunchpadActivity;
import im.tower.plus.android.ui.login.LoginActivity;
import im.tower.plus.android.ui.main.MainActivity;
import im.tower.plus.android.ui.turbolinks.TurbolinksActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SplashActivityTest extends AppTestCase {
    /** The launcher activity, then the screen it routes to, as Android would start them. */
    private static Activity startApp() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A one-element array lets the lambda keep the intent it polls for, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = nextStarted(splash)) != null);
        assertTrue(splash.isFinishing());
        return launch(next[0]);
    }

    @Test
    public void withNoLoginTheLauncherShowsTheLoginForm() throws Exception {
        Activity screen = startApp();
        assertEquals(LoginActivity.class, screen.getClass());
        assertTrue(screen.findViewById(R.id.edt_name).isShown());
        assertTrue(screen.findViewById(R.id.edt_pwd) instanceof EditText);
        assertTrue(screen.findViewById(R.id.btn_submit) instanceof Button);
    }

    @Test
    public void aStoredLoginStartsOnItsTeamOrTheLaunchpad() throws Exception {
        // login runs again before each startApp, so each case sees only its own team. No team
        // leads to the launchpad, team-pro to the main screen and team-star to the web screen.
        login("alice@example.com", "alice123", null);
        assertEquals(LaunchpadActivity.class, startApp().getClass());

        login("alice@example.com", "alice123", "team-pro");
        assertEquals(MainActivity.class, startApp().getClass());

        login("alice@example.com", "alice123", "team-star");
        Activity plus = startApp();
        assertEquals(TurbolinksActivity.class, plus.getClass());
        // Only the presence of extras on the web screen's intent is checked, not their content.
        assertNotNull(plus.getIntent().getExtras());
    }
}
