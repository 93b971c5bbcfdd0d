/*
 * Binds the delete title, question and error title strings from the messages bundle into static
 * fields once, when the class loads.
 */
package com.elvilix.workflow.ui.actions;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.elvilix.workflow.ui.actions.messages"; //$NON-NLS-1$
	
	public static String DELETE_ERROR_TITLE;
	public static String DELETE_QUESTION;
	public static String DELETE_TITLE;
	
	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	
	private Messages() {}
}
