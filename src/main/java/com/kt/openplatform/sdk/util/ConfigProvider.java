/*
 * Looks up a key in the "openplatform-sdk" resource bundle on the classpath.
 */
package com.kt.openplatform.sdk.util;

import java.util.ResourceBundle;

public class ConfigProvider {
    public static String get(String key) {
        ResourceBundle bundle = ResourceBundle.getBundle("openplatform-sdk");
        return bundle.getString(key);
    }
}
