/*
 * Runs a one-page wizard that creates a new workflow from a typed name. performFinish reads the
 * name from WorkflowWizardPage, and constructNewWorkflow builds a TaskList whose public build flag
 * follows isPublic, then wraps it through WorkflowDataManager. The wrapper is flagged as new,
 * selected in every open part that accepts a selection, and opened in the workflow editor. init
 * must run first, since it stores the workbench and derives isPublic from the launch selection,
 * both of which later steps read.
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
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ISetSelectionTarget;

public class NewWorkflowWizard extends Wizard implements INewWizard {

	/**
	 * Stored by init and used to find the active window for revealing and opening the editor.
	 */
	private IWorkbench workbench;
	
	/**
	 * Decides whether the new workflow is public; derived in init from the labels "Public
	 * Workflows" and "Private Workflows" and defaulting to false.
	 */
	boolean isPublic = false ;

	/**
	 * Assigned in addPages and read in performFinish for the entered name.
	 */
	WorkflowWizardPage mainPage;

	/**
	 * The current selection when the wizard was launched.
	 */
	protected IStructuredSelection selection;
	
	
	/**
	 * Creates a wizard for creating a new Workflow in the workspace.
	 *  
	 */
	public NewWorkflowWizard() {
		super();
		setWindowTitle("New Workflow" );
	}

	public IStructuredSelection getSelection() {
		return selection;
	}

	public IWorkbench getWorkbench() {
		return workbench;
	}

	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		this.workbench = workbench;
		this.selection = currentSelection;
		
		// Only a DataParent first element is inspected. Example: selecting a node whose parent is
		// named "Public Workflows" sets isPublic to true, so the new workflow gets public build
		// flag "y".
		if(selection.getFirstElement() instanceof DataParent){
			DataParent dp = (DataParent)selection.getFirstElement();
			if(dp.getName().equalsIgnoreCase("Public Workflows")){
				isPublic = true;
			} else if(dp.getName().equalsIgnoreCase("Private Workflows")){
				isPublic = false;
			} else {
				// Falls back to the direct parent only; a node two levels below a folder keeps the
				// default of private.
				Object parentObject = dp.getParent();
				if(parentObject instanceof DataParent){
					DataParent parent = (DataParent)parentObject;
					if(parent != null){
						if(parent.getName().equalsIgnoreCase("Public Workflows")){
							isPublic = true;	
						} else if(parent.getName().equalsIgnoreCase("Private Workflows")){
							isPublic = false;
						}
					}
				}
			}
		}
	}

	protected void initializeDefaultPageImageDescriptor() {
		
	}

	/**
	 * Adds the pages to the wizard.
	 */
	public void addPages() {
		addPage(mainPage = new WorkflowWizardPage("Add New Workflow" ));
	}

	protected void selectAndReveal(DataParent datParent) {
		// Uses whichever window is active at call time; a null window makes the static overload
		// return without doing anything.
		selectAndReveal(datParent, getWorkbench().getActiveWorkbenchWindow());
	}

	/**
	 * Collects the instantiated views and editors of the active page and queues a selectReveal of
	 * dataParent on each one that is, or adapts to, an ISetSelectionTarget.
	 */
	public static void selectAndReveal(final DataParent dataParent, IWorkbenchWindow window) {
	    // validate the input
	    if (window == null || dataParent == null) {  
	    	return;
	    }
	    IWorkbenchPage page = window.getActivePage();
	    if (page == null){  
	    	return;
	    }
	
	    // get all the view and editor parts
	    List parts = new ArrayList();
	    IWorkbenchPartReference refs[] = page.getViewReferences();
	    for (int i = 0; i < refs.length; i++) {
	        // getPart(false) does not instantiate parts, so views that were never opened are left
	        // out.
	        IWorkbenchPart part = refs[i].getPart(false);
	        if (part != null) {
	        	parts.add(part);
	        }
	    }
	    refs = page.getEditorReferences();
	    for (int i = 0; i < refs.length; i++) {
	    	if (refs[i] .getPart(false) != null) {
	    		parts.add(refs[i] .getPart(false));
	    	}
	    }
	
	    final ISelection selection = new StructuredSelection(dataParent);
	    Iterator itr = parts.iterator();
	    while (itr.hasNext()) {
	        IWorkbenchPart part = (IWorkbenchPart)itr.next();
	        
	        // get the part's ISetSelectionTarget implementation
	        ISetSelectionTarget target = null;
	        if (part instanceof ISetSelectionTarget){  
	        	target = (ISetSelectionTarget)part;
	        } else {
	        	// Parts without a selection target return null from getAdapter and are skipped
	        	// below.
	        	target = (ISetSelectionTarget)part.getAdapter(ISetSelectionTarget.class);
	        }
        
	        if (target != null) {
	            // select and reveal resource
	        	final ISetSelectionTarget finalTarget = target;
	        	// The reveal is queued on the display thread and runs after this method returns.
	        	window.getShell().getDisplay().asyncExec(new Runnable() {
	        		public void run() {
	        			finalTarget.selectReveal(selection);
	        		}
	        	});
	        }
        }
	}
	
	/**
	 * create a new workflow object
	 * 
	 * @param name the name of the workflow to create
	 * @return the new workflow object
	 */
	private TaskListWrapper constructNewWorkflow(String name) {
	    TaskList newTaskList = new TaskList();
	    
	    newTaskList.setVersion("641");
	    // The name is stored exactly as entered, with no folder prefix.
	    newTaskList.setName(name);
	    // Maps the flag chosen in init onto the "y" or "n" public build value.
	    if (isPublic) {
	        newTaskList.setPublicBuild("y");
	    } else {
	        newTaskList.setPublicBuild("n");
	    }
	    newTaskList.setOwner(SessionManager.getSession().getUserName());
	    
	    // A single machine entry for the local host, with execute and local mode on; unlike the
	    // service wizard, no initial build directory is set.
	    MachineInfo[] miArray = new MachineInfo[1];
        miArray[0] = new MachineInfo();
        miArray[0].setMachineName("My Computer");
        miArray[0].setHostName(Utils.getLocalHostName());
        miArray[0].setExecute(true);
        miArray[0].setLocalMode(true);
        newTaskList.setMachineInfos(miArray);
        
	    try {
	        // The workflow root is requested before wrapping; a DataException from either call
	        // ends in the error dialog below.
	        WorkflowDataManager.getInstance().getWorkflowRoot(false, null);
	        return WorkflowDataManager.getInstance().wrapTaskList(newTaskList);
	    } catch (DataException e) {
	        // Null signals failure to performFinish, which then keeps the wizard open.
	        MessageDialog.openError(getShell(), "Error", "Error creating Workflow:" + e.getMessage());
	        // We can't return an invalid TaskList so we do this.
	        return null;
	    }
	}

	/*
	 * (non-Javadoc) Method declared on IWizard.
	 */
	public boolean performFinish() {
		String workflowName = mainPage.getWorkflowName();
		// Returning false keeps the wizard open.
		if (workflowName == null){  
			return false;
		}
		// Create a new Empty workflow using the provided name
		TaskListWrapper taskListWrap = constructNewWorkflow(workflowName);
		if (taskListWrap == null) {
			return false;
		}
		// The new flag is set before the reveal and the editor opening.
		taskListWrap.setNewObject(true);

		selectAndReveal(taskListWrap);

		IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
		try {
			// Opens the fixed workflow editor id and, for an OMFormEditor, marks it as needing a
			// save.
			IEditorPart editor = window.getActivePage().openEditor(taskListWrap, "com.elvilix.workflow.ui.WorkflowEditor");
			if (editor instanceof OMFormEditor){
				((OMFormEditor)editor).forceSaveNeeded();
			}
		} catch (PartInitException e) {
			// The error is only shown; the wizard still reports success and closes.
			MessageDialog.openError(getShell(), "Error", "Error opening Workflow wizard:" + e.getMessage());			
		}
		
		return true;
	}
}
