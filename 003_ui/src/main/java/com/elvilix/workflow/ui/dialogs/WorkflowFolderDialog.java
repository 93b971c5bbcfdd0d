/*
 * Asks for a workflow folder in one text field, prefilled with the given value, and closes on OK
 * only when the text passes EditCheckUtils.containsInvalidFolderChars. okPressed runs
 * setFolderPath, which commits the fields, stores the text and sets isValid. On failure the
 * check's message is shown and the dialog stays open.
 */
package com.elvilix.workflow.ui.dialogs;

import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.ui.dialogs.OMDialog;
import com.elvilix.workflow.core.models.EditCheckUtils;

import org.eclipse.swt.widgets.Shell;

public class WorkflowFolderDialog extends OMDialog
{
	private String folderPath;
	private boolean isValid;
	
	public WorkflowFolderDialog(Shell shell, String title, String description, String value)
	{
		super(shell,description);
		this.setTitle(title);
		this.addTextField("Workflow Folder", value, false, 100);
	}
	
	private void setFolderPath()
	{		
		this.commitValues();
		
		this.folderPath = this.getStringValue("Workflow Folder");
		
		//validation
		setValid();
		// isValid is set to true before each check, so a corrected entry can close the dialog
		// after a rejected one.
		try {
			EditCheckUtils.containsInvalidFolderChars(this, "Build Dir", folderPath);
		} catch (EditCheckException e) {
			setValid(false);
			this.setErrorMessage("ERROR: " + e.getMessage());
			return;
		}
	}
	
	public String getFolderPath()
	{
		return this.folderPath;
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
		setFolderPath();
		
		if(isValid())
		{
			super.okPressed();
		}
		
		this.commitValues();
	}
}
