/*
 * Logging contract with info, debug and error levels; one error overload takes a Throwable.
 */
package com.kt.openplatform.sdk.util;

public interface SdkLogger {

    void info(Object message);

    void debug(Object message);

    void error(Object message);

    void error(Object message, Throwable throwable);
}
