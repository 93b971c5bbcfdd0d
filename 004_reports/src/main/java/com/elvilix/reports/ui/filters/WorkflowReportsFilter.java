package com.elvilix.reports.ui.filters;

/**
 * Shows only the reports of one workflow.
 */
public class WorkflowReportsFilter extends WorkflowLogsFilter {

	public WorkflowReportsFilter(String workflowName) {
		super(workflowName);
	}
}
