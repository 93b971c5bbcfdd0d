/*
 * A New wizard that turns a name entered on DeployWizardPage into a new deploy-service workflow.
 * performFinish builds a TaskList named "deploy services/<name>" with one local machine entry and
 * wraps it through WorkflowDataManager. It then marks the wrapper as new, selects it in every open
 * part that accepts a selection, and opens it in the deploy editor. init reads the starting
 * selection to work out whether the service is public.
 */
package com.elvilix.workflow.ui.wizards;

import com.elvilix.core.SessionManager;
import com.elvilix.core.Utils;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.editors.OMFormEditor;
import com.elvilix.generated.MachineInfo;
import com.elvilix.generated.TaskList;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.TaskListWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ISetSelectionTarget;

public class NewDeployWizard extends Wizard implements INewWizard{
	
	private IWorkbench workbench;
	/**
	 * Set in init from the selected node's name, or from its parent's name when the node itself is
	 * neither "Public Deploy Services" nor "Private Deploy Services", matched without regard to
	 * case; it stays false if nothing matches.
	 */
	boolean isPublic = false;	
	DeployWizardPage mainPage;
	protected IStructuredSelection selection;

	/**
	 * Zero-argument constructor is required so that the Eclipse Wizards
	 * framework can create an instance.
	 */
	public NewDeployWizard() {
		setWindowTitle("New Deploy Service");
	}
	
	public IStructuredSelection getSelection() {
		return selection;
	}
	
	public IWorkbench getWorkbench() {
		return workbench;
	}
	
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;

		// Assumes a non-null selection; if the first element is not a DataParent, isPublic keeps
		// its default of false.
		if (selection.getFirstElement() instanceof DataParent) {
			DataParent dataParent = (DataParent) selection.getFirstElement();
			if (dataParent.getName().equalsIgnoreCase("Public Deploy Services")) {
				isPublic = true;
			} else if (dataParent.getName().equalsIgnoreCase("Private Deploy Services")) {
				isPublic = false;
			} else {
				Object parentObject = dataParent.getParent();
				if (parentObject instanceof DataParent) {
					DataParent parent = (DataParent) parentObject;
					if (parent != null) {
						if (parent.getName().equalsIgnoreCase("Public Deploy Services")) {
							isPublic = true;
						} else if (parent.getName().equalsIgnoreCase("Private Deploy Services")) {
							isPublic = false;
						}
					}
				}
			}
		}

	}

	protected void initializeDefaultPageImageDescriptor() {
	}

	public void addPages() {
		addPage(mainPage = new DeployWizardPage("Add New Deploy Service"));
	}

	protected void selectAndReveal(DataParent dataParent) {

		selectAndReveal(dataParent, getWorkbench().getActiveWorkbenchWindow());
	}

	/**
	 * Looks only at parts that are already created, since getPart(false) does not restore lazily
	 * loaded views or editors.
	 */
	public static void selectAndReveal(final DataParent dataParent,
			final IWorkbenchWindow window) {
		// validate the input
		if (window == null || dataParent == null) {
			return;
		}
		IWorkbenchPage page = window.getActivePage();

		if (page == null) {
			return;
		}
		
		// get all the view and editor parts
		List<IWorkbenchPart> parts = new ArrayList<IWorkbenchPart>();
		IViewReference[] viewReferences = page.getViewReferences();
		for (int i = 0; i < viewReferences.length; i++) {
			IWorkbenchPart part = viewReferences[i].getPart(false);
			if (part != null) {
				parts.add(part);
			}
		}
		
		IEditorReference[] editorReferences = page.getEditorReferences();
		for (int i = 0; i < editorReferences.length; i++) {
			if (editorReferences[i].getPart(false) != null) {
				parts.add(editorReferences[i].getPart(false));
			}
		}
		
		final ISelection selection = new StructuredSelection(dataParent);
		Iterator<IWorkbenchPart> itr = parts.iterator();
		
		// loop over all parts setting the selection
		while (itr.hasNext()) {
			IWorkbenchPart part = itr.next();

			ISetSelectionTarget target = null;
			if (part instanceof ISetSelectionTarget) {
				target = (ISetSelectionTarget) part;
			} else {
				// Parts that do not implement ISetSelectionTarget themselves may still supply one
				// through their adapter, and parts with neither are skipped.
				target = (ISetSelectionTarget) part
						.getAdapter(ISetSelectionTarget.class);
			}
			if (target != null) {
				final ISetSelectionTarget finalTarget = target;
				// Each selectReveal is queued with asyncExec, so the selection changes after this
				// method returns rather than during it.
				window.getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						finalTarget.selectReveal(selection);

					}
				});
			}
		}
	}

	/**
	 * The new TaskList is owned by the current session user and has exactly one machine entry,
	 * pointing at the local host with execute and local mode switched on.
	 */
	private TaskListWrapper constructNewWorkflow(String workflowName) {
		TaskList newTaskList = new TaskList();
		newTaskList.setVersion("641");
		newTaskList.setName("deploy services/" + workflowName);
		newTaskList.setPublicBuild("y");
		newTaskList.setOwner(SessionManager.getSession().getUserName());

		MachineInfo[] machineInfoArray = new MachineInfo[1];
		machineInfoArray[0] = new MachineInfo();
		machineInfoArray[0].setMachineName("My Computer");
		machineInfoArray[0].setHostName(Utils.getLocalHostName());
		machineInfoArray[0].setExecute(true);
		// Default to local mode on
		machineInfoArray[0].setLocalMode(true);
		machineInfoArray[0].setInitialBuildDirectory("$(INCLUDED_BUILDDIR)");

		newTaskList.setMachineInfos(machineInfoArray);

		try {
			return WorkflowDataManager.getInstance().wrapTaskList(newTaskList);
		} catch (DataException e) {
			MessageDialog.openError(getShell(), "Error",
					"Error creating Deploy Service:" + e.getMessage());
			return null;
		}
	}

	public boolean performFinish() {
		String workflowName = mainPage.getWorkflowName();
		if (workflowName == null) {
			return false;
		}
		// Create the new workflow
		TaskListWrapper taskListWrap = constructNewWorkflow(workflowName);
		if (taskListWrap == null) {
			return false;
		}
		// set this flag on the wrapper to indicate that this
		// is our new instance
		taskListWrap.setNewObject(true);
		// Select and reveal the new workflow
		selectAndReveal(taskListWrap);
		// Finally open the editor

		IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
		// If the editor cannot open, the error is shown but the method still returns true, so the
		// wizard closes with the workflow already created.
		try {
			IEditorPart editor = window.getActivePage().openEditor(
					taskListWrap, "com.elvilix.workflow.ui.DeployEditor");
			// Calls forceSaveNeeded only when the opened editor is an OMFormEditor.
			if (editor instanceof OMFormEditor) {
				((OMFormEditor) editor).forceSaveNeeded();
			}
		} catch (PartInitException e) {
			MessageDialog.openError(getShell(), "Error",
					"Error opening Workflow wizard:" + e.getMessage());
		}

		return true;
	}
}
