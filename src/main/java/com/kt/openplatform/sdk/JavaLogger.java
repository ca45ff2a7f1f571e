/*
 * Writes log messages to the console: info to standard output, debug to standard output only when
 * the debug flag is set, and errors to standard error.
 */
package com.kt.openplatform.sdk;

import com.kt.openplatform.sdk.util.SdkLogger;

import java.io.Serializable;

/**
 * 기본 로거
 */
public class JavaLogger  implements SdkLogger,  Serializable {
	private static final long serialVersionUID = 1366627043422854108L;
	
	/** 디버그 여부 플래그 */
	private boolean isDebug = false;
	
	@Override
	public void info(Object msg) {
		System.out.println(msg);
	}

	@Override
	public void debug(Object msg) {
		// Prints nothing unless isDebug is true, and it starts as false.
		if(isDebug)System.out.println(msg);
	}

	@Override
	public void error(Object msg) {
		System.err.println(msg);
	}

	@Override
	public void error(Object msg, Throwable tw) {
		System.err.println(msg);
		// A null throwable logs only the message, with no stack trace.
		if(tw != null) {
			tw.printStackTrace(System.err);
		}
	}
	
}
