package com.elvilix.reports.core.models;

import com.elvilix.core.models.DataParent;

/**
 * A log of one workflow run on one machine, kept on the KB server; its name is the log file name.
 */
public class LogWrapper extends DataParent {

	private String workflowName;
	private boolean isPublic;

	public LogWrapper(DataParent parent, String logFileName, String workflowName, boolean isPublic) {
		super(parent, logFileName);
		this.workflowName = workflowName;
		this.isPublic = isPublic;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public boolean isPublic() {
		return isPublic;
	}
}
