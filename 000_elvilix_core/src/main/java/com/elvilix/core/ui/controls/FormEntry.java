/*
 * Wires the text field's modify, focus-out and Enter events and the button's selection to an
 * optional listener. A dirty flag links an edit to its commit, and ignoreModify lets programmatic
 * sets skip the marking. With no listener set, the flags still change but nothing is reported.
 */
package com.elvilix.core.ui.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A label, a text field and an optional button (see FormUtils). Edits make the entry dirty; a dirty entry reports
 * textValueChanged when the field loses the focus or Enter is pressed.
 */
public class FormEntry {

	private Label label;
	private Text text;
	private Button button;
	private FormEntryAdapter listener;
	/**
	 * Set on each modify, so on each keystroke, and cleared by commit or resetDirty;
	 * textValueChanged therefore fires once per run of edits.
	 */
	private boolean dirty;
	private boolean ignoreModify;

	public FormEntry(Label label, Text text, Button button) {
		this.label = label;
		this.text = text;
		this.button = button;
		text.addModifyListener(e -> {
			if (!ignoreModify) {
				dirty = true;
				if (listener != null)
					listener.textDirty(this);
			}
		});
		// Both leaving the field and pressing Enter commit; after Enter, the following focus-out
		// finds the flag cleared and reports nothing.
		text.addListener(SWT.FocusOut, e -> commit());
		text.addListener(SWT.DefaultSelection, e -> commit());
		if (button != null) {
			button.addListener(SWT.Selection, e -> {
				if (listener != null)
					listener.browseButtonSelected(this);
			});
		}
	}

	private void commit() {
		// The flag is cleared before the listener is called, so each run of edits is reported
		// once.
		if (dirty) {
			dirty = false;
			if (listener != null)
				listener.textValueChanged(this);
		}
	}

	public void setFormEntryListener(FormEntryAdapter listener) {
		this.listener = listener;
	}

	public Text getText() {
		return text;
	}

	public Button getButton() {
		return button;
	}

	public String getValue() {
		return text.getText();
	}

	public void setValue(String value) {
		text.setText(value != null ? value : ""); //$NON-NLS-1$
	}

	/**
	 * Sets the value without making the entry dirty when blockNotification is true.
	 */
	public void setValue(String value, boolean blockNotification) {
		// SWT sends the modify event from inside setText, so the flag has to be set around that
		// call; afterwards it goes back to false, not to its earlier value.
		ignoreModify = blockNotification;
		setValue(value);
		ignoreModify = false;
	}

	public void resetDirty() {
		dirty = false;
	}

	public void setValid() {
		label.setForeground(null);
		text.setToolTipText(null);
	}

	public void setInvalid(String message) {
		label.setForeground(label.getDisplay().getSystemColor(SWT.COLOR_RED));
		text.setToolTipText(message);
	}

	public void setEditable(boolean editable) {
		text.setEditable(editable);
		if (button != null)
			button.setEnabled(editable);
	}

	public void setVisible(boolean visible) {
		for (Control control : new Control[] { label, text, button }) {
			if (control != null) {
				control.setVisible(visible);
				// exclude makes GridLayout skip hidden controls so they leave no gap;
				// requestLayout then lays the parent out again.
				if (control.getLayoutData() instanceof GridData)
					((GridData) control.getLayoutData()).exclude = !visible;
			}
		}
		text.requestLayout();
	}
}
