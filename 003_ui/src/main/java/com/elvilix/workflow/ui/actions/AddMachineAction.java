/*
 * Offers the unassigned machines of a selected task list in a dialog and adds the chosen ones. It
 * then opens the workflow editor on its activities page and reveals the first one added.
 * validateInputType guards the cast in doAction, and addMachines performs the model changes and
 * handles lookup errors on its own.
 */
package com.elvilix.workflow.ui.actions;

import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.actions.AbstractInputActionDelegate;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.MachineInfoWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.dialogs.AddMachineDialog;
import com.elvilix.workflow.ui.editors.WorkflowEditor;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.IFormPage;

/**
 * Add machines and open the editor.
 */
public class AddMachineAction extends AbstractInputActionDelegate {
	public static final String ID = "com.elvilix.workflow.ui.actions.addMachine";

	/**
	 * True only for a non-null TaskListWrapper, so the cast in doAction cannot fail.
	 */
	protected boolean validateInputType() {
		if (input == null) {
			return false;
		}
		if (input instanceof TaskListWrapper) {
			return true;
		}
			return false;
	}
	
	protected void doAction() {
		TaskListWrapper tlWrapper = (TaskListWrapper) input;

		IWorkbenchPage page = getWindow().getActivePage();

		try {

			AddMachineDialog machineDialog = new AddMachineDialog(UIUtils.getActiveWorkbenchShell(), tlWrapper.getUnassignedMachines());
			
			int dialogRc = machineDialog.open();
			// A cancelled dialog leaves the task list unchanged and opens no editor.
			if (dialogRc != Dialog.OK) {
				return;
			}
			
			// May be null when the dialog returned no names or the data lookup failed; the editor
			// is still opened.
			MachineInfoWrapper selObj = addMachines(tlWrapper, machineDialog.getMachineNames());
			
			// now open the editor
			IEditorPart editor = page
					.openEditor(tlWrapper,
							"com.elvilix.workflow.ui.WorkflowEditor");
			if (!(editor instanceof WorkflowEditor)) {
				return;
			}
			
			// select the first added machine
			IFormPage formPage = ((WorkflowEditor)editor).setActivePage("com.elvilix.workflow.ui.ActivitiesPage");
			formPage.selectReveal(selObj);
		} catch (PartInitException e) {
			MessageDialog.openError(getWindow().getShell(), "Error",
					"Error opening editor:" + e.getMessage());
		}
	}

	/**
	 * Adds every named machine in order via the data manager's lookup, then returns the child
	 * named by the first entry. For ["m1","m2"], "m1" is returned. On a DataException it shows an
	 * information dialog and returns null, keeping machines already added before the failure.
	 */
	private MachineInfoWrapper addMachines(TaskListWrapper input,
			String[] machineNames) {
		
		if (machineNames == null || machineNames.length <= 0) {
			return null;
		}
		
		try {
			// add each selected machine
			for (int i=0; i<machineNames.length; i++) {
				input.addMachine(WorkflowDataManager.getInstance().getBuildMachine(machineNames[i]));
			}
			return (MachineInfoWrapper) input.getChildNamed(machineNames[0]);
		}
		catch (DataException e) {
			MessageDialog
					.openInformation(
							UIUtils.getActiveWorkbenchShell(),
							"Data Retrieval Error",
							"Caught an exception while retrieving the Remote Build Machines. Please see the log for more information.");
		}
		
		return null;
	}
}
