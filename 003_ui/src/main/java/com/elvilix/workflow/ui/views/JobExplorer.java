/*
 * Tree view over the workflow data held by WorkflowDataManager, built on AbstractExplorerView's
 * hooks for loading, filtering, sorting and menus. One WorkflowGlobalFilter instance is shared by
 * the viewer and the toolbar filter action, and it is refreshed on every accepted model event.
 * Auto-loading follows the plug-in's "auto_load_data" preference. A double-click on a single
 * TaskListWrapper runs a shared EditWorkflowAction. modelChanged refreshes, reselects or reloads
 * depending on the event's change type, and also reloads when an inserted workflow's name contains
 * "/".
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
import com.elvilix.workflow.ui.Activator;
import com.elvilix.workflow.ui.actions.EditWorkflowAction;
import com.elvilix.workflow.ui.actions.FilterTreeViewerAction;
import com.elvilix.workflow.ui.filters.NotTaskDepFilter;
import com.elvilix.workflow.ui.filters.WorkflowGlobalFilter;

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

/**
 * Primary view for Workflows
 * 
 */
public class JobExplorer extends AbstractExplorerView implements IWorkflowConstants {

	/**
	 * Unique ID assigned to this View in the plugin.xml file.
	 */
	public static final String ID = "com.elvilix.workflow.ui.views.JobExplorer";

	/**
	 * Created on the first double-click and reused; its input is replaced before every run.
	 */
	private EditWorkflowAction editWorkflowAction;

	/**
	 * Toolbar action built over the same viewer and the same shared filter that addDefaultFilters
	 * installs.
	 */
	private FilterTreeViewerAction filterWorkflowAction;

	/**
	 * A singleton, so this view and any other user of getInstance act on the same filter state.
	 */
	private WorkflowGlobalFilter workflowFilter = WorkflowGlobalFilter.getInstance();

	/**
	 * Returns a human readable name for the data type;
	 * 
	 */
	protected String getDataTypeName() {
		return "Workflow";
	}

	/**
	 * Answers if the UI has been set to automatically load the data upon retrieval.
	 * 
	 */
	protected boolean getAutoLoadPreference() {
		boolean autoLoadWorkflowData = false;
		// Only the exact string "true" turns auto-load on; "TRUE" or an unset key (read as an
		// empty string) leaves it off.
		if (Activator.getInstance().getPreferenceStore().getString(
				"auto_load_data").equals("true")) {
			autoLoadWorkflowData = true;
		}

		return autoLoadWorkflowData;
	}
	
	protected void makeActions(IToolBarManager toolBarManager) {
		
		filterWorkflowAction = new FilterTreeViewerAction(
				treeViewer, workflowFilter, "filter.gif", "Workflow");

		// The filter action goes on the view's toolbar, not in the context menu.
		toolBarManager.add(filterWorkflowAction);
		
		MenuManager menuMgr = new MenuManager(ID);
		
		MenuManager newMenu = new MenuManager("&New", "new");
		IContributionItem newList = ContributionItemFactory.NEW_WIZARD_SHORTLIST
				.create(getSite().getWorkbenchWindow());
		newMenu.add(newList);
		menuMgr.add(newMenu);

		menuMgr.add(new Separator("additions"));
		menuMgr.add(new Separator("edit"));
		// Adds an "execute" group alongside "new", "additions" and "edit" for contributed menu
		// entries.
		menuMgr.add(new Separator("execute"));

		Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
		treeViewer.getControl().setMenu(menu);
		// Registered under the view ID with the tree as selection provider, so contributions see
		// the current selection.
		getSite().registerContextMenu(ID, menuMgr, treeViewer);
	}

	protected void addDefaultFilters() {
		
		treeViewer.addFilter(new NotTaskDepFilter());
		// The shared instance, so toggling through the toolbar action changes what this tree
		// shows.
		treeViewer.addFilter(workflowFilter);
	}

	protected DataParent getRootDataParent(boolean forceReload,
			IProgressMonitor monitor) throws DataException {
		// forceReload and the monitor are passed straight through to the manager.
		return WorkflowDataManager.getInstance().getWorkflowRoot(forceReload,
				monitor);
	}

	protected boolean dataAlreadyLoaded() {
		return WorkflowDataManager.getInstance().dataRetrieved();
	}

