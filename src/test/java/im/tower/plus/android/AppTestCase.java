package im.tower.plus.android;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.bumptech.glide.Glide;
import com.hwangjr.rxbus.RxBus;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import apistub.ApiServer;
import im.tower.plus.android.data.Team;
import im.tower.plus.android.data.source.TowerRepositoryImpl;
import im.tower.plus.android.util.Config;
import im.tower.plus.android.util.DownloadUtils;
import im.tower.plus.android.util.LoginUtils;
import im.tower.plus.lib.pusher.PushManager;
import im.tower.plus.lib.turbolinks.util.TurbolinksUrlStack;
import im.tower.plus.lib.util.PreferencesUtils;
import im.tower.plus.lib.util.ga.GoogleAnalyticsObserver;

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
        showStatusBar(false);
        server.reset();
        LoginUtils.getInstance().logout();
    }

    /**
     * Gives windows a status bar above them, as on a device, or none, as Robolectric starts each
     * test. Its SystemUi, which draws one, is not public yet.
     */
    protected static void showStatusBar(boolean shown) throws Exception {
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay"),
                "setStatusBarBehavior", ClassParameter.from(Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"),
                        ReflectionHelpers.getStaticField(systemUi, shown ? "STANDARD_STATUS_BAR" : "NO_STATUS_BAR")));
    }

    /**
     * Tests leave their activities running, and statics outlive each test's application: after
     * each test every activity still alive is paused, stopped and destroyed as Android would (its
     * screens' requests, image loads and posted work end with it), and the singletons and static
     * state are dropped, so that the next test starts as a new process would.
     */
    @After
    public void dropProcessState() throws Exception {
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        shadowOf(Looper.getMainLooper()).runPaused(() -> {
            for (Activity activity : monitor.getActivitiesInStage(Stage.RESUMED)) {
                instrumentation.callActivityOnPause(activity);
            }
            for (Stage stage : new Stage[]{Stage.STARTED, Stage.RESTARTED, Stage.PAUSED}) {
                for (Activity activity : monitor.getActivitiesInStage(stage)) {
                    ReflectionHelpers.callInstanceMethod(activity, "performStop",
                            ClassParameter.from(boolean.class, true), ClassParameter.from(String.class, "stop()"));
                }
            }
            for (Stage stage : new Stage[]{Stage.PRE_ON_CREATE, Stage.CREATED, Stage.STOPPED}) {
                for (Activity activity : monitor.getActivitiesInStage(stage)) {
                    instrumentation.callActivityOnDestroy(activity);
                }
            }
        });
        dropSingletons();
    }

    /** Drops the app's and its libraries' singletons and static state, so that they are made anew. */
    protected static void dropSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{Config.class, LoginUtils.class, PreferencesUtils.class, PushManager.class,
                TurbolinksUrlStack.class, DownloadUtils.class, GoogleAnalyticsObserver.class, RxBus.class, Glide.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? false : null);
                }
            }
        }
        // The support library keeps each JobIntentService's work enqueuer, made with the first context.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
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
