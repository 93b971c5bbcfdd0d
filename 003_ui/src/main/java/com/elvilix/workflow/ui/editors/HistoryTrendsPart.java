/*
 * Builds and runs an editor form page that lists a workflow's past executions. fillBody lays out a
 * sorted history table, Execute/Details/Refresh buttons, last-execution labels and links to logs
 * and reports. It also registers the part with the workflow execution manager, and dispose removes
 * that registration. update loads the input workflow's history root into the table and refreshes
 * the labels; the Refresh and Execute buttons both call it. Execute stays disabled until an
 * execution event re-enables it on the UI thread. modelChanged reacts to TaskListWrapper changes
 * by refreshing the table, updating the labels or reloading everything.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.OMContentProvider;
import com.elvilix.core.ui.OMFormToolkit;
import com.elvilix.core.ui.OMSorter;
import com.elvilix.core.ui.StringUtil;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.controls.FormLabel;
import com.elvilix.core.ui.controls.OMLabel;
import com.elvilix.core.ui.editors.FormUtils;
import com.elvilix.core.ui.editors.OMFormPart;
import com.elvilix.reports.ui.filters.WorkflowReportsFilter;
import com.elvilix.reports.ui.views.ReportExplorer;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.WorkflowExecutionManager;
import com.elvilix.workflow.core.events.IWorkflowEvent;
import com.elvilix.workflow.core.events.IWorkflowEventListener;
import com.elvilix.workflow.core.models.HistoryWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.WorkflowMessages;
import com.elvilix.workflow.ui.actions.HistoryEditorAction;
import com.elvilix.workflow.ui.actions.ShowWorkflowLogsAction;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * The execution history form part for a workflow.  
 *
 */
