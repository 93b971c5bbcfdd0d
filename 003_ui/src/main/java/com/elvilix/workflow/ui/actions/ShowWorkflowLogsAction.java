/*
 * Opens the workflow log explorer view, filtered to one workflow's logs. doAction takes one of two
 * paths, chosen by forcePerspectiveSwitch. One path switches the page to the reports perspective
 * and activates the explorer there. The other shows a separate explorer instance in the current
 * perspective without moving focus. Both paths then refill the view, replace its filters with a
 * single one keyed on the workflow name, and retitle it with that name.
 */
package com.elvilix.workflow.ui.actions;

import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.actions.AbstractInputActionDelegate;
import com.elvilix.reports.ui.filters.WorkflowLogsFilter;
import com.elvilix.reports.ui.views.WorkflowLogExplorer;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.models.TaskListWrapper;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class ShowWorkflowLogsAction extends AbstractInputActionDelegate implements IWorkflowConstants {
    public static final String ID = "com.elvilix.workflow.action.showWorkflowLogs";
    
    /**
     * Package-visible and false by default, so unless setForcePerspectiveSwitch(true) is called
     * the log view opens in the current perspective.
     */
    boolean forcePerspectiveSwitch;
    
    public ShowWorkflowLogsAction(){}
    
    public ShowWorkflowLogsAction(TaskListWrapper input) {
        this.input = input;
    }
    
    public ShowWorkflowLogsAction(StructuredViewer viewer) {
        super(viewer);
    }

    /**
     * @param forcePerspectiveSwitch the forcePerspectiveSwitch to set
     */
    public void setForcePerspectiveSwitch(boolean forcePerspectiveSwitch) {
        this.forcePerspectiveSwitch = forcePerspectiveSwitch;
    }

    /* (non-Javadoc)
     * @see com.elvilix.core.ui.actions.AbstractInputActionDelegate#validateInputType()
     */
    @Override
    protected boolean validateInputType() {
        // Only a non-null TaskListWrapper is accepted, because doAction reads the workflow name
        // from the input.
        if (input==null) return false;
        if (input instanceof TaskListWrapper) return true;
        return false;
    }

    /* (non-Javadoc)
     * @see com.elvilix.core.ui.actions.AbstractInputActionDelegate#doAction()
     */
    @Override
    protected void doAction() {
        IWorkbenchPage page = getWindow().getActivePage();
        try {
            if (forcePerspectiveSwitch) {
                // switch to the reports perspective unless it is already the current one
                IPerspectiveDescriptor perspective = page.getPerspective();
                // A null current perspective counts as different, so the reports perspective is
                // set in that case too; it is not set again when it is already current.
                if (perspective==null || !perspective.getId().equals("com.elvilix.reports.ui.ReportsPerspective")) {
                    IPerspectiveRegistry reg = getWindow().getWorkbench().getPerspectiveRegistry();
                    page.setPerspective(reg.findPerspectiveWithId("com.elvilix.reports.ui.ReportsPerspective"));
                }
                IViewPart reportsExplorer = page.showView("com.elvilix.reports.ui.views.WorkflowLogExplorer");
                // Activating the part brings the explorer to the front with focus, unlike the
                // other branch, which only makes the view visible.
                page.activate(reportsExplorer);
                ((WorkflowLogExplorer)reportsExplorer).populate();
                ((WorkflowLogExplorer)reportsExplorer).removeAllFilters();
                ((WorkflowLogExplorer)reportsExplorer).addFilter(new WorkflowLogsFilter(input.getName()));
                ((WorkflowLogExplorer)reportsExplorer).setPartName("Workflow Log Explorer: " + input.getName());
            } else {
                // The secondary id yields an explorer instance separate from the one opened above,
                // and VIEW_VISIBLE shows it without activating it, so focus stays where it was.
                IViewPart reportsExplorer = page.showView("com.elvilix.reports.ui.views.WorkflowLogExplorer", "com.elvilix.workflow.ui.WorkflowOverviewPage", IWorkbenchPage.VIEW_VISIBLE);
                ((WorkflowLogExplorer)reportsExplorer).populate();
                ((WorkflowLogExplorer)reportsExplorer).removeAllFilters();
                ((WorkflowLogExplorer)reportsExplorer).addFilter(new WorkflowLogsFilter(input.getName()));
                ((WorkflowLogExplorer)reportsExplorer).setPartName("Workflow Log Explorer: " + input.getName());
            }
        } catch (PartInitException e) {
            // Only PartInitException from showView is caught here; it is shown in an error dialog,
            // and the populate and filter steps are skipped for that call.
            MessageDialog.openError(UIUtils.getActiveWorkbenchShell(), "Error", "Error opening view:" + e.getMessage());
        }
    }

	/**
	 * @param input the input to set
	 */
	public void setInput(TaskListWrapper input) {
		this.input = input;
	}

}
