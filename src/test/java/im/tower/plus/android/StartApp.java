/*
 * Drives the app from SplashActivity through each activity it starts, stopping once neither the
 * current activity nor the application has started another. Each step builds the started activity
 * from its intent with Robolectric, then idles the main looper for one second so posted work can
 * run. The last activity's decor view is walked recursively to print the shown text views, and
 * then drawn into an ARGB bitmap that is written as a PNG.
 */
package im.tower.plus.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import apistub.ApiServer;
import im.tower.plus.android.ui.splash.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the API stand-in on this machine, TowerApplication from the
 * manifest, then the launcher activity and each activity it starts, the main looper idled between.
 * Prints the activity on screen with its visible texts and saves the screen to target/screen.png.
 * Run: mvn -B test -Dtest=StartApp (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The port comes from the apistub.port system property, and 0 lets the server choose a
        // free one.
        ApiServer server = ApiServer.start(Integer.getInteger("apistub.port", 0));
        // Set before the first activity is built, so the app's network client is made against this
        // server.
        System.setProperty("tower.host", server.baseUrl());
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The update clause builds the activity for the intent the body found, and the body breaks
        // out when none was started, so activity always ends as the last one reached.
        for (Intent next; ; activity = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get()) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            next = shadowOf(activity).getNextStartedActivity();
            // Intents started from the application context are recorded on the application's
            // shadow instead of the activity's.
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) break;
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View screen = activity.getWindow().getDecorView();
        System.out.println("On screen: " + activity.getClass().getName());
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size, which setup() has already measured and
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
        server.stop();
    }

    private static void printTexts(View view) {
        // isShown is false for any view with a hidden ancestor, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so an empty input field still prints what it
            // asks for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
