/*
 * Viewer filter that shows only the workflows the user has selected, along with their activities,
 * keeps data parents and hides machines. The selected names are stored as keys of the show map on
 * the WorkflowDataManager singleton, so every filter instance, and any other code that reads that
 * map, sees the same selection. The constructor and refresh load the names from
 * getMyWorkflows(false), setShowArray replaces and saves them, and select only reads them.
 */
package com.elvilix.workflow.ui.filters;

import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.models.DataParent;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.Activity;
import com.elvilix.workflow.core.models.MachineInfoWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class WorkflowGlobalFilter extends ViewerFilter {
	
	/**
	 * Taken at construction; refresh fetches the manager again before reloading.
	 */
	WorkflowDataManager wdm = WorkflowDataManager.getInstance();
	
	static WorkflowGlobalFilter wgf = null;
	
	/**
	 * Creates one shared instance on first call; the constructor is public, so other instances can
	 * still exist, and all of them share the same show map.
	 */
	public static WorkflowGlobalFilter getInstance(){
		
		if(wgf == null)
			wgf = new WorkflowGlobalFilter();
		
		return wgf;
		
	}
	
	public WorkflowGlobalFilter() {
		super();
		
		String[] wffilter = null;
		try {
			wffilter = wdm.getMyWorkflows(false);
		} catch (DataException e) {
			e.printStackTrace();
		}
		
		// If loading fails or returns no names, the map is emptied, so select then rejects every
		// activity and task list.
		if(wffilter == null || wffilter.length ==0){
			wdm.show.clear();
		} else {
			wdm.show.clear();
			for(int i=0; i<wffilter.length; i++){
				wdm.show.put(wffilter[i],"");
			}
		}
		
	}
	
	public void refresh(){
		wdm = WorkflowDataManager.getInstance();
		
		String[] wffilter = null;
		try {
			wffilter = wdm.getMyWorkflows(false);
		} catch (DataException e) {
			e.printStackTrace();
		}
		
		if(wffilter == null || wffilter.length ==0){
			wdm.show.clear();
		} else {
			wdm.show.clear();
			for(int i=0; i<wffilter.length; i++){
				wdm.show.put(wffilter[i],"");
			}
		}
		
	}
	
	/**
	 * Updates the map first so that filtering changes at once, then saves the list through
	 * setMyWorkflows; a failed save is only printed and the map keeps the new names.
	 */
	public void setShowArray(String[] wffilter){
		
		if(wffilter == null || wffilter.length ==0){
			wdm.show.clear();
		} else {
			wdm.show.clear();
			for(int i=0; i<wffilter.length; i++){
				wdm.show.put(wffilter[i],"");
			}
		}
		
		try {
			wdm.setMyWorkflows(wffilter);
		} catch (DataException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see ViewerFilter#select(Viewer, Object, Object)
	 */
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if(element instanceof Activity) {
			String workflow = ((Activity)element).getJob();
			// A job name may carry a suffix after "---"; only the part before the first "---" is
			// matched, e.g. "billing---7" is looked up as "billing".
			if(workflow.contains("---")){
				workflow = workflow.substring(0, workflow.indexOf("---"));
			}			
			return wdm.show.containsKey(workflow);
		} else if(element instanceof TaskListWrapper) {
			String workflow = ((TaskListWrapper)element).getName();			
			return wdm.show.containsKey(workflow);
		} else if(element instanceof MachineInfoWrapper) {
			// Machines are rejected here, before the DataParent branch, which would otherwise
			// accept them if they were data parents.
			return false;
		} else if(element instanceof DataParent) {
			((DataParent)element).getName();
			return true;
		} else {
			return false;
		}
	}
}
