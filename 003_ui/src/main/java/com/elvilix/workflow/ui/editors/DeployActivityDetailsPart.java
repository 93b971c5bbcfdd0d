/*
 * Edits one deploy activity, a TaskWrapper, in a details pane with plug-in and type combos, a name
 * entry, a command section built from the chosen activity descriptor, an environment-variable
 * section and a task-dependency table. selectionChanged swaps in a new TaskWrapper, and update()
 * loads its adapter, type and name into the controls. The adapter is loaded first, so the type
 * list is filled before the type is matched. User edits flow back through the commit methods into
 * the same TaskWrapper, and combo and dependency changes call fireSaveNeeded. Dependency buttons
 * open TaskDependencyDialog and change the TaskWrapper's children, then re-sort the activities of
 * the parent MachineInfoWrapper.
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
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.MachineInfoWrapper;
import com.elvilix.workflow.core.models.TaskDependencyWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.core.models.TaskWrapper;
import com.elvilix.workflow.ui.Activator;
import com.elvilix.workflow.ui.WorkflowMessages;
import com.elvilix.workflow.ui.dialogs.TaskDependencyDialog;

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
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.Section;

public class DeployActivityDetailsPart extends OMDetailsPart implements IWorkflowConstants 
{
    /**
     * The task currently shown; it is assigned only in selectionChanged and dereferenced by the
     * commit and dependency methods, which therefore need it to be non-null.
     */
    private TaskWrapper input;
    
	OMLabel adapterLBL;
	OMLabel typeLBL;
    
	/**
	 * adapterCB holds plug-in names; typeCB holds the activity descriptors of the selected
	 * plug-in, which the type listener casts to ActivityDescriptor.
	 */
	OMCombo adapterCB;
	OMCombo typeCB;
    
	FormEntry nameFE;              
    
	CommandSection cmdSection;        
	EnvVarSection envVarSection;
		
	TableViewer depTableViewer;
    Button newBT;
    Button editBT;
    Button removeBT;
	
	/*============================
	*  Class Constructor           
	*============================*/
    public DeployActivityDetailsPart() 
    {
        super(1);
    }
    
    /**
     * Lays out four stacked areas in body: a three-column information section, where each label
     * takes one column and its combo the other two; the command section; the collapsed
     * environment-variable section; and the collapsed dependencies section with its table and
     * button column. The plug-in combo is filled last, once it exists.
     */
    protected void fillBody(IManagedForm managedForm, OMFormToolkit toolkit, Composite body)
    {       
        // #1 - Build the General Information Section.
        ///////////////////////////////////////////////
        Composite infoComp =  FormUtils.createSection(managedForm, toolkit, body, "Activity Information", "This is where you edit the Activity's general information.", 3);
        FormUtils.createSpacer(toolkit, infoComp, 3);
        
        adapterLBL = FormUtils.createOMLabel(infoComp, toolkit, 1, true, false);
        adapterLBL.setText("Plug-in:");
        adapterCB = FormUtils.createOMCombo(infoComp, toolkit, 2, false);
        typeLBL = FormUtils.createOMLabel(infoComp, toolkit, 1, true, false);
        typeLBL.setText("Type:"); 
        typeCB = FormUtils.createOMCombo(infoComp, toolkit, 2, false);
        nameFE = FormUtils.createFormEntry(infoComp, toolkit, "Name:", false);  

        FormUtils.createSpacer(toolkit, infoComp, 3);              
        
        // #2 - Build the Command UI for the given Activity.
        ///////////////////////////////////////////////////
		Composite cmdComp = FormUtils.createComposite(body, toolkit, 1, 1, true);
		cmdSection = new CommandSection(managedForm, toolkit, cmdComp);
        
        // #3 -  Build the Environment Variables Section.
        /////////////////////////////////////////////////
        Composite envComp = FormUtils.createComposite(body, toolkit, 1, 1, true);
        envVarSection = new EnvVarSection(
        		WorkflowMessages.ENVVAR_CONFIG_ACT_ENV, 
        		WorkflowMessages.ENVVAR_CONFIG_ACT_ENV_DESC, 
        		managedForm, toolkit, envComp);
        envVarSection.expandSection(false);
        
        // #4 - Build the Dependencies Table.
        /////////////////////////////////////
        Composite depComp = FormUtils.createExpandableSection(managedForm, toolkit, body, "Dependencies", "Configure the Activity dependencies.", 2);              
 		((Section)depComp.getParent()).setExpanded(false);
        
		// Rows are later read back as TaskDependencyWrapper objects by getSelectedTaskDep, and
		// update() feeds the viewer the TaskWrapper itself as input.
		depTableViewer = FormUtils.createTableViewer(depComp, toolkit, DEP_COL_NAMES, DEP_COL_WIDTHS, 135, true);
        depTableViewer.setContentProvider(new OMContentProvider());
		depTableViewer.setLabelProvider(new OMLabelProvider());        
        
        Composite depButtonComp = FormUtils.createComposite(depComp, toolkit, 1, 1, false);
		newBT = FormUtils.createButton(toolkit, depButtonComp, "New...", SWT.PUSH, 1);
		editBT = FormUtils.createButton(toolkit, depButtonComp, "Edit...", SWT.PUSH, 1);
		removeBT = FormUtils.createButton(toolkit, depButtonComp, "Remove", SWT.PUSH, 1);        
		((Section)depComp.getParent()).setExpanded(false);      
        
        initAdapterCB();
    }
    
    /**
     * Every control registered here must also be removed in unregisterControls; the name entry's
     * button may be absent, hence the same null check in both.
     */
    protected void registerControls()
    {
        registerControl(newBT);
        registerControl(editBT);
        registerControl(removeBT);
        registerControl(adapterCB.getControl());
        registerControl(typeCB.getControl());
        registerControl(nameFE.getText());
        if(nameFE.getButton() != null)
            registerControl(nameFE.getButton());
        registerControl(depTableViewer.getTable());
    }
    
    protected void unregisterControls()
    {
        unregisterControl(newBT);
        unregisterControl(editBT);
        unregisterControl(removeBT);
        unregisterControl(adapterCB.getControl());
        unregisterControl(typeCB.getControl());
        unregisterControl(nameFE.getText());
        if(nameFE.getButton() != null)
            unregisterControl(nameFE.getButton());
        unregisterControl(depTableViewer.getTable());
    }
    
    /**
     * Fills the plug-in combo with the sorted adapter names. If the data manager throws
     * DataException, the error is logged and the combo is left as it was.
     */
    private void initAdapterCB()
    {
        try
        {
            String[] adapters = WorkflowDataManager.getInstance().getAdapters(false);
            // Leave out the "CI" adapter.
            Vector clean = new Vector();
            for(int i = 0; i < adapters.length; i++)
                if(!adapters[i].equals("CI"))
                    clean.add(new String(adapters[i]));
           
            String[] cleanAdapters = new String[clean.size()];
            clean.toArray(cleanAdapters);   
            // Sorting uses String natural order, so it is case-sensitive: "Zeta" sorts before
            // "alpha".
            Arrays.sort(cleanAdapters);
            adapterCB.setItems(cleanAdapters);
        }
        catch(DataException de)
        {
            Activator.log("Caught an exception while retrieving Plug-ins from WorkflowDataManager.", IStatus.ERROR, de);
        }
    }
    
    /**
     * Must run after fillBody, since every listener here is attached to a control created there.
     */
    protected void initListeners()
    {    
        // #1 - Set initial button enablement.
        //////////////////////////////////////
        setInitialEnablement();  
        
        // #2 - Add depTableViewer listener.
        ////////////////////////////////////
        depTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                setEnabledButtons();
            }
        });   
        
        // #3 - Add Plugin/Adapter Combo and Type Combo SelectionListeners.
        ///////////////////////////////////////////////////////////////////
        adapterCB.addSelectionListener(new SelectionAdapter(){
            // The type list is reloaded for the new plug-in before the plug-in is written into the
            // task, so types of the previous plug-in are no longer offered.
            public void widgetSelected(SelectionEvent e){
                populateTypeCB(adapterCB.getSelectionString());   
                commitAdapter();
                fireSaveNeeded();
            }
        });
        
        typeCB.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e){
                // The type is stored first, then the command section is rebuilt from the selected
                // ActivityDescriptor so its fields match the new type.
                commitType();
                setCommandUI((ActivityDescriptor)typeCB.getSelection());
                fireSaveNeeded();
            }
        });
        
        // #4 - Add Name FormEntry listener.
        ////////////////////////////////////
        nameFE.setFormEntryListener(
            new FormEntryAdapter(this) {
                // Every text change is pushed straight into the task; a failed edit check marks
                // the entry invalid rather than reverting the text.
                public void textValueChanged(FormEntry entry) {
                    commitName();
                }
            });           
        
        // #5 - Add the TaskDependencies button listeners.
        //////////////////////////////////////////////////
        newBT.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e){
			}
			public void widgetSelected(SelectionEvent e){
				showAddTaskDepDialog();   
                setEnabledButtons();
			}
        });
        editBT.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e){
			}
			public void widgetSelected(SelectionEvent e){
				showEditTaskDepDialog();
                // Only Edit is refreshed after editing, and only from write permission; the table
                // selection is not rechecked here.
                editBT.setEnabled(EnablementFactory.canWrite(input));
			}
        });
        removeBT.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e){
			}
			public void widgetSelected(SelectionEvent e){
				// Remove acts on the first selected row only; enablement is then recomputed for
				// the new dependency count.
				removeTaskDependency(getSelectedTaskDep());
                setEnabledButtons();
			}
        });
    }  
    
    /**
     * Edit and Remove start disabled because the table has no selection yet; New keeps its state
     * until the first selection change.
     */
    private void setInitialEnablement()
    {
        editBT.setEnabled(false);
        removeBT.setEnabled(false);    
    }
        
    protected void castEditorInput(IEditorInput input)
    {
        
    }
    
    /**
     * New needs write permission and fewer dependencies than the parent MachineInfoWrapper's child
     * count minus one. With 4 children the limit is 3, so a task that already has 3 dependencies
     * cannot get another. Edit and Remove need write permission and a selected row. Assumes input
     * is set and its parent is a MachineInfoWrapper.
     */
    private void setEnabledButtons()
    {
        // getFirstElement returns null when nothing is selected, which disables Edit and Remove
        // below.
        Object sel = ((StructuredSelection)depTableViewer.getSelection()).getFirstElement();
        int dependencyCount = this.input.childCount();
        int maxDependencyCount = ((MachineInfoWrapper)this.input.getParent()).childCount() - 1;
        
        newBT.setEnabled(EnablementFactory.canWrite(this.input) & dependencyCount < maxDependencyCount);
        editBT.setEnabled(EnablementFactory.canWrite(this.input) & sel != null);
        removeBT.setEnabled(EnablementFactory.canWrite(this.input) & sel != null);
    }
    
    /**
     * Does nothing until the part is initialized, so a task selected earlier is only stored in
     * input, not shown.
     */
    protected void update()
    {
		if(!this.isInitialized())
			return;
		
		if(input != null)
		{
			// setAll loads adapter, type and name; both combos are then re-enabled, because only
			// the nesting check that follows decides whether they stay locked.
			setAll(false);
			typeCB.setEnabled(true);
			adapterCB.setEnabled(true);
            
            // A task whose parent is a MachineInfoWrapper inside a TaskListWrapper keeps its
            // plug-in and type fixed: both combos are disabled.
            if(input.getParent() != null && input.getParent() instanceof MachineInfoWrapper){
                MachineInfoWrapper dp = (MachineInfoWrapper)input.getParent();
                if(dp.getParent() != null && dp.getParent() instanceof TaskListWrapper){
                    TaskListWrapper parent = (TaskListWrapper)dp.getParent();
                    adapterCB.setEnabled(false);
                    typeCB.setEnabled(false);
                    adapterCB.setEnabled(false);
                }
            }

			envVarSection.update(input);
			
			depTableViewer.setInput(input);
		}
		else
		{
			// With no task, the name is blanked, the environment section receives the null input
			// and the dependency table is emptied; the combos keep their last values.
			nameFE.setValue("", true);		
			envVarSection.update(input);
			depTableViewer.setInput(null);  
		}
    }
    
    /**
     * removeAll runs before the lookup, so on DataException the type list is left empty and the
     * error is logged.
     */
    private void populateTypeCB(String adapter)
    {
        try
        {
            typeCB.removeAll();
            typeCB.setItems(WorkflowDataManager.getInstance().getActivityDescriptors(adapter, false));
        }
        catch(DataException de)
        {
            Activator.log("Caught an exception while retrieving Plug-ins from WorkflowDataManager.", IStatus.ERROR, de);
        }        
    }
    
    /**
     * Adapter must be set before type, because setAdapter reloads the type list that setType
     * searches.
     */
    public void setAll(boolean onSave)
    {
        setAdapter();
        setType();
        setName();
    }
    
    /**
     * A null adapter returns early and leaves the combo, the type list and the error markers
     * untouched. On a failed edit check, the label and the part's error list show the message
     * instead.
     */
    private void setAdapter()
    {
        String adapter = "";
        try
        {
            adapter = input.getAdapter(true);
            if(adapter == null)
                return;
             
            adapterCB.select(adapterCB.indexOf(adapter));
            populateTypeCB(adapter);
            adapterLBL.clearError();
            removeError(adapterCB);
        }
        catch(EditCheckException ece)
        {
            adapter = input.getTask().getAdapter();
            adapterLBL.showError(ece.getMessage());
            addError(adapterCB, ece.getMessage());
        } 
    }
    
    /**
     * Matches the task's type against the combo items ignoring case and selects the first hit, so
     * a type "build" selects an item shown as "Build". With no hit the selection stays as it was.
     * The command section is rebuilt only when the resulting selection is an ActivityDescriptor.
     */
    private void setType()
    {
        String type = "";
        try
        {
            type = input.getType(true);
            typeLBL.clearError();
            removeError(typeCB);
            if( typeCB.getControl() instanceof Combo){
                Combo combo = ((Combo)typeCB.getControl());
                String []items = combo.getItems();
                if(items != null)
                {
                    for (int k=0; k<items.length; k++)
                    {
                       String item = items[k];
                       if(type.equalsIgnoreCase(item))
                       {
                           combo.select(k);
                           break;
                       }
                    }
                }
            }
            if(typeCB.getSelection() instanceof ActivityDescriptor)
                setCommandUI((ActivityDescriptor)typeCB.getSelection());
        }
        catch(EditCheckException ece)
        {
            type = input.getTask().getType();
            typeLBL.showError(ece.getMessage());
            addError(typeCB, ece.getMessage());
        }             
    }
    
    /**
     * On a failed edit check, the name stored in the underlying task is shown and the entry is
     * marked invalid with the message.
     */
    private void setName()
    {
        try
        {
            nameFE.setValue(input.getName(true), true);
            nameFE.setValid();	
            removeError(nameFE);										
        }
        catch(EditCheckException ece)
        {
            nameFE.setValue(input.getTask().getName(), true);
            nameFE.setInvalid(ece.getMessage());	
            addError(nameFE, ece.getMessage());										
        }  
    }
    
    private void setCommandUI(ActivityDescriptor ad)
    {
        cmdSection.setInputs(ad, input);
    }
    
    /**
     * The plug-in combo is written into the task before the base commit, so a save stores the
     * plug-in currently selected even if no selection event fired.
     */
    public void commit(boolean onSave)
    {   
        // Read the current adapter selection before committing.
        commitAdapter();
        
        super.commit(onSave);
    }
    
    /**
     * Stores the selected plug-in name and, each time, resets the task's build directory to the
     * "$(INCLUDED_BUILDDIR)" macro, whatever it held before. The null check covers a commit
     * arriving before fillBody created the combo.
     */
    private void commitAdapter()
    {
        try
        {
            if(adapterCB != null)
            {
            	input.setAdapter(adapterCB.getSelectionString());
            	input.setBuildDir("$(INCLUDED_BUILDDIR)");
                adapterLBL.clearError();
                removeError(adapterCB);            	
            }
        }
        catch(EditCheckException ece)
        {
            adapterLBL.showError(ece.getMessage());
            addError(adapterCB, ece.getMessage());
        }          
    }
    
    private void commitType()
    {
        try
        {
            input.setType(typeCB.getSelectionString());
            typeLBL.clearError();
            removeError(typeCB); 
        }
        catch(EditCheckException ece)
        {
            typeLBL.showError(ece.getMessage());
            addError(typeCB, ece.getMessage());
        }          
    }
    
    private void commitName()
    {
        try
        {
            input.setName(nameFE.getValue());	
            nameFE.setValid();	
            removeError(nameFE);										
        }
        catch(EditCheckException ece)
        {
            nameFE.setInvalid(ece.getMessage());	
            addError(nameFE, ece.getMessage());										
        }  
    }
    
    //////////////////////////////////////////////////////
    //  UI Driven TaskDependency manipulations 
    //////////////////////////////////////////////////////
    
    private void setTaskDependency(TaskDependencyWrapper taskDep)
    {        
        // Marks the editor dirty, re-sorts the parent MachineInfoWrapper's activities and redraws
        // the table; the task's children are not changed here.
        fireSaveNeeded();
        ((MachineInfoWrapper)input.getParent()).sortChildActivities();
        depTableViewer.refresh();
    }
    
    private void addTaskDependency(TaskDependencyWrapper taskDep)
    {
        
       // The conflict check runs twice: first against the current children, and again with the
       // dependency in place, removing it if a cycle appears only then. Each failing check shows
       // its own warning. Once the first check passes, the editor is marked dirty and the table
       // refreshed even if the second check undid the addition.
       if(!hasCircularConflict(taskDep))
       {   
           input.addChild(taskDep);
           if (hasCircularConflict(taskDep))
               input.removeChild(taskDep);
           fireSaveNeeded();
           ((MachineInfoWrapper)input.getParent()).sortChildActivities();
           depTableViewer.refresh();
       }
    }
    
    private boolean hasCircularConflict(TaskDependencyWrapper taskDep)
    {
        // Returns true after showing a warning dialog when the task's edit check throws for this
        // dependency, otherwise false; callers add no message of their own.
        try{
            input.hasCircularConflict(taskDep);
        }
        catch(EditCheckException e){
            MessageDialog.openWarning(UIUtils.getActiveWorkbenchShell(), WorkflowMessages.workflow_circular_activity_warning_title, WorkflowMessages.workflow_circular_activity_warning);
            return true;    
        }
        return false;
    }
    
    private void removeTaskDependency(TaskDependencyWrapper taskDep)
    {
        // Removes the dependency, marks the editor dirty, re-sorts the parent's activities and
        // redraws the table.
        input.removeChild(taskDep);      
        fireSaveNeeded();  
        ((MachineInfoWrapper)input.getParent()).sortChildActivities();
        depTableViewer.refresh();
    } 
    
    private void showEditTaskDepDialog()
    {   
        TaskDependencyWrapper taskDep = getSelectedTaskDep();
        
        // No selected row means nothing to edit; a cancelled dialog changes nothing either.
        if(taskDep == null) 
            return;
        
        TaskDependencyDialog taskDepDialog = new TaskDependencyDialog(UIUtils.getActiveWorkbenchShell(), input, taskDep);
        if(taskDepDialog.open() != Window.OK)
            return;
        
        setTaskDependency(taskDepDialog.getTaskDependency());
    }
    
    private void showAddTaskDepDialog()
    {   
        // The dialog gets null instead of an existing dependency; only an OK result is added,
        // through the cycle checks in addTaskDependency.
        TaskDependencyDialog taskDepDialog = new TaskDependencyDialog(UIUtils.getActiveWorkbenchShell(), input, null);
        
        if(taskDepDialog.open() != Window.OK)
            return;
        
        addTaskDependency(taskDepDialog.getTaskDependency());
    }
    
    private TaskDependencyWrapper getSelectedTaskDep()
    {
        // Returns the first selected row, or null when the selection is null or empty.
        ISelection selection = depTableViewer.getSelection();
        TaskDependencyWrapper taskDep = null;
        if(selection != null && !selection.isEmpty())
            taskDep = (TaskDependencyWrapper)((IStructuredSelection)selection).getFirstElement();

        return taskDep;
    }
    
    public void selectionChanged(IFormPart part, ISelection selection)
    {        
        IStructuredSelection ssel = (IStructuredSelection) selection;
        
		// Only a single TaskWrapper different from the current one triggers a reload; reselecting
		// the same task does not refresh the controls, and other selections leave the old task
		// shown.
		if (ssel.size() == 1 && ssel.getFirstElement() instanceof TaskWrapper && ssel.getFirstElement() != input)
		{
			input = (TaskWrapper)ssel.getFirstElement();
	        update();
		}
    }
	
	public void dispose()
	{	
	}
	
	public boolean setFormInput(Object input)
	{
		return false;
	}
	
	public void modelChanged(IModelChangedEvent event)
	{
	}
}
