/*
 * Hosts the "Activities" form page, whose only part is the master tree part, created in addParts
 * with two columns. The page sets its title and banner image, leaves input handling to the master
 * part, and forwards selectReveal requests for machines and tasks to that part.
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

public class DeployActivitiesPage extends OMFormPage implements IImageKeys {
	public static final String ID = "com.elvilix.workflow.ui.DeployActivitiesPage";
	DeployActivitiesMasterPart masterPart;

	public DeployActivitiesPage(FormEditor editor) {
		super(editor, ID, "Activities");
	}

	protected void addParts(IManagedForm managedForm, OMFormToolkit toolkit) {
		
		masterPart = new DeployActivitiesMasterPart(this, "Deploy Hierarchy", 
								"Displays the order in which the deployment will execute.", 2);
		masterPart.createContent(managedForm);
		
	}

	/**
	 * Left empty because the master part casts the editor input itself.
	 */
	protected void castEditorInput(IEditorInput input) {
	}

	protected void setPageTitle(ScrolledForm form) {
		form.setText("Deploy Service Editor");
	}

	protected void setPageImage(ScrolledForm form) {
		form.setBackgroundImage(SessionManager.getImage("form_banner.gif"));
	}
	
	public void modelChanged(IModelChangedEvent event) {
		if (isDisposed()) return;
	}
	
	/**
	 * Machines and tasks are claimed as revealable even before addParts has created the master
	 * part; in that case nothing is selected.
	 */
	public boolean selectReveal(Object object) {
		if (object instanceof MachineInfoWrapper || object instanceof TaskWrapper) {
			if (masterPart != null) {
				masterPart.selectNode((WorkflowDataParent)object);
			}
			return true;
		} else {
			return false;
		}
	}

}
