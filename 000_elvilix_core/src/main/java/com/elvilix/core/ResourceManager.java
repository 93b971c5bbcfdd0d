package com.elvilix.core;

import org.osgi.framework.Bundle;

/**
 * Gives the texts of a plug-in's plugin.properties.
 */
public class ResourceManager {

	public ResourceManager(ClientLogManager clientLogManager) {
	}

	/**
	 * The text under key in the given bundle's plugin.properties, so each plug-in passes its own
	 * bundle.
	 */
	public String getText(Bundle bundle, String key) {
		return Utils.getPluginPropertiesString(bundle, key);
	}
}
