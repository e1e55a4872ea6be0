/*
 * Unpacks a ustar archive. Each 512-byte header gives a name, size and type, and the entry's data
 * follows in 512-byte blocks. untar writes directories and regular files under destDir and skips
 * other entry types.
 */
package com.selrarel.speech_eval_sdk;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 解压tar包（ustar格式）
 */
public class TarUtil {

    /**
     * 把tar流中的目录与文件解压到destDir下
     */
    public static void untar(InputStream in, String destDir) throws IOException {
        DataInputStream tar = new DataInputStream(in);
        byte[] header = new byte[512];
        byte[] buffer = new byte[8192];
        try {
            while (true) {
                // readFully throws EOFException if the stream ends inside a header.
                tar.readFully(header);
                String name = field(header, 0, 100);
                // 两个全零块表示结束
                if (name.isEmpty()) {
                    return;
                }
                String prefix = field(header, 345, 155);
                if (!prefix.isEmpty()) {
                    name = prefix + "/" + name;
                }
                // The size is octal ASCII at offset 124, so "00000001750" parses to 1000.
                long size = Long.parseLong(field(header, 124, 12).trim(), 8);
                char type = (char) header[156];
                File target = new File(destDir, name);
                // Type '5' is a directory and '0' or a NUL byte is a regular file; links and other
                // types have their data read and discarded.
                if (type == '5') {
                    target.mkdirs();
                } else if (type == '0' || type == 0) {
                    // Parent directories are created because a file may arrive without a directory
                    // entry before it.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        copy(tar, out, size, buffer);
                    }
                } else {
                    copy(tar, null, size, buffer);
                }
                // 数据按512字节对齐
                long padding = (512 - size % 512) % 512;
                // For 1000 bytes of data, 1000 % 512 is 488, so 24 bytes of padding reach 1024; a
                // multiple of 512 gives 0.
                tar.skipBytes((int) padding);
            }
        } finally {
            // The caller's stream is closed here on both success and failure.
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out, long size, byte[] buffer) throws IOException {
        while (size > 0) {
            // Each read asks for at most the buffer length or what remains. End of stream before
            // size bytes means the archive is cut off.
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, size));
            if (read < 0) {
                throw new IOException("tar truncated");
            }
            if (out != null) {
                out.write(buffer, 0, read);
            }
            size -= read;
        }
    }

    private static String field(byte[] header, int offset, int length) {
        int end = offset;
        // A field ends at its first NUL or after length bytes, so a 100-byte name with no NUL is
        // taken whole.
        while (end < offset + length && header[end] != 0) {
            end++;
        }
        return new String(header, offset, end - offset, StandardCharsets.UTF_8);
    }
}
