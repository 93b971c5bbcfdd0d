/*
 * Multi-page form editor for a TaskListWrapper, with an overview page and an activities page.
 * castEditorInput checks the input type and preloads the adapter list on a separate thread. doSave
 * commits and validates all pages. For a list with a schedule name, it first asks the user to
 * supply missing build-directory macro values. Only then are the default output directory from the
 * preferences applied and the list saved.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.privileges.EnablementFactory;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.editors.OMFormEditor;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.Activator;
import com.elvilix.workflow.ui.WorkflowMessages;
import com.elvilix.workflow.ui.dialogs.UndefinedBuildDirMacrosDialog;

import java.util.Hashtable;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;

public class DeployEditor extends OMFormEditor 
{
	/*============================
	 *  Statics
	 *============================*/
	public static final String ID = "com.elvilix.workflow.ui.DeployEditor";
	
	/*============================
	 *  Instance Variables
	 *============================*/
	TaskListWrapper taskListW;
	
	
	/*============================
	*  Protected Methods           
	*============================*/
	protected IEditorInput unmarshallTgtFile(String s){ return null; }
	
	/*============================
	*  Private & Public Methods    
	*============================*/
	
	protected void castEditorInput(IEditorInput input){
		Assert.isTrue(input instanceof TaskListWrapper, WorkflowMessages.workflow_editor_input_error);
		taskListW = (TaskListWrapper)input;
		
		// Load the adapters in the background, apart from the UI thread.
		new Thread(){
		    public void run(){
                try{
                	WorkflowDataManager.getInstance().getAdapters(true);
                }
                catch(DataException de) 
                {
                }
            }
		}.start();
	}
	
	protected void setEditorTitle(boolean readOnly)
	{
		if(taskListW != null)
		{
			// Removes every "deploy services/" from the list name and appends "(Read-only)" with
			// no space, so a read-only "deploy services/Nightly" is titled "Nightly(Read-only)".
			setPartName((readOnly)?taskListW.getName().replaceAll("deploy services/","") + "(Read-only)":taskListW.getName().replaceAll("deploy services/",""));
		}
	}
	
    /* Need to add the visual pages here.*/     
    protected void addPages() 
    { 
        try 
        {            
            // Page order sets the indexes: the overview page is 0 and the activities page is 1,
            // which set2ConfigurationPage relies on.
            addPage(new DeployOverviewPage(this)); 
            addPage(new DeployActivitiesPage(this));
        } 
        catch (PartInitException e)
        {
            Activator.log(WorkflowMessages.WorkflowEditor_INIT_EXCEPTION, IStatus.ERROR, e);
        }
    }
    
    public void set2ConfigurationPage()
    {
    	setActivePage(0);
    }
    
    public void modelChanged(IModelChangedEvent event)
    {
        // Events arriving after disposal are dropped instead of reaching the base editor.
        if(isDisposed()) 
        {
        	return;
        }
        
        super.modelChanged(event);
    }
    
    public void doSave(IProgressMonitor monitor){
    	
        // Pages are committed before validation so the checks see the values currently in the
        // controls.
        commitFormPages(true);        
        if(validateFormPages(true))
        {       
            try
            {             	
                taskListW.getOriginalName();
                taskListW.getName(false);

                // Saving goes ahead when the schedule name is null or empty; otherwise every
                // undefined build-directory macro must be resolved in the dialog. Because ||
                // short-circuits, the dialog is reached only for scheduled lists, and declining it
                // leaves the editor dirty through forceSaveNeeded.
                if(taskListW.getScheduleName(false) == null || (taskListW.getScheduleName(false).equals("") || resolveUndefindedMacros(taskListW, null))){
                    String defaultOutDir = "";
                    // Without the preference, the default build directory becomes the empty
                    // string.
                    if(Activator.getInstance().getPreferenceStore().contains("default_out_dir"))
                        defaultOutDir = Activator.getInstance().getPreferenceStore().getString("default_out_dir");

                    taskListW.defaultBuildDir = defaultOutDir;
                    
                    taskListW.doSave();
                    
                    this.setEditorTitle(!EnablementFactory.canWrite(this.taskListW));
                }else
                    this.forceSaveNeeded();                
            }
            catch(EditCheckException ece)
            {
            	// An edit-check failure first reveals the object that failed, then lists the
            	// errors.
            	revealInputObject(ece.getFailedObject());
            	DisplaySaveErrors(WorkflowMessages.WorkflowEditor_SAVE_ERROR, ece);
            }
            catch(DataException de) 
            {
            	Activator.log(WorkflowMessages.WorkflowEditor_SAVE_ERROR_MSG, IStatus.WARNING, de);
            	MessageDialog.openError(getSite().getShell(), WorkflowMessages.WorkflowEditor_SAVE_ERROR, WorkflowMessages.WorkflowEditor_SAVE_ERROR_MSG + "\n" + de.getMessage());
            } 
        }
        else
        {
        	// Failed validation flags the list as having errors and opens the first invalid page.
        	taskListW.hasErrors = true; 
	        setActivePage(getFirstInvalidPage());
	        DisplaySaveErrors();
        }
    }
    
    private boolean resolveUndefindedMacros(final TaskListWrapper tlWrapper, String machineName){
        // Returns false when the wrapper or its task list is missing, and true with no dialog when
        // no machine has undefined macros. Otherwise the dialog runs synchronously on the display
        // thread, and the result is true only if it was not cancelled and produced a resolved task
        // list.
        if(null != tlWrapper && null != tlWrapper.getTaskList()){
             Hashtable machineNameToUndefined = tlWrapper.editCheckUndefinedMacroInBuildDirHash(machineName);

            if(machineNameToUndefined != null && machineNameToUndefined.size() >0){
                final UndefinedBuildDirMacrosDialog dialog = new UndefinedBuildDirMacrosDialog(UIUtils.getActiveWorkbenchShell(), "One or more parameters in the Workflow that you are attempting to save contain Macro references that do not have associated values. Because the Workflow is set to execute on a schedule all the macro references must be defined prior to saving:", tlWrapper, machineNameToUndefined, true);
                Display.getDefault().syncExec(new Runnable(){
                    public void run(){
                        dialog.open();
                    }
                });
                if(dialog.getReturnCode() == Window.CANCEL)
                	return false;
                if(dialog.getResolvedTaskList() == null)
                    return false;
            }
            return true;
        }else
            return false;
    }
    
}
