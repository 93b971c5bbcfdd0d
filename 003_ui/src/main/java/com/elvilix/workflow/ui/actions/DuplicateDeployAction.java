package com.elvilix.workflow.ui.actions;

import com.elvilix.core.SessionManager;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.actions.AbstractInputActionDelegate;
import com.elvilix.generated.TaskList;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.editors.DeployEditor;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * Duplicate an existing deploy service and open the duplicate in the editor.
 */
public class DuplicateDeployAction extends AbstractInputActionDelegate {
	public static final String ID = "com.elvilix.workflow.action.duplicateDeploy";

	protected boolean validateInputType() {
		if (input == null) {
			return false;
		}
		if (input instanceof TaskListWrapper) {
			return true;
		}
			return false;
	}
	
	/**
	 * Nothing is stored here. The copy opens in the editor marked as a duplicate and forced dirty,
	 * so the user has to save it.
	 */
	protected void doAction() {
		TaskListWrapper tlWrapper = (TaskListWrapper) input;
		
		// Works on a deepCopy of the task list, not on the original.
		TaskList dupeTaskList = tlWrapper.getTaskList().deepCopy();

		try {

			String name = dupeTaskList.getName();
			
			//To set the Default Name.
			DataParent dp = (DataParent) tlWrapper.getParent();
			boolean found = false;
			int k = 1;
			String newname = "";
			// Picks the first free "name k" starting at k = 1, comparing against every sibling
			// ignoring case. With siblings "Build 1" and "build 2", a copy of "Build" becomes
			// "Build 3". Every sibling is cast to TaskListWrapper.
			do 
			{
				found = false;
				newname = name + " " + k;
				k++;
				
				 // Get the children of a particular parent
		        Object[] children = dp.getChildren();
		        
		        if(children != null)
		        {
		        	for (int i=0; i<children.length; i++)
		            {
		                //To check if the name already exists.
		                //If it does, try again with the next number
		                if(newname.compareToIgnoreCase(((TaskListWrapper)children[i]).getName()) == 0)
		                    found = true;
		            }
		        }
			} while(found);
			
			dupeTaskList.setName(newname);
			// The copy belongs to the current user whoever owned the source.
			dupeTaskList.setOwner(SessionManager.getSession().getUserName());
			
			TaskListWrapper dupeWrapper = WorkflowDataManager.getInstance().wrapTaskList(dupeTaskList);
			dupeWrapper.setDuplicate(true);
			dupeWrapper.setName(newname);
			
			// open the duplicate
			IWorkbenchPage page = getWindow().getActivePage();
			page.openEditor(dupeWrapper, "com.elvilix.workflow.ui.DeployEditor");
			// show the configuration page and mark the editor dirty
			DeployEditor wfe = (DeployEditor) page.getActiveEditor();
			wfe.set2ConfigurationPage();
			wfe.forceSaveNeeded();
			
		} catch (DataException de) {
			MessageDialog
				.openError(
						getWindow().getShell(),
						"Error",
						"Error duplicating Workflow:" + de.getMessage());
		} catch (PartInitException e) {
			MessageDialog.openError(getWindow().getShell(), "Error",
					"Error opening editor:" + e.getMessage());
		}
	}
}
