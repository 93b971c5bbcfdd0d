/*
 * Validates property values and throws an EditCheckException of type 0 through
 * throwEditCheckException on the first failed check; a value that passes returns silently. The
 * checks are independent, so callers chain them to build the rule for one field.
 */
package com.elvilix.core.models;

import com.elvilix.core.exceptions.EditCheckException;

/**
 * Edit checks on property values; each one throws an EditCheckException naming the failed object and property.
 */
public class EditCheckUtils {

	private static final String INVALID_CHARS = "\\/:*?\"<>|"; //$NON-NLS-1$
	/**
	 * The same as INVALID_CHARS without the path separators, so folder values may hold
	 * subdirectories.
	 */
	private static final String INVALID_FOLDER_CHARS = ":*?\"<>|"; //$NON-NLS-1$
	/* longest log file name: <user>/<workflow>-<machine>-<14 digit date>.xml */
	private static final int MAX_LOG_LENGTH = 255;

	public static void isNullOrEmpty(Object obj, String property, String value) throws EditCheckException {
		// Whitespace-only values fail just like null or empty ones.
		if (value == null || value.trim().length() == 0)
			throwEditCheckException(obj, property, "The " + property + " cannot be empty."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static void containsInvalidChars(Object obj, String property, String value) throws EditCheckException {
		checkChars(obj, property, value, INVALID_CHARS);
	}

	public static void containsInvalidFolderChars(Object obj, String property, String value) throws EditCheckException {
		checkChars(obj, property, value, INVALID_FOLDER_CHARS);
	}

	public static void containsDoubleQuoteChars(Object obj, String property, String value) throws EditCheckException {
		checkChars(obj, property, value, "\""); //$NON-NLS-1$
	}

	/**
	 * A null value passes; the message names the whole set, not the character that was found.
	 */
	private static void checkChars(Object obj, String property, String value, String invalid) throws EditCheckException {
		if (value == null)
			return;
		for (int i = 0; i < invalid.length(); i++) {
			if (value.indexOf(invalid.charAt(i)) >= 0)
				throwEditCheckException(obj, property, "The " + property + " cannot contain any of the characters " //$NON-NLS-1$ //$NON-NLS-2$
						+ invalid + ".");
		}
	}

	public static void isFullPath(Object obj, String property, String value) throws EditCheckException {
		// Accepts "/x", "\\host\x", "C:\x" and "C:/x"; rejects relative forms such as "dir/x" or
		// "C:x".
		if (!(value.startsWith("/") || value.startsWith("\\") || value.matches("[a-zA-Z]:[\\\\/].*"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			throwEditCheckException(obj, property, "The " + property + " must be a full path."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static void isRootPath(Object obj, String property, String value) throws EditCheckException {
		// After trimming, only an optional drive and separators may remain: "C:\", "/", "C:" and
		// "" all fail, while "C:/tmp" passes.
		if (value.trim().matches("([a-zA-Z]:)?[\\\\/]*")) //$NON-NLS-1$
			throwEditCheckException(obj, property, "The " + property + " cannot be a root directory."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static void logLength(Object obj, String property, String name, String machine, String userID)
			throws EditCheckException {
		// 21 counts the fixed parts of the file name: "/", two "-", 14 date digits and ".xml".
		// E.g. user 10, name 200 and machine 30 give 261 > 255, so the check fails.
		if (userID.length() + name.length() + machine.length() + 21 > MAX_LOG_LENGTH)
			throwEditCheckException(obj, property, "The " + property + " is too long for the log file name of the Machine " //$NON-NLS-1$ //$NON-NLS-2$
					+ machine + ".");
	}

	public static void throwEditCheckException(Object obj, String property, String message) throws EditCheckException {
		throw new EditCheckException(obj, property, message);
	}

	public static void throwEditCheckException(Object obj, String property, String message, int type)
			throws EditCheckException {
		throw new EditCheckException(obj, property, message, type);
	}
}
