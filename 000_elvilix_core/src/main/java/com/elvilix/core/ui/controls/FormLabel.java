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

	/**
	 * Sets the value, on the UI thread (model events may come from a job).
	 */
	public void setValue(final String value) {
		this.value.getDisplay().syncExec(() -> this.value.setText(value != null ? value : "")); //$NON-NLS-1$
	}
}
