package com.elvilix.workflow.ui.filters;

import com.elvilix.workflow.core.models.Activity;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This filter only lets activities of the given workflow through
 */
public class WorkflowMonitorFilter extends ViewerFilter {
	String workflowName;
	public WorkflowMonitorFilter(String name) {
		super();
		workflowName = name;
	}

	/**
	 * @see ViewerFilter#select(Viewer, Object, Object)
	 */
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Exact match only: job "build---3" does not pass a filter for "build". Anything that is
		// not an Activity is hidden.
		if(element instanceof Activity) {
			if(((Activity)element).getJob().equals(workflowName))
				return true;
			else
				return false;			
		}else
			return false;
	}
}
