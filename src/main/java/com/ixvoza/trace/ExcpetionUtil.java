package com.ixvoza.trace;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ExcpetionUtil {

	/**
	 * The throwable's stack trace as text, for span annotations.
	 */
	public static String exception(Throwable throwable) {
		return ExceptionUtils.getStackTrace(throwable);
	}
}
