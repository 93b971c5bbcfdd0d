package com.elvilix.core.ui.editors;

import com.elvilix.core.events.IModelChangedListener;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.privileges.EnablementFactory;
import com.elvilix.core.ui.OMFormToolkit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * A page of an OMFormEditor. Its parts keep their errors here, so that the editor finds the invalid pages.
 */
public abstract class OMFormPage extends FormPage implements IModelChangedListener {

	/**
	 * The messages of the errors of this page's parts, by the control or model object in error.
	 */
	final Map<Object, String> errors = new LinkedHashMap<Object, String>();

	private boolean disposed;

	public OMFormPage(FormEditor editor, String id, String title) {
		super(editor, id, title);
	}

	protected abstract void castEditorInput(IEditorInput input);

	protected abstract void setPageTitle(ScrolledForm form);

	protected abstract void setPageImage(ScrolledForm form);

	protected abstract void addParts(IManagedForm managedForm, OMFormToolkit toolkit);

	protected void createFormContent(IManagedForm managedForm) {
		castEditorInput(getEditorInput());
		setPageTitle(managedForm.getForm());
		setPageImage(managedForm.getForm());
		addParts(managedForm, (OMFormToolkit) managedForm.getToolkit());
		if (getEditorInput() instanceof DataParent)
			((DataParent) getEditorInput()).addModelChangedListener(this);
	}

	public boolean canWriteToInput() {
		return EnablementFactory.canWrite(getEditorInput());
	}

	public boolean isDisposed() {
		return disposed;
	}

	public void dispose() {
		disposed = true;
		if (getEditorInput() instanceof DataParent)
			((DataParent) getEditorInput()).removeModelChangedListener(this);
		super.dispose();
	}
}
