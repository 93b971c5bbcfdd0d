package com.elvilix.core.ui;

public final class StringUtil {

	public static boolean isInteger(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Puts count zeros in front of s.
	 */
	public static String zeroFill(String s, int count) {
		return "0".repeat(count) + s; //$NON-NLS-1$
	}
}
