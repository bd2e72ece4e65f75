/*
 * Computes a file's MD5 by streaming the file through MessageDigest and formatting each digest
 * byte as two hex digits.
 */
package util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    /** The file's MD5 as 32 lower-case hex digits, or null when it cannot be read. */
    public static String getFileMd5(String path) {
        // A null path gives null before any file is opened.
        if (path == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads in 8192-byte chunks, so the file is never held whole in memory.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x applied to a negative byte gives its unsigned value, for example -1 becomes
                // "ff", so every byte adds exactly two digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            // A missing file, a read error or an unavailable algorithm all give null.
            return null;
        }
    }
}
