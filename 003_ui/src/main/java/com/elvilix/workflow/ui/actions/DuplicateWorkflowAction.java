/*
 * Duplicates Workflows in one of two ways, depending on the selection. A single TaskListWrapper is
 * deep-copied under a free numbered name and opened in the Workflow editor without being saved. A
 * folder has every Workflow beneath it copied into a new folder path, which the user confirms in
 * WorkflowFolderDialog, and each copy is saved. During a folder copy, WorkflowNames is shared by
 * doAction and CopyChildren: it is seeded from the session's stored names, grows with each saved
 * copy, and is written back once the walk ends.
 */
package com.elvilix.workflow.ui.actions;

import com.elvilix.core.SessionManager;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.actions.AbstractInputActionDelegate;
import com.elvilix.generated.TaskList;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.CIWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.dialogs.WorkflowFolderDialog;
import com.elvilix.workflow.ui.editors.WorkflowEditor;
import com.elvilix.workflow.ui.filters.WorkflowGlobalFilter;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * @see AbstractInputActionDelegate
 */
public class DuplicateWorkflowAction extends AbstractInputActionDelegate
{
	public static final String ID = "com.elvilix.workflow.action.duplicateWorkflow";
	
	/**
	 * Rebuilt on each folder copy. CopyChildren appends to it, so it must exist before the walk
	 * starts.
	 */
	ArrayList<String> WorkflowNames;

