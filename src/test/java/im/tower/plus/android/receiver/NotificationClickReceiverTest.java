package im.tower.plus.android.receiver;

import android.app.Notification;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.ui.push.PushActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static im.tower.plus.android.ui.gallery.GalleryActivityTest.webView;
import static im.tower.plus.lib.pusher.PushReceiverTest.push;
import static org.robolectric.Shadows.shadowOf;

public class NotificationClickReceiverTest extends AppTestCase {

    @Test
    public void tapOpensThePageAndRefreshesItOnceShown() throws Exception {
        login("alice@example.com", "alice123", "team-star");
        Notification shown = push();
        String page = server.baseUrl() + "/projects/p-app/todos/td-review";

        shown.contentIntent.send();
        waitUntil(() -> true);
        Intent next = nextStarted(null);
        assertEquals(PushActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(page, next.getStringExtra("intentUrl"));

        // With that page on screen, a second tap reloads it in place.
        ActivityController<PushActivity> opened = Robolectric.buildActivity(PushActivity.class, next).setup();
        View screen = opened.get().getWindow().getDecorView();
        waitUntil(() -> webView(screen) != null);
        ShadowWebView web = shadowOf(webView(screen));
        waitUntil(() -> page.equals(web.getLastLoadedUrl()));
        // The shadow's recorded URL is cleared so that the next wait passes only if the second tap
        // really loads the page again; otherwise the first load would already satisfy it.
        ReflectionHelpers.setField(web, "lastUrl", null);
        shown.contentIntent.send();
        waitUntil(() -> page.equals(web.getLastLoadedUrl()));
        // A null result shows that the second tap started nothing from the open activity and was
        // handled in place.
        assertNull(nextStarted(opened.get()));
        // Tears the activity down in lifecycle order so it does not outlive the test.
        opened.pause().stop().destroy();
    }
}
