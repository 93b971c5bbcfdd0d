/*
 * Prompts for the default output directory used by "My Computer" workflow runs and stores the
 * chosen path in the plug-in preference store under "default_out_dir". When the action was built
 * with a workflow, it then runs that workflow through ExecuteWorkflowAction. The execute flag is
 * fixed in the constructor, so only a workflow passed at construction time triggers a run; a later
 * setInput changes the input but not whether a run follows.
 */
package com.elvilix.workflow.ui.actions;

import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.actions.AbstractInputActionDelegate;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.Activator;
import com.elvilix.workflow.ui.dialogs.OutputDirectoryDialog;

import org.eclipse.jface.window.Window;

public class SetOutputDirectoryAction extends AbstractInputActionDelegate {
    public static final String ID = "com.elvilix.workflow.action.setOutputDirectory";

    private static String TITLE = "Default Output Directory:";
    private static String DESCRIPTION = "The local, \"My Computer\", Machine does not have an output directory defined. Please set your default output directory preference which will be used in \"My Computer\" Workflow executions. You can adjust the default output directory at any time through the preferences pane.";
    
    private TaskListWrapper tlWrapper;
    /**
     * True only when the constructor received a non-null workflow; it decides whether doAction
     * runs that workflow after the directory is saved.
     */
    private boolean execute;
    
    public SetOutputDirectoryAction() {
        this(null);
    }
    
    public SetOutputDirectoryAction(TaskListWrapper tlWrapper) {
        this.input = tlWrapper;
        if (tlWrapper != null) {
            execute = true;
        } else {
            execute = false;
        }
    }
    
    @Override
    protected boolean validateInputType() {
        if (input==null) return false;
        if (input instanceof TaskListWrapper) return true;
        return false;
    }

    @Override
    protected void doAction() {
        OutputDirectoryDialog outDirDialog = new OutputDirectoryDialog(UIUtils.getActiveWorkbenchShell(), TITLE, DESCRIPTION);
        int rc = outDirDialog.open();
        // Cancelling the dialog leaves the preference untouched and skips the run, so this action
        // starts no workflow without first storing a directory.
        if (rc == Window.OK) {
            Activator.getInstance().getPreferenceStore().setValue("default_out_dir", outDirDialog.getOutputDir());
            
            if (execute) {
                ExecuteWorkflowAction executeAction = new ExecuteWorkflowAction((TaskListWrapper)input);
                executeAction.run();
            }
        }
    }

	/**
	 * @param input the input to set
	 */
	public void setInput(TaskListWrapper input) {
		this.input = input;
	}

}
