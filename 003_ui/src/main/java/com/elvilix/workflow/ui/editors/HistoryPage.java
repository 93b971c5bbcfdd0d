/*
 * Builds an editor page that shows one history entry through an embedded web view. The constructor
 * stores the page title and URL. addParts then creates a HistoryPart from the editor input and
 * that URL and registers it with the managed form. The input must be a HistoryWrapper, and
 * castEditorInput asserts this.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.SessionManager;
import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.ui.OMFormToolkit;
import com.elvilix.core.ui.editors.OMFormPage;
import com.elvilix.workflow.core.models.HistoryWrapper;
import com.elvilix.workflow.ui.WorkflowMessages;

import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class HistoryPage extends OMFormPage {

	public static final String ID = "com.elvilix.workflow.ui.HistoryPage";

	/**
	 * Assigned by castEditorInput once the type check passes.
	 */
	HistoryWrapper input;
	String title, URL;

	private HistoryPart part;
		
	public HistoryPage(FormEditor editor, String title, String URL) {
		super(editor, ID, title);
		this.title = title;
		this.URL = URL;
	}

	protected void castEditorInput(IEditorInput input) {
		// Fails with the message from WorkflowMessages when the input is not a HistoryWrapper.
		Assert.isTrue(input instanceof HistoryWrapper,
				WorkflowMessages.history_editor_input_error);
		this.input = (HistoryWrapper) input;
	}
	
	protected void setPageTitle(ScrolledForm form) {
		// Uses the title passed to the constructor, not the input's name.
		form.setText(title);
	}

	protected void setPageImage(ScrolledForm form) {
		form.setBackgroundImage(SessionManager.getImage("form_banner.gif"));
	}


	/**
	 * Returns null until addParts has run.
	 */
	public HistoryPart getHistoryPart() {
		return part;
	}

	protected void addParts(IManagedForm managedForm, OMFormToolkit toolkit) {
		part = new HistoryPart(getEditorInput(), URL);
		managedForm.addPart(part);
	}	 
	
	/**
	 * Returns true for any HistoryWrapper and false otherwise.
	 */
	public boolean selectReveal(Object object) {		
			if (object instanceof HistoryWrapper)
				return true;
			else 
				return false;
		}

	public void modelChanged(IModelChangedEvent event) {
		// Returns early once disposed; otherwise the event is ignored.
		if (isDisposed()) return;
	}
}
