package com.elvilix.core.ui.actions;

import com.elvilix.core.ui.UIUtils;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * An action that runs from a plug-in contribution or directly through run().
 */
public abstract class AbstractActionDelegate implements IWorkbenchWindowActionDelegate {

	protected StructuredViewer viewer;
	private IWorkbenchWindow window;

	public AbstractActionDelegate() {
	}

	public AbstractActionDelegate(StructuredViewer viewer) {
		this.viewer = viewer;
	}

	public abstract void run();

	public void run(IAction action) {
		run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	public void dispose() {
	}

	/**
	 * The window given to the action, else the active one.
	 */
	protected IWorkbenchWindow getWindow() {
		return window != null ? window : UIUtils.getActiveWorkbenchWindow();
	}
}
