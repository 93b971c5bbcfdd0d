package com.elvilix.core.ui.actions;

import com.elvilix.core.models.DataParent;

import java.util.ArrayList;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action on model objects. The input comes from the selection (of the contribution, or of the viewer when run()
 * is called) or is set by the subclass; doAction() runs when validateInputType() accepts it. An action that has
 * neither a viewer nor an input needs none, and run() calls doAction() directly.
 */
public abstract class AbstractInputActionDelegate extends AbstractActionDelegate implements IViewActionDelegate,
		IObjectActionDelegate {

	protected DataParent input;
	protected ArrayList<DataParent> inputList;

	public AbstractInputActionDelegate() {
	}

	public AbstractInputActionDelegate(StructuredViewer viewer) {
		super(viewer);
	}

	protected abstract boolean validateInputType();

	protected abstract void doAction();

	public void run() {
		if (viewer != null)
			selectionChanged(null, viewer.getSelection());
		if (validateInputType() || (viewer == null && input == null))
			doAction();
	}

	public void run(IAction action) {
		if (validateInputType())
			doAction();
	}

	/**
	 * Takes the selected model objects as inputList and the first of them as input.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		input = null;
		inputList = new ArrayList<DataParent>();
		if (selection instanceof IStructuredSelection) {
			for (Object element : ((IStructuredSelection) selection).toList()) {
				if (element instanceof DataParent)
					inputList.add((DataParent) element);
			}
		}
		if (!inputList.isEmpty())
			input = inputList.get(0);
	}

	public void init(IViewPart view) {
		init(view.getSite().getWorkbenchWindow());
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		init(targetPart.getSite().getWorkbenchWindow());
	}

	/**
	 * Asks whether the current input is to be deleted.
	 */
	protected boolean deleteConfirmation() {
		return MessageDialog.openQuestion(getWindow().getShell(), "Confirm Delete", //$NON-NLS-1$
				"Are you sure you want to delete \"" + input.getName() + "\"?"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
