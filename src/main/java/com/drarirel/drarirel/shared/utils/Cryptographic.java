package com.drarirel.drarirel.shared.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding over UTF-8 text. encrypt draws a random IV for each value and gives
 * "Base64(IV):Base64(cipher text)" (no line breaks), which decrypt turns back into the original
 * string with the same key. Text without an IV of its own, as saved before, is read with the given
 * IV (see CryptoConf).
 */
public final class Cryptographic {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final char IV_SEPARATOR = ':';

    /**
     * The given IV is not used: each value gets its own random one, saved in front of it.
     */
    public static final String encrypt(String plainText, String key, String iv) {
        try {
            byte[] ivBytes = new byte[16];
            new SecureRandom().nextBytes(ivBytes);
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key, ivBytes);
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(ivBytes, Base64.NO_WRAP) + IV_SEPARATOR
                    + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the text is not valid Base64 or does not decrypt with this key and its IV.
     */
    public static final String decrypt(String encryptedText, String key, String iv) {
        try {
            int separator = encryptedText.indexOf(IV_SEPARATOR);
            byte[] ivBytes = separator < 0 ? iv.getBytes(StandardCharsets.UTF_8)
                    : Base64.decode(encryptedText.substring(0, separator), Base64.NO_WRAP);
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key, ivBytes);
            byte[] decrypted = cipher.doFinal(Base64.decode(encryptedText.substring(separator + 1), Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static final Cipher getCipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, keySpec, ivSpec);
        return cipher;
    }
}
