/*
 * Tree view over the deploy data held by WorkflowDataManager, built on AbstractExplorerView's
 * hooks. The base class loads its tree from getRootDataParent and asks dataAlreadyLoaded and
 * getAutoLoadPreference whether to do so; this view supplies the filters, sorter and context menu.
 * A double-click on one TaskListWrapper opens it in a shared EditDeployAction. modelChanged
 * listens for events raised by DataParent models and either refreshes the tree, reselects a node,
 * or reloads the data and selects the renamed object.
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
import com.elvilix.workflow.ui.actions.EditDeployAction;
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

/**
 * Primary view for Workflows
 * 
 */
public class DeployExplorer extends AbstractExplorerView implements
		IWorkflowConstants {
	/**
	 * Unique ID assigned to this View in the plugin.xml file.
	 */
	public static final String ID = "com.elvilix.workflow.ui.views.DeployExplorer";

	/**
	 * Created on the first double-click and reused afterwards; its input is replaced before every
	 * run.
	 */
	private EditDeployAction editDeployAction;

	/**
	 * Returns a human readable name for the data type;
	 * 
	 */
	protected String getDataTypeName() {
		return "Deploy";
	}

	/**
	 * Answers if the UI has been set to automatically load the data upon
	 * retrieval.
	 * 
	 */
	protected boolean getAutoLoadPreference() {
		// No preference is read, so this view never auto-loads its data.
		boolean autoLoadWorkflowData = false;
		return autoLoadWorkflowData;
	}

	protected void makeActions(IToolBarManager toolBarManager) {

		// The menu manager and the site registration share the view ID, so contributions can
		// target the "new", "additions" and "edit" groups added below.
		MenuManager menuMgr = new MenuManager(ID);

		MenuManager newMenu = new MenuManager("&New", "new");
		IContributionItem newList = ContributionItemFactory.NEW_WIZARD_SHORTLIST
				.create(getSite().getWorkbenchWindow());
		newMenu.add(newList);
		menuMgr.add(newMenu);

		menuMgr.add(new Separator("additions"));
		menuMgr.add(new Separator("edit"));

		// The menu is bound to the tree control and registered with the viewer as selection
		// provider, so contributed entries see the tree's selection.
		Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
		treeViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(ID, menuMgr, treeViewer);
	}

	protected void addDefaultFilters() {
		// JFace shows an element only when every added filter accepts it.
		treeViewer.addFilter(new NotTaskDepFilter());
		treeViewer.addFilter(new WorkflowFilter());
	}

	protected DataParent getRootDataParent(boolean forceReload,
			IProgressMonitor monitor) throws DataException {
		// forceReload and the monitor are passed straight through; the manager decides whether to
		// fetch again.
		return WorkflowDataManager.getInstance()
				.getDeployRoot(forceReload, monitor);
	}

	protected boolean dataAlreadyLoaded() {
		return WorkflowDataManager.getInstance().dataDeployRetrieved();
	}

	private void refresh() {
		// asyncExec queues the refresh on the UI thread and returns at once, so it can be called
		// from a non-UI thread.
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
		// The view can be asked for focus before the viewer exists.
		if (treeViewer != null) {
			treeViewer.getControl().setFocus();
		}
	}

	protected void initListeners() {

		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {

				if (editDeployAction == null) {
					editDeployAction = new EditDeployAction();
				}

				IStructuredSelection sel = (IStructuredSelection) treeViewer
						.getSelection();

				// Multi-selections and any element that is not a TaskListWrapper are ignored.
				if (sel.size() == 1 && sel.getFirstElement() instanceof TaskListWrapper) {
					// only works on workflow objects
					editDeployAction.setInput((TaskListWrapper) sel
							.getFirstElement());
					editDeployAction.run();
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

		// Events can arrive after the view or its tree is gone; touching a disposed SWT widget
		// throws.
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

		Object[] changed = event.getChangedObjects();

		// The change type belongs to the whole event, so for types 1, 2, -1 and 3 only the first
		// TaskListWrapper is acted on before returning, while for type 0 every wrapper is visited;
		// other objects are skipped.
		for (int i = 0; i < changed.length; i++) {

			if (changed[i] instanceof TaskListWrapper
					&& (event.getChangeType() == 1 || event
							.getChangeType() == 2)) {

				// One full refresh covers every changed object, hence the early return.
				treeViewer.refresh();
				return;

			} else if (changed[i] instanceof TaskListWrapper
					&& event.getChangeType() == 0) {

				// Matched case-insensitively, so "name" also counts; changes to any other property
				// are ignored.
				if (event.getChangedProperty().equalsIgnoreCase(
						"Name")) {

					// After the reload, the object is looked up again by its current name so the
					// selection lands on the reloaded instance.
					loadData(true, false);
					DataParent input = (DataParent) treeViewer.getInput();
					String name = ((DataParent) changed[i]).getName();
					Object o = WorkflowDataManager.getInstance()
							.getDeployObject(name);

					treeViewer.selectNode(o);

					treeViewer.refresh();

				}

			} else if (changed[i] instanceof TaskListWrapper
					&& event.getChangeType() == -1) {

				// Only selects the node; the tree is not refreshed for this type.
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
	 * Whatever its type, the first element is selected; an empty selection yields a null first
	 * element.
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
		// OMSorter sets the order of siblings in the tree.
		treeViewer.setSorter(new OMSorter());
	}
}
