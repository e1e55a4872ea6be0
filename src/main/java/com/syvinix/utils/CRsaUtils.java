/*
 * Provides RSA encryption and decryption with Base64 text, key pair generation, and parsing of
 * Base64-encoded keys. Two static fields, sTransform and sBase64Mode, configure every call, so
 * init should run before use so that both ends agree on the transform and the Base64 flags. All
 * cipher work goes through processData, which returns null on any failure; the public wrappers
 * pass that null on instead of throwing.
 */
package com.syvinix.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CRsaUtils {

    private CRsaUtils() {
        throw new UnsupportedOperationException("CRsaUtils cannot be initialized");
    }

    /**
     * OAEP with SHA-256 limits how much data one doFinal can take. For a 2048-bit key that is 256
     * - 2*32 - 2 = 190 bytes; longer input fails and yields null.
     */
    private static String sTransform = "RSA/ECB/OAEPWithSHA256AndMGF1Padding";
    /**
     * Defaults to 0, which is Base64.DEFAULT: padded output with line breaks. The same mode is
     * used to encode ciphertext and to decode ciphertext and key strings.
     */
    private static int sBase64Mode;

    /**
     * These settings change behaviour for every later call in the process, including key parsing.
     */
    public static void init(String transform, int base64Mode) {
        sTransform = transform;
        sBase64Mode = base64Mode;
    }

    public static String encryptDataByPublicKey(byte[] data, PublicKey publicKey) {
        byte[] encrypted = processData(data, publicKey, Cipher.ENCRYPT_MODE);
        // Null from processData stays null instead of being encoded.
        return encrypted == null ? null : Base64.encodeToString(encrypted, sBase64Mode);
    }

    public static String encryptDataByPrivateKey(byte[] data, PrivateKey privateKey) {
        byte[] encrypted = processData(data, privateKey, Cipher.ENCRYPT_MODE);
        return encrypted == null ? null : Base64.encodeToString(encrypted, sBase64Mode);
    }

    /**
     * @param data      密文字符串
     * @param publicKey 公钥
     */
    public static byte[] decryptDataByPublicKey(String data, PublicKey publicKey) {
        // Base64.decode runs before processData, so malformed Base64 throws
        // IllegalArgumentException to the caller rather than returning null.
        return processData(Base64.decode(data, sBase64Mode), publicKey, Cipher.DECRYPT_MODE);
    }

    public static String decryptedToStrByPublicKey(String data, PublicKey publicKey) {
        // new String uses the platform charset. If decryption fails, null is returned.
        byte[] decrypted = decryptDataByPublicKey(data, publicKey);
        return decrypted == null ? null : new String(decrypted);
    }

    public static String decryptedToStrByPublicKey(String data, PublicKey publicKey, String charset) {
        try {
            byte[] decrypted = decryptDataByPublicKey(data, publicKey);
            // Returns null either when decryption fails or when the charset name is unknown.
            return decrypted == null ? null : new String(decrypted, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param data    密文字符串
     * @param privatekey 私钥
     */
    public static byte[] decryptDataByPrivate(String data, PrivateKey privatekey) {
        return processData(Base64.decode(data, sBase64Mode), privatekey, Cipher.DECRYPT_MODE);
    }

    public static String decryptedToStrByPrivate(String data, PrivateKey privatekey) {
        byte[] decrypted = decryptDataByPrivate(data, privatekey);
        // new String uses the platform charset; null means decryption failed.
        return decrypted == null ? null : new String(decrypted);
    }

    public static String decryptedToStrByPrivate(String data, PrivateKey privatekey, String charset) {
        try {
            byte[] decrypted = decryptDataByPrivate(data, privatekey);
            return decrypted == null ? null : new String(decrypted, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * length is the modulus size in bits, such as 2048. Null is returned only when the RSA
     * algorithm is unavailable; an unsupported size makes initialize throw to the caller.
     */
    public static KeyPair generateRSAKeyPair(int length) {
        KeyPair kp = null;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(length);
            kp = kpg.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return kp;
    }

    private static byte[] processData(byte[] data, Key key, int modeCipher) {
        try {
            // A new Cipher is created on each call, so no Cipher instance is shared between calls
            // or threads. doFinal handles the whole input in one operation.
            Cipher cipher = Cipher.getInstance(sTransform);
            // 初始化
            cipher.init(modeCipher, key);

            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static PublicKey keyStrToPublicKey(String keyStr) {
        try {
            // Expects X.509 SubjectPublicKeyInfo DER. Malformed Base64 throws
            // IllegalArgumentException to the caller; well-formed bytes that are not a valid key
            // spec yield null.
            byte[] buffer = Base64.decode(keyStr, sBase64Mode);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            return keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static PrivateKey keyStrToPrivate(String keyStr) {
        // Expects PKCS#8 DER. The decode runs outside the try, so malformed Base64 reaches the
        // caller as IllegalArgumentException.
        byte[] buffer = Base64.decode(keyStr, sBase64Mode);
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(buffer);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(privateKeySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }
}
