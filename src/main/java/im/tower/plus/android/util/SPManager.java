package im.tower.plus.android.util;

import com.blankj.utilcode.util.SPUtils;

public class SPManager {
    private static final String CONFIG_HOST_TYPE = "config_host_type";

    public static final String CONFIG_IS_TIPS_DONWLOAD = "config_is_tips_download";
    public static final String CONFIG_QS_HELP = "config_qs_help";
    public static final String CONFIG_QS_NOTIFICATION = "config_qs_notification";
    public static final String CONFIG_QS_TEAM = "config_qs_team";
    public static final String CONFIG_QS_ADD_PROJECT = "config_qs_add_project";

    public static void putBooleanConfig(String key, Boolean b) {
        SPUtils config = SPUtils.getInstance("Config");
        config.put(key, b);
    }

    public static boolean getBooleanConfig(String key) {
        SPUtils config = SPUtils.getInstance("Config");
        return config.getBoolean(key);
    }

    public static void putHostType(int hostType){
        SPUtils config = SPUtils.getInstance("Config");
        config.put(SPManager.CONFIG_HOST_TYPE, hostType);
    }

    public static int getHostType() {
        SPUtils config = SPUtils.getInstance("Config");
        return config.getInt(SPManager.CONFIG_HOST_TYPE);
    }

    /**
     * Only ever writes true; getIsQS reads the same Config file, so it matches getBooleanConfig
     * for that key.
     */
    public static void putIsQS(String key) {
        SPUtils config = SPUtils.getInstance("Config");
        config.put(key, true);
    }

    public static boolean getIsQS(String key) {
        SPUtils config = SPUtils.getInstance("Config");
        return config.getBoolean(key);
    }

    public static String getCommentCache(String todoId) {
        SPUtils config = SPUtils.getInstance("Comment");
        return config.getString(todoId);
    }

    public static void putCommentCache(String todoId, String content) {
        SPUtils config = SPUtils.getInstance("Comment");
        config.put(todoId, content);
    }

    /**
     * Clears every draft in the Comment file at once; Config is untouched.
     */
    public static void cleanCommentCache() {
        SPUtils config = SPUtils.getInstance("Comment");
        config.clear();
    }
}
