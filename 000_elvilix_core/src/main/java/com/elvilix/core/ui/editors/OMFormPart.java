package com.elvilix.core.ui.editors;

import com.elvilix.core.events.IModelChangedListener;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.OMFormToolkit;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * A part that fills the body of its page, laid out in numColumns columns by a TableWrapLayout. When the part is added
 * to the form it builds its content: castEditorInput, setPageTitle, fillBody, registerControls, initListeners, then
 * update; it then listens to the model of the editor input.
 */
public abstract class OMFormPart extends OMPart implements IModelChangedListener {

	private IEditorInput editorInput;
	private int numColumns;

	public OMFormPart(IEditorInput input, int numColumns) {
		this.editorInput = input;
		this.numColumns = numColumns;
	}

	protected abstract void castEditorInput(IEditorInput input);

	protected void setPageTitle(ScrolledForm form) {
	}

	protected abstract void fillBody(IManagedForm managedForm, OMFormToolkit toolkit, Composite body);

	protected abstract void registerControls();

	protected abstract void unregisterControls();

	protected abstract void initListeners();

	protected abstract void update();

	public void initialize(IManagedForm form) {
		if (initialized)
			return;
		super.initialize(form);
		castEditorInput(editorInput);
		setPageTitle(form.getForm());
		Composite body = form.getForm().getBody();
		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = numColumns;
		body.setLayout(layout);
		fillBody(form, (OMFormToolkit) form.getToolkit(), body);
		registerControls();
		initListeners();
		initialized = true;
		update();
		if (editorInput instanceof DataParent)
			((DataParent) editorInput).addModelChangedListener(this);
	}

	public void dispose() {
		if (editorInput instanceof DataParent)
			((DataParent) editorInput).removeModelChangedListener(this);
		unregisterControls();
		super.dispose();
	}

	public boolean isDisposed() {
		return getManagedForm() == null || getManagedForm().getForm().isDisposed();
	}
}
