/*
 * Dialog built on OMDialog that adds one link when constructed, using the description if one is
 * given and the title otherwise.
 */
package com.elvilix.workflow.help.dialogs;

import com.elvilix.core.ui.dialogs.OMDialog;

import org.eclipse.swt.widgets.Shell;

public class OpenIssueDialog extends OMDialog
{

	/**
	 * Without a description, the title doubles as the link text.
	 */
	public OpenIssueDialog(Shell parentShell, String title)
	{
		super(parentShell, title);
		addLink(title, false, 200);
	}
	
	public OpenIssueDialog(Shell parentShell, String title, String description)
	{
		super(parentShell, title);
		addLink(description, false, 200);
	}

	@Override
	protected void okPressed()
	{		
		super.okPressed();
	}
}
