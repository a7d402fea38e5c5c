package im.tower.plus.android.ui.appwidget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import im.tower.plus.android.R;
import im.tower.plus.android.data.Todo;
import im.tower.plus.android.util.Config;
import im.tower.plus.android.util.Constants;

import java.util.List;

public class TodayAppWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The application context is used because the factory outlives this call and needs only
        // the package name.
        return new ListRemoteFactory(this.getApplication());
    }

    private static class ListRemoteFactory implements RemoteViewsFactory {
        Context mContext;
        List<Todo> mTodos;

        ListRemoteFactory(Context context) {
            this.mContext = context;
        }

        @Override
        public void onCreate() {
            // This keeps a reference to the shared static list, so whatever sets
            // Config.sAppWidgetTodos must do so before the widget asks for a refresh.
            mTodos = Config.sAppWidgetTodos;
        }

        @Override
        public void onDataSetChanged() {
            mTodos = Config.sAppWidgetTodos;
        }

        @Override
        public void onDestroy() {

        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the widget shows no rows instead of failing.
            return mTodos == null ? 0 : mTodos.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // This guards against the shared list shrinking between getCount and getViewAt. A null
            // return leaves that row to the host's default handling.
            if (mTodos == null || mTodos.size() <= position) return null;
            final Todo todo = mTodos.get(position);
            // The tap passes this "location" through the fill-in intent. The provider only opens
            // it when it is an http(s) address on the site's host.
            final String todoLocation = String.format(Constants.URL.todoDetail, todo.getProject().getId(), todo.getId());
            final Bundle bundle = new Bundle();
            bundle.putString("location", todoLocation);
            final Intent intent = new Intent();
            intent.putExtras(bundle);
            RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_today_item);
            row.setTextViewText(R.id.content, todo.getContent());
            row.setTextViewText(R.id.project, todo.getProject().getName());

            // 填充Intent，用于传递Item点击事件的参数
            row.setOnClickFillInIntent(R.id.list_item, intent);
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the widget host use its default loading row.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
