/*
 * Asks createWizard for a wizard on every run, initializes it with the workbench and the
 * selection, and shows it in a dialog on the active window's shell; the other workbench callbacks
 * are left empty.
 */
package com.elvilix.core.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the wizard of createWizard() on the active window's current selection.
 */
public abstract class AbstractOpenWizardAction implements IWorkbenchWindowActionDelegate {

	protected abstract INewWizard createWizard();

	public void run(IAction action) {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		ISelection selection = window.getSelectionService().getSelection();
		INewWizard wizard = createWizard();
		// A selection that is not structured, or null, reaches the wizard as the empty structured
		// selection.
		wizard.init(PlatformUI.getWorkbench(), selection instanceof IStructuredSelection
				? (IStructuredSelection) selection : StructuredSelection.EMPTY);
		new WizardDialog(window.getShell(), wizard).open();
	}

	/**
	 * The window given here is not kept; run asks the workbench for the active window each time.
	 */
	public void init(IWorkbenchWindow window) {
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void dispose() {
	}
}
