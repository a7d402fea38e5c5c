package im.tower.plus.android.ui.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.blankj.utilcode.util.LogUtils;

import im.tower.plus.android.util.ActivityRouter;
import im.tower.plus.android.util.Host;
import im.tower.plus.android.util.ServiceRouter;

import java.util.Locale;

public class TodayAppWidgetProvider extends AppWidgetProvider {

    private static final String TAG = TodayAppWidgetProvider.class.getSimpleName();

    /**
     * Only broadcasts with this action are treated as row taps. Any other action gets just the
     * base-class handling in onReceive.
     */
    public static final String ACTION_TEMPLATE_CLICK = "im.tower.plus.android.template.click";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        LogUtils.d(TAG, "onUpdate: ");
        // The provider does not build any views here. It hands the reload to ServiceRouter, so the
        // widget shows whatever data that refresh produces.
        ServiceRouter.refreshLoadTodoWidget(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        LogUtils.d(TAG, "onEnabled: ");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        LogUtils.d(TAG, "onDeleted: ");

    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        LogUtils.d(TAG, "onDisabled: ");
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        LogUtils.d(TAG, "onAppWidgetOptionsChanged: ");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class runs first, so standard widget broadcasts still reach onUpdate, onDeleted
        // and the other callbacks before the click check below.
        super.onReceive(context, intent);
        LogUtils.d(TAG, "onReceive: ");
        final String action = intent.getAction();
        if (ACTION_TEMPLATE_CLICK.equals(action)) {
            // The extra is keyed "location", the same key TodayAppWidgetService puts into each
            // row's fill-in intent.
            final String url = intent.getStringExtra("location");
            // Only http or https links on the site's host (Host.get()) or one of its subdomains are
            // opened. A null or any other location is logged and dropped.
            if (!isTowerUrl(url)) {
                LogUtils.d(TAG, "onReceive: ignored location");
                return;
            }
            // The receiver's context is not an Activity, so newTask is true; without
            // FLAG_ACTIVITY_NEW_TASK the launch could not start from here. The URL is passed with
            // isPlus false.
            ActivityRouter.gotoTurbolinks(context, true, false, url);
        }
    }

    /**
     * The site's host (Host.get()) and its subdomains pass: for "workspace.example",
     * "a.workspace.example" passes and "xworkspace.example" fails because the suffix check includes
     * the leading dot. Null input, or a missing scheme or host, returns false.
     */
    private static boolean isTowerUrl(String url) {
        if (url == null) return false;
        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        final String host = uri.getHost();
        if (scheme == null || host == null) return false;
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
        final String lowerHost = host.toLowerCase(Locale.US);
        // This assumes Host.get() is a full URL with a host part. The site host is lower-cased
        // with Locale.US so the comparison does not depend on the device locale.
        final String site = Uri.parse(Host.get()).getHost().toLowerCase(Locale.US);
        return lowerHost.equals(site) || lowerHost.endsWith("." + site);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        LogUtils.d(TAG, "onRestored: ");
    }


}
