/*
 * Duplicates one selected Workflow for the Workflow Services editor. The task list is deep-copied,
 * given a numbered name that is free among its siblings, reassigned to the session user, and
 * opened unsaved in that editor.
 */
package com.elvilix.workflow.ui.actions;

import com.elvilix.core.SessionManager;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.actions.AbstractInputActionDelegate;
import com.elvilix.generated.TaskList;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.editors.WorkflowServicesEditor;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * @see AbstractInputActionDelegate
 */
public class DuplicateWorkflowServiceAction extends AbstractInputActionDelegate
{
	public static final String ID = "com.elvilix.workflow.action.duplicateWorkflowService";

	protected boolean validateInputType() 
	{
		if(input == null) {
			return false;
		} else if( input instanceof TaskListWrapper ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Duplicates the selected Workflow under a free name and opens the copy
	 * in the Workflow Services editor.
	 */
	protected void doAction() {
		// The cast matches validateInputType, which accepts only TaskListWrapper input.
		TaskListWrapper tlWrapper = (TaskListWrapper) input;
		tlWrapper.retrieveKBSObject();
		TaskList dupeTaskList = tlWrapper.getTaskList().deepCopy();
		try {
			String name = dupeTaskList.getName();
			DataParent dp = (DataParent) tlWrapper.getParent();
			boolean found = false;
			int k = 1;
			String newname = "";
			// Numbering starts at 1 and is always applied. For "Deploy" with a sibling "deploy 1",
			// the case-insensitive match rejects "Deploy 1" and picks "Deploy 2". Every sibling is
			// cast to TaskListWrapper here.
			do {
				found = false;
				newname = name + " " + k++;
				Object[] children = dp.getChildren();
				
				if( children != null ) {
					for( int i = 0; i < children.length; i++ ) {
						if( newname.compareToIgnoreCase(((TaskListWrapper) children[i]).getName()) == 0 ) {
							found = true;
						}
					}
				}
			} 
			while( found );
			
			dupeTaskList.setName(newname);
			dupeTaskList.setOwner(SessionManager.getSession().getUserName());
			TaskListWrapper dupeWrapper = WorkflowDataManager.getInstance().wrapTaskList(dupeTaskList);
			dupeWrapper.setDuplicate(true);
			dupeWrapper.setName(newname);
			IWorkbenchPage page = getWindow().getActivePage();
			page.openEditor(dupeWrapper, "com.elvilix.workflow.ui.WorkflowServicesEditor");
			// Assumes the just-opened editor is active. It is switched to its configuration page
			// and flagged as needing a save, because nothing here stores the copy.
			WorkflowServicesEditor wfe = (WorkflowServicesEditor) page.getActiveEditor();
			wfe.set2ConfigurationPage();
			wfe.forceSaveNeeded();
			
		} catch( DataException de ) {
			// Naming and wrapping errors get one error dialog, and editor failures get another.
			MessageDialog.openError(this.getWindow().getShell(), "Error",
					"Error duplicating Workflow:" + de.getMessage());
		} catch( PartInitException e ) {
			MessageDialog.openError( this.getWindow().getShell(), "Error",
					"Error opening editor:" + e.getMessage());
		}
	}
}
