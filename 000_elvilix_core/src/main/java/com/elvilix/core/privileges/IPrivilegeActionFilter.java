package com.elvilix.core.privileges;

import org.eclipse.ui.IActionFilter;

/**
 * An object whose actions depend on the user's privileges on the server (see EnablementFactory.testAttribute).
 */
public interface IPrivilegeActionFilter extends IActionFilter {

	/**
	 * The server's security object type, e.g. 2 for a workflow.
	 */
	public int getObjectType();

	/**
	 * The label of this object in the server's security lists, e.g. "public|name".
	 */
	public String getSecurityLabel();
}
