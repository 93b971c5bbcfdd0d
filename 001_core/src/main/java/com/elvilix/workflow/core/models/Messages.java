package com.elvilix.workflow.core.models;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.elvilix.workflow.ui"; //$NON-NLS-1$
	public static final String PROPERTIES_KEY = "%";
	private static ResourceBundle RESOURCE_BUNDLE;

	private Messages() {
	}

	/**
	 * @param bundle
	 *            Bundle The plugin bundle whose properties file is used
	 * @param key
	 *            String The key within the properties file
	 * @return String The value.
	 */
	public static String getText(Bundle bundle, String key) {
		if ((bundle != null) && (key != null)) {
			// The "%" prefix makes Eclipse look the key up in the bundle's plugin properties. A
			// null bundle or key gives an empty string.
			return Platform.getResourceString(bundle, PROPERTIES_KEY + key);
		}
		return "";
	}

	public static String getString(String key) {
		try {
			if (RESOURCE_BUNDLE == null) {
				RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
			}
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
