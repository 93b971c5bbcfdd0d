package com.elvilix.core.ui.editors;

import com.elvilix.core.events.IModelChangedListener;
import com.elvilix.core.ui.OMFormToolkit;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IManagedForm;

/**
 * A details page of an OMMasterDetailsPart. Its content is built the first time it is shown: castEditorInput,
 * fillBody, registerControls, initListeners, then update. Selections can reach it before that (isInitialized).
 */
public abstract class OMDetailsPart extends AbstractFormPart implements IDetailsPage, IModelChangedListener {

	private int numColumns;
	private boolean initialized;

	public OMDetailsPart(int numColumns) {
		this.numColumns = numColumns;
	}

	protected abstract void fillBody(IManagedForm managedForm, OMFormToolkit toolkit, Composite parent);

	protected abstract void registerControls();

	protected abstract void initListeners();

	protected abstract void castEditorInput(IEditorInput input);

	protected abstract void update();

	public void createContents(Composite parent) {
		parent.setLayout(new GridLayout(numColumns, false));
		castEditorInput(getPage().getEditorInput());
		fillBody(getManagedForm(), (OMFormToolkit) getManagedForm().getToolkit(), parent);
		registerControls();
		initListeners();
		initialized = true;
		update();
	}

	protected boolean isInitialized() {
		return initialized;
	}

	protected OMFormPage getPage() {
		return (OMFormPage) getManagedForm().getContainer();
	}

	protected Shell getShell() {
		return getManagedForm().getForm().getShell();
	}

	/**
	 * Disables the control if the editor input is read-only for the user.
	 */
	protected void registerControl(Control control) {
		if (!getPage().canWriteToInput())
			control.setEnabled(false);
	}

	protected void unregisterControl(Control control) {
	}

	protected void fireSaveNeeded() {
		markDirty();
	}

	protected void addError(Object key, String message) {
		getPage().errors.put(key, message);
	}

	protected void removeError(Object key) {
		getPage().errors.remove(key);
	}
}
