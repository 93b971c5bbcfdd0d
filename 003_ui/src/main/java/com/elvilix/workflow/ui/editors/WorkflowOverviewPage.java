/*
 * Overview page of the workflow editor: it accepts only a TaskListWrapper input, sets the form
 * title and banner image, and hosts a single WorkflowOverviewPart built from the editor input.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.SessionManager;
import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.ui.OMFormToolkit;
import com.elvilix.core.ui.controls.FormEntry;
import com.elvilix.core.ui.controls.FormLabel;
import com.elvilix.core.ui.editors.OMFormPage;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.WorkflowMessages;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class WorkflowOverviewPage extends OMFormPage
{
	public static final String ID = "com.elvilix.workflow.ui.WorkflowOverviewPage";
	TaskListWrapper input;
	FormEntry buildJobNameFE;
	FormEntry buildNumberFE;
	FormEntry buildLabelFE;
	Button publicRB;
	Button privateRB;
	Button executeBT;
	FormLabel scheduleFL;
	TableViewer envTableViewer;
	Button newBT;
	Button editBT;
	Button removeBT;
	/**
	 * Null until addParts runs; getWorkflowOverviewPart returns this same instance.
	 */
	private WorkflowOverviewPart part;


	public WorkflowOverviewPage(FormEditor editor)
	{
		super(editor, ID, WorkflowMessages.workflow_overview_title);
	}


	protected void castEditorInput(IEditorInput input)
	{
		// Any input other than a TaskListWrapper fails here, before the page uses it.
		Assert.isTrue(input instanceof TaskListWrapper,
			WorkflowMessages.workflow_editor_input_error);
		this.input = (TaskListWrapper) input;
	}


	protected void setPageTitle(ScrolledForm form)
	{
		form.setText(WorkflowMessages.workflow_overview_title);
	}


	protected void setPageImage(ScrolledForm form)
	{
		form.setBackgroundImage(SessionManager.getImage("form_banner.gif"));
	}

	public WorkflowOverviewPart getWorkflowOverviewPart()
	{
		return part;
	}

	protected void addParts(IManagedForm mform, OMFormToolkit toolkit)
	{
		part = new WorkflowOverviewPart(getEditorInput());
		mform.addPart(part);
	}


	@Override
	public boolean selectReveal(Object object)
	{
		if (object instanceof TaskListWrapper)
			return true;
		return false;
	}


	public void modelChanged(IModelChangedEvent e)
	{
		// Events after disposal are dropped; otherwise this page takes no action on model changes.
		if( isDisposed() )
			return;
	}
}
