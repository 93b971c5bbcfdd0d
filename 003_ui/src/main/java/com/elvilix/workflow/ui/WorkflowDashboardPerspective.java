/*
 * Builds a dashboard perspective with the editor area hidden. A summary view sits in the upper
 * half and a monitor view in the lower half, and shortcuts to other perspectives are added.
 */
package com.elvilix.workflow.ui;

import com.elvilix.core.ui.OMPerspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;

public class WorkflowDashboardPerspective extends OMPerspective {
  public static final String ID = "com.elvilix.workflow.ui.WorkflowDashboardPerspective";

  public WorkflowDashboardPerspective() {
    super();
  }

  @Override
  protected void initPerspectiveLayout(IPageLayout layout) {
    layout.setEditorAreaVisible(false);

    // The hidden editor area still serves as the reference part, and the 0.5f ratio divides its
    // space evenly.
    IFolderLayout top = layout.createFolder("top", IPageLayout.TOP,
        0.5f, layout.getEditorArea());

    top.addView("com.elvilix.workflow.ui.views.WorkflowSummary");
    // The bottom folder is placed relative to "top", so "top" must be created first.
    IFolderLayout bottom = layout.createFolder("bottom",
        IPageLayout.BOTTOM, 0.5f, "top");

    bottom.addView("om7.workflowmonitor.view");

    // Add Shortcuts to Perspective in Top Right
    layout.addPerspectiveShortcut("com.elvilix.reports.ui.ReportsPerspective");
    layout.addPerspectiveShortcut("com.elvilix.admin.ui.AdminPerspective");
    layout.addPerspectiveShortcut("com.elvilix.meister.ui.MeisterPerspective");
    layout.addPerspectiveShortcut(WorkflowPerspective.ID);
    layout.addPerspectiveShortcut("com.elvilix.profile.ui.ProfilePerspective");
  }
}
