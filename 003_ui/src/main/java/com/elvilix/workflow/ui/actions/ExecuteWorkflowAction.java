package com.elvilix.workflow.ui.actions;

import com.elvilix.core.SessionManager;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.actions.AbstractInputActionDelegate;
import com.elvilix.generated.BuildMachine;
import com.elvilix.generated.MachineInfo;
import com.elvilix.generated.Task;
import com.elvilix.generated.TaskList;
import com.elvilix.integration.BuildJobAdapter;
import com.elvilix.integration.ServerInterfaceException;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.WorkflowExecutionManager;
import com.elvilix.workflow.core.events.IWorkflowEvent;
import com.elvilix.workflow.core.models.MachineInfoWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.Activator;
import com.elvilix.workflow.ui.dialogs.UndefinedBuildDirMacrosDialog;

import java.util.Hashtable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Display;

/**
 * This class is an action that will execute the workflow on the selected machine
 * or on the root of the workflow.
 * 
 *
 */
public class ExecuteWorkflowAction extends AbstractInputActionDelegate implements IWorkflowConstants {
	/**
	 * The id of this action
	 */
	public static final String ID = "com.elvilix.workflow.ui.actions.executeWorkflow"; //$NON-NLS-1$
	
	/**
	 * Holds the last server error message so the error dialog, which runs later on the UI thread,
	 * can still read it after executeTaskList has returned.
	 */
	private String ErrMsg = ""; //$NON-NLS-1$
	/**
	 * The machine that is being executed. This is null if the whole workflow is being executed.
	 */
	private MachineInfoWrapper machineToExecute;
	/**
	 * Set only by executeMachine when the server call fails. The job-done listener reads it to
	 * show the error dialog, and executeMachine clears it at the start of each run.
	 */
	private ServerInterfaceException global_sie = null;
	/**
	 * When false, the "launched" dialog is suppressed. It is cleared when the output-directory
	 * dialog is shown or the macro dialog is cancelled, and reset to true at the start of each job
	 * run.
	 */
	protected boolean LaunchMsg = true;
	
	/**
	 * Default constructor.
	 */
	public ExecuteWorkflowAction() {
		super();
	}
	
	/**
	 * Constructor for when the whole workflow is being executed.
	 * 
	 * @param input the TaskListWrapper input.
	 */
	public ExecuteWorkflowAction(TaskListWrapper input) {
		super();
		this.input = input;
		this.machineToExecute = null;
	}
	
