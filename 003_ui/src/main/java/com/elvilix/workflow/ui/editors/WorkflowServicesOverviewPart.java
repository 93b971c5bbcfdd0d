/*
 * Editor form page that shows and edits the name of a workflow-services task list. The model keeps
 * names with a "workflow services/" prefix, which the form strips for display and adds back when
 * it writes. Each change to the name field is committed at once through its listener. A full
 * commit also marks the list public. Model change events from the task list refresh the field from
 * the model.
 */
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

public class WorkflowServicesOverviewPart 
	extends OMFormPart
	implements IWorkflowConstants {
	
	public static final String ID = "com.elvilix.workflow.ui.WorkflowServicesOverviewPart";
	/**
	 * The model being edited, set by castEditorInput; every read and write of the name goes
	 * through it.
	 */
	TaskListWrapper input;
	/**
	 * Created by fillBody; registerControls, unregisterControls and initListeners dereference it,
	 * so they need fillBody to have run first.
	 */
	FormEntry nameFE;

	

	public WorkflowServicesOverviewPart(IEditorInput input) {
		super(input, 2);
	}

	protected void castEditorInput(IEditorInput input) {
		// Rejects any input that is not a TaskListWrapper, with the localized error message,
		// before the cast below could fail.
		Assert.isTrue(input instanceof TaskListWrapper, WorkflowMessages.workflow_editor_input_error);
		this.input = (TaskListWrapper) input;
	}
	
	protected void setPageTitle(ScrolledForm form) {
		form.setText(WorkflowMessages.workflow_overview_title);
	}
	
	
	protected void fillBody(IManagedForm managedForm, OMFormToolkit toolkit, Composite body) {
		Composite left = toolkit.createComposite(body);
		TableWrapLayout layout = new TableWrapLayout();
		layout.verticalSpacing = 20;
		left.setLayout(layout);
		TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
		left.setLayoutData(td);
		Composite overviewSection =
			FormUtils.createSection(
				managedForm,
				toolkit,
				left,
				"General Information",
				"This section describes general information about this Workflow.",
				2);
		FormUtils.createComposite(overviewSection, toolkit, 2, 2, true);
		nameFE = FormUtils.createFormEntry(overviewSection, toolkit, WorkflowMessages.workflow_name_lbl, false);
	}

	
	protected void registerControls() {
		registerControl(nameFE.getText());
		// The entry may have no button, so the button is registered only when present;
		// unregisterControls mirrors this check.
		if (nameFE.getButton() != null)
			registerControl(nameFE.getButton());
	}

	protected void unregisterControls() {
		unregisterControl(nameFE.getText());
		if (nameFE.getButton() != null)
			unregisterControl(nameFE.getButton());
	}

	
	protected void initListeners() {
		nameFE.setFormEntryListener(new FormEntryAdapter(this) {
			public void textValueChanged(FormEntry entry) {
				commitName();
			}
		});
	}


	
	protected void update(){
		setAll(false);
	}
	
	public void setAll(boolean onSave){
		try{
			// Reads the name without edit checking and removes every occurrence of the prefix,
			// e.g. "workflow services/orders" is shown as "orders".
			nameFE.setValue(input.getName(false).replaceAll("workflow services/", ""), true);
		}catch(Exception e){}
		
	}
	
	/**
	 * If getName(true) throws EditCheckException, the field instead shows the task list's own name
	 * without the prefix, is flagged invalid with the check's message, and the same message is
	 * added to the form's errors.
	 */
	private void setName() {
		try {
			nameFE.setValue(input.getName(true).replaceAll("workflow services/", ""), true);
			nameFE.setValid();
			removeError(nameFE);
		} catch (EditCheckException ece) {
			nameFE.setValue(input.getTaskList().getName().replaceAll("workflow services/", ""), true);
			nameFE.setInvalid(ece.getMessage());
			addError(nameFE, ece.getMessage());
		}
	}
	
	@Override
	public void commit(boolean onSave) {
		// The name is written before the public flag, and both before the base commit, so the
		// model holds the current field value when OMFormPart finishes committing.
		commitName();
		commitPublic();
		super.commit(onSave);
	}

	
	private void commitName() {
		try {
			// Any earlier error on the field is cleared first so that a successful write leaves
			// none; the prefix is added back, so "orders" is stored as "workflow services/orders".
			removeError(nameFE);
			input.setName("workflow services/" + nameFE.getValue());
			nameFE.setValid();
		} catch (EditCheckException ece) {
			nameFE.setInvalid(ece.getMessage());
			addError(nameFE, ece.getMessage());
		}

	}
	
	private void commitPublic() {
		try {
			// Every commit marks the task list public; an EditCheckException from this call is
			// ignored.
			input.setPublic(true);
		} catch (EditCheckException ece) {}		
	}
	
	public void modelChanged(IModelChangedEvent event) {
		// Events arriving after the page is disposed are dropped, since the widgets can no longer
		// be updated.
		if (isDisposed())
			return;
		// Only events from a TaskListWrapper are handled: type 0 on property "Name" reloads the
		// name through setName, and type 5 from this page's own input reloads the field and ends
		// the loop.
		if (event.getChangeProvider() instanceof TaskListWrapper) {
			Object[] changed = event.getChangedObjects();
			for (int i = 0; i < changed.length; i++) {
				// insert (1) and remove (2) events are ignored
				if (event.getChangeType() == 1 || event.getChangeType() == 2) {
					break;
				}
				if (event.getChangeType() == 0 && event.getChangedProperty().equals("Name")) {
					setName();
				}
				if (event.getChangeType() == 5 && event.getChangeProvider() == input) {
					update();
					break;
				}
			}
		}
	}
}
