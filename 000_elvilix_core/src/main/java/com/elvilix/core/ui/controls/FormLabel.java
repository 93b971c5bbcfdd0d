package com.elvilix.core.ui.controls;

import org.eclipse.swt.widgets.Label;

/**
 * The value half of a caption/value pair (see FormUtils.createFormLabel).
 */
public class FormLabel {

	private Label value;

	public FormLabel(Label value) {
		this.value = value;
	}

	public void setValue(String value) {
		this.value.setText(value != null ? value : ""); //$NON-NLS-1$
	}
}
