/*
 * Form page for the workflow monitor, holding the TaskListWrapper input and the MonitorPart it
 * creates in addParts. The title is built as the input's name, a space and the monitor title.
 * setPageTitle stores the form and sets the title from the current input. castEditorInput resets
 * the title once the form is stored, so the title matches the input whichever of the two methods
 * runs first.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.SessionManager;
import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.ui.OMFormToolkit;
import com.elvilix.core.ui.editors.OMFormPage;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.WorkflowMessages;

import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class MonitorPage extends OMFormPage{
	public static final String ID = "com.elvilix.workflow.ui.MonitorPage";

	TaskListWrapper input;
	private MonitorPart part;
	private ScrolledForm form = null;

	/**
	 * Constructor for MonitorPage
	 * @param editor the owning editor
	 */
	public MonitorPage(FormEditor editor) {
		super(editor, ID, WorkflowMessages.workflow_monitor_title);
	}

	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMFormPage#castEditorInput(org.eclipse.ui.IEditorInput)
	 */
	protected void castEditorInput(IEditorInput input) {
		// instanceof is false for null, so a null input fails this assertion as well as any input
		// of another type.
		Assert.isTrue(input instanceof TaskListWrapper, WorkflowMessages.workflow_editor_input_error);
		this.input = (TaskListWrapper) input;
		// form stays null until setPageTitle runs, so before then only the input is stored.
		if(input != null & form != null){
			String title = WorkflowMessages.workflow_monitor_title;
			if(input.getName() != null)
				title  = input.getName() + " " + title;
			form.setText(title);		
		}
	}

	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMFormPage#setPageTitle(org.eclipse.ui.forms.widgets.ScrolledForm)
	 */
	protected void setPageTitle(ScrolledForm form) {
		this.form = form;
		if(input != null){
			String title = WorkflowMessages.workflow_monitor_title;
			if(input.getName() != null)
				title  = input.getName() + " " + title;
			form.setText(title);
		}else{
			// Without an input, the title is the plain monitor title.
			form.setText(WorkflowMessages.workflow_monitor_title);
		}
	}

	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMFormPage#setPageImage(org.eclipse.ui.forms.widgets.ScrolledForm)
	 */
	protected void setPageImage(ScrolledForm form) {
		form.setBackgroundImage(SessionManager.getImage("form_banner.gif"));
	}

	/**
	 * @return the monitor part of this page
	 */
	public MonitorPart getMonitorPart() {
		return part;
	}

	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMFormPage#addParts(org.eclipse.ui.forms.IManagedForm, com.elvilix.core.ui.OMFormToolkit)
	 */
	protected void addParts(IManagedForm managedForm, OMFormToolkit toolkit) {
		// The part is built from the editor input at this point; getMonitorPart returns null until
		// this method has run.
		part = new MonitorPart(getEditorInput());
		managedForm.addPart(part);
	}

	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.editors.OMFormPage#selectReveal(java.lang.Object)
	 */
	public boolean selectReveal(Object object) {
		// Reports any TaskListWrapper as revealed without changing any selection; every other
		// object returns false.
		if (object instanceof TaskListWrapper)
			return true;
		return false;
	}

	public void modelChanged(IModelChangedEvent event) {
		if (isDisposed())
			return;
	}

}
