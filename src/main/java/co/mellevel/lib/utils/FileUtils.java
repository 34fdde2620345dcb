/*
 * Moves whole strings between files or streams and memory, with the charset given by name. Every
 * stream a method opens is closed on every path. readStream does not close the stream it is given;
 * readString and HttpClient close theirs themselves.
 */
package co.mellevel.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static void writeString(File file, String content, String charset) throws IOException {
        // Replaces any existing content. A missing file is created, but its folder must already
        // exist.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes(charset));
        } finally {
            out.close();
        }
    }

    /**
     * Null when the file does not exist.
     */
    public static String readString(File file, String charset) throws IOException {
        if (!file.exists()) return null;
        InputStream in = new FileInputStream(file);
        try {
            return readStream(in, charset);
        } finally {
            in.close();
        }
    }

    public static String readStream(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads in 8 KB chunks until the end of the stream. The bytes are decoded only once at the
        // end, so a multi-byte character split across chunks still decodes whole.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // A charset name Java does not know throws UnsupportedEncodingException, which is an
        // IOException.
        return out.toString(charset);
    }
}
