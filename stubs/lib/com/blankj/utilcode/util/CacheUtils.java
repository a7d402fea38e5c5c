// Stand-in for com.blankj.utilcode.util.CacheUtils (AndroidUtilCode 1.x): a disk cache of strings in
// the app's cache folder, each entry with an optional lifetime in seconds.
package com.blankj.utilcode.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class CacheUtils {
    private static CacheUtils sDefault;
    private final File dir;

    private CacheUtils(File dir) {
        this.dir = dir;
    }

    public static synchronized CacheUtils getInstance() {
        if (sDefault == null) sDefault = new CacheUtils(new File(Utils.getApp().getCacheDir(), "cacheUtils"));
        return sDefault;
    }

    public void put(String key, String value) {
        put(key, value, -1);
    }

    /** Keeps the value for saveTime seconds (forever when saveTime is negative). */
    public synchronized void put(String key, String value, int saveTime) {
        if (key == null || value == null) return;
        long expiry = saveTime < 0 ? -1 : System.currentTimeMillis() + saveTime * 1000L;
        if (!FileUtils.createOrExistsDir(dir)) return;
        try {
            Files.write(file(key).toPath(), (expiry + "\n" + value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /** The stored value, or defaultValue when there is none or it has expired. */
    public synchronized String getString(String key, String defaultValue) {
        File f = file(key);
        if (!f.isFile()) return defaultValue;
        try {
            String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            int nl = s.indexOf('\n');
            long expiry = Long.parseLong(s.substring(0, nl));
            if (expiry >= 0 && System.currentTimeMillis() > expiry) {
                f.delete();
                return defaultValue;
            }
            return s.substring(nl + 1);
        } catch (IOException | RuntimeException e) {
            return defaultValue;
        }
    }

    public synchronized boolean remove(String key) {
        File f = file(key);
        return !f.exists() || f.delete();
    }

    public synchronized boolean clear() {
        File[] files = dir.listFiles();
        boolean ok = true;
        if (files != null) for (File f : files) ok &= f.delete();
        return ok;
    }

    private File file(String key) {
        return new File(dir, "cache_" + Integer.toHexString(key.hashCode()) + "_" + key.replaceAll("[^A-Za-z0-9._-]", "_"));
    }
}
