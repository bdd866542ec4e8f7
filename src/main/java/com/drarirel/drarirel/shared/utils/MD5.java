/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters, using the platform default
 * charset for the bytes, or an empty string if MD5 is unavailable.
 */
package com.drarirel.drarirel.shared.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {


    public static final String generateHash(String str) {

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());


            byte byteData[] = md.digest();

            //convert the bytes to hex format
            StringBuilder sb = new StringBuilder();
            for (byte aByteData : byteData) {
                // Masking with 0xff turns a signed byte into 0 to 255, so -1 gives ff; the padding
                // turns 10 from a into 0a, keeping every byte two characters.
                String hex = Integer.toHexString(0xff & aByteData);
                while (hex.length() < 2) { //pad left
                    hex = "0" + hex;
                }
                sb.append(hex);
            }

            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }
}
