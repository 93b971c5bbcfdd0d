/*
 * Action delegate that opens the wizard for workflow services. It records the workflow to act on,
 * from its constructor or from the first selected element, and the workbench window passed to
 * init. Each createWizard call returns a fresh NewWorkflowServicesWizard.
 */
package com.elvilix.workflow.ui.actions;

import com.elvilix.core.ui.actions.AbstractOpenWizardAction;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.wizards.NewWorkflowServicesWizard;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;

public class OpenWorkflowServiceWizardAction extends AbstractOpenWizardAction implements IViewActionDelegate {
	/**
	 * The ID of the action.
	 */
	public static final String ID = "com.elvilix.workflow.ui.actions.openWorkflowService"; //$NON-NLS-1$
	
	private IWorkbenchWindow window;
	private TaskListWrapper input;
	private IStructuredSelection selection;
	
	/**
	 * Default constructor.
	 */
	public OpenWorkflowServiceWizardAction() {
		super();
	}

	/**
	 * Constructor with the given TaskListWrapper input.
	 */
	public OpenWorkflowServiceWizardAction(TaskListWrapper input) {
		super();
		this.input = input;
	}
	
	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.actions.AbstractOpenWizardAction#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.actions.AbstractOpenWizardAction#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Selections that are not structured, or whose first element is not a TaskListWrapper,
		// leave the current input as it was; later elements are ignored.
		if ((selection instanceof IStructuredSelection) &&
			(((IStructuredSelection)selection).getFirstElement() instanceof TaskListWrapper)) {
			this.input = (TaskListWrapper)((IStructuredSelection)selection).getFirstElement();
		}
	}
	/**
	 * Has an empty body, so view contributions never set the window field; only init with a
	 * workbench window does.
	 */
	public void init(IViewPart view) {
		
	}
	
	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.actions.AbstractOpenWizardAction#createWizard()
	 */
	public INewWizard createWizard() {
		// A new instance per call, so no wizard state carries over between openings.
		return new NewWorkflowServicesWizard();
	}

	public void dispose()
	{
	}
}
