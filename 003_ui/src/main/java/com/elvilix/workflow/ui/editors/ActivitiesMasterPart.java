/*
 * Shows a task list's pools and their activities as a tree, with buttons that assign pools, swap a
 * pool, and add, remove or copy activities. The editor input is cast into the input field,
 * fillMasterBody builds the tree and the buttons, registerPages binds a details page to each node
 * class, and initListeners wires the selection and button handlers. Each handler changes the
 * wrapper model, refreshes or reselects in the tree so the details part follows, and marks the
 * editor dirty. Dependencies between activities are strings of the form machine&&task&&Success:
 * copy and swap build them, and remove strips them. registerPages relies on fillMasterBody having
 * run first, because managedForm is only set there.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.models.DataObject;
import com.elvilix.core.privileges.EnablementFactory;
import com.elvilix.core.ui.OMContentProvider;
import com.elvilix.core.ui.OMFormToolkit;
import com.elvilix.core.ui.OMLabelProvider;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.controls.OMTreeViewer;
import com.elvilix.core.ui.editors.OMFormPage;
import com.elvilix.core.ui.editors.OMMasterDetailsPart;
import com.elvilix.generated.Task;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.MachineInfoWrapper;
import com.elvilix.workflow.core.models.TaskDependencyWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.core.models.TaskWrapper;
import com.elvilix.workflow.core.models.WorkflowDataParent;
import com.elvilix.workflow.ui.WorkflowMessages;
import com.elvilix.workflow.ui.dialogs.AddMachineDialog;
import com.elvilix.workflow.ui.dialogs.CopyActivityDialog;
import com.elvilix.workflow.ui.dialogs.NewActivityDialog;
import com.elvilix.workflow.ui.dialogs.SwapMachineDialog;
import com.elvilix.workflow.ui.filters.NotTaskDepFilter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.SectionPart;

/**
 * Master side of the master/details page: the tree selection decides both which details page the
 * managed form shows and which buttons are enabled.
 */
public class ActivitiesMasterPart extends OMMasterDetailsPart 
{

	// UI
	private OMTreeViewer treeViewer;
	/**
	 * Null until fillMasterBody runs; registerPages adds the details parts to this same form.
	 */
	private IManagedForm managedForm;

	/**
	 * Package-visible buttons, created in fillMasterBody and enabled from write permission and the
	 * current selection in setEnabledButtons.
	 */
	Button addMachineBT;
	Button addActivityBT;
	Button removeBT;
	Button copyActivityBT;
	Button swapMachineBT;
	
	/**
	 * Details page for TaskWrapper nodes, kept so the add and remove handlers can write its
	 * buildDirFE value back after the model changes.
	 */
	ActivityDetailsPart activityPart;
	
	/**
	 * Set only by castEditorInput; it is the tree root and the target of every pool add and
	 * remove.
	 */
	TaskListWrapper input;

	public ActivitiesMasterPart(OMFormPage parentPage, String title,
			String description, int numColumns) 
	{
		super(parentPage, title, description, numColumns);
	}

	protected void castEditorInput(IEditorInput input) 
	{
		// Any other input type fails the assertion with the workflow message, so later code can
		// rely on input being a TaskListWrapper.
		Assert.isTrue(input instanceof TaskListWrapper, WorkflowMessages.workflow_activitymaster_input_error);
		this.input = (TaskListWrapper)input;
	}