	/**
	 * Constructor for when executing the given machine in the given TaskListWrapper.
	 * 
	 * @param input the TaskListWrapper which contains the machine.
	 * @param machineInfoWrapper the given machine to execute.
	 */
	public ExecuteWorkflowAction(TaskListWrapper input, MachineInfoWrapper machineInfoWrapper) {
		super();
		this.input = input;
		this.machineToExecute = machineInfoWrapper;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param viewer the view in which this action was executed
	 */
	public ExecuteWorkflowAction(StructuredViewer viewer) {
		super(viewer);
	}
	
	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.actions.AbstractInputActionDelegate#validateInputType()
	 */
	protected boolean validateInputType() {
		if (this.input == null) { return false; }

		if (this.input instanceof TaskListWrapper) { return true; }
		
		return false;
	}

	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.actions.AbstractInputActionDelegate#doAction()
	 */
	protected void doAction() {
		// Connects and refreshes the wrapper on the calling thread before the job is scheduled, so
		// the job works on the refreshed task list.
		WorkflowDataManager.getInstance().connectToBuildManagerServer();
		TaskListWrapper tlWrapper = (TaskListWrapper)(this.input);
		tlWrapper.refreshKBSObject();
		
		// The job runs off the UI thread, so every dialog it opens has to go through Display
		// syncExec or asyncExec.
		final Job job = new Job("Execute Workflow") {
			public IStatus run(IProgressMonitor monitor) {
				LaunchMsg = true;
				IStatus status;
				if (machineToExecute == null) {
					status = executeTaskList(tlWrapper);
				} else {
					status = executeMachine(tlWrapper, machineToExecute);
				}
				
				if (input instanceof MachineInfoWrapper) {
					MachineInfo mi = ((MachineInfoWrapper)input).getMachineInfo();
					tlWrapper.editCheckUndefinedMacroInBuildDirHash(mi.getMachineName());
				}
				// The launch dialog appears only for an OK status. syncExec holds the job until
				// the user closes the dialog.
				if (LaunchMsg && status.isOK()) {
					Display.getDefault().syncExec(new Runnable() {
						public void run() {					
							MessageDialog.openInformation(getWindow().getShell(), "Workflow Execution", "Your Workflow has been launched."); //$NON-NLS-1$ //$NON-NLS-2$
						}
					});
				}
				return status;
			}			
		};
		// A system job is not shown in the progress UI by default.
		job.setSystem(true);
		job.schedule();
		
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				// Only executeMachine sets global_sie, so this dialog appears only for machine
				// runs; executeTaskList opens its own error dialog. The value is copied into a
				// final local for the runnable.
				final ServerInterfaceException sie = global_sie;
				// Identity comparison: every failure path in this class returns the shared
				// CANCEL_STATUS constant.
				if (job.getResult() == Status.CANCEL_STATUS && sie != null) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							MessageDialog.openError(getWindow().getShell(), 
									"Execute Workflow Error: " + tlWrapper.getName(), //$NON-NLS-1$
									sie.getMessage());
						}
					});
				}
			}
		});
	}
	
	/**
	 * Executes the given TaskListWrapper through the session's BuildJobAdapter.
	 * 
	 * @param tlWrapper the given TaskListWrapper.
	 * @return the status of the execution.
	 */
	private IStatus executeTaskList(TaskListWrapper tlWrapper) {
		String outDir = null;
		// Only edit-check type 1 is handled, by falling back to the default_out_dir preference.
		// Any other type is ignored and execution continues.
		try { tlWrapper.editCheckForExecute(); } 
		catch (EditCheckException ece) {
			if (ece.getType() == 1)
			{
				boolean checkDir = Activator.getInstance().getPreferenceStore().contains("default_out_dir"); //$NON-NLS-1$
				// With no stored output directory, the directory action is opened on the UI thread
				// and this run is cancelled, so the user has to launch again.
				if (!checkDir)
				{
					LaunchMsg = false;
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							SetOutputDirectoryAction setOutDir = new SetOutputDirectoryAction(tlWrapper);
							setOutDir.run();					
						}
					});
					return Status.CANCEL_STATUS;
				}
				outDir = Activator.getInstance().getPreferenceStore().getString("default_out_dir"); //$NON-NLS-1$
			}
		}
		// Macros are resolved only after the edit check. A null result means there is no task list
		// or the user cancelled the dialog.
		TaskList executeTaskList = resolveUndefindedMacros(tlWrapper, null);
		if (executeTaskList == null) {
			return Status.CANCEL_STATUS;
		} else {	
			BuildJobAdapter bja = SessionManager.getSession().getBuildJobAdapter();
			try {
				// The local build dir is overridden only when the preference supplied the value.
				if (outDir != null) { bja.setLocalBuildDir(outDir); }
				bja.setAutoLogFlags(true);
				bja.ExecuteBuildJob(executeTaskList, false,false,null);
				// Date and build number are copied from the adapter before the event fires, so
				// listeners see the new values.
				tlWrapper.setLastExecuteDate(bja.getLastLogDate());
				tlWrapper.setLastBuildNumber(bja.getLastBuildNumber());
				WorkflowExecutionManager.getInstance().fireWorkflowExecutedEvent(tlWrapper, IWorkflowEvent.EXECUTE_WORKFLOW, bja.getLastLogDate());
			} catch (ServerInterfaceException sie) {
				Activator.log("Error Executing Workflow: An error occurred while attempting to execute the Workflow, " + input.getName() + ": " + sie.getMessage(), Status.ERROR, sie); //$NON-NLS-1$ //$NON-NLS-2$
				// The message is copied into a field because the runnable below runs after this
				// method has returned.
				ErrMsg = sie.getMessage();
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {					
						MessageDialog.openError(getWindow().getShell(), "Execute Workflow Error", //$NON-NLS-1$
								"An error occurred while attempting to execute the Workflow, " + input.getName() +  //$NON-NLS-1$
								": " + ErrMsg); //$NON-NLS-1$
					}
				});
				return Status.CANCEL_STATUS;	
			}
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Executes the given machine of the given TaskListWrapper through the session's BuildJobAdapter.
	 * 
	 * @param tlWrapper the workflow to execute.
	 * @param miWrapper the machine to execute from the workflow.
	 * @return the status of the execution.
	 */
	private IStatus executeMachine(TaskListWrapper tlWrapper, MachineInfoWrapper miWrapper) {
		String outDir = null;
		// Clears any exception left from an earlier run, so the done listener does not report a
		// stale error.
		global_sie=null;
		try { tlWrapper.editCheckForExecute(); } 
		catch (EditCheckException ece) {
			// Same output-directory fallback as in executeTaskList.
			if (ece.getType() == 1)
			{
				boolean checkDir = Activator.getInstance().getPreferenceStore().contains("default_out_dir"); //$NON-NLS-1$
				if (!checkDir)
				{
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							SetOutputDirectoryAction setOutDir = new SetOutputDirectoryAction(tlWrapper);
							setOutDir.run();					
						}
					});
					return Status.CANCEL_STATUS;
				}
				outDir = Activator.getInstance().getPreferenceStore().getString("default_out_dir"); //$NON-NLS-1$
			}
		}
		String machineName = miWrapper.getName();
		BuildMachine bm = miWrapper.getBuildMachine();
		MachineInfo mi = miWrapper.getMachineInfo();
		// Tasks are looked up by the MachineInfo machine name, while macros are resolved with the
		// wrapper name.
		Task[] machineTasks = tlWrapper.getTaskList().getSortedChildActivities(mi.getMachineName());
		// A null or empty task array is logged and cancelled without any dialog, because
		// global_sie stays null.
		if (machineTasks != null && machineTasks.length > 0) {
			TaskList executeTaskList = resolveUndefindedMacros(tlWrapper, machineName);
			if (executeTaskList == null) {
				return Status.CANCEL_STATUS;
			} else {
				try {
					BuildJobAdapter bja = SessionManager.getSession().getBuildJobAdapter();
					if (outDir != null) { bja.setLocalBuildDir(outDir); }
					bja.ExecuteMachineTasks(machineTasks, executeTaskList, bm, mi, bja.getDateForLog(), false, null);
					tlWrapper.setLastExecuteDate(bja.getLastLogDate());
					WorkflowExecutionManager.getInstance().fireWorkflowExecutedEvent(miWrapper, IWorkflowEvent.EXECUTE_WORKFLOW_MACHINE, bja.getLastLogDate());
				} catch (ServerInterfaceException sie) {
					Activator.log("Error Executing Workflow: An error occurred while attempting to execute the Machine, " + miWrapper.getName() //$NON-NLS-1$
						+ ", in the Workflow, " + input.getName() + ": " + sie.getMessage(), Status.ERROR, sie); //$NON-NLS-1$ //$NON-NLS-2$
					// Stored for the job-done listener, which shows it on the UI thread.
					global_sie = sie;
					return Status.CANCEL_STATUS;
				}
			}
			return Status.OK_STATUS;
		} else {
			Activator.log("Error Executing Workflow: No Activities defined to run on " + mi.getMachineName() + ".",Status.ERROR); //$NON-NLS-1$ //$NON-NLS-2$
			return Status.CANCEL_STATUS;
		}
	}
	
	/**
	 * Method to resolve undefined macros in the given TaskListWrapper.
	 * This will pop up an input dialog for the user to input definitions for
	 * undefined Macros.
	 * 
	 * @param tlWrapper the given TaskListWrapper.
	 * @param machineName if executing a machine, this will be the machine's name, otherwise it's null.
	 * @return the TaskList, or null if there is none or the dialog was cancelled.
	 */
	private TaskList resolveUndefindedMacros(TaskListWrapper tlWrapper, String machineName) {
		if (tlWrapper != null && tlWrapper.getTaskList() != null) {
			// The result maps machine names to their undefined macros. A null machineName checks
			// the whole workflow.
			Hashtable machineNameToUndefined = tlWrapper.editCheckUndefinedMacros(machineName);
			TaskList resolvedTaskList = tlWrapper.getTaskList();
			if (machineNameToUndefined != null && machineNameToUndefined.size() > 0) {
				final UndefinedBuildDirMacrosDialog dialog = new UndefinedBuildDirMacrosDialog(
					UIUtils.getActiveWorkbenchShell(),
					"One or more parameters in the Workflow that you are attempting to execute contain " + //$NON-NLS-1$
					"Macro references that do not have associated values. " +  //$NON-NLS-1$
					"Please define values for all of the following macros:", //$NON-NLS-1$
					tlWrapper, machineNameToUndefined, false
				);
				// syncExec blocks the job until the dialog closes, so the return code is set when
				// it is read below.
				Display.getDefault().syncExec(new Runnable() {
				    public void run() {
				    	dialog.open();
				    }
				});
				if (dialog.getReturnCode() == Dialog.CANCEL) {
					// Cancelling suppresses the launch message and aborts execution.
					LaunchMsg = false;
					return null;
				} else {
					resolvedTaskList = dialog.getResolvedTaskList();
				}
			}
			// With no undefined macros, the wrapper's own task list is returned unchanged.
			return resolvedTaskList;
		}
		return null;
	}
	
}
