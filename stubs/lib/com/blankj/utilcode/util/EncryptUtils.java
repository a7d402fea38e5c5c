// Stand-in for com.blankj.utilcode.util.EncryptUtils (AndroidUtilCode 1.x): MD5 of a file as hex.
package com.blankj.utilcode.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class EncryptUtils {
    private EncryptUtils() {
    }

    /** Upper-case hex MD5 of the file's bytes, or null when it cannot be read. */
    public static String encryptMD5File2String(File file) {
        if (file == null) return null;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02X", b & 0xff));
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