	/* ************************************************************************************
	 * INITIALIZE THE UI 
	 * ************************************************************************************ */
	protected void fillMasterBody(IManagedForm managedForm, OMFormToolkit toolkit, Composite client) 
	{
		// Stored here because registerPages needs the form and runs after this method.
		this.managedForm = managedForm;
		// Tree Viewer
		Tree t = toolkit.createTree(client, (SWT.MULTI | SWT.V_SCROLL | SWT.BORDER));
		// FILL_BOTH gives the tree all spare space; the small hints only set a minimum preferred
		// size, so the grid stretches the tree instead of sizing it to its content.
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 20;
		gd.widthHint = 80;
		t.setLayoutData(gd);
		treeViewer = new OMTreeViewer(t);
		treeViewer.setLabelProvider(new OMLabelProvider());
		treeViewer.setContentProvider(new OMContentProvider());
		treeViewer.addFilter(new NotTaskDepFilter());
		
		// Buttons
		Composite comp = new Composite(client, SWT.NONE);
		// A GridLayout with the default single column stacks the buttons vertically; zero margin
		// keeps them flush with the tree.
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		comp.setLayout(layout);
		// VERTICAL_ALIGN_BEGINNING pins the button column to the top instead of centring it beside
		// a tall tree.
		gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		comp.setLayoutData(gd);

		// The labels say Pool, but the handlers behind them work on MachineInfoWrapper nodes.
		addMachineBT = toolkit.createButton(comp, "Assign Pool...", SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		addMachineBT.setLayoutData(gd);
		
		swapMachineBT = toolkit.createButton(comp, "Swap Pool", SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		swapMachineBT.setLayoutData(gd);

		addActivityBT = toolkit.createButton(comp, "Add Activity...", SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		addActivityBT.setLayoutData(gd);

		removeBT = toolkit.createButton(comp, "Remove", SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		removeBT.setLayoutData(gd);
		
		copyActivityBT = toolkit.createButton(comp, "Copy Activity", SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		copyActivityBT.setLayoutData(gd);
		// Called after every control exists, so borders are painted for the tree as well.
		toolkit.paintBordersFor(client);		
		
		// The context menu is attached to the tree control, so it can only be built after
		// treeViewer exists.
		makeActions();
	}

	/* ************************************************************************************
	 * BOILERPLATE
	 * ************************************************************************************ */

	/**
	 * Register our UI Controls with the Edit Domain for enablement
	 */
	protected void registerControls() 
	{
		// Covers the same five buttons as unregisterControls; a new button must be added to both
		// lists.
		registerControl(addMachineBT);
		registerControl(addActivityBT);
		registerControl(removeBT);
		registerControl(copyActivityBT);
		registerControl(swapMachineBT);
	}
	protected void unregisterControls() 
	{
		unregisterControl(addMachineBT);
		unregisterControl(addActivityBT);
		unregisterControl(removeBT);
		unregisterControl(copyActivityBT);
		unregisterControl(swapMachineBT);
	}

	/**
	 * When the UI should refresh
	 */
	protected void update() 
	{
		// Resetting the input rebuilds the tree from the task list; the buttons are evaluated
		// again because the selection may be gone.
		treeViewer.setInput(input);
		setEnabledButtons();
	}

	/* ************************************************************************************
	 * Register this page's details pages
	 * ************************************************************************************ */
	protected void registerPages(DetailsPart detailsPart) 
	{
		// Details pages are chosen by the class of the selected node: TaskWrapper nodes show
		// activityPart and MachineInfoWrapper nodes show a MachineDetailsPart.
		activityPart = new ActivityDetailsPart();		
		detailsPart.registerPage(TaskWrapper.class, activityPart);		
		// Adding the part to the managed form ties it into the form's lifecycle.
		managedForm.addPart(activityPart);

		MachineDetailsPart machinePart = new MachineDetailsPart();		
		detailsPart.registerPage(MachineInfoWrapper.class, machinePart);		
		managedForm.addPart(machinePart);
	}
	
	/**
	 * Make and register context menu.
	 *
	 */
	private void makeActions() 
	{
		// Contributions registered with the site are matched against this menu manager's id.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
		treeViewer.getControl().setMenu(menu);

		// Registering with the page site lets the workbench add contributed actions, with
		// treeViewer supplying the selection.
		getPage().getSite().registerContextMenu(menuMgr, treeViewer);
	}


	/* ************************************************************************************
	 * UI BUTTON HANDLERS
	 * ************************************************************************************ */

	/**
	 * Display the Add Machine Dialog
	 * 
	 */
	private void showAddMachineDialog() 
	{
		// Only pools that are not yet in the task list are offered.
		AddMachineDialog machineDialog = new AddMachineDialog(
				UIUtils.getActiveWorkbenchShell(),
				input.getUnassignedMachines());
		// Cancelling leaves the model and the dirty state untouched.
		if (machineDialog.open() != Window.OK) 
		{
			return;
		}
		String[] machineNames = machineDialog.getMachineNames();
		addMachines(machineNames);
		
	}
	
	private void addMachines(String[] machineNames)
	{
		// A null or empty array from the dialog does nothing, and nothing is marked dirty.
		if (machineNames != null && machineNames.length > 0) {
			try {

				// Names are looked up and added in dialog order; a DataException on one name ends
				// the loop, keeps the pools already added, and shows a message in place of the
				// refresh and dirty flag.
				for(int i=0; i<machineNames.length; i++) {
				// Add the Machine to the TaskListWrapper
				input.addMachine(WorkflowDataManager.getInstance().getBuildMachine(machineNames[i]));
				}

				// Update the UI
				treeViewer.refresh();

				// Refresh the "OVERVIEW" PANEL so that it has the adapter list on it
				if(((WorkflowOverviewPage)(parentPage.getEditor().findPage("com.elvilix.workflow.ui.WorkflowOverviewPage"))).getWorkflowOverviewPart() != null)
					((WorkflowOverviewPage)(parentPage.getEditor().findPage("com.elvilix.workflow.ui.WorkflowOverviewPage"))).getWorkflowOverviewPart().update();

				// Reached only after every pool was added, the tree refreshed and the overview
				// part updated.
				fireSaveNeeded();
				// The first chosen pool is selected, which opens its MachineDetailsPart through
				// the selection listener.
				if(machineNames.length > 0){
					
					MachineInfoWrapper machineWrapper = (MachineInfoWrapper) input.getChildNamed(machineNames[0]);
					treeViewer.selectNode(machineWrapper);
				}
					
				
			} catch (DataException e) {
				MessageDialog.openInformation(UIUtils.getActiveWorkbenchShell(),
						"Data Retrieval Error",
				"Caught an exception while retrieving the Remote Build Machines. Please see the log for more information.");
				
			}
		}
	}

	/**
	 * Display the Add Activity Dialog
	 * 
	 */
	private void showAddActivityDialog() 
	{
		// With nothing selected no dialog opens.
		WorkflowDataParent dp = getSelectedWrapper();
		if(dp == null)
			return;
		MachineInfoWrapper machine = null;
		
		// A selected activity resolves to its owning pool, so an activity can be added from either
		// level of the tree.
		if (dp instanceof TaskWrapper) {
 			machine = (MachineInfoWrapper) dp.getParent();
		} else if (dp instanceof MachineInfoWrapper) {
			machine = (MachineInfoWrapper) dp;
		}
		
		// When the pool's last child is an activity, its name is passed as previousTask so the
		// dialog has a predecessor to offer; otherwise it passes null.
		Object lastChild = machine.getLastChild();
		String previousTask = null;
		if(lastChild != null && lastChild instanceof TaskWrapper)
		{
			previousTask = ((TaskWrapper)lastChild).getName();
		}
		
		NewActivityDialog newActDialog = new NewActivityDialog(
				UIUtils.getActiveWorkbenchShell(), machine, previousTask, false);
		// The new Task is only built and added when the dialog returns OK.
		if (newActDialog.open() != Window.OK) 
			return;
		
		addActivity(newActDialog.getActivity());
	}
	
	private void addActivity(Task task)
	{
		// Reads the selection again, so it relies on the node that was selected when the dialog
		// opened still being selected.
		WorkflowDataParent dp = getSelectedWrapper();
		MachineInfoWrapper machine = null;
		
		if (dp instanceof TaskWrapper) {
			machine = (MachineInfoWrapper) dp.getParent();
		} else if (dp instanceof MachineInfoWrapper) {
			machine = (MachineInfoWrapper) dp;
		}
		
		// No pool resolved means no change and no dirty flag.
		if(machine == null) return;
		
		machine.addTask(task);
		// Sorting reorders the pool's activities after the insert; the lookup below goes by name,
		// so it does not depend on the new position.
		machine.sortChildActivities();

		// Update the UI
		treeViewer.refresh();
		fireSaveNeeded();

		// Select the node
		TaskWrapper taskWrapper = (TaskWrapper) machine.getChildNamed(task.getName());
		// Selecting the new node makes the selection listener switch the details part to it.
		treeViewer.selectNode(taskWrapper);
		
		//update the buildDir field
		if(activityPart.buildDirFE != null)
		{
			// The build directory value is read and written back unchanged, only when activityPart
			// has a buildDirFE.
			String bdir = activityPart.buildDirFE.getValue();
			activityPart.buildDirFE.setValue(bdir);
		}
	}
	
/**
 * Adds the task to the machine of the given node; used when copying an activity
 * @param dp the target machine, or an activity on it
 * @param task the task to add
 */
	private void addActivity(WorkflowDataParent dp, Task task)
	{
		// Resolves the pool the same way as addActivity(Task), but from the node passed in, so
		// copyActivity can target a pool other than the selected one.
		MachineInfoWrapper machine = null;
		if (dp instanceof TaskWrapper) {
			machine = (MachineInfoWrapper) dp.getParent();
		} else if (dp instanceof MachineInfoWrapper) {
			machine = (MachineInfoWrapper) dp;
		}
		if(machine == null) return;
		
		machine.addTask(task);
		machine.sortChildActivities();

		// Update the UI
		treeViewer.refresh();
		fireSaveNeeded();

		// Select the node
		TaskWrapper taskWrapper = (TaskWrapper) machine.getChildNamed(task.getName());
		treeViewer.selectNode(taskWrapper);
		//update the buildDir field
		String bdir = activityPart.buildDirFE.getValue();
		activityPart.buildDirFE.setValue(bdir);
	}
	
	/**
	 * Returns the first element even when several are selected, or null for an empty selection;
	 * the cast assumes every tree node is a WorkflowDataParent.
	 */
	private WorkflowDataParent getSelectedWrapper()
	{
		// Get the selection
		ISelection selection = treeViewer.getSelection();
		WorkflowDataParent dp = null;
		if (selection != null && !selection.isEmpty()) 
		{
			// Get the object selected
			dp = (WorkflowDataParent) ((IStructuredSelection) selection)
			.getFirstElement();
		}

		return dp;
	}
	
	/**
	 * Public so other parts of the editor can move the tree selection, which also switches the
	 * details page.
	 */
	public void selectNode(WorkflowDataParent dp){
		treeViewer.selectNode(dp);
	}
	
	/**
	 * Copies the one selected activity onto one pool chosen from all valid pools, adding that pool
	 * to the task list first if it was unassigned.
	 */
	private void copyActivity()
	{
		
		// Disallow multiple selections
		if (treeViewer.getTree().getSelectionCount() > 1)
			return;

		// Get the selection
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		if (selection != null && !selection.isEmpty()) {
			// Get the object selected
			Object selObj = selection.getFirstElement();

			// Machines cannot be copied
			if (selObj instanceof MachineInfoWrapper) {
				return;
			} else if (selObj instanceof TaskWrapper) {

				try{
					// The dialog lists every valid pool, both assigned and unassigned.
					CopyActivityDialog machineDialog=new CopyActivityDialog(UIUtils.getActiveWorkbenchShell(),input.getAllValidMachines());
					if (machineDialog.open() != Window.OK) 
					{
						return;
					}
					String[] machineNames = machineDialog.getMachineNames();
					// Exactly one target pool is required; any other count ends the copy without a
					// message.
					if (machineNames == null || machineNames.length != 1) 
					{
						
						return;
					}
					// An unassigned target is fetched and added here, so the getChildNamed lookup
					// below can find it.
					if(input.getUnassignedMachines() != null)
					{
						List list = Arrays.asList(input.getUnassignedMachines());
						if(list.contains(machineNames[0])){
							// Add the Machine to the TaskListWrapper
							input.addMachine(WorkflowDataManager.getInstance().getBuildMachine(machineNames[0]));
						}
					}

					// Get the BuildMachine which will receive the Activity
					MachineInfoWrapper selectedMachine = (MachineInfoWrapper) input.getChildNamed(machineNames[0]);

					// Get new activity parameter
					Object lastChild = selectedMachine.getLastChild();
					// The target pool's current last activity becomes the copy's predecessor.
					String previousTask = null;
					if(lastChild != null && lastChild instanceof TaskWrapper)
					{
						previousTask = ((TaskWrapper)lastChild).getName();
					}
					String adapter = ((TaskWrapper) selObj).getAdapter(false);
					String command = ((TaskWrapper) selObj).getCommand(false);
					String type = ((TaskWrapper) selObj).getType(false);
					String name = ((TaskWrapper) selObj).getName(false);
					String machine = selectedMachine.getName();

					Task newTask = new Task();
					// Name clashes are only checked in the target pool: copying Build into a pool
					// that already has Build gives Build 1, and a second copy checks only Build
					// again, so it also gets Build 1.
					DataObject dataObject =selectedMachine.getChildNamed(name);
					if(dataObject==null)
					newTask.setName(name);
					else
					newTask.setName(name + " 1");
					newTask.setAdapter(adapter);
					newTask.setType(type);
					newTask.setMachine(machine);
					newTask.CommandPatterns = ((TaskWrapper) selObj).getCommandPatterns(false);
					newTask.Command=command;

					if(previousTask != null)
					{
						// Builds the dependency as machine&&task&&Success; copying into pool A
						// whose last activity is Compile gives A&&Compile&&Success. The source
						// activity's own dependencies are not copied.
						newTask.setDependsOn(new String[]{newTask.getMachine()+ "&&"+previousTask+"&&"+"Success"});
					}	
					
					// Both names are trimmed before they are compared, so stray spaces do not send
					// a copy to the wrong branch.
					String currentMachine=((TaskWrapper) selObj).getMachine(false);
					// If selected machine is same as task's, then add activity to selected machine.
					if(currentMachine.trim().equals(machine.trim()))
					{
						// The target is the selected activity's own pool, and the selection-based
						// overload resolves to that pool.
						addActivity(newTask);
					}
					else
					{
						// Else add activity to new machine.(in case of different machine)
						addActivity(selectedMachine, newTask);	
					}

				} catch (EditCheckException e) {
					// Either exception aborts the copy with a message; a pool already added above
					// stays in the task list.
					MessageDialog.openInformation(UIUtils.getActiveWorkbenchShell(),
							"Edit Check Error",
					"Caught an exception while attempting to copy activity. Please see the log for more information.");

				} catch (DataException e) {
					MessageDialog.openInformation(UIUtils.getActiveWorkbenchShell(),
							"Data Error",
					"Caught an exception while attempting to copy activity. Please see the log for more information.");
				}
			}
		}
	}
	
	/**
	 * True only for a single selection whose node is a pool.
	 */
	private boolean isMachineSelected()
	{
		// Disallow multiple selections
		if (treeViewer.getTree().getSelectionCount() > 1)
			return false;

		// Get the selection
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		if (selection != null && !selection.isEmpty()) {
			// Get the object selected
			Object selObj = selection.getFirstElement();

			// Are we checking a machine?
			if (selObj instanceof MachineInfoWrapper) {
				return true;
			}
		}
		return false;
	}
	/**
	 * True only when exactly one pool is selected and its parent task list does not report it as
	 * valid; every other selection gives false.
	 */
	private boolean isMachineInValid()
	{
		// Disallow multiple selections
		if (treeViewer.getTree().getSelectionCount() > 1)
			return false;

		// Get the selection
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		if (selection != null && !selection.isEmpty()) {
			// Get the object selected
			Object selObj = selection.getFirstElement();

			// Are we checking a machine?
			if (selObj instanceof MachineInfoWrapper) {
				String machineName = ((MachineInfoWrapper) selObj).getName();
				// The pool's parent is cast to TaskListWrapper, so pools are expected directly
				// under the task list.
				return !(((TaskListWrapper) ((MachineInfoWrapper) selObj).getParent()).isMachineValid(machineName));
			}
		}

		return false;
		
	}
	/**
	 * Null unless exactly one pool is selected.
	 */
	private String getSelectedMachineName()
	{
		// Disallow multiple selections
		if (treeViewer.getTree().getSelectionCount() > 1)
			return null;

		// Get the selection
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		if (selection != null && !selection.isEmpty()) {
			// Get the object selected
			Object selObj = selection.getFirstElement();

			// Are we checking a machine?
			if (selObj instanceof MachineInfoWrapper) {
				return ((MachineInfoWrapper) selObj).getName();
			}
		}
		
		return null;
	}

	/**
	 * Runs on every selection change, so the error shows each time an invalid pool is selected.
	 */
	public void machineSanityCheck()
	{
		if(isMachineSelected() && isMachineInValid())
		{
			this.showError("Invalid Machine", 
					"The workflow machine "+ 
					getSelectedMachineName() +
					" is not listed on the Knowledge Base Server as a valid build machine. " +
					"\nPlease use the \"Swap Machine\" button to switch activities.");
		}
		
	}
	
	/**
	 * Swap Machine
	 * 
	 */
	private void swapMachine() 
	{
		// Disallow multiple selections
		if (treeViewer.getTree().getSelectionCount() > 1)
			return;

		// Get the selection
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		// Proceeds only for a single selected pool; the selected pool's name is passed to the
		// query for valid pools.
		if (selection != null && !selection.isEmpty()) {
			// Get the object selected
			Object selObj = selection.getFirstElement();

			// Only machines can be swapped
			if (selObj instanceof MachineInfoWrapper) {

				String machineName = ((MachineInfoWrapper) selObj).getName();
				SwapMachineDialog machineDialog = new SwapMachineDialog(
						UIUtils.getActiveWorkbenchShell(),
						input.getAllValidMachines(machineName));
				if (machineDialog.open() != Window.OK) {
					return;
				}
				// Get the new machine names
				String[] machineNames = machineDialog.getMachineNames();
				swapMachine((MachineInfoWrapper)selObj, machineNames);
			}
		}
	}
	
	/**
	 * Moves every activity of miw onto a single target pool and then deletes miw from the task
	 * list.
	 */
	private void swapMachine(MachineInfoWrapper miw, String[] machineNames)
	{
		// Exactly one target name is required; any other count returns without change.
		if (machineNames == null || machineNames.length != 1) {
			return;
		}

		try {
			
			// An unassigned target is added first, so the getChildNamed lookup below can find it.
			if(input.getUnassignedMachines() != null)
			{
				List list = Arrays.asList(input.getUnassignedMachines());
				if(list.contains(machineNames[0])){
					// Add the Machine to the TaskListWrapper
					input.addMachine(WorkflowDataManager.getInstance().getBuildMachine(machineNames[0]));
				}
			}

			// Get the BuildMachine which will receive the Activity Copy
			MachineInfoWrapper swappedMachineWrapper = (MachineInfoWrapper) input.getChildNamed(machineNames[0]);

			// Copy all activities to the new machine and then remove the machine
			Object[] children = miw.getChildren();
			// A pool with no children skips the copy, but it is still removed below.
			if (children != null && children.length > 0) {
				
				String machine = swappedMachineWrapper.getName();
				Task previousTask = null;
				String previousTaskName = null;
				// The target's existing last activity becomes the head of the chain for the moved
				// activities.
				Object lastChild = swappedMachineWrapper.getLastChild();
				if(lastChild != null && lastChild instanceof TaskWrapper)
				{
					previousTaskName = ((TaskWrapper)lastChild).getName();
				}

				for (int i = 0; i < children.length; i++) {
					if (children[i] instanceof TaskWrapper) {

						// Get new activity parameters
						String adapter = ((TaskWrapper) children[i]).getAdapter(false);
						String command=((TaskWrapper)children[i]).getCommand(false);
						String type = ((TaskWrapper) children[i]).getType(false);
						String name = ((TaskWrapper) children[i]).getName(false);
						Task newTask = new Task();
						newTask.setAdapter(adapter);
						newTask.setType(type);
						newTask.setName(name);
						newTask.setMachine(machine);
						newTask.CommandPatterns=((TaskWrapper) children[i]).getCommandPatterns(false);
						newTask.Command=command;

						// The copies are chained: with target B ending in Test and source
						// activities X and Y, X gets B&&Test&&Success and Y gets B&&X&&Success. If
						// child 0 is not an activity, the first copy gets no dependency.
						if(i == 0 && previousTaskName != null)
						{
							newTask.setDependsOn(new String[]{newTask.getMachine()+ "&&"+previousTaskName+"&&"+"Success"});
						}
						else if(previousTask != null)
						{
							newTask.setDependsOn(new String[]{newTask.getMachine()+ "&&"+previousTask.getName()+"&&"+"Success"});
						}	

						// Add the task to the new machine.
						swappedMachineWrapper.addTask(newTask);
						// Only copied activities advance the chain; any other kind of child is
						// skipped.
						previousTask = newTask;
					}
				}
			}
			// Sorted once, after all the inserts.
			swappedMachineWrapper.sortChildActivities();
			// Remove the old machine from the workflow
			input.removeChild(miw);
			fireSaveNeeded();
		} catch (DataException e) {
			MessageDialog.openInformation(UIUtils.getActiveWorkbenchShell(),
					"Data Error",
			"Caught an exception while attempting to rename the selected machine. Please see the log for more information.");
		}
	}

	/**
	 * Remove a Machine or Activity from the tree
	 * 
	 */
	private void remove() 
	{

		// Get the selection
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		// Handles multi-selection by removing each selected pool or activity in turn.
		if (selection != null && !selection.isEmpty()) {
			// Get the object selected
			Object selObj = null;

			String machine = null;
			String name = null;
			Iterator iterator = selection.iterator();
			while (iterator.hasNext()) {
				selObj = iterator.next();

				// Are we removing a machine?
				if (selObj instanceof MachineInfoWrapper) {
					// Remove the machine from the tree
					input.removeChild(selObj);
					// Clearing these makes the dependency sweep below match no pool for a removed
					// pool.
					machine = null;
					name = null;
				}
				// Are we removing an activity?
				else if (selObj instanceof TaskWrapper) {
					// Remove the activity from the tree
					((MachineInfoWrapper)((TaskWrapper) selObj).getParent()).removeChild(selObj);

					try{					
						// Read after the node is detached; if reading throws, both become null and
						// the sweep does nothing.
						machine = ((TaskWrapper) selObj).getMachine(false);
						name = ((TaskWrapper) selObj).getName(false);
					}
					catch(Exception e){machine = null; name = null;}
				}
	
				// Drop dependencies on the removed activity from the other activities of its machine
				
				Object[] dp = input.getChildren();
				// Only the pool whose build machine name equals the removed activity's machine is
				// scanned; dependencies held in other pools stay.
				for(int i=0;i<dp.length;i++){
					if(dp[i] instanceof MachineInfoWrapper){
						MachineInfoWrapper miw = (MachineInfoWrapper)dp[i];
						String m = miw.getBuildMachine().getName();
						if(m.equals(machine)){
							Object[] tl = miw.getChildren();
							if(tl != null){
								for(int k=0;k<tl.length;k++){
									Task t = ((TaskWrapper)tl[k]).getTask();
									if(t != null){
										String[] DependsOn = t.getDependsOn();
										if(DependsOn != null){
											Vector NewDependsOnList=new Vector();
											for(int l=0;l<DependsOn.length;l++){
												// A dependency is dropped when it contains
												// machine&&name&&; removing Compile on A drops
												// A&&Compile&&Success. The trailing && keeps
												// Compile2 from matching.
												if(DependsOn[l].indexOf(machine + "&&" + name + "&&") < 0)
												{
													NewDependsOnList.add(DependsOn[l]);
												}
											}
											// An empty result is stored as null, not as an empty
											// array.
											if(NewDependsOnList.size() == 0){
												t.setDependsOn(null);
											}
											else{
												String tmp[] = new String[NewDependsOnList.size()];
												NewDependsOnList.toArray(tmp);
												t.setDependsOn(tmp);
											}		
											// Remove the dependency nodes that point at the removed activity
											Object[] tdwList = ((TaskWrapper)tl[k]).getChildren();
											if(tdwList != null){
												for (int l = 0; l < tdwList.length; l++){
													TaskDependencyWrapper tdw = (TaskDependencyWrapper)tdwList[l];
													if (tdw.getName().indexOf(machine + "&&" + name + "&&") >= 0){					
														((TaskWrapper) tl[k]).removeChild(tdw);			
													}
												}			
											} 
										}
									}
								}			
							}
						}
					}
				}
			}			
			
			// After the loop selObj is the last element visited; if it was an activity, its pool
			// is selected.
			if(selObj != null && selObj instanceof TaskWrapper){
				if( ((TaskWrapper)selObj).getParent() != null)
					treeViewer.selectNode(((TaskWrapper)selObj).getParent());
			}
			
			//update the buildDir field
			if(activityPart.buildDirFE != null)
			{
				String bdir = activityPart.buildDirFE.getValue();
				activityPart.buildDirFE.setValue(bdir);
			}

            // Marked dirty once per Remove click, whatever the number of nodes removed.
            fireSaveNeeded();
		}
	}

	/* ************************************************************************************
	 * Listeners
	 * ************************************************************************************ */

	/**
	 * Register for interesting notifications
	 */
	protected void initListeners(final IManagedForm managedForm, final SectionPart sectionPart) {

		// The managed form is told first, so the details page switches before the buttons are
		// re-evaluated and the pool check runs.
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event) 
			{
				managedForm.fireSelectionChanged(sectionPart, event.getSelection());
				setEnabledButtons();
				machineSanityCheck();
			}
		});

		addMachineBT.addSelectionListener(new SelectionListener() {

			// Default selection is ignored on every button; only widgetSelected acts.
			public void widgetDefaultSelected(SelectionEvent e) 
			{

			}

			public void widgetSelected(SelectionEvent e) 
			{
				// When the task list reports that no more pools can be added, a message box
				// replaces the dialog.
				if (input.canAddMachines())
				{
					showAddMachineDialog();
				}
				else
				{
					MessageBox messageBox = new MessageBox(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							SWT.OK);
					messageBox.setMessage("You have assigned all available Server Pools.");
					messageBox.open();
				}
			}
		});

		addActivityBT.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {

			}

			public void widgetSelected(SelectionEvent e) 
			{
				showAddActivityDialog();
			}
		});

		removeBT.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {

			}

			public void widgetSelected(SelectionEvent e) 
			{
				remove();
			}
		});

		copyActivityBT.addSelectionListener(new SelectionListener() 
		{
			public void widgetDefaultSelected(SelectionEvent e) 
			{
				
			}

			public void widgetSelected(SelectionEvent e) 
			{
				copyActivity();
				
			}
		});
		
		swapMachineBT.addSelectionListener(new SelectionListener() 
		{
			public void widgetDefaultSelected(SelectionEvent e) 
			{
				
			}

			public void widgetSelected(SelectionEvent e) 
			{
				swapMachine();		
			}
		});
			
	}

	/**
	 * Turn on/off the UI
	 */
	private void setEnabledButtons() 
	{
		// Every button needs write permission on input; add, remove and copy also need at least
		// one selected node.
		addMachineBT.setEnabled(EnablementFactory.canWrite(input));
		addActivityBT.setEnabled(EnablementFactory.canWrite(input) & treeViewer.getTree().getSelectionCount() > 0);
		removeBT.setEnabled(EnablementFactory.canWrite(input) &  treeViewer.getTree().getSelectionCount() > 0);
		copyActivityBT.setEnabled(EnablementFactory.canWrite(input) &  treeViewer.getTree().getSelectionCount() > 0);
		// The non-short-circuit & evaluates every operand, so canSwapMachines and isMachineInValid
		// run even without write permission.
		swapMachineBT.setEnabled(EnablementFactory.canWrite(input) &  input.canSwapMachines() & isMachineInValid());
		
		
	}

	/**
	 * Master/Details is registered as a listener and will get data model changed events.
	 */
	public void modelChanged(IModelChangedEvent event) 
	{
		// Has the overall tree structure changed?
		if (treeViewer.getTree().isDisposed())
			return;
		// Refreshes only for changes inside this task list: the list itself, one of its pools, or
		// an activity whose pool belongs to it; the disposed check above stops late events from
		// reaching a dead tree.
		if(event.getChangeProvider() ==  input)
		{
			treeViewer.refresh();
		}
		else if(event.getChangeProvider() instanceof MachineInfoWrapper)
		{
			if(((MachineInfoWrapper)(event.getChangeProvider())).getParent() == input)
			{
				treeViewer.refresh();
			}
		}
		else if(event.getChangeProvider() instanceof TaskWrapper)
		{
			// The activity's parent is cast to MachineInfoWrapper, so activity events are expected
			// only from nodes under a pool.
			if(((MachineInfoWrapper)((TaskWrapper)(event.getChangeProvider())).getParent()).getParent() == input)
			{
				treeViewer.refresh();
			}
		}
		
	}

	// MessageDialogs
	private void showError(String title, String message) 
	{
		// The active workbench shell is the parent of the modal error dialog.
		MessageDialog.openError(UIUtils.getActiveWorkbenchShell().getShell(),
				title, message);
    }

}
