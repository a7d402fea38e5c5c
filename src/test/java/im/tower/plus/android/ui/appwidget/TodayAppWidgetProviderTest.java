package im.tower.plus.android.ui.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.JobQueue;
import im.tower.plus.android.R;
import im.tower.plus.android.data.Todo;
import im.tower.plus.android.ui.turbolinks.TurbolinksActivity;
import im.tower.plus.android.util.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TodayAppWidgetProviderTest extends AppTestCase {

    @Test
    public void widgetShowsTodaysTodosAndOpensTappedOne() throws Exception {
        login("alice@example.com", "alice123", "team-star");
        JobQueue.watch(RefreshWidgetJobIntentService.class);
        // Placing the widget calls the provider's onUpdate, which starts the refresh job.
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(TodayAppWidgetProvider.class, R.layout.widget_today);
        JobQueue.run(RefreshWidgetJobIntentService.class);
        assertTrue(Config.sAppWidgetTodos.size() > 0);

        // The widget host binds the row service and asks it for the first row.
        Intent rowsIntent = new Intent(RuntimeEnvironment.getApplication(), TodayAppWidgetService.class);
        RemoteViewsService rowService = Robolectric.buildService(TodayAppWidgetService.class, rowsIntent).create().get();
        // onBind returns the factory's binder; wrapping it in IRemoteViewsFactory lets the test
        // call it the way the system host does.
        IRemoteViewsFactory rows = IRemoteViewsFactory.Stub.asInterface(rowService.onBind(rowsIntent));
        // The data-set change is signalled before getCount and getViewAt, as a host does, so the
        // factory has loaded its rows first.
        rows.onDataSetChanged();
        assertEquals(Config.sAppWidgetTodos.size(), rows.getCount());
        RemoteViews first = rows.getViewAt(0);
        // Applying the RemoteViews inflates a real view tree whose TextViews can then be read.
        View row = first.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        Todo todo = Config.sAppWidgetTodos.get(0);
        assertEquals(todo.getContent(), ((TextView) row.findViewById(R.id.content)).getText().toString());
        assertEquals(todo.getProject().getName(), ((TextView) row.findViewById(R.id.project)).getText().toString());

        // A tap fills the row's intent into the widget's click template.
        Object response = row.getTag(com.android.internal.R.id.fillInIntent);
        // The framework keeps the row's click response under the fillInIntent tag, and its
        // mFillIntent field is not public, so reflection reads it.
        Field fill = response.getClass().getDeclaredField("mFillIntent");
        fill.setAccessible(true);
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), TodayAppWidgetProvider.class)
                .setAction(TodayAppWidgetProvider.ACTION_TEMPLATE_CLICK);
        // With flags 0, fillIn copies only the fields the template has not set and merges extras,
        // so the provider component and the template-click action stay in place.
        tap.fillIn((Intent) fill.get(response), 0);
        RuntimeEnvironment.getApplication().sendBroadcast(tap);
        waitUntil(() -> true);
        Intent next = nextStarted(null);
        assertEquals(TurbolinksActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/projects/" + todo.getProject().getId() + "/todos/" + todo.getId(),
                next.getStringExtra("intentUrl"));
    }
}
