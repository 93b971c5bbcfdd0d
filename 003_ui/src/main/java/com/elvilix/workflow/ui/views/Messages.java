/*
 * Holds translatable strings for the workflow views. The static block has Eclipse NLS load the
 * messages bundle and assign each public static String field the value whose key matches that
 * field's name.
 */
package com.elvilix.workflow.ui.views;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.elvilix.workflow.ui.views.messages"; //$NON-NLS-1$
	public static String WorkflowMonitor_7;
	public static String WorkflowMonitor_COMPLETED_COLUMN;
	public static String WorkflowMonitor_PERCENT_COLUMN;
	public static String WorkflowMonitor_OWNER_COLUMN;
	public static String WorkflowMonitor_DESCRIPTION_COLUMN;
	public static String WorkflowMonitor_CONNECTION_ERROR_MESSAGE;
	public static String WorkflowMonitor_CONNECTION_ERROR_TITLE;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class is used only through its static fields.
	 */
	private Messages() {
	}
}
