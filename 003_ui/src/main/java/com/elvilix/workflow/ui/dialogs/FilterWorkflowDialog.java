/*
 * Lets the user pick which workflows to show or hide. The current user's workflows start on the
 * "Show" side and every other workflow starts on the "Hide" side. On OK the two lists are read
 * back, and the shown names are pushed into the global workflow filter.
 */
package com.elvilix.workflow.ui.dialogs;

import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.dialogs.OMDialog;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.filters.WorkflowGlobalFilter;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.widgets.Shell;

public class FilterWorkflowDialog extends OMDialog {

	public static final String HIDE_LBL = "Hide";
	public static final String SHOW_LBL = "Show";
	public static final String NAME_LBL = "Workflows";

	private String[] HideWorkflow;
	private String[] ShowWorkflow;

	
	WorkflowGlobalFilter filter;
	
	public FilterWorkflowDialog(WorkflowGlobalFilter filter, Shell parentShell) {
		super(parentShell, "");
		super.set2ThreeCol();
		this.filter = filter;
		setTitle("Workflow Filter");
		setShowDataParentDescription(false);
		try {
			DataParent wfRoot = WorkflowDataManager.getInstance().getAllWorkflowsRoot(false, null);
				
			Object [] wfList = wfRoot.getChildren();
			WorkflowDataManager wdm = WorkflowDataManager.getInstance();
			String[] wffilter = wdm.getMyWorkflows(true);

			String[] leftinitialList;
			// A null or empty result from getMyWorkflows leaves the Show side empty, so every
			// workflow starts on the Hide side.
			if(wffilter == null || wffilter.length==0)
				leftinitialList = new String[0];
			else
				leftinitialList = wffilter;
			String[] rightinitialList;
			if (wfList!=null) {
				rightinitialList = new String[wfList.length];
				for (int i=0;i<wfList.length;i++) {
					rightinitialList[i] = ((TaskListWrapper)wfList[i]).getName();
				}
			} else {
				rightinitialList = new String[0];
			}
			ArrayList<String> work =new ArrayList<String>(Arrays.asList(rightinitialList));

			// Each shown name removes only its first match, so a name listed twice among all
			// workflows keeps one copy on the Hide side.
			for (int i=0;i<leftinitialList.length;i++){
				work.remove(leftinitialList[i]);
			}
		
			rightinitialList = new String[work.size()];
			work.toArray(rightinitialList);
			
			addSideBySideListWithArrow("Show", "Hide",leftinitialList, rightinitialList, 150, 200);
		} catch (DataException e) {
			// If loading the workflows fails, no lists are added and the error text becomes the
			// dialog description.
			setDescription(e.getMessage());
		}
			
	}

	public String[] getHideWorkflow() {
		return HideWorkflow;
	}

	public String[] getShowWorkflow() {
		return ShowWorkflow;
	}

	protected void setHideShow(){
		HideWorkflow = getRightList();
		ShowWorkflow =  getLeftList();
		// With no Show list, the filter keeps its previous show array.
		if(ShowWorkflow==null){
			return;
		}
		filter.setShowArray(ShowWorkflow);
	}
	
	@Override
	protected void okPressed() {
		super.okPressed();
		setHideShow();
	}
}
