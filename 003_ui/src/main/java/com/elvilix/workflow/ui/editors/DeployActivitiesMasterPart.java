/*
 * Shows the master side of a master/details form for a deploy task list: a tree of machines and
 * their tasks, with buttons to add, remove and copy tasks. castEditorInput keeps the task list and
 * its "My Computer" machine, which update then sets as the tree root. fillMasterBody has to run
 * before registerPages and initListeners, because they use the managedForm, tree viewer and
 * buttons it stores. Button clicks go through listeners that edit the machine and task wrappers,
 * refresh the tree, reselect a node and call fireSaveNeeded. Removing a task also strips
 * dependency strings of the form machine&&task&&... from the other tasks on that machine.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.models.DataObject;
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
import com.elvilix.workflow.ui.dialogs.CopyActivityDialog;
import com.elvilix.workflow.ui.dialogs.NewActivityDialog;
import com.elvilix.workflow.ui.filters.NotMachineFilter;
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
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.SectionPart;

public class DeployActivitiesMasterPart extends OMMasterDetailsPart {
	/**
	 * Created in fillMasterBody; every other method reads the selection or refreshes through it,
	 * so none of them may run before that.
	 */
	private OMTreeViewer treeViewer;
	/**
	 * Stored by fillMasterBody so that registerPages can add the details parts to the same form.
	 */
	private IManagedForm managedForm;
	Button addActivityBT;
	Button removeBT;
	Button copyActivityBT;
	
	DeployActivityDetailsPart activityPart;
	/**
	 * The "My Computer" machine of the task list: the tree root, the add target when nothing is
	 * selected, and the node that selected machines are removed from.
	 */
	MachineInfoWrapper input;
	/**
	 * The whole task list from the editor input; copying uses it to list and add machines, and
	 * remove scans all of its machines for dependencies.
	 */
	TaskListWrapper tlw;
	
	// Filters
	NotMachineFilter machFilter = new NotMachineFilter();
	
	public DeployActivitiesMasterPart(OMFormPage parentPage, String title, String description, int numColumns) {
		super(parentPage, title, description, numColumns);
	}

	protected void castEditorInput(IEditorInput input) {
		// The assertion fails for any input other than a task list, before either field is set.
		Assert.isTrue(input instanceof TaskListWrapper, WorkflowMessages.workflow_activitymaster_input_error);
		tlw = (TaskListWrapper) input;
		this.input = (MachineInfoWrapper) tlw.getChildNamed("My Computer");
	}

	protected void fillMasterBody(IManagedForm managedForm, OMFormToolkit toolkit, Composite client) {
		this.managedForm = managedForm;
		// SWT.MULTI allows several selected nodes; remove goes through all of them, while copying
		// and the machine checks give up on a multi-selection.
		Tree t = toolkit.createTree(client, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		
		GridData gd = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
		// Small size hints keep the tree's preferred size from forcing the form wider or taller;
		// the GRAB and FILL_BOTH flags still let it take the spare space.
		gd.heightHint = 20;
		gd.widthHint = 80;
		
		t.setLayoutData(gd);
		
		treeViewer = new OMTreeViewer(t);
		treeViewer.setLabelProvider(new OMLabelProvider());
		treeViewer.setContentProvider(new OMContentProvider());
		treeViewer.addFilter(new NotTaskDepFilter());

		// A separate one-column composite stacks the three buttons beside the tree, aligned to the
		// top, each button filling the column's width.
		Composite comp = new Composite(client, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		comp.setLayout(layout);
		gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		comp.setLayoutData(gd);
		
		addActivityBT = toolkit.createButton(comp, "Add Activity...", SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		addActivityBT.setLayoutData(gd);
		
		removeBT = toolkit.createButton(comp, "Remove", SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		removeBT.setLayoutData(gd);
		
		copyActivityBT = toolkit.createButton(comp, "Copy Activity", SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		copyActivityBT.setLayoutData(gd);
		
		toolkit.paintBordersFor(client);
		// This must follow the tree viewer's creation, because the context menu is attached to the
		// viewer's control.
		makeActions();
	}
	
	protected void registerControls() {
		registerControl(addActivityBT);
		registerControl(removeBT);
		registerControl(copyActivityBT);
	}
	
	protected void unregisterControls() {
		unregisterControl(addActivityBT);
		unregisterControl(removeBT);
		unregisterControl(copyActivityBT);
	}

	/**
	 * Resets the tree root to the My Computer machine, which rebuilds the tree from the model.
	 */
	protected void update() {
		treeViewer.setInput(input);		
		setEnabledButtons();
	}

	/**
	 * The details page is chosen by the class of the selected node: a TaskWrapper shows the
	 * activity part and a MachineInfoWrapper shows the machine part; both are added to the managed
	 * form so that they share its lifecycle.
	 */
	protected void registerPages(DetailsPart detailsPart) {
		activityPart = new DeployActivityDetailsPart();
		detailsPart.registerPage(TaskWrapper.class, activityPart);
		managedForm.addPart(activityPart);
		MachineDetailsPart machinePart = new MachineDetailsPart();
		detailsPart.registerPage(MachineInfoWrapper.class, machinePart);
		managedForm.addPart(machinePart);
	}

	private void makeActions() {
		// Registering the menu manager with the site, using the tree viewer as selection provider,
		// lets other contributions add entries to the tree's context menu.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
		treeViewer.getControl().setMenu(menu);
		getPage().getSite().registerContextMenu(menuMgr, treeViewer);
	}
	
	private void showAddActivityDialog() {
		MachineInfoWrapper parent = null;
		
		// With nothing selected the dialog targets the My Computer machine; a selected task
		// targets its parent machine.
		WorkflowDataParent dp = getSelectedWrapper();
		if (dp == null) {
			dp = input;
		}
		
		if (dp instanceof TaskWrapper) {
			parent = (MachineInfoWrapper)dp.getParent();
		} else if (dp instanceof MachineInfoWrapper) {
			parent = (MachineInfoWrapper)dp;
		}
		
		// Pre-populate with the task that appears last (if any)
		Object lastChild = parent.getLastChild();
		String previousTask = null;
		// The dialog is given the name of the target machine's last child when that child is a
		// task, and null otherwise.
		if (lastChild != null && lastChild instanceof TaskWrapper) {
			previousTask = ((TaskWrapper)lastChild).getName();
		}
		NewActivityDialog newActDialog = new NewActivityDialog(UIUtils.getActiveWorkbenchShell(),
		    													parent, previousTask, true);
		// Cancelling leaves the model untouched.
		if (newActDialog.open() != Window.OK)
			return;

		addActivity(newActDialog.getActivity());
	}
	
	/**
	 * Resolves the target machine from the current selection again, the same way
	 * showAddActivityDialog does, before adding the task.
	 */
	private void addActivity(Task task) {
		MachineInfoWrapper parentMachine = null;
		
		WorkflowDataParent dp = getSelectedWrapper();
		if (dp == null) {
			dp = input;
		}
		
		if (dp instanceof TaskWrapper) {
			parentMachine = (MachineInfoWrapper)dp.getParent();
		} else if (dp instanceof MachineInfoWrapper) {
			parentMachine = (MachineInfoWrapper)dp;
		}
		
		// If the node is neither a task nor a machine there is no target, and the task is not
		// added.
		if (parentMachine == null)
			return;
		
		parentMachine.addTask(task);
		// The children are sorted after the add, and refresh rebuilds the view before the new node
		// is looked up and selected.
		parentMachine.sortChildActivities();
		treeViewer.refresh();
		fireSaveNeeded();
		
		// The wrapper is found by the task's name, because addTask takes the raw Task; selecting
		// it opens its details page.
		TaskWrapper taskWrapper = (TaskWrapper) parentMachine.getChildNamed(task.getName());
		treeViewer.selectNode(taskWrapper);
	}
	
	/**
	 * Works like the selection-based overload, but the caller supplies the target, so copyActivity
	 * can place a task on a machine other than the selected one.
	 */
	private void addActivity(WorkflowDataParent dp, Task task) {
		MachineInfoWrapper parentMachine = null;
		
		if (dp instanceof TaskWrapper) {
			parentMachine = (MachineInfoWrapper)dp.getParent();
		} else if (dp instanceof MachineInfoWrapper) {
			parentMachine = (MachineInfoWrapper)dp;
		}
		
		if (parentMachine == null)
			return;
		
		parentMachine.addTask(task);
		parentMachine.sortChildActivities();
		treeViewer.refresh();
		fireSaveNeeded();
		
		TaskWrapper taskWrapper = (TaskWrapper) parentMachine.getChildNamed(task.getName());
		treeViewer.selectNode(taskWrapper);
	}

	private WorkflowDataParent getSelectedWrapper() {
		ISelection selection = treeViewer.getSelection();
		WorkflowDataParent dp = null;
		if (selection != null && !selection.isEmpty()) {
			// Only the first selected element is returned; with several nodes selected the others
			// are ignored.
			dp = (WorkflowDataParent)((IStructuredSelection)selection).getFirstElement();
		}
		return dp;
	}
	
	public void selectNode(WorkflowDataParent dp) {
		// Used by the page's selectReveal to show a given machine or task.
		treeViewer.selectNode(dp);
	}
	
	/**
	 * Copies the selected activity to a machine chosen in a dialog
	 */
	private void copyActivity() {
		// return if more than one items are selected
		Tree tree = treeViewer.getTree();
		// Copying needs exactly one source task; a multi-selection or a selected machine ends the
		// method with nothing changed.
		if(tree.getSelectionCount() > 1){
			return;
		}
		
		IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
		String[] machineNames = null;	
		
		if (selection != null && !selection.isEmpty()) {
			Object selObj = selection.getFirstElement();

			if (selObj instanceof MachineInfoWrapper) { return; }
			if (selObj instanceof TaskWrapper) {
				try {
					CopyActivityDialog machineDialog = new CopyActivityDialog(UIUtils.getActiveWorkbenchShell(), tlw.getAllValidMachines());
					if (machineDialog.open() != Window.OK) return; 
					machineNames = machineDialog.getMachineNames();

					// Copying is only done to a single machine
					if(machineNames == null || machineNames.length != 1){ return; }
				
					// If the chosen machine has no node in the task list yet, it is added from the
					// data manager's build machine before it is looked up by name below.
					if(tlw.getUnassignedMachines() != null){
						List list = Arrays.asList(tlw.getUnassignedMachines());
						if(list.contains(machineNames[0])){
							tlw.addMachine(WorkflowDataManager.getInstance().getBuildMachine(machineNames[0]));
						}
					}
	
					MachineInfoWrapper selectedMachine = (MachineInfoWrapper)tlw.getChildNamed(machineNames[0]);		
					// As with adding, the target machine's last task becomes the dependency of the
					// copy.
					Object lastChild = selectedMachine.getLastChild();
					
					String previousTask = null;
					if (lastChild != null && lastChild instanceof TaskWrapper) {
						previousTask = ((TaskWrapper)lastChild).getName();
					}
						
					// Get properties needed to copy to the new activity
					String adapter 	 = ((TaskWrapper) selObj).getAdapter(false);
					String command 	 = ((TaskWrapper) selObj).getCommand(false);
					String type   	 = ((TaskWrapper) selObj).getType(false);
					String name 	 = ((TaskWrapper) selObj).getName(false);
					String machine 	 = selectedMachine.getName();
					
					Task newTask = new Task();
					
					// On a name clash " 1" is appended: copying "Build" to a machine that already
					// has "Build" produces "Build 1".
					DataObject dataObject = selectedMachine.getChildNamed(name);
					if(dataObject == null){
						newTask.setName(name);
					} else {	
						newTask.setName(name + " 1");
					}
						
					newTask.setAdapter(adapter);
					newTask.setType(type);
					newTask.setMachine(machine);
					
					newTask.CommandPatterns = ((TaskWrapper) selObj).getCommandPatterns(false);
					
					newTask.Command = command;

					// Make the new activity depend on the last activity of the target machine
					if(previousTask != null){
						// Dependencies are strings of the form machine&&task&&outcome: copying to
						// "M2" whose last task is "Deploy" gives "M2&&Deploy&&Success", and remove
						// matches on the machine&&task&& prefix.
						newTask.setDependsOn(new String[]{newTask.getMachine()+"&&"+previousTask+"&&"+"Success"});
					}
					
					String currentMachine = ((TaskWrapper) selObj).getMachine(false);
					
					// Compared without surrounding whitespace: a copy to the source's own machine
					// goes through the selection-based overload, whose selection is the source
					// task and so resolves to that same machine; a copy to any other machine is
					// passed in explicitly.
					if(currentMachine.trim().equals(machine.trim())){
						addActivity(newTask);
					}
					else {
						addActivity(selectedMachine, newTask);
					}
				} catch(EditCheckException e){
					MessageDialog.openInformation(UIUtils.getActiveWorkbenchShell(), "Edit Check Error", "Caught an exception while attempting to copy activity. Please see the log for more information.");
				} catch(DataException e){
					MessageDialog.openInformation(UIUtils.getActiveWorkbenchShell(), "Data Error", "Caught an exception while attempting to copy activity. Please see the log for more information.");
				}
			}
		}		
	}
	
	/**
	 * Return true if a single machine is selected, otherwise return false
	 */
	private boolean isMachineSelected(){
		// return if more than one items are selected
		Tree tree = treeViewer.getTree();
		if(tree.getSelectionCount() > 1){
			return false;
		}
		IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
		// return if nothing is selected in the tree
		if (selection == null || selection.isEmpty()) return false;
		Object selObj = selection.getFirstElement();

		if (selObj instanceof MachineInfoWrapper) return true;
		return false;
	}
	
	/**
	 * return true if the selected machine is invalid, otherwise return false
	 */
	private boolean isMachineInValid(){
		// return if more than one items are selected
		Tree tree = treeViewer.getTree();
		// A multi-selection is not treated as an invalid machine, so no error is shown for it.
		if(tree.getSelectionCount() > 1){
			return false;
		}
		IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
		// return if nothing is selected in the tree
		if (selection == null || selection.isEmpty()) return false;
		Object selObj = selection.getFirstElement();

		if (selObj instanceof MachineInfoWrapper) {
			// get the machine name
			String machineName = ((MachineInfoWrapper)selObj).getName();
			// check valid or not
			TaskListWrapper tlw = (TaskListWrapper)((MachineInfoWrapper)selObj).getParent();
			return !tlw.isMachineValid(machineName);
		}
		return false;
	}
	
	/**
	 * If a machine is selected, it returns the machine name, 
	 * Otherwise, it returns null
	 */
	private String getSelectedMachineName(){
		// return if more than one items are selected
		Tree tree = treeViewer.getTree();
		if(tree.getSelectionCount() > 1){
			return null;
		}
		IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
		// return if nothing is selected in the tree
		if (selection == null || selection.isEmpty()) return null;
		Object selObj = selection.getFirstElement();

		if (selObj instanceof MachineInfoWrapper) return ((MachineInfoWrapper)selObj).getName();
		return null;
	}
	
	/**
	 * Shows an error if the selected machine is not a valid build machine.
	 */
	public void machineSanityCheck(){
		// The error appears only when a single machine is selected and its task list reports it
		// invalid; this runs on every tree selection change.
		if(isMachineSelected() && isMachineInValid()){
			showError("Invalid Machine", "The workflow machine " + getSelectedMachineName() +
					" is not listed on the Knowledge Base Server as a valid build machine. " +
					"\nPlease use the \"Swap Machine\" button to switch activities.");
		}
	}
	
	/**
	 * Removes each selected node; for a task it also clears, on the same machine, dependencies
	 * that point to it.
	 */
	private void remove() {
		IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
		if (selection == null || selection.isEmpty()) return;
		Object selObj = null;

		String machine = null;
		String name = null;
		Iterator iterator = selection.iterator();
		while (iterator.hasNext()){
			selObj = iterator.next();
			// Machines are removed from the My Computer node; machine and name are cleared so that
			// the dependency scan below matches no machine.
			if (selObj instanceof MachineInfoWrapper) {
				input.removeChild(selObj);
				machine = null;
				name = null;
			}
			else if (selObj instanceof TaskWrapper) {
				((MachineInfoWrapper)(((TaskWrapper)selObj).getParent())).removeChild(selObj);
				try {
					machine = ((TaskWrapper)selObj).getMachine(false);
					name = ((TaskWrapper)selObj).getName(false);
				}
				catch (Exception e){
					machine = null;
					name = null;
				}
			}
				

			// Need to remove any task dependencies of the removed node
			Object[] dp = tlw.getChildren();
			for (int i = 0; i < dp.length; i++) {
				if (dp[i] instanceof MachineInfoWrapper) {
					MachineInfoWrapper miw = (MachineInfoWrapper)dp[i];
					String m = miw.getBuildMachine().getName();
					// Only the machine whose build machine name equals the removed task's machine
					// is scanned; dependencies held on other machines are left as they are.
					if (m.equals(machine)) {
						Object[] tl = miw.getChildren();
						if (tl != null) {
							for (int k = 0; k < tl.length; k++) {
								Task t = ((TaskWrapper) tl[k]).getTask();
								if (t != null) {
									String[] DependsOn = t.getDependsOn();
									if (DependsOn != null) {
										// Need to remove this one from the list of dependencies
										Vector NewDependsOnList = new Vector();
										for (int l = 0; l < DependsOn.length; l++) {
											// Entries not containing machine&&name&& are kept:
											// removing "Build" on "M1" drops "M1&&Build&&Success"
											// but keeps "M1&&Build2&&Success", because the
											// trailing && ends the name.
											if (DependsOn[l].indexOf(machine+"&&"+name+"&&") < 0) {
												NewDependsOnList.add(DependsOn[l]);
											}
										}
										// An empty result is stored as null, not as an empty
										// array.
										if (NewDependsOnList.size() == 0) {
											t.setDependsOn(null);
										}
										else {
											String[] tmp = new String[NewDependsOnList.size()];
											NewDependsOnList.toArray(tmp);
											t.setDependsOn(tmp);
										}
										
										// Also need to remove them from the model
										Object[] tdwList = ((TaskWrapper) tl[k]).getChildren();
										if (tdwList != null) {
											for (int l = 0; l < tdwList.length; l++) {
												TaskDependencyWrapper tdw = (TaskDependencyWrapper) tdwList[l];
												if (tdw.getName().indexOf(machine+"&&"+name+"&&") >= 0) {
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
		
		// After the loop selObj is the last selected node; if it was a task, its parent becomes
		// the selection when it still reports one.
		if (selObj != null && selObj instanceof TaskWrapper) {
			if (((TaskWrapper)selObj).getParent() != null) {
				treeViewer.selectNode(((TaskWrapper)selObj).getParent());
			}
		}

		// The editor is marked dirty even if the loop removed nothing it recognised.
		fireSaveNeeded();
		
	}

	protected void initListeners(final IManagedForm managedForm, final SectionPart sectionPart) {
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Forwarding the tree selection to the form is what makes the details part show
				// the page for the selected node.
				managedForm.fireSelectionChanged(sectionPart, event.getSelection());
				setEnabledButtons();
				
				// Warn when an invalid machine is selected
				machineSanityCheck();
			}
		});
		
		addActivityBT.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				showAddActivityDialog();
			}
		});
		
		removeBT.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				remove();
			}
		});
		
		copyActivityBT.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				copyActivity();
			}
		});
	}
	
	private void setEnabledButtons() {
		
	}
	
	public void modelChanged(IModelChangedEvent event) {
		// Events are ignored once the tree is disposed; the tree refreshes only for changes to the
		// My Computer machine itself, or to a machine or task whose parent is that machine.
		if (treeViewer.getTree().isDisposed()) return;
		if (event.getChangeProvider() == this.input) {
			treeViewer.refresh();
		}
		else if (event.getChangeProvider() instanceof MachineInfoWrapper) {
			if (((MachineInfoWrapper)event.getChangeProvider()).getParent() == this.input) {
				treeViewer.refresh();
			}
		} else if (event.getChangeProvider() instanceof TaskWrapper) {
			if (((TaskWrapper)event.getChangeProvider()).getParent() == this.input) {
				treeViewer.refresh();
			}
		}
	}
	
	private void showError(String title, String message) {
		MessageDialog.openError(UIUtils.getActiveWorkbenchShell().getShell(), title, message);
	}
	
}
