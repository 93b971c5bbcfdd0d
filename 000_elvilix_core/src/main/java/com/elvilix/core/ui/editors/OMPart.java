package com.elvilix.core.ui.editors;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.AbstractFormPart;

/**
 * What OMFormPart and OMDetailsPart share: their page, shell, read-only controls and errors.
 */
abstract class OMPart extends AbstractFormPart {

	boolean initialized;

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
