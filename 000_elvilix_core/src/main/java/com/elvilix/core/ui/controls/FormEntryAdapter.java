package com.elvilix.core.ui.controls;

import org.eclipse.ui.forms.AbstractFormPart;

/**
 * Listener of a FormEntry. Typing marks the part dirty; textValueChanged follows when the user leaves the field or
 * presses Enter.
 */
public class FormEntryAdapter {

	private AbstractFormPart part;

	public FormEntryAdapter(AbstractFormPart part) {
		this.part = part;
	}

	void textDirty(FormEntry entry) {
		part.markDirty();
	}

	public void textValueChanged(FormEntry entry) {
	}

	public void browseButtonSelected(FormEntry entry) {
	}
}
