// Stand-in for com.blankj.utilcode.util.FileUtils (AndroidUtilCode 1.x): file names and folders.
package com.blankj.utilcode.util;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    public static boolean createOrExistsDir(File dir) {
        return dir != null && (dir.exists() ? dir.isDirectory() : dir.mkdirs());
    }

    public static String getFileName(String filePath) {
        if (filePath == null) return null;
        int sep = filePath.lastIndexOf(File.separatorChar);
        return sep == -1 ? filePath : filePath.substring(sep + 1);
    }

    public static String getFileExtension(File file) {
        return file == null ? null : getFileExtension(file.getPath());
    }

    /** The text after the last dot of the name, "" when the name has none. */
    public static String getFileExtension(String filePath) {
        if (filePath == null) return null;
        String name = getFileName(filePath);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }
}
