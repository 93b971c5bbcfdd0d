package com.elvilix.workflow.ui.dialogs;

import com.elvilix.core.ui.dialogs.OMDialog;

import org.eclipse.swt.widgets.Shell;

/**
 * Multi-select list of pools; the selection is available only after OK.
 */
public class AddMachineDialog extends OMDialog {

    public static final String MACHINES_LBL = "Select the Pool to assign to the Workflow:";

    private String[] machines;

    /**
     * Display a list of machines available for a workflow
     */
    public AddMachineDialog(Shell shell, String[] machines) {
        super(shell, "Assign Pool To Workflow");
        addList(MACHINES_LBL, machines, "", false, true, 175, 150);
    }

    /**
     * Return the machine names selected in the dialog
     */
    public String[] getMachineNames() {
        // Stays null until OK is pressed, so a cancelled dialog returns null.
        return machines;
    }

    private void setMachine() {
        machines = (String[])getMultiSelectValue(MACHINES_LBL);
    }
    
    @Override
    protected void okPressed() {
        super.okPressed();
        setMachine();
    }
}
