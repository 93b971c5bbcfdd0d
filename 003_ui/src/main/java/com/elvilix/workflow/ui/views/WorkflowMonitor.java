/*
 * Shows workflow activities in a JFace table viewer and keeps the table current in two ways: a
 * background thread calls the content provider's refresh every five seconds, and a listener
 * registered with WorkflowDataManager reacts to activity events. createPartControl builds the
 * table, then the viewer, then the content provider, then the toolbar actions, and registers the
 * listeners last because the listener enables clearAllAction. Play and Pause drive the content
 * provider and toggle each other's enabled state. Double-clicking a row opens a report for that
 * activity's XML log, and dispose unregisters the listener and interrupts the thread.
 */
package com.elvilix.workflow.ui.views;

import com.elvilix.core.SessionManager;
import com.elvilix.core.events.ActivityEvent;
import com.elvilix.core.events.IActivityEventListener;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.reports.core.models.LogWrapper;
import com.elvilix.reports.ui.actions.LaunchReportAction;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.Activity;
import com.elvilix.workflow.ui.actions.ClearWorkflowRowAction;
import com.elvilix.workflow.ui.actions.PauseAction;
import com.elvilix.workflow.ui.actions.PlayAction;
import com.elvilix.workflow.ui.filters.WorkflowGlobalFilter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

/**
 * Workbench view that lists workflow activities in a table and refreshes the
 * list periodically.
 */

public class WorkflowMonitor extends ViewPart implements IWorkflowConstants {

	public static final String ID = "om7.workflowmonitor.view";

	private Action clearAllAction;
	private Action clearSelAction;
	private Action playAction;
	private Action pauseAction;
	private Table table;
	private TableViewer tableViewer;
	private ExampleContentProvider contentProvider;
	/**
	 * Set by the activity listener on type 4 events, either to the WorkflowGlobalFilter already on
	 * the viewer or to the singleton that the listener then adds.
	 */
	WorkflowGlobalFilter wgf;

	/**
	 * Created on the first double-click and reused for later ones.
	 */
	private LaunchReportAction launchReportAction;

	private ActivityEventListener activityEventListener;

	private Thread loadingThread;

	public WorkflowMonitor() {
		super();
	}

