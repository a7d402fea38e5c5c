// Stand-in for com.blankj.utilcode.util.FileIOUtils (AndroidUtilCode 1.x): stream to file.
package com.blankj.utilcode.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileIOUtils {
    private FileIOUtils() {
    }

    /** Copies the stream into the file (appending or replacing), closes the stream; false on failure. */
    public static boolean writeFileFromIS(File file, InputStream is, boolean append) {
        if (file == null || is == null) return false;
        try (InputStream in = is) {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !FileUtils.createOrExistsDir(parent)) return false;
            try (OutputStream out = new FileOutputStream(file, append)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
