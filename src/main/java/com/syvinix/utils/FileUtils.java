/*
 * Writes text as UTF-8 to a path, and copies one file to another in 8 KB chunks.
 * Try-with-resources closes every stream it opened, and an IOException prints its trace.
 */
package com.syvinix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File writes and copies that report failure as false (streams only: java.nio.file needs API 26).
 */
public class FileUtils {

    public static boolean writeFile(String path, String content) {
        // FileOutputStream replaces any existing file, and a missing parent folder makes it throw,
        // which gives false.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copySdcardFile(String from, String to) {
        try (InputStream in = new FileInputStream(new File(from)); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 only at the end of the stream, and only len bytes are written, so a
            // short last read copies no stale bytes.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