	/**
	 * Accepts any DataParent except the two top-level folders, whose names are compared ignoring
	 * case. Null and other types are rejected.
	 */
	protected boolean validateInputType() 
	{
		if(input == null) {
			return false;
		} else if( input instanceof DataParent ) {
			if( !input.getName().equalsIgnoreCase("public workflows") && !input.getName().equalsIgnoreCase("private workflows")
					 ) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Duplicates the selected Workflow and opens it in the editor, or copies
	 * all Workflows of the selected folder to a new folder path.
	 */
	protected void doAction() {
		// A single Workflow is duplicated here. Any other accepted input is handled as a folder in
		// the else branch.
		if( input instanceof TaskListWrapper ) {
			TaskListWrapper tlWrapper = (TaskListWrapper) input;
			tlWrapper.retrieveKBSObject();
			TaskList dupeTaskList = tlWrapper.getTaskList().deepCopy();
			try {
				String name = dupeTaskList.getName();
				DataParent dp = (DataParent) tlWrapper.getParent();
				boolean found = false;
				int k = 1;
				String newname = "";
				// A number is always appended, starting at 1, and raised until no sibling matches
				// ignoring case. For "Build" with siblings "Build 1" and "build 2", both are
				// rejected and "Build 3" is used.
				do {
					found = false;
					newname = name + " " + k++;
					Object[] children = dp.getChildren();
					
					if( children != null ) {
						for( int i = 0; i < children.length; i++ ) {
							if( newname.compareToIgnoreCase(((DataParent) children[i]).getName()) == 0 ) {
								found = true;
							}
						}
					}
				} 
				while( found );
				
				dupeTaskList.setName(newname);
				// The copy is owned by the current session user. This branch makes no save call,
				// so the copy exists only in the editor.
				dupeTaskList.setOwner(SessionManager.getSession().getUserName());
				TaskListWrapper dupeWrapper = WorkflowDataManager.getInstance().wrapTaskList(dupeTaskList);
				dupeWrapper.setDuplicate(true);
				dupeWrapper.setName(newname);
				IWorkbenchPage page = getWindow().getActivePage();
				page.openEditor(dupeWrapper, "com.elvilix.workflow.ui.WorkflowEditor");
				// Assumes the editor just opened is the active one, then moves it to its
				// configuration page and flags it as needing a save.
				WorkflowEditor wfe = (WorkflowEditor) page.getActiveEditor();
				wfe.set2ConfigurationPage();
				wfe.forceSaveNeeded();
				
				
			} catch( DataException de ) {
				MessageDialog.openError(this.getWindow().getShell(), "Error",
						"Error duplicating Workflow:" + de.getMessage());
			} catch( PartInitException e ) {
				MessageDialog.openError( this.getWindow().getShell(), "Error",
						"Error opening editor:" + e.getMessage());
			}
		} else {
			// For a parent path such as /root/Public Workflows/A/B, stripping the header leaves
			// /A/B. Any path without "Private Workflows" is handled as public.
			String newPath = input.getParentPath();
			String header;
			if( newPath.contains("Private Workflows")) {
				header = "/root/Private Workflows";
				newPath = newPath.substring(header.length());
			} else {
				header = "/root/Public Workflows";
				newPath = newPath.substring(header.length());
			}
			// Splitting /A/B gives "", "A", "B". The last segment becomes "Copy of B", and join
			// yields /A/Copy of B as the dialog's default.
			String[] parts = newPath.split("\\/");
			String myDir = "Copy of " + parts[parts.length-1];
		    parts[parts.length-1] = myDir;
		    newPath = join(parts, "/");
			WorkflowFolderDialog wfd = new WorkflowFolderDialog( UIUtils.getActiveWorkbenchShell(),
					"Workflow Folder", "Enter in the new Workflow Folder path", newPath);
			if( wfd.open() == Window.OK ) {	
				newPath = wfd.getFolderPath();
				// The leading slash is dropped so a path such as A/Copy of B can be prefixed
				// straight onto stripped Workflow names. Cancelling the dialog copies nothing.
				if (newPath.startsWith("/")) {
					newPath = newPath.substring(1);
				}
				
				
				// This header includes the trailing slash, so /root/Public Workflows/A/B yields
				// A/B, the prefix CopyChildren strips from each name.
				myDir = input.getParentPath();
				if( myDir.contains("Private Workflows")) {
					header = "/root/Private Workflows/";
					myDir = myDir.substring(header.length());
				} else {
					header = "/root/Public Workflows/";
					myDir = myDir.substring(header.length());
				}
				
				WorkflowNames = new ArrayList <String>();
				try {
					String oldnames[] = SessionManager.getSession().getDataManager().getMyWorkflows(false);
					if( oldnames != null ) {
						for( int i = 0; i < (oldnames.length); i++ ) {
							WorkflowNames.add(oldnames[i]);
						}
					}
					// Copies are saved one by one inside CopyChildren. The merged name list is
					// stored, and the filter refreshed, only after the whole walk returns.
					CopyChildren(input, myDir, newPath);
					oldnames = new String[WorkflowNames.size()];
					WorkflowNames.toArray(oldnames);
					SessionManager.getSession().getDataManager().setMyWorkflows(oldnames);
					WorkflowGlobalFilter.getInstance().refresh();
				} catch (DataException e) {
					MessageDialog.openError(this.getWindow().getShell(), "Error",
							"Error duplicating Workflow:" + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Copies every TaskListWrapper under dp. Any other child is cast to DataParent and descended
	 * into with the same two paths.
	 */
	void CopyChildren( DataParent dp, String parentPath, String newPath ) {
		Object[] children = dp.getChildren();
		if( children != null ) {
			for (int i = 0; i< children.length; i++ ) {
				if( children[i] instanceof TaskListWrapper ) {
					TaskListWrapper tlWrapper = (TaskListWrapper) children[i];
					tlWrapper.retrieveKBSObject();
					
					String work = tlWrapper.getName();
					// Assumes each name starts with parentPath. With parentPath A/B and newPath
					// A/Copy of B, the name A/B/flow becomes A/Copy of B/flow.
					work = work.substring(parentPath.length());
					work = newPath + work;
					
					TaskList dupeTaskList = tlWrapper.getTaskList().deepCopy();
						
					dupeTaskList.setName(work);
					TaskListWrapper dupeWrapper;
					try {
						// The copy is saved before it is wrapped. Its schedule and
						// continuous-integration settings are saved afterwards, and only when
						// present.
						SessionManager.getSession().getDataManager().saveTaskList(dupeTaskList, "", dupeTaskList.getPublicBuild()); 
						dupeWrapper = WorkflowDataManager.getInstance().wrapTaskList(dupeTaskList);
						dupeWrapper.setName(work);
						this.WorkflowNames.add(work);
						TaskList tl = dupeWrapper.getTaskList();
						if( dupeWrapper.getSchedule(false) != null ) {
							SessionManager.getSession().getDataManager().saveSchedule(dupeWrapper.getSchedule(false), 0);
						}
						if( dupeWrapper.getCIWrapper() != null ) {
							if (dupeWrapper.getCIWrapper().getCI() != null) {
								CIWrapper ciw = dupeWrapper.getCIWrapper();
								SessionManager.getSession().getDataManager().saveContinuousIntegration(ciw.getCI(), 
										tl.getName(), ciw.getMachine(false), tl.getOwner(), tl.getPublicBuild());
							}
						}		
						
						
					} catch (DataException de) {
						// The error is reported for this Workflow only, and the loop goes on to
						// the next child. If saveTaskList itself failed, the name was never added
						// to WorkflowNames.
						MessageDialog.openError(this.getWindow().getShell(), "Error",
								"Error duplicating Workflow:" + de.getMessage());
					}
					
				} else {
					CopyChildren((DataParent)children[i], parentPath, newPath);
				}
			}
		}
	}
	
	/**
	 * Puts delim between elements: {"", "A", "Copy of B"} with "/" gives /A/Copy of B. An empty
	 * array gives an empty string.
	 */
	public static String join(String strings[], String delim) {
        if (strings.length == 0) {
            return "";
        }
        int ii = 0;
        StringBuilder joined = new StringBuilder();
        for (ii = 0;ii < strings.length -1; ii++) {
            joined.append(strings[ii] + delim);
        }
        joined.append(strings[ii]);
        return joined.toString();
    }

}
