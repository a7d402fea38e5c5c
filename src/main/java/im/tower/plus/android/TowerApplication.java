/*
 * Sets up the app's libraries once per process in onCreate: logging, the install channel, time
 * zones, the cloud backend and its analytics, push, the downloader, Bugly crash reporting and
 * upgrades, then two Google Analytics trackers. Lifecycle callbacks remember the last resumed
 * activity, so a Logout event from RxBus can show a blocking dialog over it. Memory-pressure
 * callbacks trim Glide and clear the login cookie-updated flag.
 */
package im.tower.plus.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AlertDialog;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOSCloud;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.meituan.android.walle.WalleChannelReader;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;

import im.tower.plus.android.lib.downloader.FileExistCheckerExtension;
import im.tower.plus.android.lib.downloader.NotificationFactory;
import im.tower.plus.android.network.NetworkClient;
import im.tower.plus.android.ui.download.DownloadListActivity;
import im.tower.plus.android.ui.main.MainActivity;
import im.tower.plus.android.util.ActivityRouter;
import im.tower.plus.android.util.CommonUtils;
import im.tower.plus.android.util.LoginUtils;
import im.tower.plus.android.util.RxBus;
import im.tower.plus.android.util.RxBusEvent;
import im.tower.plus.android.util.ga.GoogleAnalyticsUtils;
import im.tower.plus.lib.pusher.PushManager;
import im.tower.plus.lib.safety.ApiSafety;
import im.tower.plus.lib.util.ga.GoogleAnalyticsObserver;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

import zlc.season.rxdownload3.core.DownloadConfig;
import zlc.season.rxdownload3.http.OkHttpClientFactory;

