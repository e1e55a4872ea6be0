/*
 * Computes MD5 digests as lowercase hex strings. getFileMD5 streams a file's contents in 1024-byte
 * chunks into the digest and formats it with bytesToHexString. getMD5Encode hashes a string's
 * bytes and formats the result inline the same way. File errors return null; a missing MD5
 * algorithm returns "" from getMD5Encode.
 */
package com.syvinix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CMD5Utils {

    private CMD5Utils() {
        throw new UnsupportedOperationException("CMD5Utils cannot be initialized");
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        // Null or empty input returns null, not "".
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0..255. For example, (byte)-1 becomes 255 and
            // prints as "ff"; without the mask, toHexString(-1) would give "ffffffff".
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Single-digit values are zero-padded, so 10 prints as "0a" and every byte takes two
            // characters: 32 characters for an MD5 digest.
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }

    public static String getFileMD5(File file) {
        // Directories and missing paths return null. The file itself must not be null.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream in;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Only the len bytes actually read are fed to the digest, so a short final chunk adds
            // no stale bytes from the buffer.
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bytesToHexString(digest.digest());
    }

    public static String getMD5Encode(String val) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        // getBytes() uses the platform default charset, so a non-ASCII string hashes differently
        // under different default charsets.
        byte[] mdByte = md5.digest(val.getBytes());
        StringBuffer sb = new StringBuffer();
        for (byte r : mdByte) {
            String num = Integer.toHexString(r & 0xFF);
            if (num.length() == 1) {
                sb.append("0");
            }
            sb.append(num);
        }
        return sb.toString();
    }
}
