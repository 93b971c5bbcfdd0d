/*
 * Shows a live table of workflow Activity records inside a form editor page, with toolbar buttons
 * to clear all rows or only the selected ones. createPartControl builds the toolbar, table, viewer
 * and MonitorContentProvider. initListeners then registers an ActivityEventListener with
 * WorkflowDataManager, whose add events feed rows through the content provider, and wires the
 * table and toolbar listeners. Double-clicking a row builds a log file name from the activity and
 * opens it through a reused LaunchReportAction. A type 5 model change on this part's
 * TaskListWrapper reapplies a filter keyed by the workflow name, and dispose removes the activity
 * listener.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.SessionManager;
import com.elvilix.core.events.ActivityEvent;
import com.elvilix.core.events.IActivityEventListener;
import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.ui.OMFormToolkit;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.editors.FormUtils;
import com.elvilix.core.ui.editors.OMFormPart;
import com.elvilix.reports.core.models.LogWrapper;
import com.elvilix.reports.ui.actions.LaunchReportAction;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.Activity;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.WorkflowMessages;
import com.elvilix.workflow.ui.filters.WorkflowMonitorFilter;
import com.elvilix.workflow.ui.views.ExampleLabelProvider;
import com.elvilix.workflow.ui.views.ExampleTaskList;

import java.util.Iterator;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class MonitorPart extends OMFormPart implements IWorkflowConstants
{
	public static final String ID = "com.elvilix.workflow.ui.MonitorPart";

	/**
	 * Editor input, set by castEditorInput; its name keys the monitor filter in update, and
	 * modelChanged compares it by identity.
	 */
	TaskListWrapper             input;

	private ToolBar 			tb;
	private ToolItem 			itemClearSel;
	private ToolItem 			itemClearAll;
	private Table               table;
	private TableViewer         tableViewer;
	private MonitorContentProvider contentProvider;

	/**
	 * Created on the first double-click and reused for every later one; only its input is replaced
	 * each time.
	 */
	private LaunchReportAction  launchReportAction;
	/**
	 * Kept so that dispose unregisters the same instance that initListeners registered with
	 * WorkflowDataManager.
	 */
	private IActivityEventListener activityEventListener;

	/**
	 * Read only by getChoices, to supply owner names.
	 */
	private ExampleTaskList taskList = new ExampleTaskList();


	public MonitorPart(IEditorInput input)
	{
		super(input, 2);
	}


	protected void castEditorInput(IEditorInput input)
	{
		// Fails fast on any other input type, so every later use of input can assume a
		// TaskListWrapper.
		Assert.isTrue(input instanceof TaskListWrapper,
			WorkflowMessages.workflow_editor_input_error);
		this.input = (TaskListWrapper) input;
	}


	protected void setPageTitle(ScrolledForm form)
	{
		form.setText(WorkflowMessages.workflow_overview_title);
	}


	protected void fillBody(IManagedForm managedForm, OMFormToolkit toolkit,
		Composite body)
	{
		GridLayout layout;

		layout = new GridLayout();
		// These three equal columns do not last: createPartControl sets a one-column layout on the
		// same composite.
		layout.numColumns = 3;
		layout.makeColumnsEqualWidth = true;
		body.setLayout(layout);
		createPartControl(toolkit, body);
	}


	protected void registerControls()
	{
	}


	protected void unregisterControls()
	{
	}


	protected void update()
	{
		ViewerFilter[] filters = new ViewerFilter[1];
		// setFilters replaces any previous filters, so repeated calls leave exactly one filter for
		// the current workflow name.
		filters[0] = new WorkflowMonitorFilter(input.getName());
		tableViewer.setFilters(filters);
	}


	public void setAll(boolean select)
	{
	}


	@Override
	public void commit(boolean onSave) {}


	public void dispose()
	{
		WorkflowDataManager.getInstance().unregisterActivityEventListener(activityEventListener);
		super.dispose();
	}


	public void modelChanged(IModelChangedEvent e)
	{
		// Events can arrive after the part is closed, and touching disposed widgets would throw.
		if (isDisposed())
			return;
		if (e.getChangeProvider() instanceof TaskListWrapper)
		{
			Object[] changedObjects = e.getChangedObjects();
			for (int i = 0; i < changedObjects.length; i++)
			{
				if (e.getChangeType() == 1)
				{
				} else
				{
				}
				if (e.getChangeType() == 0)
				{
					if ((e.getChangedProperty()).equals("BuildNumber"))
					{
					}
				}
				if (e.getChangeType() == 0)
				{
					if ((e.getChangedProperty()).equals("LastBuildNumber"))
					{
					}
				}
				// Only a type 5 change on this editor's own input rebuilds the filter; a change to
				// another TaskListWrapper is ignored. The return stops after the first changed
				// object, and an event with no changed objects never reaches this check.
				if (e.getChangeType() == 5)
				{
					if (e.getChangeProvider() == input)
					{
						update();
						return;
					}
				}
			}
		}
	}


	/**
	 * Dereferences tableViewer, both tool items and contentProvider, so it must run only after
	 * createPartControl has built them.
	 */
	protected void initListeners()
	{
		activityEventListener = new ActivityEventListener();
		WorkflowDataManager.getInstance().registerActivityEventListener(activityEventListener);

		tableViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Clear-selected is usable only while at least one row is selected.
				itemClearSel.setEnabled(!event.getSelection().isEmpty());
			}
		});

		tableViewer.addDoubleClickListener(new IDoubleClickListener()
		{
			public void doubleClick(DoubleClickEvent event)
			{
				IStructuredSelection ss = (IStructuredSelection) event
					.getSelection();
				if (!ss.isEmpty())
				{
					Activity activity = (Activity) ss.iterator().next();
					try
					{
						// Slashes in the job name become underscores, so the job adds no path
						// separator to the file name. For example, job "nightly/core", machine
						// "m1" and date value D give "nightly_core-m1-D.xml".
						String fileName = activity.getJob().replace('/', '_') + '-' + activity.getMachineLabel() + '-'
						+ activity.getDate() + ".xml";
						LogWrapper logWrapper = new LogWrapper(null, fileName, activity.getJob(), activity.isPublic());
						if(launchReportAction==null)
						  launchReportAction = new LaunchReportAction(tableViewer);
						launchReportAction.setInput(logWrapper);
						launchReportAction.run();
					} catch (Exception e)
					{
						// Any failure while building or launching the report is shown in a dialog
						// instead of propagating out of the listener.
						showError("Log", "Could not open the log: " + e.getMessage());
					}

					// Disabled after a double-click even though the row stays selected; the next
					// selection change enables it again.
					itemClearSel.setEnabled(false);

				}
			}
		});

		itemClearAll.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Clears every row through the content provider; later activity events add rows
				// again.
				contentProvider.removeAll();
			}
		});
		itemClearSel.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				ISelection selection = tableViewer.getSelection();
				// The table is SWT.MULTI, so several rows may be selected; each one is cast to
				// Activity and removed in turn.
				Iterator selIt = ((IStructuredSelection)selection).iterator();
				while (selIt.hasNext()) {
					Activity thisObject = (Activity)selIt.next();
					contentProvider.removeActivity(thisObject);
				}
			}
		});
	}



	public void createPartControl(OMFormToolkit toolkit, Composite parent)
	{
	    // parent is the body passed in by fillBody; the one-column layout set here replaces
	    // fillBody's three-column one, stacking the toolbar above the table.
	    GridData gd = new GridData(GridData.FILL_BOTH);
	    parent.setLayoutData(gd);
	    GridLayout layout = new GridLayout(1,false);
	    layout.marginWidth = 4;
	    parent.setLayout(layout);

	    // Toolbar with the clear buttons
	    Composite executeBtComp = FormUtils.createComposite(parent, toolkit, 2, 1, false);
	    tb = new ToolBar(executeBtComp, SWT.HORIZONTAL);
	    tb.setBackground(parent.getBackground());

	    itemClearAll = new ToolItem(tb, SWT.PUSH);
	    itemClearAll.setImage(SessionManager.getImage("clear.gif"));
	    itemClearAll.setToolTipText("Clear all rows");

	    itemClearSel = new ToolItem(tb, SWT.PUSH);
	    itemClearSel.setImage(SessionManager.getImage("clear_sel.gif"));
	    itemClearSel.setToolTipText("Clear selected rows");

	    // Sizes the toolbar to the preferred size of its two items.
	    tb.pack();

	    // Order matters: the table must exist before the viewer wraps it, and the viewer must
	    // exist before the content provider that receives it.
	    createTable(parent);
		createTableViewer();
		contentProvider = new MonitorContentProvider(tableViewer);
		tableViewer.setContentProvider(contentProvider);
		tableViewer.setLabelProvider(new ExampleLabelProvider());

		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 3;
		// Replaces the layout data that createTable set on the table.
		table.setLayoutData(gd);

    	// Warns once at build time if the build manager connection has already failed; later
    	// failures arrive as activity events of type -1.
    	if(WorkflowDataManager.getInstance().isBuildManagerConnectionError())
    	{
    		MessageDialog.openWarning(UIUtils.getActiveWorkbenchShell(), Messages.WorkflowMonitor_CONNECTION_ERROR_TITLE, Messages.WorkflowMonitor_CONNECTION_ERROR_MESSAGE);
    	}

	}
	private void createTable(Composite parent)
	{
		// MULTI allows several rows to be cleared at once, and FULL_SELECTION selects whole rows.
		int style = SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION;
		table = new Table(parent, style);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessVerticalSpace = true;
		gd.horizontalSpan = 3;
		table.setLayoutData(gd);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableColumn column;
		// One column per entry in COL_NAMES, in that order, with each width looked up by column
		// name in COL_TO_WIDTH_HASH.
		for (int i = 0; i < COL_NAMES.length;  i++)
		{
			column = new TableColumn(table, SWT.LEFT, i);
			column.setText(COL_NAMES[i]);
			column.setWidth(COL_TO_WIDTH_HASH.get(COL_NAMES[i]));
		}
	}

	private void createTableViewer()
	{
		tableViewer = new TableViewer(table);
		// Hash lookup speeds up mapping elements to rows for reveal and remove, and relies on the
		// elements' equals and hashCode.
		tableViewer.setUseHashlookup(true);
		// Column properties reuse the header names, and each column gets its own TextCellEditor.
		tableViewer.setColumnProperties(COL_NAMES);
		// Create the cell editors
		CellEditor[] editors = new CellEditor[COL_NAMES.length];
		for(int i=0;i<COL_NAMES.length;i++)
		{
			editors[i] = new TextCellEditor(table);
		}

		tableViewer.setCellEditors(editors);
	}

	public void close()
	{
		// Disposes the whole shell that hosts the table, not just this part's widgets.
		Shell shell = table.getShell();
		if (shell != null && !shell.isDisposed())
		{
			shell.dispose();
		}
	}

    public String[] getChoices(String property)
    {
    	// Only the owner column offers choices; any other property gets an empty array rather than
    	// null.
    	if(Messages.WorkflowMonitor_OWNER_COLUMN.equals(property))
    		return taskList.getOwners();
    	else
    		return new String[0];

    }

    public void setFocus() {}

    private void showError(String title, String message)
    {
    	MessageDialog.openError(UIUtils.getActiveWorkbenchShell().getShell(), title, message);
    }

