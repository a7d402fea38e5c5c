package im.tower.plus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import apistub.ApiServer;
import im.tower.plus.android.data.Team;
import im.tower.plus.android.data.source.TowerRepositoryImpl;
import im.tower.plus.android.util.LoginUtils;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app under Robolectric against the API stand-in, one server for the whole run (the app's
 * network client keeps the host it was first built with). Each test starts from the stand-in's
 * starting data and no saved login.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            // Spinners fire onItemSelected only when the selection changes, as on a device.
            System.setProperty("robolectric.useRealSpinnerSelection", "true");
            System.setProperty("api.safety.x", "test-client");
            System.setProperty("api.safety.y", "test-secret");
            server = ApiServer.start(0);
            System.setProperty("tower.host", server.baseUrl());
        }
    }

    @Before
    public void resetState() throws Exception {
        server.reset();
        LoginUtils.getInstance().logout();
    }

    /**
     * The event bus and the preferences are static and outlive each test's application and
     * activities (never destroyed here): the next test gets new ones, as a new process would.
     */
    @After
    public void dropProcessState() throws Exception {
        java.lang.reflect.Field bus = com.hwangjr.rxbus.RxBus.class.getDeclaredField("sBus");
        bus.setAccessible(true);
        bus.set(null, null);
        java.lang.reflect.Field preferences = im.tower.plus.lib.util.PreferencesUtils.class.getDeclaredField("sInstance");
        preferences.setAccessible(true);
        preferences.set(null, null);
    }

    /** Logs in through the repository as the login screen does, and selects the team if given. */
    protected static void login(String email, String password, String teamId) {
        TowerRepositoryImpl.getInstance().login(email, password, "").blockingFirst();
        if (teamId != null) {
            for (Team team : TowerRepositoryImpl.getInstance().getTeam().blockingFirst()) {
                if (team.getId().equals(teamId)) LoginUtils.getInstance().selectedTeam(team);
            }
        }
    }

    /** Runs the main looper until the condition holds, letting background requests finish. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first view at or under view, all shown, that passes the test, or null. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T findShown(View view, Predicate<View> test) {
        if (!view.isShown()) return null;
        if (test.test(view)) return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findShown(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /** The activity the given one (or the application) started last, or null. */
    protected static Intent nextStarted(Activity from) {
        Intent next = from == null ? null : shadowOf(from).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity an intent names, as Android would, and returns it once resumed. */
    protected static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
