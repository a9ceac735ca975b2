/*
 * Provides AES-GCM encryption keyed by a string, and a hex SHA-256 digest used as a request
 * signature. The AES key is the SHA-256 of the key string, so any string gives a 256-bit key and
 * the same string always gives the same key. encrypt puts a random 12-byte IV in front of the
 * cipher text and Base64-encodes both, and decrypt splits them the same way. The IV length, tag
 * length and Base64 flags must therefore stay the same in both methods.
 */
package kingid.sdk.internal;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
    public static final String TRANSFORMATION = "AES/GCM/NoPadding";
    public static final int IV_LENGTH = 12;

    /**
     * AES with a key made from the key string; the answer is Base64 of the IV and the cipher text.
     */
    public static String encrypt(String key, String text) throws GeneralSecurityException {
        // A fresh random IV on every call, so encrypting the same text twice gives different
        // output.
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // 128 is the GCM tag length in bits; doFinal appends that 16-byte tag to the cipher text.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(128, iv));
        byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Layout is 12 IV bytes, then cipher text and tag; 5 bytes of text give 12 + 5 + 16 = 33
        // bytes before Base64.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
        System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String text) throws GeneralSecurityException {
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read from the first 12 bytes; a wrong key or altered data fails the tag check
        // with AEADBadTagException, which is a GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /**
     * @return the request signature: the SHA-256 digest of the text, in hex
     */
    public static String encrypt(String text) throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256(text)) {
            // Each byte becomes two lowercase hex digits, so the 32-byte digest always gives 64
            // characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        return new SecretKeySpec(sha256(key), "AES");
    }

    static byte[] sha256(String text) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }
}
