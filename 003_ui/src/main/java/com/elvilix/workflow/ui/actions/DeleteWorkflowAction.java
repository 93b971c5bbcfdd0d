/*
 * Deletes selected workflows, including every workflow found under selected folders, and
 * optionally their logs and reports. doAction copies inputList into the inputs field and then has
 * GetAllChildren add nested TaskListWrapper entries, so inputs must be set before that recursion.
 * A workflow is deleted only when the user owns it or the server grants delete rights, and only
 * after confirmation. Then, if a reports manager is available, the user may also remove the
 * workflow's reports.
 */
package com.elvilix.workflow.ui.actions;

import com.elvilix.core.SessionManager;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.actions.AbstractInputActionDelegate;
import com.elvilix.reports.core.ReportsDataManager;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.WorkflowMessages;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Delete an existing workflow.
 */
public class DeleteWorkflowAction extends AbstractInputActionDelegate {
	
	public static final String ID = "com.elvilix.workflow.ui.actions.deleteWorkflow";
	/**
	 * Working list for one doAction run: the selection plus the workflows gathered by
	 * GetAllChildren.
	 */
	ArrayList<DataParent> inputs;
	
	public DeleteWorkflowAction()
	{
	}

	public DeleteWorkflowAction(TaskListWrapper input)
	{ 
		this.input = input; 
	}

	protected boolean validateInputType() 
	{
		if (input == null) {
			return false;
		}
		
		// Any DataParent qualifies except the two top-level folders, matched ignoring case, so
		// subfolders can be chosen to delete their contents.
		if( (input instanceof DataParent) && !(input.getName().equalsIgnoreCase("public workflows") || input.getName().equalsIgnoreCase("private workflows")))
			return true;
		
			return false;
	}

	protected void doAction() 
	{ 
		if(inputList == null)
			return;
		
		//For each input in inputList, get children if any
		inputs = new ArrayList<DataParent>(inputList);
		
		for(int i=0; i< inputList.size(); i++)
		{
			GetAllChildren(inputList.get(i));
		}
		
		// Folder entries stay in inputs but are skipped here; only TaskListWrapper entries are
		// deleted.
		for(int idx=0; idx < inputs.size(); idx++)
		{
			if(inputs.get(idx) instanceof TaskListWrapper)
			{
				input = inputs.get(idx);
			}
			else
				continue;
			
			TaskListWrapper tlWrapper = (TaskListWrapper) input;
			tlWrapper.retrieveKBSObject();

			// An EditCheckException from the ownership or security check skips this workflow
			// without any message.
			try {
				// delete only if the entity is writable
				if (tlWrapper.getOwner(false).equals(
						SessionManager.getSession().getUserName())
						|| (SessionManager.getSession().getOMServerInterface()
								.getDeleteSecurity(2, tlWrapper.getName()))) {
					
					
					if (!deleteConfirmation()) {
						continue;
					}
					try {
						UIUtils.closeOpenEditor(tlWrapper, false);
						WorkflowDataManager.getInstance().deleteTaskListWrapper(tlWrapper);
						tlWrapper.fireModelObjectChanged(tlWrapper, 4, null, null, null);
						
						// Check if any Logs are associated with this workflow
						// and prompt users to delete them.
						final String workflowName = tlWrapper.getName(true);
						// A null manager skips both the report check and the report prompt.
						final ReportsDataManager rdm = ReportsDataManager.getInstance();
						
						// Verify Reports Database connection
						if (rdm != null) {
							
							// Run hasReport() query
							IRunnableWithProgress logLoad = new IRunnableWithProgress()
							{
								@Override
					public void run(IProgressMonitor monitor)
								{
									monitor.beginTask(WorkflowMessages.WorkflowEditor_CHECK_FOR_LOGS, IProgressMonitor.UNKNOWN);
									try {
										rdm.hasReports(workflowName);
									} catch (DataException e) {
										// N/A
									}
									monitor.done();
								}
							};
							
							// Progress Monitor; run() blocks until the query has finished
							Shell shell = UIUtils.getActiveWorkbenchWindow().getShell();
							// Fork true runs the query off the UI thread, and false disables
							// cancelling. Failures inside are swallowed, and hasReports is called
							// again below on the calling thread, where a DataException reaches the
							// outer catch.
							ProgressMonitorDialog findLogs = new ProgressMonitorDialog(shell);
							try {
								findLogs.run(true, false, logLoad);
							} catch (InvocationTargetException e) {
								// Ignored
							} catch (InterruptedException e) {
								// Ignored
							}
							
							// Ask for delete confirmation or proceed
							if (rdm.hasReports(workflowName) && deleteLogsConfirmation()) {
								// Delete the associated reports
								ReportsDataManager.getInstance().deleteAllReportsWrappers(
										tlWrapper.getName());
							}
						}
					} catch (DataException de) {
						MessageDialog
						.openError(
								getWindow().getShell(),
								Messages.DELETE_ERROR_TITLE,
								de.getMessage());
					}
				}
			} catch (EditCheckException ex) {
			}
		}
	}
	
	/**
	 * Walks children depth first. A TaskListWrapper child is added unless inputs already contains
	 * it. Any other child is cast to DataParent and searched, and a null child array ends that
	 * branch.
	 */
	void GetAllChildren(DataParent dp)
	{
		Object [] children = dp.getChildren();
		
		if(children != null)
		{	
			for(int i=0; i < children.length; i++)
			{
				if(children[i] instanceof TaskListWrapper)
				{
					TaskListWrapper tlWrapper = (TaskListWrapper)children[i];
					
					if (!inputs.contains(tlWrapper))
						inputs.add(tlWrapper);
				}
				else
				{
					GetAllChildren((DataParent) children[i]);
				}
			}
		}
	}
	
	protected boolean deleteLogsConfirmation() {
		return MessageDialog
			.openQuestion(getWindow().getShell(), "Confirm Delete", "There are " +
					"Workflow logs and reports associated with this Workflow. Do you want " +
					"to delete these as well?");
	}
}
