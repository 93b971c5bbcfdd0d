/*
 * Builds the "Activities" page of a workflow editor, whose only part is a master part showing the
 * workflow hierarchy. addParts creates that part and stores it, and selectReveal later passes a
 * machine or task node to it for selection. Selection therefore depends on addParts having run
 * first.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.IImageKeys;
import com.elvilix.core.SessionManager;
import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.ui.OMFormToolkit;
import com.elvilix.core.ui.editors.OMFormPage;
import com.elvilix.workflow.core.models.MachineInfoWrapper;
import com.elvilix.workflow.core.models.TaskWrapper;
import com.elvilix.workflow.core.models.WorkflowDataParent;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Activities page
 *
 */
public class ActivitiesPage extends OMFormPage implements IImageKeys {
    public static final String ID = "com.elvilix.workflow.ui.ActivitiesPage";

    /**
     * Null until addParts runs, which is why selectReveal checks it before use.
     */
    ActivitiesMasterPart masterPart;

    /**
     * Constructor
     * @param editor the owning form editor
     */
    public ActivitiesPage(FormEditor editor) {
        super(editor, ID, "Activities");
    }

    @Override
    protected void addParts(IManagedForm managedForm, OMFormToolkit toolkit) {
        masterPart = new ActivitiesMasterPart(this, "Workflow Hierarchy",
                            "Displays the order in which the Workflow will execute.",
                            2);
        masterPart.createContent(managedForm);
    }

    @Override
    protected void castEditorInput(IEditorInput input) {
    	//no-op
    }

    @Override
    protected void setPageTitle(ScrolledForm form) {
        form.setText("Workflow Editor");
    }

    @Override
    protected void setPageImage(ScrolledForm form) {
        form.setBackgroundImage(SessionManager.getImage("form_banner.gif"));
    }

    @Override
    public void modelChanged(IModelChangedEvent event) {
         if (isDisposed())
            return;
    }

    @Override
    public boolean selectReveal(Object object) {
    	// Only machine-info and task wrappers are handled; any other object, null included, fails
    	// both instanceof tests and returns false.
    	if (!(object instanceof MachineInfoWrapper) && !(object instanceof TaskWrapper)) {
    		return false;
    	}
    	// Before the parts exist, an accepted object still returns true, although no node gets
    	// selected.
    	if (masterPart != null) {
    		masterPart.selectNode((WorkflowDataParent) object);
    	}
    	return true;
    }
}
