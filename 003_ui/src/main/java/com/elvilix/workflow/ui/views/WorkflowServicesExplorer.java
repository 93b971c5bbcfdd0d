/*
 * Explorer view over the workflow services tree held by WorkflowDataManager, shown in the tree
 * viewer inherited from AbstractExplorerView. Its protected methods supply the root and the load
 * check from the manager, two filters, a sorter, a context menu, and a double-click listener. That
 * listener opens a single selected TaskListWrapper with EditWorkflowServiceAction. modelChanged
 * keeps the tree in step with DataParent change events on TaskListWrapper objects by refreshing,
 * reselecting or reloading.
 */
package com.elvilix.workflow.ui.views;

import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.OMSorter;
import com.elvilix.core.ui.views.AbstractExplorerView;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.actions.EditWorkflowServiceAction;
import com.elvilix.workflow.ui.filters.NotTaskDepFilter;
import com.elvilix.workflow.ui.filters.WorkflowFilter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.actions.ContributionItemFactory;

public class WorkflowServicesExplorer extends AbstractExplorerView implements
		IWorkflowConstants {

	public static final String ID = "com.elvilix.workflow.ui.views.WorkflowServicesExplorer";

	private EditWorkflowServiceAction editWorkflowServiceAction;

	protected String getDataTypeName() {
		return "Workflow Services";
	}

	/**
	 * Always returns false, so this view never asks for automatic loading.
	 */
	protected boolean getAutoLoadPreference() {
		boolean autoLoadWorkflowServices = false;
		return autoLoadWorkflowServices;
	}

	/**
	 * Builds the right-click menu: a New submenu fed by the workbench's new-wizard shortlist, then
	 * "additions" and "edit" separators as named slots. The menu is registered under ID so
	 * plug-ins can contribute to it.
	 */
	protected void makeActions(IToolBarManager tbManager) {
		// Create right click menus
		MenuManager rightClickMenuManager = new MenuManager(
				"com.elvilix.workflow.ui.views.WorkflowServicesExplorer");

		MenuManager newMenu = new MenuManager("&New", "new");
		IContributionItem newList = ContributionItemFactory.NEW_WIZARD_SHORTLIST
				.create(getSite().getWorkbenchWindow());
		newMenu.add(newList);
		rightClickMenuManager.add(newMenu);

		rightClickMenuManager.add(new Separator("additions"));
		rightClickMenuManager.add(new Separator("edit"));

		Menu menu = rightClickMenuManager.createContextMenu(treeViewer
				.getControl());
		treeViewer.getControl().setMenu(menu);
		
		getSite().registerContextMenu(ID, rightClickMenuManager, treeViewer);
	}

	protected void addDefaultFilters() {
		// JFace applies viewer filters together, so a node shows only if both filters accept it.
		treeViewer.addFilter(new NotTaskDepFilter());
		treeViewer.addFilter(new WorkflowFilter());
	}

	protected DataParent getRootDataParent(boolean autoLoad, IProgressMonitor monitor)
			throws DataException {
		// Passes autoLoad and the progress monitor unchanged to the manager.
		return WorkflowDataManager.getInstance().getWorkflowServicesRoot(autoLoad, monitor);
	}

	protected boolean dataAlreadyLoaded() {
		return WorkflowDataManager.getInstance().dataWorkflowServicesRetrieved();
	}

	private void refresh() {
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				treeViewer.refresh(true, false);
			}
		});
	}

	public void setFocus() {
		// Guards against focus being requested before the tree viewer exists.
		if (treeViewer != null) {
			treeViewer.getControl().setFocus();
		}
	}

	protected void initListeners() {

		// Add doubleclick listener
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				if (editWorkflowServiceAction == null) {
					editWorkflowServiceAction = new EditWorkflowServiceAction();
				}

				// Reads the viewer's current selection rather than the event's, and opens the
				// editor only when exactly one TaskListWrapper is selected.
				ISelection sel = treeViewer.getSelection();
				if (((IStructuredSelection) sel).size() == 1
						&& ((IStructuredSelection) sel).getFirstElement() instanceof TaskListWrapper) {
					editWorkflowServiceAction
							.setInput((TaskListWrapper) ((IStructuredSelection) sel)
									.getFirstElement());
					editWorkflowServiceAction.run();
				}
			}
		});
	}

	public void modelChanged(IModelChangedEvent event) {
		// Does nothing once the view or its tree is disposed.
		if (isDisposed())
			return;

		if (treeViewer.getTree().isDisposed())
			return;

		if (event.getChangeProvider() instanceof DataParent) {
			Object[] changed = event.getChangedObjects();
			// Scans the changed objects in order. For a TaskListWrapper, types 1, 2 and 3 refresh
			// the whole tree and end the scan, type -1 selects that node and ends the scan, and a
			// type 0 change to the Name property reloads and reselects.
			for (int i = 0; i < changed.length; i++) {
				if (changed[i] instanceof TaskListWrapper
						&& (event.getChangeType() == 1 || event
								.getChangeType() == 2)) {
					treeViewer.refresh();
					break;
				} else if (changed[i] instanceof TaskListWrapper
						&& event.getChangeType() == 0
						&& event.getChangedProperty().equalsIgnoreCase("Name")) {
					// The property is matched ignoring case, so "name" or "NAME" also land here.
					// getChangedProperty must be non-null for type 0 changes on a TaskListWrapper,
					// or equalsIgnoreCase throws.
					TaskListWrapper tlw = (TaskListWrapper) changed[i];
					// An object flagged as new ends the scan without a reload.
					if (tlw.isNewObject()){
						break;
					}

					// Reload the data and select the renamed node
					
					loadData(true,false);
					DataParent input = (DataParent)treeViewer.getInput();
					Object o = changed[i];
					String name = ((DataParent)o).getName();
					// After reloading, the service is looked up again by its name in the manager,
					// and that object is selected instead of the instance carried by the event.
					o = WorkflowDataManager.getInstance().getWorkflowServiceObject(name);
					treeViewer.selectNode(o);
					// There is no break here, so later changed objects are still examined and may
					// trigger further reloads.
					treeViewer.refresh();
				} else if (changed[i] instanceof TaskListWrapper
						&& event.getChangeType() == -1) {
					treeViewer.selectNode(changed[i]);
					break;
				}else if (changed[i] instanceof TaskListWrapper
						&& event.getChangeType() == 3) {
					treeViewer.refresh();
					break;
				}
			}
		}
	}

	public void selectReveal(ISelection selection) {

		// Selects the first element of any structured selection, whatever its type or size; other
		// kinds of selection are ignored.
		if (selection instanceof IStructuredSelection) {
			if (((IStructuredSelection) selection).size() == 1
					&& ((IStructuredSelection) selection).getFirstElement() instanceof TaskListWrapper) {
				 
			} 
			treeViewer.selectNode(((IStructuredSelection) selection).getFirstElement());
		}
	}

	protected void createPostViewerContent(Composite parent) {
	}

	protected void createPreViewerContent(Composite parent) {
	}

	@Override
	protected void addDefaultSorters() {
		// Tree order comes from OMSorter.
		treeViewer.setSorter(new OMSorter());

	}
}
