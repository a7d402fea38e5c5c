package im.tower.plus.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.Utils;

import im.tower.plus.android.data.Notification;
import im.tower.plus.android.data.Project;
import im.tower.plus.android.data.Todo;
import im.tower.plus.lib.util.ThreeTenTimeUtils;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.threeten.bp.OffsetDateTime;

public class CommonUtils {

    private static final String TAG = CommonUtils.class.getSimpleName();

    public static boolean isThirdUrl(String location) {
        if (location == null) {
            return false;
        }
        // The whole string must match, so a site URL counts as first-party only if the host
        // pattern is followed by nothing or by ":", "/", "?" or "#". For example, the site URL
        // plus "/teams/1" is not third-party. The result is negated, so null returns false even
        // though null is not a site URL.
        final String pattern = "^" + Host.urlPattern() + "([:/?#].*)?";
        return !location.matches(pattern);
    }

    public static boolean isTodoDetailUrl(String location) {
        if (location == null) {
            return false;
        }
        final String pattern = "^" + Host.urlPattern() + "/projects/\\S*/todos/\\S*";
        return location.matches(pattern);
    }

    public static String getTodoId(String location) {
        if (!isTodoDetailUrl(location)) {
            return null;
        }
        final String pattern = "/todos/([^?#/]*)";
        final Pattern p = Pattern.compile(pattern);
        final Matcher m = p.matcher(location);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    public static String getProjectId(String location) {
        if (!isTodoDetailUrl(location)) {
            return null;
        }
        // With the same stop characters, that example URL yields "p1". The first "/projects/" in
        // the string wins because find is called once.
        final String pattern = "/projects/([^?#/]*)";
        final Pattern p = Pattern.compile(pattern);
        final Matcher m = p.matcher(location);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * 判断是否为登录页面URL
     *
     * @param location 网址
     * @return 若是指定URL，则返回true，否则返回false
     */
    public static boolean isSigninUrl(String location) {
        if (location == null) {
            return false;
        }
        // ".*" lets "/users/sign_in" appear anywhere after the host, including inside a query
        // string.
        final String pattern = "^" + Host.urlPattern() + ".*/users/sign_in.*";
        return location.matches(pattern);
    }

    /**
     * 判断是否为绑定邮箱页面URL
     *
     * @param location 网址
     * @return 若是指定URL，则返回true，否则返回false
     */
    public static boolean isSettingEmailUrl(String location) {
        if (location == null) {
            return false;
        }
        final String pattern = "^" + Host.urlPattern() + ".*/members/.+/settings/email.*";
        return location.matches(pattern);
    }

    /**
     * 判断是否为绑定密码页面URL
     *
     * @param location 网址
     * @return 若是指定URL，则返回true，否则返回false
     */
    public static boolean isSettingPasswordUrl(String location) {
        if (location == null) {
            return false;
        }
        final String pattern = "^" + Host.urlPattern() + ".*/members/.+/settings/password.*";
        return location.matches(pattern);
    }


    /**
     * 判断是否为通知页面URL
     *
     * @param location 网址
     * @return 若是指定URL，则返回true，否则返回false
     */
    public static boolean isNotificationUrl(String location) {
        if (location == null) {
            return false;
        }
        final String pattern = "^" + Host.urlPattern() + ".*/teams/.+/notifications.*";
        return location.matches(pattern);
    }

    /**
     * 判断是否为团队首页URL
     *
     * @param location 网址
     * @return 若是指定URL，则返回true，否则返回false
     */
    public static boolean isTeamHomeUrl(String location) {
        if (location == null) {
            return false;
        }
        // Only a single path segment after "/teams/" matches. The site URL plus "/teams/abc"
        // passes, but "/teams/abc/" or "/teams/abc?x=1" does not.
        final String pattern = "^" + Host.urlPattern() + "/teams/[^/]+$";
        return location.matches(pattern);
    }

    public static boolean isMemberHomeUrl(String location) {
        if (location == null) {
            return false;
        }
        final String pattern = "^" + Host.urlPattern() + "/members/[^/]+$";
        return location.matches(pattern);
    }

    /**
     * 判断是否为ga_data页面URL
     *
     * @param location 网址
     * @return 若是指定URL，则返回true，否则返回false
     */
    public static boolean isGAUrl(String location) {
        if (location == null) {
            return false;
        }
        final String pattern = "^" + Host.urlPattern() + ".*/teams/.+/ga_data.*";
        return location.matches(pattern);
    }

    /**
     * 将网址转换为dispatch网址
     */
    public static String toDispatchUrl(String location) {
        // Every occurrence of Constants.URL.base is removed, not just a leading one, and a null
        // location throws. A location of base + "/teams/1" becomes dispatch + "/teams/1".
        return Constants.URL.dispatch + location.replace(Constants.URL.base, "");
    }

    public static boolean isDispatchUrl(String location) {
        return location != null && location.startsWith(Constants.URL.dispatch);
    }

    public static String getDownloadDir() {
        // The result is a path under the public Downloads folder with a "Tower" subfolder. The
        // method only builds the string and does not create the directory.
        String dir = Environment
                .getExternalStorageDirectory().getAbsolutePath() + File.separator +
                Environment.DIRECTORY_DOWNLOADS + File.separator + "Tower";
        Log.d(TAG, "getDownloadDir: " + dir);
        return dir;
    }

    public static String getPreviewDir() {
        // The preview folder name starts with a dot, placing it inside the Tower download folder.
        String dir = Environment
                .getExternalStorageDirectory().getAbsolutePath() + File.separator +
                Environment.DIRECTORY_DOWNLOADS + File.separator + "Tower" + File.separator +
                ".preview";
        Log.d(TAG, "getDownloadDir: " + dir);
        return dir;
    }

    public static String getCacheDir() {
        return Utils.getApp().getExternalCacheDir().getAbsolutePath();
    }

    // android上传文件获取文件名称（处理三种情况）
    public static String getRealFileName(Context context, Uri fileUri) {
        String fileName = null;
        if (fileUri == null) {
            return null;
        }
        String fileUriStr = fileUri.getScheme();
        if (fileUriStr == null) {
            fileName = fileUri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(fileUriStr)) {// 文件路径
            fileName = FileUtils.getFileName(fileUri.getPath());
        } else if (ContentResolver.SCHEME_CONTENT.equals(fileUriStr)) {// content://开头的uri
            Cursor cursor = context.getContentResolver().query(fileUri, null, null, null, null);
            if (cursor != null) {
                // The name stays null when the cursor is empty or has no DISPLAY_NAME column. The
                // cursor is closed in both cases.
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (columnIndex > -1) {
                        fileName = cursor.getString(columnIndex); // 文件名称
                    }
                }
                cursor.close();
            }
        }
        return fileName;
    }

    // 比较中的项目
    public static class ComparatorProject implements Comparator<Project> {
        @Override
        public int compare(Project o1, Project o2) {
            // A null pinned value counts as unpinned. Projects with equal pinned state compare as
            // 0, so a stable sort keeps their existing order and only moves pinned ones first.
            if (Boolean.TRUE.equals(o1.getPinned()) == Boolean.TRUE.equals(o2.getPinned())) {
                return 0;
            }
            return Boolean.TRUE.equals(o1.getPinned()) ? -1 : 1;
        }
    }

    // 比较中的待办 按box字段 > sequence字段来排序
    public static class ComparatorTodoByBox implements Comparator<Todo> {
        @Override
        public int compare(Todo o1, Todo o2) {
            // This orders by box first and then by sequence, using Float.compare, so NaN and -0.0
            // are ordered consistently.
            int num = o1.getBox() - o2.getBox();
            if (num != 0){
                return num;
            }
            return Float.compare(o1.getSequence(), o2.getSequence());
        }
    }

    // 比较中的待办
    public static class ComparatorTodo implements Comparator<Todo> {
        @Override
        public int compare(Todo o1, Todo o2) {
            final boolean completed1 = o1.isCompleted();
            final boolean completed2 = o2.isCompleted();

            if (completed1 == completed2) {
                if (completed1 == true) {
                    return OffsetDateTime.parse(o2.getClosedAt()).toInstant()
                            .compareTo(OffsetDateTime.parse(o1.getClosedAt()).toInstant());
                } else {
                    if (TextUtils.isEmpty(o1.getDueAt()) && TextUtils.isEmpty(o2.getDueAt())) {
                        return 0;
                    } else if (!TextUtils.isEmpty(o1.getDueAt()) &&
                            (TextUtils.isEmpty(o2.getDueAt()) ||
                                    OffsetDateTime.parse(o1.getDueAt()).isBefore(OffsetDateTime.parse(o2.getDueAt())))) {
                        return -1;
                    } else {
                        // This branch is reached when o1 has no due date but o2 does, giving 1. It
                        // is also reached when both have due dates and o1 is not earlier: a later
                        // o1 gives 1 and an equal instant gives 0.
                        return TextUtils.isEmpty(o1.getDueAt()) || OffsetDateTime.parse(o1.getDueAt()).isAfter(OffsetDateTime.parse(o2.getDueAt())) ? 1 : 0;
                    }
                }
            }
            return completed1 ? 1 : -1;

        }
    }

    // 比较中的通知
    public static class ComparatorNotification implements Comparator<Notification> {
        @Override
        public int compare(Notification o1, Notification o2) {
            // Newest createdAt sorts first, because o2 is compared with o1.
            return Long.compare(ThreeTenTimeUtils.Companion.parseToLong(o2.getCreatedAt()),
                    ThreeTenTimeUtils.Companion.parseToLong(o1.getCreatedAt()));
        }
    }

}
