/*
 * Deletes selected deploy services one at a time, refusing any that a workflow still uses. For
 * each TaskListWrapper in inputList, it asks the report server which workflows reference the
 * service. If that list is non-empty, it warns and skips the service. Otherwise it confirms,
 * closes any open editor, deletes through the data manager and fires a change event. The inherited
 * input field is reassigned to each item in turn.
 */
package com.elvilix.workflow.ui.actions;

import com.elvilix.core.SessionManager;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.actions.AbstractInputActionDelegate;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.TaskListWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;

import org.eclipse.jface.dialogs.MessageDialog;

public class DeleteDeployAction extends AbstractInputActionDelegate 
{
	public static final String ID = "com.elvilix.workflow.ui.actions.deleteDeploy";
	
	public DeleteDeployAction()
	{
	}

	public DeleteDeployAction(TaskListWrapper input)
	{ 
		this.input = input; 
	}

	protected boolean validateInputType() 
	{
		if (input == null) {
			return false;
		}
		if (input instanceof TaskListWrapper) {
			return true;
		}
			return false;
	}

	protected void doAction() 
	{
		// Without a selection list nothing happens; items that are not TaskListWrapper are
		// skipped.
		if(inputList == null)
			return;
		
		ArrayList<DataParent> inputs = inputList;
				
		for(int i=0; i< inputs.size(); i++)
		{
			if(inputs.get(i) instanceof TaskListWrapper)
			{
				input = inputs.get(i);
			}
			else
				continue;
			
			TaskListWrapper tlWrapper = (TaskListWrapper) input;
			
			// first make sure the deploy service isn't used by any workflow
			Vector<String> wfnames = new Vector<String>();
			// The service name is URL-encoded as UTF-8 into the wfs2wf query. Each trimmed,
			// non-blank response line counts as one workflow using the service.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(SessionManager.getSession().getHtmlServer()
					+"/reports/wfs2wf.jsp?wfs="+URLEncoder.encode(input.getName(), "UTF-8")).openStream()))) {
		        String line = "";
				while ((line = in.readLine()) != null){
					line = line.trim();
					if(line.length() > 0){
						wfnames.add(line);
					}
				}	
			}
			catch(Exception e){
				// Any failure building the URL or reading the response shows the message and moves
				// on without deleting.
				MessageDialog.openError(getWindow().getShell(), Messages.DELETE_ERROR_TITLE, e.getMessage());
				continue;
			}
			
			String msg = "The following Workflows are using " + input.getName().replaceAll("deploy services/", "") + ", please remove it in order to perform this delete:\n\n";
			// At most seven names are listed: at j = 6 the seventh name is appended, then the more
			// marker, and the loop stops.
			for(int j=0; j<wfnames.size(); j++)
			{
				msg += wfnames.get(j) + "\n";
				if(j > 5)
				{
					msg += "more....\n";
					break;
				}
			}
			if(wfnames.size() > 0)
			{
				MessageDialog.openWarning(getWindow().getShell(), "Deploy Service In Use", msg);
			}
			else
			{
				//This deploy service is not used, proceed with delete after confirm
				if (!deleteConfirmation())
				{
				  continue;
				}
			
				try {
					UIUtils.closeOpenEditor(tlWrapper, false);
					WorkflowDataManager.getInstance().deleteTaskListWrapper(tlWrapper);
					// The event is fired only after the data manager delete returns without a
					// DataException.
					tlWrapper.fireModelObjectChanged(tlWrapper, 4, null, null, null);
				} catch (DataException de) {
					MessageDialog
					.openError(
							getWindow().getShell(),
							Messages.DELETE_ERROR_TITLE,
							de.getMessage());
				}
			}
		}
	}
}
