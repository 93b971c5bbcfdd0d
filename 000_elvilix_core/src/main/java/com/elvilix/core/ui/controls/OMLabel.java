/*
 * Wraps either a Hyperlink or a wrapping Label in a one-cell FillLayout composite, so that callers
 * handle a single control. Text, listeners, colour, font and enablement are passed on to the inner
 * control according to its kind. The constructor calls clearError to set the normal colour.
 */
package com.elvilix.core.ui.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * A label, or a hyperlink, that can show an error: red text with the message as tool tip.
 */
public class OMLabel extends Composite {

	/**
	 * Either a Hyperlink or a Label, fixed at construction; each method checks the kind before
	 * casting.
	 */
	private Control label;

	public OMLabel(Composite parent, int style, boolean hyperlink) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		if (hyperlink) {
			Hyperlink link = new Hyperlink(this, style);
			link.setUnderlined(true);
			label = link;
		} else {
			// Only the plain label gets SWT.WRAP, so long text wraps within the filled cell.
			label = new Label(this, style | SWT.WRAP);
		}
		clearError();
	}

	public void setText(String text) {
		if (label instanceof Hyperlink)
			((Hyperlink) label).setText(text);
		else
			((Label) label).setText(text);
	}

	public void addHyperlinkListener(IHyperlinkListener listener) {
		// On a plain label the listener is dropped silently.
		if (label instanceof Hyperlink)
			((Hyperlink) label).addHyperlinkListener(listener);
	}

	public void showError(String message) {
		label.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		label.setToolTipText(message);
	}

	public void clearError() {
		// Clearing restores the link colour for a hyperlink; for a label, null restores the
		// default foreground.
		label.setForeground(label instanceof Hyperlink ? getDisplay().getSystemColor(SWT.COLOR_LINK_FOREGROUND) : null);
		label.setToolTipText(null);
	}

	public void setBackground(Color color) {
		// Both the composite and the inner control are set, so that the filled child matches its
		// frame.
		super.setBackground(color);
		label.setBackground(color);
	}

	public void setFont(Font font) {
		super.setFont(font);
		label.setFont(font);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		label.setEnabled(enabled);
	}
}
