/*
 * Asks for an output directory in one browse field and lets OK close the dialog only when the path
 * passes EditCheckUtils.isValidBuildDir. okPressed runs setOutputDir, which commits the fields,
 * stores the text and sets isValid; a rejected path shows the check's message and leaves the
 * dialog open.
 */
package com.elvilix.workflow.ui.dialogs;

import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.ui.dialogs.OMDialog;
import com.elvilix.workflow.core.models.EditCheckUtils;

import org.eclipse.swt.widgets.Shell;

public class OutputDirectoryDialog extends OMDialog
{
	private String outputDir;
	private boolean isValid;
	
	public OutputDirectoryDialog(Shell shell, String title, String description)
	{
		super(shell,description);
		this.setTitle(title);
		this.addBrowseField(title, "", false, 450);
	}
	
	private void setOutputDir()
	{		
		this.commitValues();
		
		this.outputDir = this.getStringValue(title);
		
		//validation
		setValid();
		// isValid is reset to true before each check, so an earlier rejection does not block a
		// corrected path.
		try {
			EditCheckUtils.isValidBuildDir(this, "Build Dir", outputDir);
		} catch (EditCheckException e) {
			setValid(false);
			this.setErrorMessage("ERROR: " + e.getMessage());
			return;
		}
	}
	
	public String getOutputDir()
	{
		return this.outputDir;
	}
	
	public boolean isValid()
	{
		return this.isValid;
	}
	
	public void setValid(boolean isValid)
	{
		this.isValid = isValid;
	}
	
	public void setValid()
	{
		this.isValid = true;
	}
	
	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.dialogs.OMDialog#okPressed()
	 */
	protected void okPressed()
	{		
		setOutputDir();
		
		if(isValid())
		{
			super.okPressed();
		}
		
		this.commitValues();
	}
}
