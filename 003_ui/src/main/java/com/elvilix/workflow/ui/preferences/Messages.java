/*
 * Localized strings for the preference page; when the class loads, NLS fills each public static
 * String from the messages bundle by matching each key to a field name.
 */
package com.elvilix.workflow.ui.preferences;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS{
	private static final String BUNDLE_NAME = "com.elvilix.workflow.ui.preferences.messages"; //$NON-NLS-1$
	
	public static String DEFAULT_DIR_MESSAGE;
	public static String LOAD_WF_MESSAGE;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	
	private Messages() {}
}
