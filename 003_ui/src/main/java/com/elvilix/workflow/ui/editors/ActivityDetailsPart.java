/*
 * Implements the details page of a forms master-details editor. It edits one TaskWrapper activity:
 * its plug-in, type, name, activity directory, command, environment variables and a table of
 * dependencies on other activities. selectionChanged swaps in the selected task and calls update,
 * which copies model values into the controls through setAll. The listeners from initListeners
 * write edits back through the commit methods and fireSaveNeeded. An EditCheckException from the
 * model is shown on the matching label or entry and recorded with addError, and a later success
 * clears both. fillBody creates every widget, so it must run before registerControls,
 * initListeners and update.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.privileges.EnablementFactory;
import com.elvilix.core.ui.OMContentProvider;
import com.elvilix.core.ui.OMFormToolkit;
import com.elvilix.core.ui.OMLabelProvider;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.controls.FormEntry;
import com.elvilix.core.ui.controls.FormEntryAdapter;
import com.elvilix.core.ui.controls.OMCombo;
import com.elvilix.core.ui.controls.OMLabel;
import com.elvilix.core.ui.editors.FormUtils;
import com.elvilix.core.ui.editors.OMDetailsPart;
import com.elvilix.generated.ActivityDescriptor;
import com.elvilix.generated.GUIComponent;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.MachineInfoWrapper;
import com.elvilix.workflow.core.models.TaskDependencyWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.core.models.TaskWrapper;
import com.elvilix.workflow.ui.Activator;
import com.elvilix.workflow.ui.WorkflowMessages;
import com.elvilix.workflow.ui.dialogs.TaskDependencyDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.Section;

public class ActivityDetailsPart extends OMDetailsPart implements IWorkflowConstants
{
	/**
	 * Task being edited. It is assigned only in selectionChanged, so it stays null until a single
	 * TaskWrapper is selected, and update clears the controls while it is null.
	 */
	private TaskWrapper input;
	
	OMLabel adapterLBL ;
	OMLabel typeLBL ;
	
	OMCombo adapterCB ;
	OMCombo typeCB  ;

	FormEntry nameFE ;
	/**
	 * Activity directory entry with a Browse button. If it is left empty, commitBuildDir fills it
	 * from the default_out_dir preference.
	 */
	public FormEntry buildDirFE ;

	CommandSection cmdSection ;
	EnvVarSection envVarSection;

	/**
	 * Rows are the dependency children of the current task, because update sets the TaskWrapper
	 * itself as the viewer input.
	 */
	TableViewer depTableViewer ;

	Button newBT ;
	Button editBT ;
	Button removeBT ;

	public ActivityDetailsPart()
	{
		super(1);
		
	}
	
	protected void fillBody(IManagedForm managedForm, OMFormToolkit toolkit, Composite body)
	{
		Composite infoComp = FormUtils.createSection(managedForm, toolkit, body, "Activity Information", 
				     "This is where you edit the Activity's general information.", 3);

		FormUtils.createSpacer(toolkit, infoComp, 3);

		adapterLBL =FormUtils.createOMLabel(infoComp, toolkit, 1, true,false) ;
		adapterLBL.setText("Plug-in:");
		adapterCB = FormUtils.createOMCombo(infoComp, toolkit, 2, false);
		
		typeLBL = FormUtils.createOMLabel(infoComp, toolkit, 1, true,false) ;
		typeLBL.setText("Type:");
		typeCB = FormUtils.createOMCombo(infoComp, toolkit, 2, false);
			
		nameFE = FormUtils.createFormEntry(infoComp, toolkit, "Name:", false);
		buildDirFE = FormUtils.createFormEntryWithButton(infoComp, toolkit, "Activity Directory:", false, "Browse...");

		FormUtils.createSpacer(toolkit, infoComp, 3);

		Composite cmdComp = FormUtils.createComposite(body, toolkit, 1, 1, true);
		cmdSection = new CommandSection(managedForm, toolkit, cmdComp);
		
		Composite envComp = FormUtils.createComposite(body, toolkit, 1, 1, true);
		envVarSection = new EnvVarSection(WorkflowMessages.ENVVAR_CONFIG_ACT_ENV, WorkflowMessages.ENVVAR_CONFIG_ACT_ENV_DESC,managedForm, toolkit, envComp); 
		// The environment variable section starts collapsed, like the dependency section below.
		envVarSection.expandSection(false);
		//
		// create the section for the dependency table, collapsed by default
		//
		Composite depComp =
			FormUtils.createExpandableSection(managedForm, toolkit, body, "Dependencies",
							  "Configure the Activity dependencies.", 2);
        ((Section)depComp.getParent()).setExpanded(false);		    
        
		depTableViewer =
			FormUtils.createTableViewer(depComp, toolkit, DEP_COL_NAMES, DEP_COL_WIDTHS, 135, true);
		depTableViewer.setContentProvider(new OMContentProvider()) ;
        depTableViewer.setLabelProvider( new OMLabelProvider()) ;

        Composite depButtonComp = FormUtils.createComposite(depComp, toolkit, 1, 1, false);
        
        newBT    = FormUtils.createButton(toolkit, depButtonComp, "New...", SWT.PUSH, 1);
        editBT   = FormUtils.createButton(toolkit, depButtonComp, "Edit...", SWT.PUSH, 1);
        removeBT = FormUtils.createButton(toolkit, depButtonComp, "Remove", SWT.PUSH, 1);

		((Section)depComp.getParent()).setExpanded(false);	
		
        // Only the plug-in combo is filled here. The type combo is filled per plug-in by
        // populateTypeCB once a plug-in is chosen or loaded.
        initAdapterCB() ;
        
	}
	
	/**
	 * Browse buttons are optional on FormEntry, so each getButton() is checked for null before
	 * registering. unregisterControls mirrors this list exactly.
	 */
	protected void registerControls()
	{
		registerControl(newBT) ;
		registerControl(editBT) ;
		registerControl(removeBT) ;
		
		registerControl(adapterCB.getControl()) ;
		registerControl(typeCB.getControl())  ;
		registerControl(nameFE.getText())  ;
		if( nameFE.getButton() != null )
		registerControl(nameFE.getButton())  ;

		registerControl(buildDirFE.getText())  ;
		if( buildDirFE.getButton() != null )
		registerControl(buildDirFE.getButton())  ;
		
		registerControl(depTableViewer.getTable()) ;
	}
	/**
	 * Must release the same controls that registerControls added, with the same null checks on
	 * entry buttons.
	 */
	protected void unregisterControls()
	{
		unregisterControl(newBT) ;
		unregisterControl(editBT) ;
		unregisterControl(removeBT) ;

		unregisterControl(adapterCB.getControl()) ;
		unregisterControl(typeCB.getControl())  ;
		unregisterControl(nameFE.getText())  ;
		if( nameFE.getButton() != null )
		unregisterControl(nameFE.getButton())  ;

		unregisterControl(buildDirFE.getText())  ;
		if( buildDirFE.getButton() != null )
		unregisterControl(buildDirFE.getButton())  ;
		
		unregisterControl(depTableViewer.getTable()) ;
	}

	/**
	 * Fetches the plug-in names, drops any entry equal to "CI" and sorts the rest in natural
	 * String order. For example, {"Z", "CI", "A"} becomes ["A", "Z"]. On DataException the error
	 * is logged and the combo keeps no items.
	 */
	private void initAdapterCB()
	{
		try
		{
			String[] adapters = WorkflowDataManager.getInstance().getAdapters(false);
			Vector clean = new Vector() ;
			for( int i = 0 ; i < adapters.length ; i++ )
			{
				if( adapters[i].equals("CI") )
					continue ;
				clean.add(new String(adapters[i])) ;
			}
			String[] cleanAdapters = new String[clean.size()] ;
			clean.toArray(cleanAdapters) ;
			
			Arrays.sort( cleanAdapters ) ;
			
			adapterCB.setItems( cleanAdapters ) ;
		}
		catch( DataException de )
		{
			Activator.log("Caught an exception while retrieving Plug-ins from WorkflowDataManager.", IStatus.ERROR, de);
		}

		
	}
	protected void initListeners()
	{
		// Edit and Remove start disabled because no dependency row is selected yet. The table
		// selection listener re-evaluates them later.
		setInitialEnablement();
		
		depTableViewer.addSelectionChangedListener(
			new ISelectionChangedListener() {
			    public void selectionChanged(SelectionChangedEvent event) {
			    	setEnabledButtons();
			    }
			    
			});
		adapterCB.addSelectionListener
		(
			new SelectionAdapter()
			{
				public void widgetSelected( SelectionEvent event )
				{
					// Types are reloaded for the new plug-in before the plug-in is written to the
					// model. The model's type is not changed here; it changes only when a type is
					// picked.
					populateTypeCB(adapterCB.getSelectionString());
					commitAdapter() ;
					fireSaveNeeded() ;
					
				}
			}
		);
		typeCB.addSelectionListener
		(
			new SelectionAdapter()
			{
				public void widgetSelected( SelectionEvent event ) 
				{
					// The type is written to the model before the command section is rebuilt, so
					// setCommandUI pairs the new descriptor with the updated task.
					commitType() ;
					setCommandUI((ActivityDescriptor )typeCB.getSelection() );
					fireSaveNeeded() ;
				}
			}
		) ;
		nameFE.setFormEntryListener
		(
			new FormEntryAdapter(this)
			{
				public void textValueChanged(FormEntry entry)
				{
					commitName();
				}
			}
		) ;
		buildDirFE.setFormEntryListener
		(
			new FormEntryAdapter(this)
			{
				public void textValueChanged( FormEntry entry )
				{
			    	commitBuildDir();	
			    }
				
				public void browseButtonSelected(FormEntry entry) {		
					
					// If the task's machine is not named "My Computer", a yes/no question is asked
					// first. Answering no leaves the entry unchanged.
					boolean yesToBrowse = true;
					
					if (input.getParent()instanceof MachineInfoWrapper) {
						MachineInfoWrapper thisMIW = ((MachineInfoWrapper)input.getParent());
						if (!thisMIW.getName().equals("My Computer"))
							yesToBrowse = MessageDialog.openQuestion(getShell(), 
									WorkflowMessages.workflow_remote_browse_warning_title,
									NLS.bind(WorkflowMessages.workflow_remote_browse_warning,thisMIW.getName()));
					}
					
					if (!yesToBrowse) {
						return;
					} 
					
					DirectoryDialog dialog = new DirectoryDialog(getShell());
					dialog.setMessage("Select Directory");
					String currentWorkingDir = buildDirFE.getValue();
					// The dialog starts in the current directory only when the value is non-blank
					// and exists on disk. Otherwise the dialog uses its own default.
					if( !currentWorkingDir.trim().equals("") )
					{
						File path = new File( currentWorkingDir ) ;
						if(path.exists())
							dialog.setFilterPath(currentWorkingDir);
					}
					// open() returns null on cancel, and in that case nothing is committed.
					String selectedDirectory = dialog.open();
					if( selectedDirectory != null )
					{	
						buildDirFE.setValue(selectedDirectory) ;
						commitBuildDir() ;
					}
				}
			}
		);
		newBT.addSelectionListener
		(
            new SelectionListener()
            {
                public void widgetDefaultSelected(SelectionEvent e) {};
                public void widgetSelected(SelectionEvent e) {

                    
                	showAddTaskDepDialog();
  
                    setEnabledButtons();
                    
                }
            }
		);        
		editBT.addSelectionListener
		(
            new SelectionListener()
            {
                public void widgetDefaultSelected(SelectionEvent e) {};
                public void widgetSelected(SelectionEvent e) {
                    
                    showEditTaskDepDialog();
                    
                    // The selection survives the edit, so only write permission decides whether
                    // Edit stays enabled.
                    editBT.setEnabled( EnablementFactory.canWrite( input ) ) ;
                }
            }
		);
		removeBT.addSelectionListener
		(
            new SelectionListener()
            {
                public void widgetDefaultSelected(SelectionEvent e) {};
                public void widgetSelected(SelectionEvent e) {
                    
                    // Remove is enabled only while a row is selected (see setEnabledButtons), so
                    // the first selected dependency is the one removed.
                    removeTaskDependency( getSelectedTaskDep() );
                    
                    setEnabledButtons();
                }
            }
		);
        
	}
	
	/*
	 * Initializes the enablement of the buttons under the
	 * dependency section
	 */
	private void setInitialEnablement()
	{
		editBT.setEnabled(false);
		removeBT.setEnabled(false);
	}


	protected void castEditorInput(IEditorInput input)
	{
		
	}
	
	
	/*
	 * Enables/disables buttons based on current state of their
	 * part of the UI
	 */
	private void setEnabledButtons()
	{
		Object sel = ((StructuredSelection)depTableViewer.getSelection()).getFirstElement() ;
		int dependencyCount = input.childCount() ;
		// A task may depend on every other activity of its machine but not on itself. For example,
		// a machine with 4 activities allows 3 dependencies, so a task that already has 3 gets New
		// disabled.
		int maxDependencyCount = ((MachineInfoWrapper)input.getParent()).childCount() - 1 ;
		
		newBT.setEnabled( EnablementFactory.canWrite( input ) & (dependencyCount < maxDependencyCount)) ;
		editBT.setEnabled( EnablementFactory.canWrite( input ) & sel != null ) ;
		removeBT.setEnabled( EnablementFactory.canWrite( input ) & sel != null ) ;
	}
	protected void update()
	{
		// Widgets do not exist before initialization, so selection changes that arrive earlier are
		// ignored.
		if( !isInitialized() ) return ;
		
		if( input != null )
		{
			// Loads plug-in, type, name and directory from the task, then unlocks both combos.
			// They are locked again below if the task's machine belongs to a TaskListWrapper.
			setAll(false);
			
			typeCB.setEnabled(true) ;
			adapterCB.setEnabled(true) ;
			if (input.getParent() != null)
			{
				if(input.getParent() instanceof MachineInfoWrapper)
				{
					MachineInfoWrapper dp = (MachineInfoWrapper)input.getParent() ;
					if (dp.getParent() != null) 
					{
						if(dp.getParent() instanceof TaskListWrapper)
						{
							TaskListWrapper parent = (TaskListWrapper)dp.getParent() ;
							adapterCB.setEnabled(false) ;
							typeCB.setEnabled(false) ;
							adapterCB.setEnabled(false) ;
						}
					}
				}
			}
			
			envVarSection.update(input);
			
			depTableViewer.setInput( input ) ;

			if (input instanceof TaskWrapper) {
				// Browsing is allowed only for the machine named "My Computer" and only if the
				// page may write to the input. For any other machine the button is disabled.
				MachineInfoWrapper thisMIW = ((MachineInfoWrapper)input.getParent());
				if (thisMIW.getName().equals("My Computer")) {
					if (buildDirFE.getButton() != null) {
						buildDirFE.getButton().setEnabled(getPage().canWriteToInput());
					}
				}
				else {
					if (buildDirFE.getButton() != null) {
						buildDirFE.getButton().setEnabled(false);
					}
				}
			}
			else{
				if (buildDirFE.getButton() != null) {
					buildDirFE.getButton().setEnabled(false);
				}	
			}

		}
		else
		{
			// With no task, the text entries, environment section and table are cleared. The
			// combos keep their current items.
			nameFE.setValue("", true) ;
			buildDirFE.setValue("", true) ;
			
			envVarSection.update(input);

			depTableViewer.setInput( null );
			if( buildDirFE.getButton() != null )
			{
				buildDirFE.getButton().setEnabled(false);
			}

			
		}
		
	}


	/**
	 * Populate the typeCB with copies of the activity descriptors of the given plug-in
	 * @param adapter 
	 */
	private void populateTypeCB( String adapter )
	{
		try
		{
			typeCB.removeAll() ;
			Vector actdescList = new Vector(WorkflowDataManager.getInstance().getActivityDescriptors( adapter, false )); 
			Vector copyActDescList = new Vector() ;
			for( int i = 0 ; i < actdescList.size() ; i++ )
			{
				ActivityDescriptor from = (ActivityDescriptor )actdescList.get(i) ;
				ActivityDescriptor to = new ActivityDescriptor() ;
				to.Adapter = from.Adapter ;
				to.Command = from.Command ;
				to.DefaultLabel = from.DefaultLabel ;
				to.DefaultView = from.DefaultView ;
				to.Name = from.Name ;
				if( from.GUIComponents != null )
				{
					to.GUIComponents = new GUIComponent[from.GUIComponents.length] ;
					for( int k = 0 ; k < from.GUIComponents.length ; k++ )
					{
						to.GUIComponents[k] = new GUIComponent() ;
						to.GUIComponents[k].editable = from.GUIComponents[k].editable ;
						to.GUIComponents[k].label = from.GUIComponents[k].label ;
						to.GUIComponents[k].replacePattern = from.GUIComponents[k].replacePattern ;
						to.GUIComponents[k].required = from.GUIComponents[k].required ;
						to.GUIComponents[k].type = from.GUIComponents[k].type ;
						if( from.GUIComponents[k].value != null )
						{
							to.GUIComponents[k].value = new String[from.GUIComponents[k].value.length] ;
							for( int x = 0 ; x < from.GUIComponents[k].value.length ; x++ )
							{
								to.GUIComponents[k].value[x] = from.GUIComponents[k].value[x] ;
							}
						}
					}
				}
				copyActDescList.add(to) ;
			}
			typeCB.setItems( copyActDescList ) ;
		}
		catch( DataException de )
		{
			Activator.log("Caught an exception while retrieving Plug-ins from WorkflowDataManager.", IStatus.ERROR, de);
		}
		
	}

	/**
	 * Order matters: setAdapter fills the type combo through populateTypeCB, and setType then
	 * searches those items.
	 */
	public void setAll( boolean onSave )
	{
		setAdapter();
		setType();
		setName();
		setBuildDir();
	}

	private void setAdapter()
	{
		String adapter = "" ;
		try
		{
			adapter = input.getAdapter( true ) ;
			// With no plug-in on the task, the combo selection and type list are left as they
			// were.
			if( adapter == null ) return ;
			adapterCB.select(adapterCB.indexOf( adapter ) ) ;
			populateTypeCB( adapter ) ;
			adapterLBL.clearError();
			removeError(adapterCB);
		}
		catch ( EditCheckException ece )
		{
			// On a validation error the message is shown on the label and recorded for the combo.
			// The combo selection is not changed.
			adapter = input.getTask().getAdapter() ;
			adapterLBL.showError( ece.getMessage() );
			addError( adapterCB, ece.getMessage() );
		}
	
	}
	/**
	 * The model type and each combo item are compared after both prefixes are removed, ignoring
	 * case. For example, "workflow services/Build" matches an item "build". The first match is
	 * selected, and no match leaves the selection unchanged.
	 */
	private void setType()
	{
		String type = "" ;
		try
		{
			type = input.getType(true) ;
			// strip the 'workflow services/' and 'deploy services/' prefixes before matching
			type = type.replace("workflow services/", "") ;
			type = type.replace("deploy services/", "") ;
			typeLBL.clearError();
			removeError(typeCB);
			if( typeCB.getControl() instanceof Combo )
			{
				Combo combo = (Combo )typeCB.getControl() ;
				String[] items = combo.getItems() ;
				if( items != null )
				{
					for( int k = 0 ; k < items.length ; k++ )
					{
						String item = items[k] ;
						
						// strip the same prefixes from the combo items
						item = item.replace("workflow services/", "") ;
						item = item.replace("deploy services/", "") ;
						
						
						if( type.equalsIgnoreCase( item ) )
						{
							combo.select(k) ;
							break ;
						}
					}
				}
			}
        	// The command section is refreshed only when the selection is an ActivityDescriptor,
        	// so a failed match leaves it as before.
        	if(typeCB.getSelection() instanceof ActivityDescriptor )
        		setCommandUI((ActivityDescriptor )typeCB.getSelection()) ;

		}
		catch ( EditCheckException ece )
		{
			type = input.getTask().getType() ;
			typeLBL.showError( ece.getMessage() );
			addError( typeCB, ece.getMessage() );
			
		}
		
	}

	
	private void setName()
	{
		try
		{
			nameFE.setValue( input.getName( true ), true ) ;
			nameFE.setValid() ;
			removeError(nameFE) ;
		}
		catch( EditCheckException ece )
		{
			// On a validation error the entry shows the name from getTask() and is marked invalid
			// with the message.
			nameFE.setValue( input.getTask().getName(), true ) ;
			nameFE.setInvalid( ece.getMessage() ) ;
			addError( nameFE, ece.getMessage() ) ;			
		}
		
	}

	private void setBuildDir()
	{
		try
		{
			String defaultOutputDirectory = "";
			// The preference is passed as a fallback only if the store holds the key. Otherwise
			// getBuildDir receives "".
			if( Activator.getInstance().getPreferenceStore().contains("default_out_dir") )
				defaultOutputDirectory = Activator.getInstance().getPreferenceStore().getString("default_out_dir") ;
			buildDirFE.setValue( input.getBuildDir(true,defaultOutputDirectory), true ) ;
			buildDirFE.setValid() ;
			removeError(buildDirFE) ;
		}
		catch( EditCheckException ece )
		{
			buildDirFE.setValue( input.getTask().getBuildDirectory(), true ) ;
			buildDirFE.setInvalid( ece.getMessage() ) ;
			addError( buildDirFE, ece.getMessage() ) ;			
		}		
		
	}
	
	private void setCommandUI(ActivityDescriptor ad)
	{
		cmdSection.setInputs(ad,input);
		
	}

	
	/**
	 * Name and type are written by their listeners as they change, so only plug-in and directory
	 * are committed here before the superclass commit.
	 */
	@Override
	public void commit( boolean onSave )
	{		
		commitAdapter() ;
		
		commitBuildDir() ;
		
		super.commit( onSave ) ;		
	}
	
	private void commitAdapter()
	{
		try
		{
			// The guard lets this run before fillBody has created the combo.
			if(  adapterCB != null )
			{
				input.setAdapter( adapterCB.getSelectionString() ) ;
				adapterLBL.clearError();
				removeError(adapterCB);
			}
		}
		catch( EditCheckException ece )
		{
			adapterLBL.showError( ece.getMessage() );
			addError( adapterCB, ece.getMessage() );
		}
	}
	
	private void commitType()
	{
		try
		{
			input.setType( typeCB.getSelectionString() ) ;
			typeLBL.clearError();
			removeError(typeCB);
		}
		catch( EditCheckException ece )
		{
			typeLBL.showError( ece.getMessage() );
			addError( typeCB, ece.getMessage() );
		}
	}

    private void commitName()
    {
        try
		{
            input.setName( nameFE.getValue() ) ;
			nameFE.setValid() ;
			removeError(nameFE) ;
		}
		catch( EditCheckException ece )
		{
			nameFE.setInvalid( ece.getMessage() ) ;
			addError( nameFE, ece.getMessage() ) ;
        }
    }
    
    /**
     * An empty entry is replaced by the default_out_dir preference, and that value is also shown
     * in the entry before setBuildDir. For example, "" becomes the preference value. An earlier
     * error mark is cleared before the model is updated.
     */
    private void commitBuildDir()
    {
        try
		{
        	if( buildDirFE != null )
        	{
        		buildDirFE.setValid() ;
        		removeError(buildDirFE) ;
    			if( buildDirFE.getValue() == null || buildDirFE.getValue().length() == 0 )
    			{
    				String dir = Activator.getInstance().getPreferenceStore().getString("default_out_dir") ;
                	buildDirFE.setValue(dir) ;
    			}
            	input.setBuildDir( buildDirFE.getValue() ) ;
            	buildDirFE.setValid() ;
            	removeError(buildDirFE) ;
        	}
		}
		catch( EditCheckException ece )
		{
			buildDirFE.setInvalid( ece.getMessage() ) ;
			addError( buildDirFE, ece.getMessage() ) ;
        }
    }
    
    /**
     * Marks the editor dirty, re-sorts the machine's activities and redraws the table. The
     * dependency itself is not modified here.
     */
    private void setTaskDependency(TaskDependencyWrapper taskDep)
    {
        fireSaveNeeded() ;
		((MachineInfoWrapper )input.getParent()).sortChildActivities() ;
        depTableViewer.refresh();
    }
    
    /**
     * The cycle check runs before adding and again after addChild. If the added child creates a
     * conflict it is removed again. Each detected conflict shows the warning dialog.
     */
    private void addTaskDependency( TaskDependencyWrapper taskDep )
    {
    	if(!hasCircularConflict(taskDep))
    	{
    	
    		input.addChild( taskDep ) ;
    		// verify the task has no circular dependencies
    		if( hasCircularConflict( taskDep ) )
    		{
    			input.removeChild( taskDep ) ;
    		}
    	
    		fireSaveNeeded() ;
    		((MachineInfoWrapper )input.getParent()).sortChildActivities() ;
    		depTableViewer.refresh();
    	}
    }    
    
    /**
     * Turns the model's EditCheckException into a warning dialog and a true result. A clean check
     * returns false.
     */
    private boolean hasCircularConflict(TaskDependencyWrapper taskDep)
    {
      
    	try {
    		
			input.hasCircularConflict(taskDep);
		} catch (EditCheckException e) {
			MessageDialog.openWarning(UIUtils.getActiveWorkbenchShell(), 
					  WorkflowMessages.workflow_circular_activity_warning_title,
					  WorkflowMessages.workflow_circular_activity_warning ) ;
			return true;
		}
		
		return false;
    }
    
    private void removeTaskDependency( TaskDependencyWrapper taskDep )
    {
		input.removeChild( taskDep ) ;
		fireSaveNeeded() ;
		((MachineInfoWrapper )input.getParent()).sortChildActivities() ;
        depTableViewer.refresh();
    }
    
    
	
    private void showEditTaskDepDialog()
    {
    	TaskDependencyWrapper taskDep = getSelectedTaskDep() ;
    	// Does nothing when no row is selected or when the dialog is not closed with OK.
    	if( taskDep == null ) return ;
    	
        // open the dialog to update taskdependency
        TaskDependencyDialog taskDepDialog =
        		new TaskDependencyDialog(UIUtils.getActiveWorkbenchShell(), input, taskDep);
        
        if( taskDepDialog.open() != Window.OK ) return ;
        
        setTaskDependency( taskDepDialog.getTaskDependency() ) ;
    }
    
	private void showAddTaskDepDialog()
	{
		
		// open the dialog to add taskdependency
        TaskDependencyDialog taskDepDialog =
        		new TaskDependencyDialog(UIUtils.getActiveWorkbenchShell(), input, null);
        
        // Cancelling the dialog adds nothing and leaves the model untouched.
        if( taskDepDialog.open() != Window.OK ) return ;
 
        addTaskDependency( taskDepDialog.getTaskDependency() ) ;       

	}
	
    /**
     * Returns the first selected dependency, or null when the table selection is empty.
     */
    private TaskDependencyWrapper getSelectedTaskDep()
    {
    	ISelection selection = depTableViewer.getSelection() ;
        TaskDependencyWrapper taskDep = null ;
        
        if( selection != null && !selection.isEmpty() )
        {
            taskDep = (TaskDependencyWrapper)
            ((IStructuredSelection )selection).getFirstElement();
        }
        
        return taskDep ;
    }

	public void selectionChanged(IFormPart part, ISelection selection)
	{
		IStructuredSelection ssel = (IStructuredSelection) selection;
		// Reacts only to a single selected TaskWrapper that differs from the current one.
		// Re-selecting the same task does not reload the controls.
		if (ssel.size() == 1 && ssel.getFirstElement() instanceof TaskWrapper && ssel.getFirstElement() != input) 
		{
			//this says if a Task is selected then refresh the contents of the detail page
			input = (TaskWrapper) ssel.getFirstElement() ;
			
			
			update();
		}
	}

	public void dispose() {
		
	}

	public boolean setFormInput(Object input) {
		
		return false;
	}
	public void modelChanged( IModelChangedEvent event )
	{
	}
}
