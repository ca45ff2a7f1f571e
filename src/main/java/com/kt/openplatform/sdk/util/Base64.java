package com.kt.openplatform.sdk.util;

/**
 * Base64 인코딩 (표준 알파벳, 패딩 포함)
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
