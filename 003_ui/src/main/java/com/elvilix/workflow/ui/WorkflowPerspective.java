/*
 * Sets up the main workflow perspective with a visible editor area. Explorer views sit in a left
 * folder, monitor and summary views sit in a bottom folder, and placeholders reserve spots for
 * report and log views opened later. Shortcuts to related perspectives are registered first.
 */
package com.elvilix.workflow.ui;

import com.elvilix.core.ui.OMPerspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;

public class WorkflowPerspective extends OMPerspective {

  public static final String ID = "com.elvilix.workflow.ui.WorkflowPerspective";

  public WorkflowPerspective() {
    super();
  }

  @Override
  protected void initPerspectiveLayout(IPageLayout layout) {
    // Add Shortcuts to Perspectives in Top Right
    layout.addPerspectiveShortcut("com.elvilix.reports.ui.ReportsPerspective");
    layout.addPerspectiveShortcut("com.elvilix.admin.ui.AdminPerspective");
    layout.addPerspectiveShortcut("com.elvilix.meister.ui.MeisterPerspective");
    layout.addPerspectiveShortcut(WorkflowDashboardPerspective.ID);
    layout.addPerspectiveShortcut("com.elvilix.reports.ui.ReportsPerspective");
    layout.addPerspectiveShortcut("com.elvilix.profile.ui.ProfilePerspective");

    // Configure Layout
    String editorArea = layout.getEditorArea();
    // The editor area stays visible and serves as the anchor part for both folders.
    layout.setEditorAreaVisible(true);

    // 0.3f divides the editor area's space between the new left folder and the editor.
    IFolderLayout topLeft = layout.createFolder("topLeft",
        IPageLayout.LEFT, 0.3f, editorArea);

    topLeft.addView("com.elvilix.workflow.ui.views.JobExplorer");
    topLeft.addView("com.elvilix.workflow.ui.views.DeployExplorer");
    topLeft.addView("com.elvilix.workflow.ui.views.WorkflowServicesExplorer");
    // A placeholder only reserves a spot, so the view opens here when shown. The ":*" form matches
    // any secondary id of that view.
    topLeft.addPlaceholder("com.elvilix.reports.ui.views.ReportExplorer");
    topLeft.addPlaceholder("com.elvilix.reports.ui.views.ReportExplorer:*");

    // Created after the left split, so the editor area it divides already sits to the right of
    // topLeft. The bottom folder therefore spans only that right side, and 0.6f divides it.
    IFolderLayout bottomLeft = layout.createFolder("bottomLeft",
        IPageLayout.BOTTOM, 0.6f, editorArea);

    bottomLeft.addView("om7.workflowmonitor.view");
    bottomLeft.addView("com.elvilix.workflow.ui.views.WorkflowSummary");
    bottomLeft.addPlaceholder("com.elvilix.reports.ui.views.ReportBrowser");
    bottomLeft.addPlaceholder("com.elvilix.reports.ui.views.ReportBrowser:*");

    // Log views, including secondary instances, open in the bottom folder if they are shown.
    bottomLeft.addPlaceholder("com.elvilix.core.ui.logview");
    bottomLeft.addPlaceholder("com.elvilix.core.ui.logview:*");
  }
}
