package im.tower.plus.android.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.StringUtils;

import im.tower.plus.android.R;
import im.tower.plus.android.data.Team;
import im.tower.plus.android.ui.download.DownloadListActivity;
import im.tower.plus.android.ui.edit.EditActivity;
import im.tower.plus.android.ui.gallery.GalleryActivity;
import im.tower.plus.android.ui.launchpad.LaunchpadActivity;
import im.tower.plus.android.ui.login.LoginActivity;
import im.tower.plus.android.ui.login.wechat.WechatActivity;
import im.tower.plus.android.ui.main.MainActivity;
import im.tower.plus.android.ui.member.MemberActivity;
import im.tower.plus.android.ui.pdf.PDFActivity;
import im.tower.plus.android.ui.setting.SettingActivity;
import im.tower.plus.android.ui.tododetail.TodoDetailActivity;
import im.tower.plus.android.ui.turbolinks.TurbolinksActivity;
import im.tower.plus.android.ui.webview.WebViewActivity;

import java.io.File;

public class ActivityRouter {

    /**
     * 跳转到登录页面
     *
     * @param context Context
     */
    public static void gotoLogin(Context context) {
        if (context == null) return;

        // 清除通知推送
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This cancels every notification this app has posted, so nothing from the old session
        // stays in the tray after logout.
        manager.cancelAll();

        // 传递此Activity跳转到登录页
        final Intent intent = new Intent(context.getApplicationContext(), LoginActivity.class);
        // NEW_TASK is required to start from the application context. CLEAR_TASK drops the
        // existing back stack, so Back from login cannot return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * 跳转到启动页
     *
     * @param context Context
     */
    public static void gotoLaunchpad(Context context) {
        if (context == null) return;

        // 传递此Activity跳转到启动页
        final Intent intent = new Intent(context, LaunchpadActivity.class);
        context.startActivity(intent);
    }

    /**
     * 跳转到启动页并清除Task
     *
     * @param context Context
     */
    public static void gotoLaunchpadWithClearTask(Context context) {
        if (context == null) return;

        // 传递此Activity跳转到启动页
        final Intent intent = new Intent(context, LaunchpadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * 跳转到启动页
     *
     * @param context                 Context
     * @param intentNotificationSource 是否来自通知
     */
    public static void gotoLaunchpad(Context context, boolean intentNotificationSource) {
        if (context == null) return;

        // 传递此Activity跳转到启动页
        final Intent intent = new Intent(context.getApplicationContext(), LaunchpadActivity.class);
        // The launchpad reads this boolean under the key "intentNotificationSource" to know it was
        // opened from a notification.
        intent.putExtra("intentNotificationSource", intentNotificationSource);
        context.startActivity(intent);
    }

    /**
     * 跳转到TurbolinksActivity
     *
     * @param context Context
     * @param newTask 是否在新的Task打开Activity
     * @param isPlus  是否是团队子域名
     * @param url     地址
     */
    public static void gotoTurbolinks(Context context, boolean newTask, boolean isPlus, String url) {
        if (context == null) return;

        // 传递此Activity跳转到TurbolinksActivity
        final Intent intent = new Intent(context.getApplicationContext(), TurbolinksActivity.class);
        intent.putExtra("intentUrl", url);
        intent.putExtra("intentIsPlus", isPlus);
        // Callers outside an Activity, such as the widget provider, pass true. Activity callers
        // can pass false to keep the screen in their own task.
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 跳转到TurbolinksActivity
     *
     * @param context Context
     * @param newTask 是否在新的Task打开Activity
     * @param team    团队
     */
    public static void gotoTurbolinks(Context context, boolean newTask, Team team) {
        if (context == null) return;

        // 传递此Activity跳转到TurbolinksActivity
        final Intent intent = new Intent(context.getApplicationContext(), TurbolinksActivity.class);
        // The team must be non-null; its id and isPlus flag are passed instead of a URL, so the
        // Activity gets "intentTeam" here and "intentUrl" in the other overload.
        intent.putExtra("intentTeam", team.getId());
        intent.putExtra("intentIsPlus", team.isPlus());
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 跳转到WebView
     *
     * @param context Context
     * @param url     地址
     */
    public static void gotoWebView(Context context, String url) {
        if (context == null) return;

        // 传递此Activity跳转到WebViewActivity
        final Intent intent = new Intent(context.getApplicationContext(), WebViewActivity.class);
        intent.putExtra("intentUrl", url);
        context.startActivity(intent);
    }

    /**
     * 跳转到相册
     *
     * @param context Context
     * @param index   选中的图片序号
     * @param urls    图片地址数组
     */
    public static void gotoGallery(Context context, int index, String[] urls) {
        if (context == null) return;

        // 传递此Activity跳转到GalleryActivity
        final Intent intent = new Intent(context.getApplicationContext(), GalleryActivity.class);
        intent.putExtra("intentIndex", index);
        intent.putExtra("intentUrls", urls);
        context.startActivity(intent);
    }

    /**
     * 跳转到主页
     *
     * @param context     Context
     * @param clearTask   是否需要清除Back Stack
     * @param team        团队
     * @param notifyCheck 是否选中通知item
     */
    public static void gotoMain(Context context, boolean clearTask, Team team, boolean notifyCheck) {
        if (context == null) return;

        // 传递此Activity跳转到MainActivity
        final Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        // The team must be non-null here too, since getId is called even when clearTask is false.
        intent.putExtra("intentTeamID", team.getId());

        // 指定选中哪个Item
        if (notifyCheck) {
            // This passes the resource id of the bottom-navigation notification item, so
            // MainActivity can select that tab on open.
            intent.putExtra("intentItemID", R.id.navigation_notification);
        }

        // 清除Back Stack
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 跳转到主页
     *
     * @param context Context
     */
    public static void gotoMain(Context context) {
        if (context == null) return;
        // 传递此Activity跳转到MainActivity
        context.startActivity(new Intent(context.getApplicationContext(), MainActivity.class));
    }

    /**
     * 跳转到创建项目页
     *
     * @param context Context
     */
    public static void gotoNewProject(Context context) {
        if (context == null) return;

        context.startActivity(new Intent(context.getApplicationContext(), EditActivity.class));
    }

    /**
     * 跳转到PDFActivity
     *
     * @param context  Context
     * @param location local地址
     */
    public static void gotoPDF(Context context, String location) {
        if (context == null) return;

        final Intent intent = new Intent(context.getApplicationContext(), PDFActivity.class);
        intent.putExtra("intentLocation", location);
        context.startActivity(intent);
    }

    /**
     * 跳转到下载列表
     *
     * @param context Context
     */
    public static void gotoDownloadList(Context context) {
        if (context == null) return;

        context.startActivity(new Intent(context.getApplicationContext(), DownloadListActivity.class));
    }

    /**
     * 跳转到系统选择的打开方式
     *
     * @param context Context
     * @param file    文件
     */
    public static void gotoOpenFile(Context context, File file) {
        if (context == null) return;

        final String extension = FileUtils.getFileExtension(file);
        // A file with no extension cannot be mapped to a MIME type, so nothing is launched.
        if (StringUtils.isEmpty(extension)) return;

        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        mime = StringUtils.isEmpty(mime) ? "application/*" : mime;

        final Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(Intent.ACTION_VIEW);

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus ".fileProvider". For package "a.b" it is
            // "a.b.fileProvider", and it must match the provider declared in the manifest.
            final String authority = AppUtils.getAppPackageName() + ".fileProvider";
            uri = FileProvider.getUriForFile(context, authority, file);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, mime);
        context.startActivity(intent);
    }

    /**
     * 跳转到设置页面
     *
     * @param context Context
     */
    public static void gotoSetting(Context context) {
        if (context == null) return;

        context.startActivity(new Intent(context.getApplicationContext(), SettingActivity.class));
    }

    /**
     * 跳转到待办详情页
     *
     * @param context Context
     * @param todoId  待办id
     */
    public static void gotoTodoDetail(Context context, String todoId) {
        if (context == null) return;

        final Intent intent = new Intent(context.getApplicationContext(), TodoDetailActivity.class);
        intent.putExtra("todoId", todoId);
        context.startActivity(intent);
    }

    /**
     * 跳转到成员详情页
     *
     * @param context Context
     * @param memberName 成员名字
     * @param memberId   成员id
     */
    public static void gotoMemberDetail(Context context, String memberName, String memberId) {
        if (context == null) return;

        final Intent intent = new Intent(context.getApplicationContext(), MemberActivity.class);
        intent.putExtra("args_member_id", memberId);
        // MemberActivity reads these under "args_member_id" and "args_member_name".
        intent.putExtra("args_member_name", memberName);
        context.startActivity(intent);
    }

    /**
     * 跳转到WechatActivity
     *
     * @param context Context
     * @param code    微信授权code
     */
    public static void gotoWechatLogin(Context context, String code) {
        // A null authorization code means there is nothing for WechatActivity to exchange, so
        // nothing is launched.
        if (context == null || code == null) return;

        final Intent intent = new Intent(context.getApplicationContext(), WechatActivity.class);
        // The three WeChat methods differ only in the extra key; WechatActivity tells login,
        // sign-in and sign-up apart by which key is present.
        intent.putExtra("ACTION_INTENT_WECHAT_LOGIN", code);
        context.startActivity(intent);
    }

    /**
     * 跳转到WechatActivity
     *
     * @param context Context
     * @param code    微信授权code
     */
    public static void gotoWechatSignin(Context context, String code) {
        if (context == null || code == null) return;

        final Intent intent = new Intent(context.getApplicationContext(), WechatActivity.class);
        intent.putExtra("ACTION_INTENT_WECHAT_SIGNIN", code);
        context.startActivity(intent);
    }

    /**
     * 跳转到WechatActivity
     *
     * @param context Context
     * @param code    微信授权code
     */
    public static void gotoWechatSignup(Context context, String code) {
        if (context == null || code == null) return;

        final Intent intent = new Intent(context.getApplicationContext(), WechatActivity.class);
        intent.putExtra("ACTION_INTENT_WECHAT_SIGNUP", code);
        context.startActivity(intent);
    }

}
