package im.tower.plus.android.ui.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.ui.launchpad.LaunchpadActivity;
import im.tower.plus.android.ui.login.LoginActivity;
import im.tower.plus.android.ui.main.MainActivity;
import im.tower.plus.android.ui.turbolinks.TurbolinksActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestCase {

    private static Intent start() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(splash.isFinishing());
        return nextStarted(splash);
    }

    @Test
    public void routesBySavedLogin() {
        assertEquals(LoginActivity.class.getName(), start().getComponent().getClassName());

        login("alice@example.com", "alice123", null);
        assertEquals(LaunchpadActivity.class.getName(), start().getComponent().getClassName());

        login("alice@example.com", "alice123", "team-pro");
        Intent main = start();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("team-pro", main.getStringExtra("intentTeamID"));

        login("alice@example.com", "alice123", "team-star");
        Intent web = start();
        assertEquals(TurbolinksActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("team-star", web.getStringExtra("intentTeam"));
    }
}
