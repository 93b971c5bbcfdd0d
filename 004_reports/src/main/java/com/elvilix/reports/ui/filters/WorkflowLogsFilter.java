/*
 * Viewer filter that keeps a LogWrapper only when its workflow name equals the name given at
 * construction. The match is exact and case-sensitive.
 */
package com.elvilix.reports.ui.filters;

import com.elvilix.reports.core.models.LogWrapper;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Shows only the logs of one workflow.
 */
public class WorkflowLogsFilter extends ViewerFilter {

	private String workflowName;

	public WorkflowLogsFilter(String workflowName) {
		this.workflowName = workflowName;
	}

	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Every element must be a LogWrapper, or the cast throws.
		return ((LogWrapper) element).getWorkflowName().equals(workflowName);
	}
}
