/*
 * Encrypts and decrypts strings with AES-GCM. Both directions build their cipher from the same key
 * text, and the IV travels inside the Base64 text, so decrypt needs only that text and the key.
 */
package cc.selvozo.linkaccount.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM under a key derived from the given text; the random IV leads the Base64 output.
 * Null and "" stay as they are.
 */
public class StringCipher {
    private static final int IV_LENGTH = 12;

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        // The AES-128 key is the first 16 bytes of the key text's SHA-256, so the same text yields
        // the same key on every call.
        byte[] secret = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    public static String encrypt(String plain, String key) {
        if (plain == null || plain.isEmpty()) return plain;
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call makes two encryptions of the same text differ.
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The output is the IV followed by the ciphertext and its 16-byte tag. For example, a
            // 5-byte text gives 21 sealed bytes, 33 bytes in all, and 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String text, String key) {
        if (text == null || text.isEmpty()) return text;
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            // The first 12 decoded bytes are the IV and the rest is ciphertext plus tag. A wrong
            // key or altered text fails the tag check and surfaces as IllegalStateException.
            return new String(cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH))
                    .doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
