// Stand-in for com.blankj.utilcode.util.LogUtils (AndroidUtilCode 1.x): android.util.Log under a
// global tag, switched by its Config.
package com.blankj.utilcode.util;

import android.util.Log;

public final class LogUtils {
    private static final Config CONFIG = new Config();

    private LogUtils() {
    }

    public static Config getConfig() {
        return CONFIG;
    }

    public static void d(Object... contents) {
        log(Log.DEBUG, contents);
    }

    public static void e(Object... contents) {
        log(Log.ERROR, contents);
    }

    private static void log(int priority, Object[] contents) {
        if (!CONFIG.logSwitch) return;
        StringBuilder sb = new StringBuilder();
        if (contents != null) {
            for (Object o : contents) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(o instanceof Throwable ? Log.getStackTraceString((Throwable) o) : String.valueOf(o));
            }
        } else {
            sb.append("null");
        }
        String msg = sb.toString();
        if (CONFIG.borderSwitch) {
            msg = "┌──────\n│ " + msg.replace("\n", "\n│ ") + "\n└──────";
        }
        // Writes one println with no caller head lines and no splitting of long text, unlike the
        // library.
        Log.println(priority, CONFIG.globalTag, msg);
    }

    public static final class Config {
        /**
         * When unset or blank, the tag here is "LogUtils", whereas the library uses the calling
         * class's name.
         */
        private String globalTag = "LogUtils";
        private boolean borderSwitch = true;
        private boolean logSwitch = true;

        public Config setGlobalTag(String tag) {
            globalTag = tag == null || tag.trim().isEmpty() ? "LogUtils" : tag;
            return this;
        }

        public Config setBorderSwitch(boolean on) {
            borderSwitch = on;
            return this;
        }

        public Config setLogSwitch(boolean on) {
            logSwitch = on;
            return this;
        }
    }
}