public class HistoryTrendsPart extends OMFormPart implements IWorkflowConstants, 
IWorkflowEventListener, SelectionListener {

    // Unique ID of the section.
    public static final String ID = "com.elvilix.workflow.ui.HistoryTrendsPart"; //$NON-NLS-1$

    /**
     * Created on first use by either the Details button or a double-click, then reused; each run
     * is preceded by setInput with the selected history entry.
     */
    private HistoryEditorAction historyEditorAction;
                                                                     
	// Editor input cast to TaskListWrapper
	TaskListWrapper input; 
	/**
	 * History root last loaded by update and set as the table viewer's input; it stays unchanged
	 * when loading fails or returns null.
	 */
	DataParent histInput;
	
	// Composite
    Button executeBT;
    Button detailsBT;
    Button refreshBT;
    FormLabel lastExecuteFL;
    FormLabel lastExecuteNumberFL;
    OMLabel workflowLogsLBL;
    OMLabel workflowReportsLBL;
    
	// Table viewer
	TableViewer tableViewer;
	Table table;
    
	
	// Label
    OMLabel machineTableLbl;
    
    // Action to show the workflow logs.
    ShowWorkflowLogsAction showLogsAction;

    Thread ust = null;
    

	/**
	 * Creates a new instance.
	 * @param input the editor input
	 */
    public HistoryTrendsPart(IEditorInput input) {
		super(input, 2);
	}
	
    protected void castEditorInput(IEditorInput input) {
        // Assert.isTrue throws an AssertionFailedException when the input is not a
        // TaskListWrapper, so every later use of the input field can rely on that type.
        Assert.isTrue(input instanceof TaskListWrapper, WorkflowMessages.workflow_editor_input_error);
		this.input = (TaskListWrapper)input;
    }
	
	protected void setPageTitle(ScrolledForm form) {
        form.setText(WorkflowMessages.workflow_overview_title);		
	}
	
	protected void fillBody(IManagedForm managedForm, OMFormToolkit toolkit, Composite body) {

	    GridLayout layout = new GridLayout();
	    layout.numColumns = 2;
	    layout.makeColumnsEqualWidth = true;
	    body.setLayout(layout);

	    machineTableLbl = FormUtils.createOMLabel(body, toolkit, 2, true, false);
	    machineTableLbl.setText("Workflow History:");
	    
	    // The table must exist before createTableViewer, which wraps the table field, and the
	    // providers and sorter below need that viewer.
	    createTable(body);
	    createTableViewer();

	    // Content providers
	    tableViewer.setContentProvider(new OMContentProvider());

	    // Labels
	    tableViewer.setLabelProvider(new HistoryLabelProvider());

	    // Sort the table by build number
	    tableViewer.setSorter(new BuildNumberSorter());

	    Composite left = toolkit.createComposite(body);
	    GridLayout lg = new GridLayout();
	    lg.numColumns = 3;
	    left.setLayout(lg); 

	    Composite right = toolkit.createComposite(body);
	    GridLayout rg = new GridLayout();
	    rg.numColumns = 2;
	    right.setLayout(rg); 

	    // The buttons of the left column's composite.
	    Composite buttonComp = FormUtils.createComposite(left, toolkit, 3, 3, true);
	    executeBT = FormUtils.createButton(toolkit, buttonComp, "Execute...", SWT.PUSH, 1); //$NON-NLS-1$
	    
	    GridData gridData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
	    gridData.grabExcessHorizontalSpace = false;
	    gridData.horizontalAlignment=  GridData.HORIZONTAL_ALIGN_BEGINNING;
	    executeBT.setLayoutData(gridData);
	    
	    detailsBT = FormUtils.createButton(toolkit, buttonComp, "Details", SWT.PUSH, 1); //$NON-NLS-1$	    
	    
	    GridData gridData2 = new GridData(GridData.VERTICAL_ALIGN_CENTER);
	    gridData2.grabExcessHorizontalSpace = false;
	    gridData2.horizontalAlignment=  GridData.HORIZONTAL_ALIGN_CENTER;
	    detailsBT.setLayoutData(gridData2);		
	    // Details starts disabled; widgetSelected enables it only while the table has a selection.
	    detailsBT.setEnabled(false);
	    
	    refreshBT = FormUtils.createButton(toolkit, buttonComp, "Refresh", SWT.PUSH, 1); //$NON-NLS-1$
	    
	    GridData gridData3 = new GridData(GridData.VERTICAL_ALIGN_CENTER);
	    gridData3.grabExcessHorizontalSpace = false;
	    gridData3.horizontalAlignment=  GridData.HORIZONTAL_ALIGN_END;
	    refreshBT.setLayoutData(gridData3);		
	    
	    Composite dataSection = FormUtils.createExpandableSection(managedForm, toolkit, left, "Data", "Data related to past workflow execution.", 3);
	    dataSection.setLayout(lg);
	    
	    FormUtils.createSpacer(toolkit, dataSection, 3);
	    
	    lastExecuteFL = FormUtils.createFormLabel(dataSection, toolkit, "Last Execute Date:", ""); //$NON-NLS-1$ //$NON-NLS-2$
	    lastExecuteNumberFL = FormUtils.createFormLabel(dataSection, toolkit, "Last Execute Number:", ""); //$NON-NLS-1$ //$NON-NLS-2$
	    
	   
	    FormUtils.createSpacer(toolkit, dataSection, 3);

	    workflowLogsLBL = FormUtils.createOMLabel(dataSection, toolkit, 2, false, true);
	    workflowLogsLBL.setText("View the Workflow logs associated with prior executions...");
	    
	    workflowReportsLBL = FormUtils.createOMLabel(dataSection, toolkit, 2, false, true);
	    workflowReportsLBL.setText("View the Workflow reports associated with prior executions...");

	    
	    // Listener registration is paired with removal in dispose; without that removal the
	    // manager would keep calling into a disposed part.
	    WorkflowExecutionManager.getInstance().addWorkflowEventListener(this);
	    
	   
	}
	
	private void createTable(Composite parent) {

		// MULTI allows several rows to be selected, but the Details button acts only when exactly
		// one row is selected.
		int style =  SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER | SWT.HIDE_SELECTION;
		table = new Table(parent, style);

		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 3;
		table.setLayoutData(gridData);
		

		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		// The part itself handles table selection through widgetSelected, which toggles the
		// Details button.
		table.addSelectionListener(this);
		
		// HIST_COL_NAMES and HIST_COL_WIDTHS are indexed in parallel, so the widths array needs at
		// least as many entries as the names array.
		for (int i = 0; i < HIST_COL_NAMES.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT, i);
			column.setText(HIST_COL_NAMES[i]);
			column.setWidth(HIST_COL_WIDTHS[i]);
		}
	}

	// Table viewer for the history table
	private void createTableViewer() {

		tableViewer = new TableViewer(table);
		tableViewer.setUseHashlookup(false);
		// Column properties reuse the header names, so a property is identified by the same text
		// shown in its column header.
		tableViewer.setColumnProperties(HIST_COL_NAMES);
	}

	
	protected void registerControls() {
		registerControl(executeBT);
	}
	
	protected void unregisterControls() {
		unregisterControl(executeBT);
	}
	
	protected void initListeners() {
			
	    executeBT.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Disabled before execution starts; workflowEventOccurred turns it back on when an
				// execute event arrives.
				executeBT.setEnabled(false);
				((WorkflowEditor)getPage().getEditor()).doExecute();
				update();
			}
		});
	    
	    detailsBT.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			    if (historyEditorAction==null) {
			        historyEditorAction = new HistoryEditorAction();
				}
			    IStructuredSelection selection = (IStructuredSelection)tableViewer.getSelection();
		    	// The action opens only a single selected HistoryWrapper; selecting several rows
		    	// or another element type does nothing.
		    	if (selection.size()==1 && selection.getFirstElement() instanceof HistoryWrapper) { 
		    			historyEditorAction.setInput( (HistoryWrapper)selection.getFirstElement());
		    			historyEditorAction.run();
		    	}
			}
		});
	    
	    refreshBT.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				update();
			}
		});
	    
	    // Double-click feeds the first selected element to the same shared action the Details
	    // button uses.
	    tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				if (!selection.isEmpty()) {
					if (historyEditorAction==null) {
				        historyEditorAction = new HistoryEditorAction();
					}
			    	if (selection.size()==1 && selection.getFirstElement() instanceof HistoryWrapper) { 
					}
		    		historyEditorAction.setInput( (HistoryWrapper)selection.getFirstElement());
		    		historyEditorAction.run();
				}	
			}
		}); 
	    
	    workflowLogsLBL.addHyperlinkListener(new IHyperlinkListener() {
			public void linkActivated(HyperlinkEvent event) {
				showLogView();
			}
			public void linkEntered(HyperlinkEvent event) {}
			public void linkExited(HyperlinkEvent event) {}
		});
	    
	    workflowReportsLBL.addHyperlinkListener(new IHyperlinkListener() {
			public void linkActivated(HyperlinkEvent event) {
				showReportView();
			}
			public void linkEntered(HyperlinkEvent event) {}
			public void linkExited(HyperlinkEvent event) {}
		});
	}
	
	protected void update() {
		// Loads the history root for the workflow named by the input. On DataException the stack
		// trace is printed and the table keeps its previous content.
		setAll(false);
        try {
		   histInput = WorkflowDataManager.getInstance().getHistoryRoot(true, input.getName(), input.isPublicBuild(false));
		   // A null root leaves the table input as it was; initModel runs before setInput so the
		   // viewer receives a loaded model.
		   if(histInput != null) {
			   histInput.initModel();
		       tableViewer.setInput(histInput);
		   }
		} catch(DataException e) {
			e.printStackTrace(); 	
		}
		// The labels are refreshed from the input even when loading the history failed.
		lastExecuteFL.setValue(input.getLastExecuteDate());
	    lastExecuteNumberFL.setValue(input.getCleanLastBuildNumber());
	}
	
    public void setAll(boolean onSave) {
    }		

	public void commit(boolean onSave) {
		super.commit(onSave);
	}

	public void dispose() {
		WorkflowExecutionManager.getInstance().removeWorkflowEventListener(this);
		super.dispose();
	}

	/*
	 * Display the log view to allow user to view old runs.
	 */
	private void showLogView() {
		// The action is built once with the input; later calls reset its input, so the same action
		// instance is reused each time.
		if (showLogsAction == null) {
			showLogsAction = new ShowWorkflowLogsAction(input);
		}
		else {
			showLogsAction.setInput(input);
		}
		
		showLogsAction.run();

	}
	
	/*
	 * Display the report view to allow user to view old runs.
	 */
	private void showReportView() {
		IWorkbenchPage page = UIUtils.getActiveWorkbenchPage();
		ReportExplorer reportsExplorer;
		try {
			// Passing this part's ID as the secondary ID opens a separate Report Explorer
			// instance. VIEW_VISIBLE makes the view visible without activating it.
			IViewPart view = page.showView("com.elvilix.reports.ui.views.ReportExplorer", HistoryTrendsPart.ID, IWorkbenchPage.VIEW_VISIBLE);
			reportsExplorer = (ReportExplorer)view;
			// Existing filters are cleared first, so only this workflow's report filter remains;
			// otherwise filters would pile up on repeated clicks.
			reportsExplorer.removeAllFilters();
			reportsExplorer.addFilter(new WorkflowReportsFilter(input.getName()));
			reportsExplorer.setPartName("Report Explorer: " + input.getName());
		} catch (PartInitException e) {
			// When the view cannot be created, an error dialog with the exception message is shown
			// instead.
			MessageDialog.openError(UIUtils.getActiveWorkbenchShell(),
				    "Error", "Error opening view:"
				      + e.getMessage());
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.elvilix.core.events.IModelChangedListener#modelChanged(com.elvilix.core.events.IModelChangedEvent)
	 */
	public void modelChanged(IModelChangedEvent event) {
	
	    // Events may arrive after the part or its table was disposed; touching disposed widgets
	    // would throw, hence both checks.
	    if (this.isDisposed()) return;
	    
	    if (tableViewer.getTable().isDisposed()) return;
	    
		// Only changes reported by a TaskListWrapper are handled; any other provider is ignored.
		if (event.getChangeProvider() instanceof TaskListWrapper) {
			
			Object[] changed = event.getChangedObjects();

			for (int i = 0; i < changed.length; i++) {

				// Change types 1 and 2 refresh the whole table and return at the first changed
				// object, since one refresh covers them all.
				if ( event.getChangeType() == 1 || event.getChangeType() == 2 ) {
					if (!tableViewer.getTable().isDisposed()) 
						tableViewer.refresh();
					return;

				} else if (event.getChangeType() == 0) {
					
					// For change type 0, a change to BuildNumber or LastBuildNumber re-reads both
					// last-execution labels from the input.
					if ( event.getChangedProperty().equals("BuildNumber") || 
						 event.getChangedProperty().equals("LastBuildNumber") ) {
						lastExecuteNumberFL.setValue(input.getCleanLastBuildNumber());
						lastExecuteFL.setValue(input.getLastExecuteDate());
					}
					
					if ( event.getChangedProperty().equals("Name") ) {
					}
					
				} else if (event.getChangeType() == 5
						&& event.getChangeProvider() == input) {
					update();
					return;
				}
			}
		} else {
			return;
		}	
	}
	
    /**
     * Orders history rows by a text key built from build number, start date and start time.
     */
    private class BuildNumberSorter extends OMSorter {
        public int compare(Viewer viewer, Object e1, Object e2) {
            		
        	HistoryWrapper h1 = (HistoryWrapper)e1;
            HistoryWrapper h2 = (HistoryWrapper)e2;
            
        	// The key starts with the build number, so plain String comparison would put build 10
        	// before build 9, because the character '1' is less than '9'.
        	String s1 = h1.getBuildNumber() + "-" + h1.getStartDate() + " " + h1.getStartTime();
            String s2 = h2.getBuildNumber() + "-" + h2.getStartDate() + " " + h2.getStartTime();

            int numOfZerosToPad = 0;
            
            // Only when both build numbers are integers is the shorter key passed to zeroFill with
            // the length difference. The difference counts the date and time text too. Example:
            // builds 9 and 10 with equal-length date and time parts give keys differing by 1, so
            // the key for 9 gets a count of 1.
            if (StringUtil.isInteger(h1.getBuildNumber()) && StringUtil.isInteger(h2.getBuildNumber())) {
               // Insert the correct number of zeros to pad the numbers in order to sort them properly...
               if (s1.length() > s2.length()) {
                   numOfZerosToPad = s1.length() - s2.length();
                   s2 = StringUtil.zeroFill(s2, numOfZerosToPad);
               }
               else if (s2.length() > s1.length()) {
                   numOfZerosToPad = s2.length() - s1.length();
                   s1 = StringUtil.zeroFill(s1, numOfZerosToPad);
               }
            }            
            
            // Without the padding step above, ties and order fall back to plain lexicographic
            // comparison of the keys.
            return s1.compareTo(s2);
        }
    }
    
	/* (non-Javadoc)
	 * @see com.elvilix.workflow.core.events.IWorkflowEventListener#workflowEventOccurred(com.elvilix.workflow.core.events.IWorkflowEvent)
	 */
	public void workflowEventOccurred(final IWorkflowEvent event) {
        // Null events and events after disposal are ignored.
        if (isDisposed()) return;
        if (event==null) return;
    				
		// Both whole-workflow and machine execution events re-enable Execute, ending the disabled
		// state set by its click handler.
		if (event.getEventType()==IWorkflowEvent.EXECUTE_WORKFLOW || event.getEventType()==IWorkflowEvent.EXECUTE_WORKFLOW_MACHINE ) {
			// Enable again so it can be executed again.
            UIUtils.getDisplay().syncExec(new Runnable() {
                public void run() {
                    // syncExec runs this on the display thread and waits, because SWT widgets may
                    // only be changed from that thread.
                    executeBT.setEnabled(true);
                }
            });
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		
	}

	public void widgetSelected(SelectionEvent arg0) {
	
		// The Details button tracks the table selection: enabled while at least one row is
		// selected, disabled when the selection becomes empty.
		if (table.getSelectionCount() > 0) 
			detailsBT.setEnabled(true);
		else
			detailsBT.setEnabled(false);
		
	}
}
