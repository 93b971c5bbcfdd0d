/*
 * Opens the Workflow editor on a selected TaskListWrapper, after making the Workflow perspective
 * current if the page shows another perspective or none. If the preference store has no default
 * output directory, the output-directory action is queued on the UI thread without blocking.
 */
package com.elvilix.workflow.ui.actions;

import com.elvilix.core.ui.actions.AbstractInputActionDelegate;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.Activator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * Simply opens the Workflow editor as a view for the selected input
 */
public class EditWorkflowAction extends AbstractInputActionDelegate implements IWorkflowConstants
{
	public static final String ID = "com.elvilix.workflow.action.editWorkflow";

	public EditWorkflowAction() 
	{
		super();
	}

	public EditWorkflowAction(StructuredViewer viewer) 
	{
		super(viewer);
	}

	/**
	 * Rejects null and anything that is not a TaskListWrapper.
	 */
	protected boolean validateInputType() 
	{
		if(input == null)
		{
			return false;
		}
		else if(input instanceof TaskListWrapper)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	protected void doAction()
	{
		// The prompt runs asynchronously, so it may appear after the editor has opened. The check
		// repeats on every run until the preference exists.
		if (!Activator.getInstance().getPreferenceStore().contains("default_out_dir")) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					SetOutputDirectoryAction setOutDir = new SetOutputDirectoryAction();
					setOutDir.run();
				}
			});
		}
		
		TaskListWrapper tlWrapper = (TaskListWrapper)input;
		
		IWorkbenchPage page = this.getWindow().getActivePage();
		
		try
		{
			// Switch to the proper perspective if needed
			IPerspectiveDescriptor perspective = page.getPerspective();
			// Switches when no perspective is open or when its id differs from the Workflow
			// perspective's id.
			if(perspective == null || (perspective != null && !perspective.getId().equals("com.elvilix.workflow.ui.WorkflowPerspective")))
			{
				IPerspectiveRegistry reg = this.getWindow().getWorkbench().getPerspectiveRegistry();
				
				page.setPerspective(reg.findPerspectiveWithId("com.elvilix.workflow.ui.WorkflowPerspective"));				
			}
			
			page.openEditor(tlWrapper, "com.elvilix.workflow.ui.WorkflowEditor");
		}
		catch( PartInitException e )
		{
			// An editor that fails to open is reported in an error dialog and not thrown further.
			MessageDialog.openError(this.getWindow().getShell(), "Error",
				"Error opening editor:" + e.getMessage());
		}
	}
	
	/**
	 * Allows a caller to set the TaskListWrapper directly.
	 */
	public void setInput(TaskListWrapper input)
	{
		this.input = input;		
	}
}
