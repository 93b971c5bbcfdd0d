package com.elvilix.workflow.ui.editors;

import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.OMContentProvider;
import com.elvilix.core.ui.OMFormToolkit;
import com.elvilix.core.ui.OMLabelProvider;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.editors.FormUtils;
import com.elvilix.core.ui.editors.OMSectionPart;
import com.elvilix.generated.EnvVar;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.models.IEnvVarWrapper;
import com.elvilix.workflow.ui.WorkflowMessages;
import com.elvilix.workflow.ui.dialogs.EnvVarDialog;

import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Table of environment variables and script entries, with add, edit, remove and reorder buttons.
 * Every change marks the page dirty and refreshes the table.
 */
public class EnvVarSection extends OMSectionPart implements IWorkflowConstants {

	TableViewer envTableViewer;



	Button 				envBT;
	Button 				scriptBT;
	Button				editBT;
	Button				removeBT;
	Button              upBT;
	Button              downBT;


	IEnvVarWrapper input;	// the current input displayed

	/**
	 * Create the environment variable section with the given title and description.
	 */
	public EnvVarSection(String Title, String Desc, IManagedForm managedForm, OMFormToolkit toolkit, Composite comp) {

		super(managedForm, toolkit, comp, Section.TITLE_BAR | Section.DESCRIPTION | Section.TWISTIE | Section.EXPANDED);
		this.getSection().setText(Title);
		this.getSection().setDescription(Desc);

	}

	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMSectionPart#fillBody(org.eclipse.ui.forms.IManagedForm, com.elvilix.core.ui.OMFormToolkit, org.eclipse.swt.widgets.Composite)
	 */
	protected void fillBody(IManagedForm managedForm, OMFormToolkit toolkit, Composite client) {

		Composite buttonComp;
		Composite comp;
		// The order of these headers fixes the column order in the table: type, key, value.
		final String[] ENVVAR_COL_NAMES = 
		{
				WorkflowMessages.ENVVAR_TYPE_HEADER,
				WorkflowMessages.ENVVAR_KEY_HEADER,
				WorkflowMessages.ENVVAR_VALUE_HEADER
		};

		
		/*
		 * create the composites on which the controls will be places
		 */
		
	
		comp = FormUtils.createComposite(client, toolkit, 1, 1, true);
		envTableViewer = FormUtils.createTableViewer(comp, toolkit, ENVVAR_COL_NAMES, WorkflowMessages.ENVVAR_COL_WEIGHTS, 162, true);
		envTableViewer.setContentProvider(new OMContentProvider());
		envTableViewer.setLabelProvider(new OMLabelProvider());

		/* create the composite for the buttons */
		buttonComp = FormUtils.createComposite(client, toolkit, 1, 1, false);

		envBT       = FormUtils.createButton(toolkit, buttonComp, WorkflowMessages.ENVVAR_NEW_VARIABLE, SWT.PUSH, 1);  
		scriptBT    = FormUtils.createButton(toolkit, buttonComp, WorkflowMessages.ENVVAR_NEW_SCRIPT, SWT.PUSH, 1); 
		editBT      = FormUtils.createButton(toolkit, buttonComp, WorkflowMessages.ENVVAR_EDIT, SWT.PUSH, 1);
		removeBT    = FormUtils.createButton(toolkit, buttonComp, WorkflowMessages.ENVVAR_REMOVE, SWT.PUSH, 1);
		upBT        = FormUtils.createButton(toolkit, buttonComp, "Up", SWT.PUSH, 1);
		downBT      = FormUtils.createButton(toolkit, buttonComp, "Down", SWT.PUSH, 1);
	
		// Up and Down stay disabled until a row is selected. The selection listener enables them.
		upBT.setEnabled(false);
		downBT.setEnabled(false);
		
	}

	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMSectionPart#registerControls()
	 */
	protected void registerControls() {

		// unregisterControls must release the same controls registered here.
		registerControl(envBT);
		registerControl(scriptBT);
		registerControl(editBT);
		registerControl(removeBT);
		registerControl(upBT);
		registerControl(downBT);
		registerControl(envTableViewer.getTable());



	}

	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMSectionPart#unregisterControls()
	 */
	protected void unregisterControls() {

		unregisterControl(envBT);
		unregisterControl(scriptBT);
		unregisterControl(editBT);
		unregisterControl(removeBT);
		unregisterControl(upBT);
		unregisterControl(downBT);
		unregisterControl(envTableViewer.getTable());


	}

	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMSectionPart#initListeners()
	 */
	protected void initListeners() {

		/* add a listener to the TableViewer that lists the environment variables */ 
		envTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) { 
				int i;
		 
				TableViewer tv = envTableViewer;
				
				 
				 /* Get the position of the current selection */
				i = tv.getTable().getSelectionIndex();
				
				/* Set the edit and delete button state */
				if (i < 0) {
					editBT.setEnabled(false);
					removeBT.setEnabled(false);
					upBT.setEnabled(false);
					downBT.setEnabled(false);
				} else {
					editBT.setEnabled(true);
					removeBT.setEnabled(true);
					upBT.setEnabled(true);
					downBT.setEnabled(true);
					
					// The first row cannot move up and the last cannot move down. With a single
					// row, both stay disabled.
					if (i == 0) {
						upBT.setEnabled(false);
					}
					if (i == (tv.getTable().getItemCount() -1 )) {
						downBT.setEnabled(false);
					}

				}
			}
		});
		
		/* add listeners to each button */
		envBT.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				showAddVarDialog();
			}
		});

		scriptBT.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				showAddScriptDialog();
			}
		});


		editBT.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				showEditDialog();
			}
		});
	
		removeBT.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				// getSelectedEnvVar returns null for an empty selection, and removeEnvVar ignores
				// null.
				removeEnvVar( getSelectedEnvVar());
			}
		});


		/* Add a double click listener to the TableViewer of environment variables */
		envTableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				showEditDialog();
			}
		});	
		
		//Add listeners to the Up button.
		upBT.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {

				IStructuredSelection ssel = (IStructuredSelection)envTableViewer.getSelection();
				
				// Only a single selected EnvVar can be moved.
				if ((ssel.size() != 1) || !(ssel.getFirstElement() instanceof EnvVar))
					return;
				
				EnvVar envVar = (EnvVar) ssel.getFirstElement();
				DataParent parent = input.getEnvVarDataParent();
				
			    List oldList = parent.getChildrenAsList();
			    EnvVar[] newList = new EnvVar[oldList.size()];
			    int Sel = 0;
			    
			    // With zero or one entry there is nothing to reorder, and the model is left
			    // untouched.
			    if (oldList.size() <= 1)
			    	return;
			    
			    int i;
			    // This runs forward, so the swap overwrites slot i-1 after it was filled. Example:
			    // [A,B,C] with C selected gives [A,C,B] and Sel 1.
			    for (i=0; i<oldList.size(); i++) {
			    	// Entries are matched by identity, not equals.
			    	if (envVar == (EnvVar)oldList.get(i)) {
			    		Sel = i-1;
			    		// The first entry stays in place, and Sel becomes -1, so no row is
			    		// reselected.
			    		if (i == 0) {
			    			newList[i] = (EnvVar)oldList.get(i);
			    		} else {
			    		    newList[i-1] = (EnvVar)oldList.get(i);
			    		    newList[i] = (EnvVar)oldList.get(i-1);
			    		}
			    	} else {
			    		newList[i] = (EnvVar)oldList.get(i);
			    	}        
			    }
			    // The model is rebuilt by clearing the children and re-adding them in the new
			    // order.
			    parent.removeAllChildren();
			    for (i=0; i < newList.length; i++) {
			    	input.addEnvVar(newList[i]);
			    }
			    envTableViewer.refresh();
			    
			    // Reselecting the moved row lets repeated clicks keep moving it and updates the
			    // button states.
			    if (Sel >= 0) {
			    	TableItem item = envTableViewer.getTable().getItem(Sel);
			    	envTableViewer.setSelection(new StructuredSelection(item.getData()));
			    }
				
				fireSaveNeeded();
			}	
		});
		
		// Add listeners to the Down button. 
		downBT.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
	
				IStructuredSelection ssel = (IStructuredSelection)envTableViewer.getSelection();
				if ((ssel.size() != 1) || !(ssel.getFirstElement() instanceof EnvVar))
					return;
				
				EnvVar envVar = (EnvVar) ssel.getFirstElement();
				DataParent parent = input.getEnvVarDataParent();
				
			    List oldList = parent.getChildrenAsList();
			    EnvVar[] newList = new EnvVar[oldList.size()];
			    int Sel = 0;
			    
			    // With zero or one entry there is nothing to reorder, and the model is left
			    // untouched.
			    if (oldList.size() <= 1)
			    	return;
			    
			    int i;
			    // This runs backward, so the swap overwrites slot i+1 after it was filled.
			    // Example: [A,B,C] with A selected gives [B,A,C] and Sel 1.
			    for (i=oldList.size()-1; i>=0; i--) {
			    	if (envVar == (EnvVar)oldList.get(i)) { 
			    		Sel = i+1;
			    		if (i == oldList.size()) {
			    			newList[i] = (EnvVar)oldList.get(i);
			    		} else {
			    			newList[i+1] = (EnvVar)oldList.get(i);
			    		    newList[i] = (EnvVar)oldList.get(i+1);
			    		}
			    	} else {
			    		newList[i] = (EnvVar)oldList.get(i);
			    	}        
			    }
			    // The model is rebuilt in the new order, the same way as for Up.
			    parent.removeAllChildren();
			    for (i=0; i < newList.length; i++) {
			    	input.addEnvVar(newList[i]);
			    }
			    envTableViewer.refresh();

			    if (Sel >= 0) {
			    	TableItem item = envTableViewer.getTable().getItem(Sel);
			    	envTableViewer.setSelection(new StructuredSelection(item.getData()));
			    }
				
				fireSaveNeeded();
			}		
		});

	}

	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMSectionPart#update(java.lang.Object)
	 */
	public void update(Object input) {
		
		/* simply set the input */
		if(input == null)
			return;

		// A null input is ignored and the previous input is kept. Any other type fails the
		// assertion.
		Assert.isTrue(input instanceof IEnvVarWrapper, WorkflowMessages.workflow_envvar_input_error);
		this.input = (IEnvVarWrapper)input;
		
		envTableViewer.setInput(this.input.getEnvVarDataParent());
	}
	
	/**
	 * Get the currently selected <code>EnvVar</code> in the Environmental Variable TableViewer 
	 * 
	 * @return <code>EnvVar</code>
	 */
	private EnvVar getSelectedEnvVar() {
		
		// With several rows selected, only the first is returned. The element is cast to EnvVar.
		ISelection     selection = envTableViewer.getSelection();
		EnvVar         envVar    = null;
		
		/* check for empty or null selection */
		if(selection == null || selection.isEmpty())
			return null;
		else
			envVar = (EnvVar)((IStructuredSelection)selection).getFirstElement();
			
		return envVar;
		
	}

	/**
	 * Posts a Dialog to allow the User to add a New Environmental Variable.
	 */
	private void showAddVarDialog() {
		
		/* post the EnvVarDialog */
		EnvVarDialog envVarDialog = new EnvVarDialog(UIUtils.getActiveWorkbenchShell(), EnvVarDialog.VAR, null);
		// Cancelling leaves the model unchanged and the page clean.
		if(envVarDialog.open() != IDialogConstants.OK_ID)
			return;
		
		EnvVar    envVar = envVarDialog.getEnvVar();
		
		addEnvVar(envVar);

	}
	
	/**
	 * Posts a Dialog to allow the User to add a New Script entry.
	 */
	private void showAddScriptDialog() {
		
		/* post the EnvVarDialog */
		EnvVarDialog envVarDialog = new EnvVarDialog(UIUtils.getActiveWorkbenchShell(), EnvVarDialog.SCRIPT, null);
		if(envVarDialog.open() != IDialogConstants.OK_ID)
			return;
		
		EnvVar    envVar = envVarDialog.getEnvVar();
		
		addEnvVar(envVar);

	}

	private void showEditDialog() {
		
		EnvVar          envVar = getSelectedEnvVar();
		
		if(envVar == null)
			return;
			
		/* "Run" entries are edited as scripts, all others as variables */
		int type = envVar.getType().equals("Run") ? EnvVarDialog.SCRIPT : EnvVarDialog.VAR;
			
		/* post an EnvVarDialog for the selected entry */
		EnvVarDialog editDialog = new EnvVarDialog(UIUtils.getActiveWorkbenchShell(), type, envVar);
		if(editDialog.open() != IDialogConstants.OK_ID)
			return;

				
		/* set the possibly modified EnvVar */
		envVar = editDialog.getEnvVar();
		
		// The dialog's result replaces the entry in the input, and the page is marked dirty.
		setEnvVar(envVar);


	}
	
	/**
	 * Add the Environmental Variable to the input and refresh the Environmental Variable  
	 * TableViewer.
	 */
	private void addEnvVar(EnvVar envVar) {

		input.addEnvVar(envVar);
		

		/* turn the page dirty so the save button is enabled */
		fireSaveNeeded();
		
		envTableViewer.refresh();
	}
	
	private void setEnvVar(EnvVar envVar) {

		input.setEnvVar(envVar);
		

		/* turn the page dirty so the save button is enabled */
		fireSaveNeeded();
		
		envTableViewer.refresh();

	}
	
	/**
	 * Remove the given Environmental Variable from the input, and refresh the Environmental Variable table.
	 */
	private void removeEnvVar(EnvVar envVar) {
		
		// A null entry, from an empty selection, does nothing.
		if(envVar == null)
			return;
		
		input.removeEnvVar(envVar);

		/* turn the page dirty so the save button is enabled */
		fireSaveNeeded();
		
		envTableViewer.refresh();

	}

}
