/*
 * JFace dialog that asks for an output directory in a single text field. okPressed stores the
 * typed text and closes the dialog only when that text is non-empty; callers then read it through
 * getOutDir.
 */
package com.elvilix.workflow.ui.views;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class OutputDirectoryDialog extends Dialog{
	private Text outDirText;
	private String outDir;

	public OutputDirectoryDialog(Shell parentShell) {
		super(parentShell);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Enter Output Directory");
	}
	 protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// The grid has six columns, but only the label and the text field are added, so they take
		// the first two cells of one row.
		GridLayout layout = new GridLayout(6, false);
		composite.setLayout(layout);

		Label outDirLabel = new Label(composite, SWT.NONE);
		outDirLabel.setText("&Output Directory:");
			outDirLabel.setLayoutData(new GridData(GridData.END,GridData.CENTER, false, false));

		outDirText = new Text(composite, SWT.BORDER);
		outDirText.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, false));
		
		return composite;
	}
	 // Rejects a blank output directory
	 protected void okPressed() {
		 // The text is stored before the check. After a rejected empty attempt followed by Cancel,
		 // getOutDir returns "". If OK is never pressed, it stays null.
		 outDir = outDirText.getText();
		 // Only an exactly empty string is rejected, so input made of spaces alone passes.
		 if (outDir.equals("")){
				MessageDialog.openError(getShell(), "Invalid User id", "User id field must not be blank.");
		 } else{
			 super.okPressed();
		 }			 
	 }
	 public String getOutDir() {
		 return outDir;
	 }
}
