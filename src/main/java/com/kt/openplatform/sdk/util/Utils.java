/*
 * Computes MD5 digests of strings, either as a raw string built from the digest bytes or as
 * lowercase hex. Both methods return null for null input or when MD5 is unavailable.
 */
package com.kt.openplatform.sdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    
    public static String getMD5String(String input) {
        
        if (input == null) return null;
        
        MessageDigest algorithm = null;
        try {
            algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            // getBytes() uses the platform default charset, so the same text can hash differently
            // on JVMs with different default encodings.
            algorithm.update(input.getBytes());
            byte[] msgDigit = algorithm.digest();
            return new String(msgDigit, 0, msgDigit.length);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        return null;
    }

    public static String getMD5HexString(String input) {

        if (input == null) return null;

        MessageDigest algorithm = null;

        try {
            algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(input.getBytes());

            StringBuffer hexSb = new StringBuffer();

            byte[] msgDigit = algorithm.digest();

            for (int i = 0; i < msgDigit.length; i++) {
                // The 0xFF mask turns a signed byte into 0–255, so -1 prints as "ff" and not as a
                // sign-extended value. %02x pads 10 to "0a", so the 16 digest bytes always give 32
                // characters.
                hexSb.append(String.format("%02x", 0xFF & msgDigit[i]));
            }

            return hexSb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

}
