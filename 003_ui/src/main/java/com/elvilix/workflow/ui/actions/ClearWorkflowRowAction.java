/*
 * Table-viewer action that, after a yes/no prompt, removes rows from the monitor's content
 * provider. The clearAll flag, fixed at construction, decides whether only the selected Activity
 * rows or all rows go.
 */
package com.elvilix.workflow.ui.actions;

import com.elvilix.core.ui.actions.AbstractActionDelegate;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.models.Activity;
import com.elvilix.workflow.ui.views.ExampleContentProvider;

import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

public class ClearWorkflowRowAction extends AbstractActionDelegate implements
		IWorkflowConstants {
	public static final String ID = "com.elvilix.workflow.ui.actions.ClearWorkflowRowAction";
	private ExampleContentProvider contentProvider;
	/**
	 * True makes run clear every row; false limits it to the current selection.
	 */
	boolean clearAll;

	public ClearWorkflowRowAction(TableViewer tableViewer,
			ExampleContentProvider contentProvider, boolean clearAll) {
		super(tableViewer);
		this.contentProvider = contentProvider;
		this.clearAll = clearAll;
	}

	public void run() {
		if (!clearAll) { // removeSelected
			String confirm = "Are you sure you want to delete the selected rows in the Workflow Monitor?";
			if (!deleteConfirmation(confirm)) {
				return;
			}
			// do the delete if we pass the confirm
			ISelection selection = viewer.getSelection();
			// Each selected element is cast to Activity, so the viewer must hold only Activity
			// rows. The provider is refreshed once, after the loop, rather than per row.
			Iterator selIt = ((IStructuredSelection) selection).iterator();
			while (selIt.hasNext()) {
				contentProvider.removeActivity((Activity) selIt.next());
			}
			contentProvider.refresh();
		} else { // remove All
			String confirm = "Are you sure you want to delete the visible rows in the Workflow Monitor?";
			if (!deleteConfirmation(confirm)) {
				return;
			}
			// do the delete if we pass the confirm
			contentProvider.removeAll();
		}
	}

	/**
	 * Returns true only when the user answers Yes.
	 */
	protected boolean deleteConfirmation(String message) {
		return MessageDialog.openQuestion(getWindow().getShell(),
				"Confirm Delete", message);
	}
}
