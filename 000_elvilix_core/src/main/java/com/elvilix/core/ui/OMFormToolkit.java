package com.elvilix.core.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The toolkit of the OM form editors.
 */
public class OMFormToolkit extends FormToolkit {

	public OMFormToolkit(Display display) {
		super(display);
	}
}
