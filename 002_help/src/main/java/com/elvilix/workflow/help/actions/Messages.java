/*
 * NLS accessor whose static block fills the public String fields from the bundle named by
 * BUNDLE_NAME, matching keys to field names.
 */
package com.elvilix.workflow.help.actions;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
	private static final String BUNDLE_NAME = "com.elvilix.workflow.help.actions.messages"; //$NON-NLS-1$
	
	public static String LaunchIssueAction_SUPPORT_TITLE;
	public static String LaunchIssueAction_SUPPORT_MSG;
	
	static
	{
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages()
	{
	}
}
