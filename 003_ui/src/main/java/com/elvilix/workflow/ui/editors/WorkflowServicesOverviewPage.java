/*
 * Overview page of the workflow editor: castEditorInput stores the TaskListWrapper, and addParts
 * creates a single WorkflowServicesOverviewPart from the editor input and adds it to the managed
 * form, where getWorkflowOverviewPart exposes it. The title comes from the workflow messages, and
 * the banner image is set as the form background.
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

/**
 * This is the overview page of the Workflow editor.
 */
public class WorkflowServicesOverviewPage extends OMFormPage {

    public static final String ID = "com.elvilix.workflow.ui.WorkflowServicesOverviewPage";

    TaskListWrapper input;
    private WorkflowServicesOverviewPart part;

    public WorkflowServicesOverviewPage(FormEditor editor) {
        super(editor, ID, WorkflowMessages.workflow_overview_title);
    }

    protected void castEditorInput(IEditorInput input) {
        Assert.isTrue(input instanceof TaskListWrapper,
                WorkflowMessages.workflow_editor_input_error);
        this.input = (TaskListWrapper) input;
    }

    protected void setPageTitle(ScrolledForm form) {
        form.setText(WorkflowMessages.workflow_overview_title);
    }

    protected void setPageImage(ScrolledForm form) {
        form.setBackgroundImage(SessionManager.getImage(
                "form_banner.gif"));
    }

    public WorkflowServicesOverviewPart getWorkflowOverviewPart() {
        return part;
    }

    protected void addParts(IManagedForm managedForm, OMFormToolkit toolkit) {
        // The part is built from the editor input, so it must be created after the editor has its
        // input.
        part = new WorkflowServicesOverviewPart(getEditorInput());
        managedForm.addPart(part);
    }

    /**
     * Claims any TaskListWrapper as revealed without changing the page; every other object is
     * refused.
     */
    public boolean selectReveal(Object object) {
        if (object instanceof TaskListWrapper)
            return true;
        return false;
    }

    /**
     * Ignores model changes; the disposed check is the only work done.
     */
    public void modelChanged(IModelChangedEvent event) {
        if (isDisposed()) {
            return;
        }
    }
}
