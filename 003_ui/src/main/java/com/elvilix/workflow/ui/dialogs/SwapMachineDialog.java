package com.elvilix.workflow.ui.dialogs;

import com.elvilix.core.ui.dialogs.OMDialog;

import org.eclipse.swt.widgets.Shell;

/**
 * This <code>OMDialog</code> will allow the user to choose the name of a Machine
 * on the Workflow to replace the currently selected Machine with.
 * 
 *
 */
public class SwapMachineDialog extends OMDialog
{
	/**
	 * Label for the list of Machines.
	 */
	public static final String MACHINES_LBL = "Select the replacement machine:";
	
	/**
	 * Used to store the Machine names once the 'OK' button 
	 * has been pressed.
	 */
	private String[] machines = null;
	
	/**
	 * Constructs a new SwapMachineDialog.
	 * 
	 * @param shell the parent dialog
	 * @param availableMachines the list of Machine names that the user can 
	 * choose from.
	 */
	public SwapMachineDialog(Shell shell, String[] availableMachines)
	{
		super(shell, "Swap Machine On Workflow");
		// The true argument goes with the multi-select read in setMachine. Passing false for
		// allowEmpty requires at least one machine to be chosen.
		this.addList(MACHINES_LBL, availableMachines, "", false, 
				true, 175, 150);
	}

	/**
	 * @return the replacement machines that the user selected.
	 */
	public String[] getMachineNames()
	{
		// Null until OK is pressed.
		return machines;
	}
	
	/**
	 * If 'OK' has been pressed then the generated object is set. 
	 */
	private void setMachine()
	{
		// Read after the base OK handling. The cast assumes the multi-select value is a String
		// array.
		machines = (String[]) this.getMultiSelectValue(MACHINES_LBL);
	}
	
	/**
	 * If 'OK' has been pressed then the generated object is set. 
	 */
	protected void okPressed()
	{
		super.okPressed();
		
		setMachine();
	}
}