	private void refresh() {
		// Queues the refresh on the UI thread and returns immediately.
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				treeViewer.refresh(Boolean.valueOf(true), false);
			}
		});
	}

	/**
	 * Passing the focus request to the treeviewer's control.
	 */
	public void setFocus() {
		// Focus can be requested before the viewer is created.
		if (treeViewer != null) {
			treeViewer.getControl().setFocus();
		}
	}

	protected void initListeners() {

		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {

				if (editWorkflowAction == null) {
					editWorkflowAction = new EditWorkflowAction();
				}

				IStructuredSelection sel = (IStructuredSelection) treeViewer
						.getSelection();

				// Ignores multi-selections and any element that is not a TaskListWrapper.
				if (sel.size() == 1 && sel.getFirstElement() instanceof TaskListWrapper) {
					// only works on workflow objects
					editWorkflowAction.setInput((TaskListWrapper) sel
							.getFirstElement());
					editWorkflowAction.run();
				}
			}
		});
	}

	/**
	 * Responds to model events Show changes to the model by highlighting the
	 * treeviewer node or displaying a message.
	 * 
	 */
	public void modelChanged(IModelChangedEvent event) {

		// Events can arrive after disposal; touching a disposed SWT widget throws.
		if (this.isDisposed()) {
			return;
		}

		if (treeViewer.getTree().isDisposed()) {
			return;
		}

		Object source = event.getChangeProvider();

		// Only events raised by DataParent models are handled.
		if (!(source instanceof DataParent)) {
			// ignore - some other event
			return;
		}

		// Runs for every accepted event, even when no changed object is a workflow.
		workflowFilter.refresh();

		Object[] changed = event.getChangedObjects();

		// The change type belongs to the whole event, so types 1, 2, -1 and 3 act only on the
		// first TaskListWrapper before returning, while type 0 visits every wrapper.
		for (int i = 0; i < changed.length; i++) {

			if (changed[i] instanceof TaskListWrapper
					&& (event.getChangeType() == 1 || event
							.getChangeType() == 2)) {

				// an inserted workflow with a slash in its name needs the
				// data reloaded
				if (((TaskListWrapper) changed[i]).getName().contains("/")
						&& event.getChangeType() == 1) {
					// E.g. inserting "a/b" with type 1 reloads and then refreshes; the same name
					// with type 2 only refreshes.
					loadData(true, false);
					treeViewer.refresh();

					return;
				}

				treeViewer.refresh();
				return;

			} else if (changed[i] instanceof TaskListWrapper
					&& event.getChangeType() == 0) {

				// Matched case-insensitively; changes to other properties do nothing.
				if (event.getChangedProperty().equalsIgnoreCase(
						"Name")) {

					// After reloading, the workflow is looked up by its current name so the
					// reloaded instance is the one selected.
					loadData(true, false);
					DataParent input = (DataParent) treeViewer.getInput();
					String name = ((DataParent) changed[i]).getName();
					Object o = WorkflowDataManager.getInstance()
							.getWorkflowObject(name);

					treeViewer.selectNode(o);

					treeViewer.refresh();

				}

			} else if (changed[i] instanceof TaskListWrapper
					&& event.getChangeType() == -1) {

				// Only selects the node; no refresh happens for this type.
				treeViewer.selectNode(changed[i]);
				return;

			} else if (changed[i] instanceof TaskListWrapper
					&& event.getChangeType() == 3) {

				treeViewer.refresh();
				return;
			}

		}
	}

	/**
	 * The first element is selected whatever its type; it is null for an empty selection.
	 */
	public void selectReveal(ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			if (((IStructuredSelection) selection).size() == 1
					&& ((IStructuredSelection) selection).getFirstElement() instanceof TaskListWrapper) {
				// TODO: handle expansion of tree
			}

			// select the node
			treeViewer.selectNode(((IStructuredSelection) selection)
					.getFirstElement());

		}
	}

	protected void createPostViewerContent(Composite parent) {
		// no custom content
	}

	protected void createPreViewerContent(Composite parent) {
		// no custom content
	}

	protected void addDefaultSorters() {
		// OMSorter orders siblings in the tree.
		treeViewer.setSorter(new OMSorter());
	}
}
