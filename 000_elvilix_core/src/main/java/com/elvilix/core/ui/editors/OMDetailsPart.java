package com.elvilix.core.ui.editors;

import com.elvilix.core.events.IModelChangedListener;
import com.elvilix.core.ui.OMFormToolkit;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IManagedForm;

/**
 * A details page of an OMMasterDetailsPart. Its content is built the first time it is shown: castEditorInput,
 * fillBody, registerControls, initListeners, then update. Selections can reach it before that (isInitialized).
 */
public abstract class OMDetailsPart extends OMPart implements IDetailsPage, IModelChangedListener {

	private int numColumns;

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
}
