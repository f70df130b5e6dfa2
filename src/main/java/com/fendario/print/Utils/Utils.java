package com.fendario.print.Utils;

import com.fendario.print.exception.DsNullPointerException;

/**
 * Static helpers for argument checks.
 */
public class Utils {
	private static final String TAG = "Utils";

	/**
	 * Ensures that an object reference passed as a parameter to the calling
	 * method is not null.
	 *
	 * @param object
	 *            an object reference
	 * @param msg
	 *            the exception message to use if the check fails
	 * @throws DsNullPointerException
	 *             if {@code object} is null
	 */
	public static void checkNotNull(Object object, String msg) {
		// Only null is rejected. Empty strings and other values pass unchanged, and msg may itself
		// be null.
		if (object == null) {
			throw new DsNullPointerException(msg);
		}
	}
}
