/*
 * Replaces the inherited grid fill: the OMLabel takes the first column, the text numColumns minus
 * two, and the browse button the last. setEnabled acts on the same three controls.
 */
package com.elvilix.core.ui.editors;

import com.elvilix.core.ui.controls.OMLabel;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * A directory field editor whose label is an OMLabel, which can show an error.
 */
public class OMDirectoryFieldEditor extends DirectoryFieldEditor {

	private OMLabel omLabel;

	public OMDirectoryFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
	}

	protected void doFillIntoGrid(Composite parent, int numColumns) {
		// FieldEditor calls this during the superclass constructor, so omLabel is assigned there;
		// the field has no initializer that would reset it afterwards.
		omLabel = new OMLabel(parent, SWT.NONE, false);
		omLabel.setText(getLabelText());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// For example, with 3 columns the text spans 1, which leaves one column each for the label
		// and the button.
		gd.horizontalSpan = numColumns - 2;
		getTextControl(parent).setLayoutData(gd);
		getChangeControl(parent).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
	}

	public OMLabel getOMLabelControl(Composite parent) {
		return omLabel;
	}

	public void setEnabled(boolean enabled, Composite parent) {
		omLabel.setEnabled(enabled);
		getTextControl(parent).setEnabled(enabled);
		getChangeControl(parent).setEnabled(enabled);
	}
}
