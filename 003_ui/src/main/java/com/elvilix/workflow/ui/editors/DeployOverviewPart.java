package com.elvilix.workflow.ui.editors;

import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.ui.OMFormToolkit;
import com.elvilix.core.ui.controls.FormEntry;
import com.elvilix.core.ui.controls.FormEntryAdapter;
import com.elvilix.core.ui.editors.FormUtils;
import com.elvilix.core.ui.editors.OMFormPart;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.WorkflowMessages;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Overview page for a deploy workflow. The stored name carries a "deploy services/" prefix; the
 * page shows the name without it and adds it back on commit.
 */
public class DeployOverviewPart extends OMFormPart implements IWorkflowConstants {
	
	public static final String		ID = "com.elvilix.workflow.ui.DeployOverviewPart";
	
	TaskListWrapper input;	// the current Workflow displayed by this page
	
	FormEntry  nameFE;
	
	public DeployOverviewPart(IEditorInput input) {

		super(input, 2);
	}
	
	/* (non-Javadoc)
	* @see com.elvilix.core.ui.editors.OMFormPart#castEditorInput(org.eclipse.ui.IEditorInput)
	*/
	protected void castEditorInput(IEditorInput input) {
		// The editor input must be a TaskListWrapper, or the assertion fails with the workflow
		// input error message.
		Assert.isTrue(input instanceof TaskListWrapper,  WorkflowMessages.workflow_editor_input_error);
		this.input = (TaskListWrapper)input;

	}
	
	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMFormPart#setPageTitle(org.eclipse.ui.forms.widgets.ScrolledForm)
	 */
	protected void setPageTitle(ScrolledForm form) {
		form.setText(WorkflowMessages.workflow_overview_title);

	}
	
	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMFormPart#fillBody(org.eclipse.ui.forms.IManagedForm, com.elvilix.core.ui.OMFormToolkit, org.eclipse.swt.widgets.Composite)
	 */
	protected void fillBody(IManagedForm managedForm, OMFormToolkit toolkit, Composite body) {
		
		Composite   left;

		// layout for section creations
		left = toolkit.createComposite(body);
		TableWrapLayout layout = new TableWrapLayout();
		layout.verticalSpacing = 20;
		left.setLayout(layout);
		TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
		left.setLayoutData(td);
		
		Composite  overviewSection = FormUtils.createSection(managedForm, toolkit, left, "General Information", 			
																					"This section describes general information about this Workflow.", 2);
				
        FormUtils.createComposite(overviewSection, toolkit, 2, 2, true); 
		
		nameFE = FormUtils.createFormEntry(overviewSection, toolkit, WorkflowMessages.workflow_name_lbl, false);
		


	}
	
	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMFormPart#registerControls()
	 */
	protected void registerControls() {
		
		registerControl(nameFE.getText());
		// The entry may have no button, so it is registered only when one exists;
		// unregisterControls mirrors this.
		if(nameFE.getButton() != null)
			registerControl(nameFE.getButton());

	}

	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMFormPart#unregisterControls()
	 */
	protected void unregisterControls() {
		unregisterControl(nameFE.getText());
		if(nameFE.getButton() != null)
			unregisterControl(nameFE.getButton());
	}

	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMFormPart#initListeners()
	 */
	protected void initListeners() {
		
		

		/* listener to handle any user changes  */ 
		
		/* add a listener to the text field associated with the Workflow's Name */
		nameFE.setFormEntryListener(new FormEntryAdapter(this) {
			// Every edit of the text commits at once, so the model changes before any save.
			public void textValueChanged(FormEntry entry) {
				commitName();
			}
		});	
		
	 
		
	}
	
	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMFormPart#update()
	 */
	protected void update() {
		setAll(false);
	}
	
	/**
	 * Populate all fields
	 */
	public void setAll(boolean onSave) {

		try { 

			// replaceAll drops every occurrence of the prefix, not only a leading one. Any
			// exception is swallowed, and the field keeps its previous value.
			nameFE.setValue(input.getName(false).replaceAll("deploy services/",""), true);
		}
		catch (Exception e) {}
		
	}
	
	/**
	 * Refresh the Name field.
	 */
	private void setName() {
		
		try {
			// getName(true) may reject the current name. On success, any earlier error on the
			// field is cleared.
			nameFE.setValue(input.getName(true).replaceAll("deploy services/",""), true);
			nameFE.setValid();
			removeError(nameFE);
		}
		catch (EditCheckException ece) {
			// On a rejected name, the raw task list name is shown with the prefix stripped, and
			// the field is flagged with the check's message.
			nameFE.setValue(input.getTaskList().getName().replaceAll("deploy services/",""), true);
			nameFE.setInvalid(ece.getMessage());
			addError(nameFE, ece.getMessage());
		}	
	}
	

	/**
	 * Commit data in all controls of this page.
	 */
	public void commit(boolean onSave) {

		// Order: name first, then the public flag, then the base commit.
		commitName();
		commitPublic();
		
		super.commit(onSave);		
	}
	
	/**
	 * Commit the Workflow's Name.
	 */
	private void commitName() {
		
		try {
			// The old error is removed first, so a successful set leaves the field clean and a
			// failed one re-adds exactly one error.
			removeError(nameFE);
			// Example: a field value "nightly" is stored as "deploy services/nightly", which
			// setAll shows again as "nightly".
			input.setName("deploy services/"+nameFE.getValue());
			nameFE.setValid();
		}
		catch (EditCheckException ece) {
			nameFE.setInvalid(ece.getMessage());
			addError(nameFE, ece.getMessage());
		}
	}
	
	private void commitPublic() {
		try {
		    // Every commit marks the workflow public, and a rejection is ignored.
		    input.setPublic(true);
		} catch (EditCheckException ece) {	}
	}
	
	/* (non-Javadoc)
	 * @see com.elvilix.core.models.IModelChangedListener#modelChanged(com.elvilix.core.events.IModelChangedEvent)
	 */
	public void modelChanged(IModelChangedEvent event) {
		
		/* If disposed, do not update anything */
		if (isDisposed()) return;	
		
		/* See if this event is for a workflow model */
		if (event.getChangeProvider() instanceof TaskListWrapper) {
			// The change type is tested once per changed object, so a Name change with several
			// changed objects runs setName several times.
			Object[] changed = event.getChangedObjects();		
			
		
			/* Determine what type of change this event represents */
			for (int i = 0; i < changed.length; i++) {
								
				/* Handle attribute changes */
				if (event.getChangeType() == 0) {				
				
					/* Name */
					if (event.getChangedProperty().equals("Name"))
						setName();
	
				}
				
				/* Reload the page when this Workflow itself reports a type 5 change */
				if (event.getChangeType() == 5) {
					// Only a type 5 change from this page's own workflow reloads the page. Events
					// from other workflows are ignored.
					if(event.getChangeProvider() == input ) {
			        	update();
						return;
					}
			    }

			}
			// Events from a TaskListWrapper are fully handled above. Other providers fall through
			// without effect.
			return;
		}
		
	
		
	}
	

}
