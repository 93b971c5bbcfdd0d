/*
 * Fills a form part with an SWT Browser that loads the URL given at construction. The editor input
 * is cast to HistoryWrapper and used only for the form title. fillBody builds a one-column grid
 * and places the browser in it so that it fills the space. It then starts loading the URL and
 * adapts the browser to the toolkit. The other lifecycle hooks are empty, so the part registers no
 * listeners and commits nothing.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.ui.OMFormToolkit;
import com.elvilix.core.ui.editors.OMFormPart;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.models.HistoryWrapper;
import com.elvilix.workflow.ui.WorkflowMessages;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class HistoryPart extends OMFormPart implements IWorkflowConstants {

	public static final String ID = "com.elvilix.workflow.ui.HistoryPart";

	/**
	 * Set by castEditorInput; setPageTitle reads its name, so the cast must happen first.
	 */
	HistoryWrapper input;
	/**
	 * Null until fillBody creates it.
	 */
	Browser browser;
	String URL;

	public HistoryPart(IEditorInput input, String URL) {
		super(input, 1);
		this.URL = URL;
	}
	
	protected void castEditorInput(IEditorInput input) {
		Assert.isTrue(input instanceof HistoryWrapper,
				WorkflowMessages.history_editor_input_error);
		this.input = (HistoryWrapper) input;
	}

	protected void setPageTitle(ScrolledForm form) {
		form.setText(input.getName());
	}

	protected void fillBody(IManagedForm managedForm, OMFormToolkit toolkit, Composite body) {
		
		// A single column with equal widths; the browser is its only child.
		GridLayout layout = new GridLayout(1, true);
		body.setLayout(layout);
		
		browser = new Browser(body, SWT.NONE);
		// FILL_BOTH lets the browser stretch to the full width and height of the body.
		GridData layoutData = new GridData(GridData.FILL_BOTH);		
		layoutData.horizontalSpan = 2;
		layoutData.verticalSpan = 2;
		browser.setLayoutData(layoutData);
		
		// Points the browser at the URL given to the constructor.
		browser.setUrl(URL);
		
		// Adapts the browser to the form toolkit, with both flags set to true.
		toolkit.adapt(browser, true, true);
	}

	/**
	 * All remaining hooks are empty, because the page content lives only in the browser.
	 */
	protected void registerControls() {
	}
	
	protected void unregisterControls() {
		
	}
	
	protected void update() {
		
	}
	
	protected void initListeners() {
		
	}
	
	public void commit(boolean onSave) {
	}
	
	public void setAll(boolean onSave) {
	}
	
	public void modelChanged(IModelChangedEvent event) {
	}
}