	/**
	 * Must run after makeActions, because events reaching ActivityEventListener call
	 * clearAllAction.setEnabled.
	 */
	protected void initListeners() {
		activityEventListener = new ActivityEventListener();
		WorkflowDataManager.getInstance().registerActivityEventListener(
				activityEventListener);

		tableViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
					}
				});

		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event
						.getSelection();
				if (!selection.isEmpty()) {
					// When several rows are selected, only the first selected activity is opened.
					Activity activity = (Activity) selection.iterator().next();
					LogWrapper logW = null;
					try {
						// The log name joins the job (slashes turned into underscores), the
						// machine label and the date. For example, job "a/b", machine "m1" and
						// date "d" give "a_b-m1-d.xml".
						String logFileName = activity.getJob().replace('/','_')
								+ "-" + activity.getMachineLabel() + "-"
								+ activity.getDate() + ".xml";

						logW = new LogWrapper(
								null,
								logFileName,
								activity.getJob(),activity.isPublic());
						if (launchReportAction == null) {
							launchReportAction = new LaunchReportAction();
						}
						launchReportAction.setInput(logW);
						launchReportAction.run();
					} catch (Exception e) {
						// Ignore the exception
					}
				}
			}

		});
	};

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {

		// set up layout
		GridData gridData = new GridData(GridData.FILL_BOTH);
		parent.setLayoutData(gridData);

		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 4;
		parent.setLayout(layout);

		// Order matters here: the viewer wraps this table, the content provider is built from the
		// viewer, and its input is set before start is called.
		createTable(parent);

		createTableViewer();

		contentProvider = new ExampleContentProvider(tableViewer);
		tableViewer.setContentProvider(contentProvider);
		tableViewer.setLabelProvider(new ExampleLabelProvider());
		contentProvider.setInput();
		contentProvider.start();

		// Checked once when the view opens; later connection errors arrive as listener events of
		// type -1.
		if (WorkflowDataManager.getInstance().isBuildManagerConnectionError()) {
			MessageDialog.openWarning(UIUtils.getActiveWorkbenchShell(),
					Messages.WorkflowMonitor_CONNECTION_ERROR_TITLE,
					Messages.WorkflowMonitor_CONNECTION_ERROR_MESSAGE);
		}

		// Create toolbar actions
		makeActions();

		initListeners();

		// Refresh the table content every 5 seconds until dispose() stops it
		loadingThread = new Thread(new Runnable() {
			public void run() {
				try {
					// The loop ends only through an exception. Interrupting the thread from
					// dispose makes sleep throw InterruptedException. refresh is called on this
					// thread, not on the UI thread.
					while (true) {
						contentProvider.refresh();
						Thread.sleep(5000);
					}
				} catch (InterruptedException ex) {
					// the view is closed
				} catch (Exception ex) {
					// Any other exception is printed and ends the thread, so periodic refresh
					// stops for the rest of the view's life.
					ex.printStackTrace();
				}
			}
		});

		loadingThread.start();

	}

	private void createTable(Composite parent) {

		// MULTI lets several rows be selected, and FULL_SELECTION highlights whole rows.
		int style = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.BORDER;

		table = new Table(parent, style);

		GridData gridData = new GridData(GridData.FILL_BOTH);

		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 3;
		table.setLayoutData(gridData);

		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		TableColumn column = null;
		// Creates one left-aligned column per COL_NAMES entry, in order. Each name needs an entry
		// in COL_TO_WIDTH_HASH, because a missing one yields null and intValue then throws
		// NullPointerException.
		for (int i = 0; i < COL_NAMES.length; i++) {
			column = new TableColumn(table, SWT.LEFT, i);
			column.setText(COL_NAMES[i]);
			column.setWidth(COL_TO_WIDTH_HASH.get(COL_NAMES[i]).intValue());
		}
	}

	private void createTableViewer() {
		tableViewer = new TableViewer(table);
		// With hash lookup, the viewer maps elements to table items through equals and hashCode,
		// so displayed elements must keep those consistent.
		tableViewer.setUseHashlookup(true);
		tableViewer.setColumnProperties(COL_NAMES);

		// Create the cell editors

		CellEditor[] editors = new CellEditor[COL_NAMES.length];
		// Creates one TextCellEditor per column, matched by index to the column properties set
		// above.
		for (int i = 0; i < COL_NAMES.length; i++) {
			editors[i] = new TextCellEditor(table);
		}
		tableViewer.setCellEditors(editors);
		// The listener later looks for this filter among the viewer's filters and adds the
		// singleton again if it is gone.
		tableViewer.addFilter(WorkflowGlobalFilter.getInstance());
	}

	public void close() {
		Shell shell = table.getShell();
		if (shell != null && !shell.isDisposed())
			shell.dispose();
	}

	/**
	 * Create the actions.
	 */
	private void makeActions() {
		// Add the actions to the view toolbar
		IActionBars actionBars = getViewSite().getActionBars();
		IToolBarManager tbManager = actionBars.getToolBarManager();

		// Only Play, Pause and Clear All are placed on the toolbar.
		clearAllAction = createClearAllAction();
		playAction = createPlayAction();
		pauseAction = createPauseAction();

		tbManager.add(playAction);
		tbManager.add(pauseAction);
		tbManager.add(clearAllAction);

	}

	private Action createClearAllAction() {

		// Create an instance of the Clear Workflow Row Action
		final ClearWorkflowRowAction clearAllRowAction = new ClearWorkflowRowAction(
				tableViewer, contentProvider, true);

		// The wrapped ClearWorkflowRowAction is given true where createClearSelAction passes
		// false; run simply forwards to it.
		Action action = new Action("Clear All", // Name for the Action
				SessionManager.getImageDescriptor("clear.gif")) // ImageDescriptor
																// for the
																// Action
		{
			public void run() {
				clearAllRowAction.run();
			}
		};

		// Set the tool tip for the action
		action.setToolTipText("Clear all rows of the Workflow Monitor");

		action.setEnabled(true);

		return action;
	}

	private Action createPlayAction() {

		// Create an instance of the Play Action
		final PlayAction playAction = new PlayAction(contentProvider);

		Action action = new Action("Start Refresh", // Name for the Action
				SessionManager.getImageDescriptor("play.gif")) // ImageDescriptor
																// for the
																// Action
		{
			public void run() {
				playAction.run();
				// The names are qualified with WorkflowMonitor.this because the local PlayAction
				// named playAction shadows the field. These calls therefore reach the toolbar
				// Action fields, which are assigned before any click can run this.
				WorkflowMonitor.this.playAction.setEnabled(false);
				WorkflowMonitor.this.pauseAction.setEnabled(true);
			}
		};

		// Set the tool tip for the action
		action.setToolTipText("Start the refresh of the Workflow Monitor");

		// Starts disabled because the refresh thread is already running when the view opens; Pause
		// keeps Action's default enabled state.
		action.setEnabled(false);

		return action;
	}

	private Action createPauseAction() {

		// Create an instance of the Pause Action
		final PauseAction pauseAction = new PauseAction(contentProvider);

		Action action = new Action("Pause Refresh", // Name for the Action
				SessionManager.getImageDescriptor("pause.gif")) // ImageDescriptor
																// for the
																// Action
		{
			public void run() {
				// The same shadowing applies as in createPlayAction: pauseAction here is the local
				// PauseAction, and the qualified names reach the toolbar fields.
				pauseAction.run();
				WorkflowMonitor.this.playAction.setEnabled(true);
				WorkflowMonitor.this.pauseAction.setEnabled(false);
			}
		};

		// Set the tool tip for the action
		action.setToolTipText("Pause the refresh of the Workflow Monitor");

		return action;
	}

	private Action createClearSelAction() {

		// Create an instance of the Clear Workflow Row Action
		final ClearWorkflowRowAction clearAction = new ClearWorkflowRowAction(
				tableViewer, contentProvider, false);

		Action action = new Action("Clear Selected", // Name for the Action
				SessionManager.getImageDescriptor("clear_sel.gif")) // ImageDescriptor
																	// for the
																	// Action
		{
			public void run() {
				clearAction.run();
			}
		};

		// Set the tool tip for the action
		action.setToolTipText("Clear selected rows of the Workflow Monitor");

		action.setEnabled(false);

		return action;
	}

	private void showError(String title, String message) {
		MessageDialog.openError(UIUtils.getActiveWorkbenchShell().getShell(),
				title, message);
	}

	public void setFocus() {
	}

	/**
	 * Unregisters the listener first so no further events reach this view, then interrupts the
	 * refresh thread.
	 */
	public void dispose() {
		WorkflowDataManager.getInstance().unregisterActivityEventListener(
				activityEventListener);
		if (loadingThread != null)
			loadingThread.interrupt();
		super.dispose();
	}

	/**
	 * Handles events by type. Type 1 refreshes the table for any source. For an Activity source,
	 * type 4 ensures the global filter is installed or refreshed and then refreshes the table, and
	 * type -1 shows the connection error.
	 */
	class ActivityEventListener implements IActivityEventListener {
		public void activityEventOccurred(final ActivityEvent activityEvent) {

			// Events that arrive after the table is disposed are ignored.
			if (tableViewer.getTable().isDisposed()) {
				return;
			}

			final Object object = activityEvent.getSource();

			// Returns before the Activity checks, so a type 1 event never enables Clear All.
			if (activityEvent.getEventType() == 1) {
				contentProvider.refresh();
				return;
			}
			if (object instanceof Activity) {
				if (activityEvent.getEventType() == 4) {
					// This normally finds the filter added in createTableViewer and only refreshes
					// it.
					ViewerFilter[] filters = tableViewer.getFilters();
					if (filters != null){
						boolean found = false;
						for(int i = 0; i < filters.length;i++){
							if (filters[i] instanceof WorkflowGlobalFilter){
								found = true; 
								wgf = (WorkflowGlobalFilter)filters[i] ;
								break;
							}
						}
						if (!found){
							wgf = WorkflowGlobalFilter.getInstance();
							tableViewer.addFilter(wgf);
						} else {
							wgf.refresh();
						}
					}else {
						wgf = WorkflowGlobalFilter.getInstance();
						tableViewer.addFilter(wgf);
					}
					tableViewer.getInput();
					contentProvider.refresh();
				} else if (activityEvent.getEventType() == -1) {
					showError(Messages.WorkflowMonitor_CONNECTION_ERROR_TITLE,
							Messages.WorkflowMonitor_CONNECTION_ERROR_MESSAGE);
				}
				// Reached for every Activity event that is not type 1, including -1 and any type
				// without a branch above.
				clearAllAction.setEnabled(true);
			}
		}

	}
}