/*
 * This is the listener created to handle item added
 * events from the activity events processor
 */
class ActivityEventListener implements IActivityEventListener
{
	public ActivityEventListener()
	{

	}

	public void activityEventOccurred(ActivityEvent activityEvent)
	{
		// Returns without touching widgets once the table is disposed, because SWT calls on
		// disposed widgets throw.
		if(tableViewer.getTable().isDisposed())
			return;

		Object object = activityEvent.getSource();

		if (object instanceof Activity)
		{
			// Types 0 and 2 are handled alike: the activity is added as a row and scrolled into
			// view.
			if (activityEvent.getEventType() == 0)
			{
				contentProvider.addActivity((Activity) object);
				tableViewer.reveal(object);
			}
			else if (activityEvent.getEventType() == 2)
			{
				contentProvider.addActivity((Activity) object);
				tableViewer.reveal(object);
			}
			else if(activityEvent.getEventType() == -1)
			{
				// Type -1 reports the connection error instead of adding a row.
				showError(Messages.WorkflowMonitor_CONNECTION_ERROR_TITLE, Messages.WorkflowMonitor_CONNECTION_ERROR_MESSAGE);
			}
			// Runs for any Activity source, including the error case, so clear-all becomes
			// enabled.
			itemClearAll.setEnabled(true);
		}
	 }
	}
}
