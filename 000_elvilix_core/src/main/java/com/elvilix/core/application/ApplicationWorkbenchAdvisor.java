/*
 * Configures the workbench: each window gets an ApplicationWorkbenchWindowAdvisor and opens in the
 * workflow perspective.
 */
package com.elvilix.core.application;

import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	private static final String PERSPECTIVE_ID = "com.elvilix.workflow.ui.WorkflowPerspective"; //$NON-NLS-1$

	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		// Window layout is not saved at exit, so each start opens the initial perspective afresh.
		configurer.setSaveAndRestore(false);
	}

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}
}
