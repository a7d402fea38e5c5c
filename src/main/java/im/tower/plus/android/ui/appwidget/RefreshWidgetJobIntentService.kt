package im.tower.plus.android.ui.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.JobIntentService
import android.widget.RemoteViews

import com.blankj.utilcode.util.LogUtils

import im.tower.plus.android.R
import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.util.LoginUtils

/**
 * Keeps the "today" home-screen widget current. Both actions ("...refresh.widget" after the task
 * list or login changed, "...load.todo" from the widget's own update) load today's todos through
 * the repository, whose TodayTodoWidgetFunction puts them in Config.sAppWidgetTodos, and then
 * redraw every widget: its list is served by TodayAppWidgetService and a tap on a row goes to
 * TodayAppWidgetProvider as ACTION_TEMPLATE_CLICK. Logged out, the list stays empty.
 */
class RefreshWidgetJobIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        when (intent.action) {
            ACTION_REFRESH_WIDGET, ACTION_LOAD_TODO -> {
                loadTodos()
                updateWidgets()
            }
        }
    }

    /**
     * Runs on the service's worker thread, so the request is waited for here. A failure keeps
     * the todos already held.
     */
    private fun loadTodos() {
        if (!LoginUtils.getInstance().isLogin) {
            return
        }
        try {
            TowerRepositoryImpl.getInstance().assignedTodos.blockingFirst()
        } catch (e: Exception) {
            LogUtils.e(TAG, "loadTodos: $e")
        }
    }

    private fun updateWidgets() {
        val manager = AppWidgetManager.getInstance(this)
        val ids = manager.getAppWidgetIds(ComponentName(this, TodayAppWidgetProvider::class.java))
        if (ids.isEmpty()) {
            return
        }
        val clickIntent = Intent(this, TodayAppWidgetProvider::class.java)
        clickIntent.action = TodayAppWidgetProvider.ACTION_TEMPLATE_CLICK
        val clickPendingIntent = PendingIntent.getBroadcast(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        for (id in ids) {
            val serviceIntent = Intent(this, TodayAppWidgetService::class.java)
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            // Makes the intent unique per widget, so each widget gets its own row factory.
            serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))

            val views = RemoteViews(packageName, R.layout.widget_today)
            views.setRemoteAdapter(R.id.widget_list, serviceIntent)
            views.setEmptyView(R.id.widget_list, R.id.widget_empty)
            views.setPendingIntentTemplate(R.id.widget_list, clickPendingIntent)
            manager.updateAppWidget(id, views)
        }
        manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list)
    }

    companion object {
        private val TAG = RefreshWidgetJobIntentService::class.java.simpleName
        private const val JOB_ID = 1003
        const val ACTION_REFRESH_WIDGET = "im.tower.plus.android.refresh.widget"
        const val ACTION_LOAD_TODO = "im.tower.plus.android.load.todo"

        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, RefreshWidgetJobIntentService::class.java, JOB_ID, work)
        }
    }
}
