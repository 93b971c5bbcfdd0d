/*
 * Shows all workflows in a sortable table and fills in each row's summary columns in the
 * background. getRootDataParent returns the workflow tree at once, then a worker thread reads one
 * summary line per workflow from the session's HTML server and refreshes the table on the display
 * thread as it goes. Toolbar and context-menu actions delegate to the execute, edit and logs
 * action classes bound to the same table viewer. Model-change and workflow-execution events
 * refresh the viewer, and the listener added in the constructor is removed in dispose.
 */
package com.elvilix.workflow.ui.views;

import com.elvilix.core.SessionManager;
import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.OMSorter;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.views.AbstractSummaryView;
import com.elvilix.generated.TaskList;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.WorkflowExecutionManager;
import com.elvilix.workflow.core.events.IWorkflowEvent;
import com.elvilix.workflow.core.events.IWorkflowEventListener;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.Activator;
import com.elvilix.workflow.ui.actions.EditWorkflowAction;
import com.elvilix.workflow.ui.actions.ExecuteWorkflowAction;
import com.elvilix.workflow.ui.actions.ShowWorkflowLogsAction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableColumn;

public class WorkflowSummary extends AbstractSummaryView implements
		IWorkflowConstants, IWorkflowEventListener {

	public static final String ID = "com.elvilix.workflow.ui.views.WorkflowSummary";

	Button executeBT, editBT;

	private Action editWorkflowAction, executeWorkflowAction,
			showWorkflowLogsAction;
	
	DataParent publicJobs, privateJobs;

	public WorkflowSummary() {
		// dispose() removes this listener
		WorkflowExecutionManager.getInstance().addWorkflowEventListener(this);
	}

	protected String getDataTypeName() {
		return "Workflow";
	}

	/**
	 * Only the exact, case-sensitive string "true" enables auto-loading, so "TRUE" or an unset
	 * preference both give false.
	 */
	protected boolean getAutoLoadPreference() {
		boolean autoLoadWorkflowData = false;
		if (Activator.getInstance().getPreferenceStore().getString(
				"auto_load_data").equals("true")) {
			autoLoadWorkflowData = true;
		}
		return autoLoadWorkflowData;
	}

	protected void createPostViewerContent(Composite parent) {
	}

	protected void createPreViewerContent(Composite parent) {
	}

	/*
	 * Adds the actions to the view toolbar and viewer context menu.
	 */
	protected void makeActions(IToolBarManager toolBarManager) {
		// Create all of the view specific actions
		executeWorkflowAction = createExecuteAction();
		// All three actions work on the current selection of tableViewer, which must already exist
		// when this runs.
		editWorkflowAction = createEditAction();
		showWorkflowLogsAction = createShowLogsAction();

		// Add these actions to the Toolbar menu
		toolBarManager.add(executeWorkflowAction);
		toolBarManager.add(editWorkflowAction);
		toolBarManager.add(showWorkflowLogsAction);

		// setRemoveAllWhenShown(true) empties the menu before every display, so the listener
		// re-adds the same three actions each time without piling up duplicates.
		MenuManager popupMenuManager = new MenuManager("#PopupMenu");
		IMenuListener listener = new IMenuListener() {
			public void menuAboutToShow(IMenuManager mng) {
				mng.add(executeWorkflowAction);
				mng.add(editWorkflowAction);
				mng.add(showWorkflowLogsAction);
			}
		};
		popupMenuManager.addMenuListener(listener);
		popupMenuManager.setRemoveAllWhenShown(true);
		Menu menu = popupMenuManager.createContextMenu(tableViewer.getControl());
		tableViewer.getControl().setMenu(menu);
		// Registering under the view ID lets other plug-ins contribute extra entries to this
		// context menu.
		getSite().registerContextMenu(ID, popupMenuManager, tableViewer);
	}

	/**
	 * Wraps ExecuteWorkflowAction in a plain JFace Action so it gets a label, icon and tooltip,
	 * while the real work still runs against the table viewer's selection.
	 */
	private Action createExecuteAction() {

		final ExecuteWorkflowAction executeAction = new ExecuteWorkflowAction(
				tableViewer);
		Action action = new Action("Execute", SessionManager
				.getImageDescriptor("execute_workflow.png")) {
			public void run() {
				executeAction.run();
			}
		};
		action.setToolTipText("Execute the selected Workflow...");
		return action;
	}

	private Action createEditAction() {
		final EditWorkflowAction editAction = new EditWorkflowAction(tableViewer);
		Action action = new Action("Edit...", SessionManager
				.getImageDescriptor("edit.png")) {
			public void run() {
				editAction.run();
			}
		};
		action.setToolTipText("Edit the selected Workflow...");
		return action;
	}

	private Action createShowLogsAction() {
		final ShowWorkflowLogsAction logsAction = new ShowWorkflowLogsAction(
				tableViewer);
		logsAction.setForcePerspectiveSwitch(true);
		Action action = new Action("Logs...", SessionManager
				.getImageDescriptor("report_buildlogs.png")) {
			public void run() {
				logsAction.run();
			}
		};
		action.setToolTipText("Display logs for the selected Workflow...");
		return action;
	}

	protected void addDefaultFilters() {
	}

	/**
	 * Returns the root before any summary is loaded, so rows first appear with no TaskList, and
	 * the sorter treats those rows as equal until the thread fills them in.
	 */
	protected DataParent getRootDataParent(boolean reload,
			IProgressMonitor progress) throws DataException {
		root = WorkflowDataManager.getInstance().getAllWorkflowsRoot(reload,
				progress);
		
		// Load the summary data of each workflow in the background
		Thread thread = new Thread(new Runnable() {
			// Runs off the UI thread and so touches widgets only through refresh(), which posts to
			// the display; a failure for one workflow is logged and the loop moves on.
			public void run() {
				String htmlServer = SessionManager.getSession().getHtmlServer();
				Object[] children = root.getChildren();
				if (children != null){
					for ( int i = 0; i < children.length; i++ ) {
						if ( children[i] instanceof TaskListWrapper ) {
							TaskListWrapper tl = (TaskListWrapper)children[i];
							try {
								String urlStr;
								// Workflows under the "Private Workflows" node are looked up with
								// the current user as owner; all others use owner=public.
								if (((DataParent)tl.getParent()).getName().equals("Private Workflows"))
									urlStr = htmlServer + "/reports/wfsum.jsp?wf=" + URLEncoder.encode(tl.getName(), "UTF-8") + "&owner=" + SessionManager.getSession().getUserName();
								else
									urlStr = htmlServer + "/reports/wfsum.jsp?wf=" + URLEncoder.encode(tl.getName(), "UTF-8") +"&owner=public";
								URL url = new URL(urlStr);
								try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
								    String line="";
									while ( ( line = in.readLine() ) !=null ) {
										line = line.trim();
										if (line.length() > 0) {
											// Only lines read while the wrapper still has no
											// TaskList are applied; any later lines are read and
											// ignored.
											if (tl.getTaskList() == null) {
												// Up to four ';'-separated fields are used and
												// missing ones become "", so "a;b" gives
												// ("a","b","",""); fields past the fourth are
												// dropped, and a line made only of semicolons splits
												// to an empty array and only the name is printed.
												String[] parts = line.split(";");
											    if (parts.length == 0) {
										    		System.out.println(tl.getName());
										    	} else if (parts.length == 1) {
											    	tl.setMinimalTaskList(tl.getName(), parts[0], "", "", "");
											    } else if (parts.length == 2) {
											    	tl.setMinimalTaskList(tl.getName(), parts[0], parts[1], "", "");
											    } else if (parts.length == 3) {
											    	tl.setMinimalTaskList(tl.getName(), parts[0], parts[1], parts[2], "");
											    } else {
											    	tl.setMinimalTaskList(tl.getName(), parts[0], parts[1], parts[2], parts[3]);
											    }
											}
										}
									}
								}
							} catch (Exception ex) {
								Activator.log("Could not read the summary of the Workflow " + tl.getName() + ": " + ex.getMessage(), IStatus.WARNING, ex);
							}
							// i counts every child, not only wrappers, so with 25 wrapper children
							// the table refreshes after indices 0, 10 and 20 and then again after
							// the loop.
							if ( i % 10 == 0 ) refresh();
						}							
					}
					refresh();
				}
				refresh();
			}
		});
		thread.start();
		return root;
	}

	protected boolean dataAlreadyLoaded() {
		return WorkflowDataManager.getInstance().dataRetrieved();
	}

	protected String[] getColumnHeaders() {
		return WF_COL_NAMES;
	}

	protected int[] getColumnWeights() {
		return WF_COL_WEIGHTS;
	}
	
	/**
	 * Orders rows by the TaskList fields in the order of the five columns; column, direction and
	 * collator come from OMSorter, and direction 1 reverses the result.
	 */
	private class WorkflowSorter extends OMSorter {

		public int compare(Viewer viewer, Object e1, Object e2) {
			int rc = 0;
			// get the two workflow objects
			TaskList tl1 = ((TaskListWrapper) e1).getTaskList();
			TaskList tl2 = ((TaskListWrapper) e2).getTaskList();
			// Rows whose summary has not loaded yet compare as equal to anything, so their
			// position is left to the viewer until data arrives.
			if (tl1 == null || tl2 == null) {
				return 0;
			}
			switch (column) {
			case 0:
				rc = collator.compare(tl1.getPublicBuild(), tl2
						.getPublicBuild());
				break;
			case 1:
				rc = collator.compare(tl1.getName(), tl2.getName());
				break;
			case 2:
				rc = collator.compare(tl1.getOwner(), tl2.getOwner());
				break;
			case 3:
				rc = collator.compare(tl1.getFormattedLastBuildDate(), tl2
						.getFormattedLastBuildDate());
				break;
			case 4:
				rc = collator.compare(tl1.getLastBuildNumber(), tl2
						.getLastBuildNumber());
				break;
			}
			if (direction == 1) {
				rc = -rc;
			}
			return rc;
		}
	}
	
	/**
	 * Safe to call from the background loader because the viewer refresh is posted to the display
	 * thread with asyncExec.
	 */
	private void refresh() {    	
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				tableViewer.refresh();
	         }
	    });
	}


	/*
	 * Passing the focus request to the viewer's control.
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus() {
		if (tableViewer != null) {
			tableViewer.getControl().setFocus();
		}
	}

	protected void initListeners() {
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
			}
		});
		initColumnListeners(getTableColumns());
	}

	/**
	 * Every header click calls doSort on whatever sorter is installed at that time, so that sorter
	 * has to be an OMSorter or the cast in the listener fails.
	 */
	protected void initColumnListeners(TableColumn[] cols) {
		tableViewer.setSorter(new WorkflowSorter());
		for (int i = 0; i < cols.length; i++) {
			// Save the loop variable value for the listener object to use
			final int idx = i;
			cols[i].addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					((OMSorter) tableViewer.getSorter()).doSort(idx);
					tableViewer.refresh();
				}
			});
		}
	}

	/**
	 * Leaves after the first matching changed object, so one event causes at most one refresh
	 * however many wrappers it carries.
	 */
	public void modelChanged(IModelChangedEvent event) {
		/*
		 * There are certain cases that cause this method to be reachable even
		 * when the view is disposed. Need to handle these cases.
		 */
		if (isDisposed()) {
			return;
		}
		if (tableViewer.getTable().isDisposed()) {
			return;
		}
		// Only changes provided by a DataParent are of interest
		if (!(event.getChangeProvider() instanceof DataParent)) {

			return;
		} else {
			Object[] changed = event.getChangedObjects();
			for (int i = 0; i < changed.length; i++) {
				if (changed[i] instanceof TaskListWrapper) {
					// Change types 1 and 2: an object was added or removed
					if ((event.getChangeType() == 1)
							|| (event.getChangeType() == 2)) {

						/*
						 * Simply refresh the viewer
						 */
						tableViewer.refresh();
						return;
					}

					/*
					 * Change type 0: a modified object. Only a changed name
					 * requires a refresh.
					 */
					if ((event.getChangeType() == 0)
							&& event.getChangedProperty()
									.equalsIgnoreCase("Name")) {
						tableViewer.refresh();
						return;
					}
				}
			}
		}
		return;
	}

	/**
	 * This method is the entry point for receiving event notifications
	 * regarding Workflows. A refresh occurs when an event of type 0 for a
	 * workflow is received.
	 * 
	 * @see com.elvilix.workflow.core.events.IWorkflowEventListener#workflowEventOccurred(com.elvilix.workflow.core.events.IWorkflowEvent)
	 * @param event
	 */
	public void workflowEventOccurred(IWorkflowEvent event) {
		// Only execution events matter here; the refresh is posted to the display thread and
		// checks again for a disposed table, because the view may close before the runnable runs.
		if (event.getEventType() == IWorkflowEvent.EXECUTE_WORKFLOW) {
			// Only workflow objects are of interest
			if (!(event.getWorkflowEventObject() instanceof TaskListWrapper)) {
				return;
			}

			event.getWorkflowEventObject();

			UIUtils.getDisplay().asyncExec(new Runnable() {
				public void run() {
					// Refresh the table unless it has been disposed
					if (!tableViewer.getTable().isDisposed()) {
						tableViewer.refresh();
					}
				}
			});

		}
	}

	/**
	 * Installs a plain OMSorter; initColumnListeners replaces it with WorkflowSorter, so the
	 * sorter left in place depends on which of the two runs last.
	 */
	protected void addDefaultSorters() {
		tableViewer.setSorter(new OMSorter());
	}

	/**
	 * The listener is removed before super.dispose() so the execution manager stops calling into a
	 * view whose widgets are being torn down.
	 */
	public void dispose() {
		WorkflowExecutionManager.getInstance().removeWorkflowEventListener(this);
		super.dispose();
	}

}
