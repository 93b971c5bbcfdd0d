/*
 * Viewer filter for the workflow tree that keeps task lists and data parents and rejects
 * everything else. The branches run in order, so a TaskListWrapper is accepted first, and a
 * MachineInfoWrapper is rejected before the DataParent test could accept it. Null and unknown
 * types are rejected.
 */
package com.elvilix.workflow.ui.filters;

import com.elvilix.core.models.DataParent;
import com.elvilix.workflow.core.models.MachineInfoWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This filter lets workflows and data parents through, but no machines
 */
public class WorkflowFilter extends ViewerFilter {

	public WorkflowFilter() {
		super();
	}

	/**
	 * @see ViewerFilter#select(Viewer, Object, Object)
	 */
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if(element instanceof TaskListWrapper) {
			return true;
		}
		else if(element instanceof MachineInfoWrapper) {
			return false;
		}
		else if(element instanceof DataParent) {
			((DataParent)element).getName();
			return true;
		}
		else
			return false;
	}
}
