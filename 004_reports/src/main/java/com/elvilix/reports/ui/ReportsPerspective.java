/*
 * Builds the reports perspective: the editor area is hidden, the log explorer takes the left half,
 * and shortcuts lead to two workflow perspectives.
 */
package com.elvilix.reports.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ReportsPerspective implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.addView("com.elvilix.reports.ui.views.WorkflowLogExplorer", IPageLayout.LEFT, 0.5f, layout.getEditorArea());
		layout.addPerspectiveShortcut("com.elvilix.workflow.ui.WorkflowPerspective");
		layout.addPerspectiveShortcut("com.elvilix.workflow.ui.WorkflowDashboardPerspective");
	}
}
