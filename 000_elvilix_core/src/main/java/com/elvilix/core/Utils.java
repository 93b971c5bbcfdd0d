package com.elvilix.core;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class Utils {

	private static final String ENCRYPTED_PREFIX = "{enc}"; //$NON-NLS-1$

	public static void subTask(IProgressMonitor monitor, String text) {
		if (monitor != null)
			monitor.subTask(text);
	}

	public static void worked(IProgressMonitor monitor, int work) {
		if (monitor != null)
			monitor.worked(work);
	}

	public static String replaceRestrictedURLChar(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Password fields of type 128 are stored as the marker prefix followed by the Base64 of the password.
	 */
	public static String encrypt(String plain) {
		return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
	}

	public static boolean alreadyEncryptedPassword(String value) {
		return value.startsWith(ENCRYPTED_PREFIX);
	}

	/**
	 * Returns the value of key in the bundle's plugin.properties (through its localization), or null when absent.
	 */
	public static String getPluginPropertiesString(Bundle bundle, String key) {
		ResourceBundle resources = Platform.getResourceBundle(bundle);
		if (resources == null)
			return null;
		try {
			return resources.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost"; //$NON-NLS-1$
		}
	}
}
