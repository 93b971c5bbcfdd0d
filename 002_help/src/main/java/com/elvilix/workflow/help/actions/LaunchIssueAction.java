/*
 * Action that, when run, opens a support dialog over the active workbench shell, taking its title
 * and message from the localized Messages strings.
 */
package com.elvilix.workflow.help.actions;

import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.actions.AbstractActionDelegate;
import com.elvilix.workflow.help.dialogs.OpenIssueDialog;

import org.eclipse.jface.viewers.StructuredViewer;

public class LaunchIssueAction extends AbstractActionDelegate
{
	public LaunchIssueAction()
	{
		super();
	}

	public LaunchIssueAction(StructuredViewer viewer)
	{
		super(viewer);
	}
	
	public void run()
	{
		// The three-argument constructor is used, so the support message, not the title, becomes
		// the dialog's link text.
		OpenIssueDialog issueDialog = new OpenIssueDialog(UIUtils.getActiveWorkbenchShell(), Messages.LaunchIssueAction_SUPPORT_TITLE, Messages.LaunchIssueAction_SUPPORT_MSG);
		issueDialog.open();
	}
}