public class TowerApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "TowerApplication";

    /**
     * Application context captured at the start of onCreate; null until then, and exposed through
     * getInstance.
     */
    protected static Context sApplicationContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored before any other setup, so getInstance already returns a context while the steps
        // below run.
        sApplicationContext = getApplicationContext();
        Utils.init(this);
        // Logging is on only when BuildConfig.LOG is true; LOG mirrors DEBUG, which is false in
        // this build type, so the log calls print nothing here.
        LogUtils.getConfig()
                .setGlobalTag("TowerPlus")
                .setBorderSwitch(false)
                .setLogSwitch(BuildConfig.LOG);
        // Install channel read from the APK, falling back to "play" when none is found; it feeds
        // both AVAnalytics and the Bugly strategy.
        String channel = WalleChannelReader.getChannel(getApplicationContext(), "play");

        //初始化时区
        AndroidThreeTen.init(this);
        //初始化avos
        AVOSCloud.initialize(this, ApiSafety.INSTANCE.avosId(), ApiSafety.INSTANCE.avosKey());
        AVAnalytics.setAppChannel(channel);
        // Crash collection by this SDK is switched off; Bugly, set up further down, is the crash
        // reporter configured in this method.
        AVAnalytics.enableCrashReport(this, false);

        //初始化推送
        PushManager.Companion.getInstance().init(this)
                .setDefaultPushActivity(this, MainActivity.class)
                .setNotificationClickReceiver("im.tower.plus.notification.click");
        // Notifications show only when logged in: a process woken by a push learns the stored login
        // here, before any screen is opened.
        PushManager.Companion.getInstance().setIsLogin(LoginUtils.getInstance().isLogin());

        //下载框架
        DownloadConfig.Builder builder = DownloadConfig.Builder.Companion.create(this)
                .setDebug(BuildConfig.LOG)
                .setDefaultPath(CommonUtils.getDownloadDir())
                .enableDb(true)
                .useHeadMethod(false)
                .enableNotification(true)
                .enableService(false)
                .addExtension(FileExistCheckerExtension.class)
                .setNotificationFactory(new NotificationFactory(DownloadListActivity.class))
                .setOkHttpClientFacotry(new OkHttpClientFactory() {
                    @Override
                    public OkHttpClient build() {
                        // Downloads reuse the OkHttp client supplied by NetworkClient instead of
                        // building their own, so they go through whatever that client is
                        // configured with.
                        return NetworkClient.getInstance().getOkHttpClient();
                    }
                });
        // Runs only after the builder is fully configured: database on, notifications built around
        // DownloadListActivity, no background service, no HEAD probe, and the file-exists
        // extension.
        DownloadConfig.INSTANCE.init(builder);
        DebugManager.init(this);

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        strategy.setAppChannel(channel);
        // Beta's static upgrade settings, including the custom dialog layout and notification
        // icons, are assigned before Bugly.init so they are in place when it starts: upgrades are
        // checked automatically and downloaded on Wi-Fi.
        Beta.autoCheckUpgrade = true;
        Beta.autoDownloadOnWifi = true;
        //自定义版本更新弹框
        Beta.upgradeDialogLayoutId = R.layout.upgrade;
        Beta.largeIconId = R.mipmap.ic_launcher_round;
        Beta.smallIconId = R.drawable.notification_logo;
        //Log开关
        Bugly.init(getApplicationContext(), ApiSafety.INSTANCE.buglyId(), BuildConfig.LOG, strategy);

        //生命周期管理
        registerActivityLifecycleCallbacks(this);

        // Subscribes this object's @Subscribe methods, here onOauth401Exception for Logout events;
        // nothing here unregisters it, so it listens for the whole process.
        RxBus.getInstance().register(this);

        LogUtils.d(ApiSafety.INSTANCE.avosId());
        LogUtils.d(ApiSafety.INSTANCE.gaTrackerId());
        LogUtils.d(ApiSafety.INSTANCE.gaTeamTrackerId());

        //GA
        analytics = GoogleAnalytics.getInstance(this);
        // Queued hits are sent every 1800 seconds, that is, every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);

        // Both trackers get the same settings: no automatic exception or activity tracking, and
        // advertising-ID collection on. Screens are instead sent by hand through the observer set
        // up below.
        Tracker tracker = analytics.newTracker(ApiSafety.INSTANCE.gaTrackerId());
        tracker.enableExceptionReporting(false);
        tracker.enableAutoActivityTracking(false);
        tracker.enableAdvertisingIdCollection(true);

        Tracker teamTracker = analytics.newTracker(ApiSafety.INSTANCE.gaTeamTrackerId());
        teamTracker.enableExceptionReporting(false);
        teamTracker.enableAutoActivityTracking(false);
        teamTracker.enableAdvertisingIdCollection(true);

        GoogleAnalyticsUtils.Companion.getInstance().setUserTracker(tracker).setTeamTracker(teamTracker);
        GoogleAnalyticsObserver.Companion.getInstance().setObserver(new GoogleAnalyticsObserver.Observer() {
            @Override
            public void analyticsChange(@NotNull String page, boolean forceGAData) {
                GoogleAnalyticsUtils.Companion.getInstance().sendScreen(page, forceGAData);
            }
        });
    }

    public static GoogleAnalytics analytics;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Returns the application context, not this object, and null if called before onCreate.
     */
    public static Context getInstance() {
        return sApplicationContext;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
        LogUtils.d("onTrimMemory: " + level);
        // Glide is trimmed for every level first. Foreground levels and UI_HIDDEN do nothing more,
        // while MODERATE, BACKGROUND and COMPLETE also mark the cookie as not updated. For
        // example, TRIM_MEMORY_BACKGROUND clears the flag and TRIM_MEMORY_UI_HIDDEN leaves it;
        // levels not listed also leave it.
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_UI_HIDDEN:
                break;
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_COMPLETE:
                LoginUtils.getInstance().setCookieUpdated(false);
                break;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtils.d("onLowMemory");
        LoginUtils.getInstance().setCookieUpdated(false);
    }

    /**
     * Last resumed activity and the target of the logout dialog. Pausing or stopping doesn't clear
     * it; only the destruction of that same activity does.
     */
    private Activity mActivity;

    /**
     * Handles Logout events from RxBus. With no live activity the event is dropped: no dialog is
     * shown and no logout happens here.
     */
    @Subscribe
    public void onOauth401Exception(RxBusEvent.Logout logout) {
        // A destroyed activity's window can no longer host a dialog, so that case is skipped.
        if (mActivity != null && !mActivity.isDestroyed()) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.oauth_expired)
                    .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            LoginUtils.getInstance().logout();
                            ActivityRouter.gotoLogin(mActivity);
                            mActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                    }).setCancelable(false).create().show();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Compared before clearing because the next activity may resume before the old one is
        // destroyed: A opens B, B resumes and becomes mActivity, then A is destroyed, and A's
        // destruction must not drop B.
        if (activity == mActivity) {
            mActivity = null;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

}
