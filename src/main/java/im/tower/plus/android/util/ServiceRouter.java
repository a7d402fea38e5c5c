/*
 * Enqueues background work: a notification check on TowerService and two kinds of widget refresh
 * on RefreshWidgetJobIntentService, told apart only by the intent's extra or action.
 */
package im.tower.plus.android.util;

import android.content.Context;
import android.content.Intent;

import im.tower.plus.android.service.TowerService;
import im.tower.plus.android.ui.appwidget.RefreshWidgetJobIntentService;

public class ServiceRouter {

    /**
     * A null context is ignored; the application context is passed so the queued work does not
     * hold the caller's context.
     */
    public static void checkNotification(Context c) {
        if (c == null) {
            return;
        }
        Intent serviceIntent = new Intent();
        serviceIntent.putExtra("ACTION_NAME", 1);
        TowerService.Companion.enqueueWork(c.getApplicationContext(), serviceIntent);
    }

    public static void refreshTodoWidget(Context c){
        if (c == null) {
            return;
        }
        Intent workIntent = new Intent("im.tower.plus.android.refresh.widget");
        RefreshWidgetJobIntentService.Companion.enqueueWork(c.getApplicationContext(), workIntent);
    }

    public static void refreshLoadTodoWidget(Context c){
        if (c == null) {
            return;
        }
        Intent widget = new Intent("im.tower.plus.android.load.todo");
        RefreshWidgetJobIntentService.Companion.enqueueWork(c.getApplicationContext(), widget);
    }
}
