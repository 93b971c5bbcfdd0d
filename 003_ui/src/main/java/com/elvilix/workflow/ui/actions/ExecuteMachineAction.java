/*
 * Runs the activities of one machine of a Workflow in a background Job. The selected
 * MachineInfoWrapper's parent supplies the TaskListWrapper, whose task list gives that machine's
 * activities in sorted order. These activities are passed, with the build machine and machine
 * info, to the session's BuildJobAdapter. The Job returns a cancel status when there is no input,
 * the Workflow has errors, the machine has no activities, or its OS type is zOS. Dialogs from the
 * Job are run synchronously on the UI thread.
 */
package com.elvilix.workflow.ui.actions;

import com.elvilix.core.SessionManager;
import com.elvilix.core.ui.actions.AbstractInputActionDelegate;
import com.elvilix.generated.BuildMachine;
import com.elvilix.generated.MachineInfo;
import com.elvilix.generated.Task;
import com.elvilix.integration.BuildJobAdapter;
import com.elvilix.integration.ServerInterfaceException;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.MachineInfoWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Executes the Workflow activities of the selected machine in a background job.
 *
 * @see AbstractInputActionDelegate
 */
public class ExecuteMachineAction extends AbstractInputActionDelegate {
	public static final String ID = "com.elvilix.workflow.ui.actions.executeMachine";
	/**
	 * Set to true at the start of every Job run. The launch message is shown only if it is still
	 * true after execution.
	 */
	protected boolean LaunchMsg; 
	
	/**
	 * Accepts only a non-null MachineInfoWrapper.
	 */
	protected boolean validateInputType() {
		if (input == null) {
			return false;
		} else if (input instanceof MachineInfoWrapper) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Launches the sorted activities of the selected machine unless the
	 * Workflow has errors, the machine has no activities or runs zOS.
	 */
	protected void doAction() {
		// Requested on the calling thread before the Job is scheduled.
		WorkflowDataManager.getInstance().connectToBuildManagerServer();
		
		// Execute all in a Job thread
		Job job = new Job("Execute Workflow") {
			public IStatus run(IProgressMonitor monitor) {
				if (input == null) {
					return Status.CANCEL_STATUS;
				}
				
				LaunchMsg = true;
				
				// The parent of the selected machine is cast to TaskListWrapper. Its hasErrors
				// flag stops the run before any server call.
				TaskListWrapper taskListWrapper = (TaskListWrapper) input.getParent();
				
				if (taskListWrapper.hasErrors) {
					return Status.CANCEL_STATUS;
				}
				
				BuildJobAdapter buildJobAdapter = SessionManager.getSession().getBuildJobAdapter();
				
				BuildMachine buildMachine = ((MachineInfoWrapper) input).getBuildMachine();
				final MachineInfo machineInfo = ((MachineInfoWrapper) input).getMachineInfo();
				Task[] machineTasks = taskListWrapper.getTaskList().getSortedChildActivities(machineInfo.getMachineName());
				
				if (machineTasks != null && machineTasks.length > 0) {
					// zOS machines are not executed
					if (buildMachine.getOSType().compareToIgnoreCase("zOS") == 0) {
						return Status.CANCEL_STATUS;
					}
					
					((TaskListWrapper)input.getParent()).editCheckUndefinedMacroInBuildDirHash(machineInfo.getMachineName());
					
					// Runs just after the undefined-macro check for this machine. The adapter's
					// current log date and true are passed along with the tasks.
					try {
						buildJobAdapter.ExecuteMachineTasks(machineTasks, taskListWrapper.getTaskList(), buildMachine, machineInfo, buildJobAdapter.getDateForLog(), true, null);
					} catch (final ServerInterfaceException sie) {
						// SWT dialogs must open on the UI thread, so the error goes through
						// syncExec and the Job waits for it before returning cancel.
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								MessageDialog.openError(getWindow().getShell(), "Execute Workflow Error",
										"An error occurred while attempting to execute the Workflow, " + 
										input.getName() + " Activities on Machine: " +
										machineInfo.getMachineName() + ": " + sie.getMessage());
							}
						});
						return Status.CANCEL_STATUS;
					}
					
					
					if( LaunchMsg ) {
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								MessageDialog.openInformation( ExecuteMachineAction.this.getWindow().getShell(), "Workflow Execution", "Your Workflow has been launched.");
							}
						});
					}
					
				} else {
					return Status.CANCEL_STATUS;
				}
				// OK is returned only after a launch call that did not throw.
				return Status.OK_STATUS;
			}
		};
		
		job.schedule();
	}
	
	public void dispose() {

	}
}
