/*
 * Multi-page form editor for one TaskListWrapper workflow, with pages for history trends,
 * monitoring, activities, overview and CI. Setting the input starts a background load of adapters
 * from WorkflowDataManager. doSave and doExecute follow the same sequence: commit all pages,
 * validate them, record the workflow name in the user's workflow list, apply the default output
 * directory preference, then save or run. Saving also handles renaming a workflow that has reports
 * under its old name, and requires every build-directory macro to be defined when the workflow is
 * scheduled.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.privileges.EnablementFactory;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.editors.OMFormEditor;
import com.elvilix.reports.core.ReportsDataManager;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.MachineInfoWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.Activator;
import com.elvilix.workflow.ui.WorkflowMessages;
import com.elvilix.workflow.ui.actions.ExecuteWorkflowAction;
import com.elvilix.workflow.ui.dialogs.UndefinedBuildDirMacrosDialog;
import com.elvilix.workflow.ui.filters.WorkflowGlobalFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;

public class WorkflowEditor extends OMFormEditor
{
	public static final String ID = "com.elvilix.workflow.ui.WorkflowEditor";

	/**
	 * Set by castEditorInput; every save and execute path reads and updates it.
	 */
	TaskListWrapper taskListW;


	protected IEditorInput unmarshallTgtFile(String filename)
	{
		return null;
	}


	protected void castEditorInput(IEditorInput input)
	{
		Assert.isTrue(input instanceof TaskListWrapper,
				WorkflowMessages.workflow_editor_input_error);
		taskListW = (TaskListWrapper) input;

		// Adapters load on a separate thread so opening the editor does not wait for them; a
		// DataException there is discarded and the editor opens anyway.
		new Thread()
		{
			@Override
			public void run()
			{
		        try
		        {
		            WorkflowDataManager.getInstance().getAdapters(true);
		        } catch(DataException e)
		        {

		        }
			}
		}.start();
	}


	protected void setEditorTitle(boolean readOnly)
	{
		if (taskListW != null)
		{
			// The suffix is appended with no space, so "Nightly" becomes "Nightly(Read-only)"; a
			// null input leaves the title unchanged.
			if (readOnly)
				setPartName(taskListW.getName() + "(Read-only)");
			else
				setPartName(taskListW.getName());
		}
	}

	protected void addPages()
	{
		try
		{
			// Page order fixes the indices: 0 history trends, 1 monitor, 2 activities, 3 overview,
			// 4 CI. If one addPage throws, the pages after it are not added and the error is
			// logged.
			addPage(new HistoryTrendsPage(this));
			addPage(new MonitorPage(this));
			addPage(new ActivitiesPage(this));
			addPage(new WorkflowOverviewPage(this));
			addPage(new CIPage(this));
		} catch (PartInitException e)
		{
			Activator.log(
				WorkflowMessages.WorkflowEditor_INIT_EXCEPTION,
				IStatus.ERROR,
				e);
		}
	}

	public void set2ConfigurationPage()
	{
		// Index 3 is the WorkflowOverviewPage, given the order set in addPages.
		setActivePage(3);
	}

	@Override
	public void modelChanged(IModelChangedEvent e)
	{
		if( isDisposed() )
			return;
		super.modelChanged(e);
	}

	public void doExecute()
	{
		doExecute(null);
	}

	public void doExecute(MachineInfoWrapper miWrapper)
	{
		// Pages must commit their edits before validation so the checks see current values.
		commitFormPages(true);
		if (!validateFormPages(true))
		{
			// Failed validation marks the input as having errors, shows the first invalid page and
			// runs nothing.
			taskListW.hasErrors = true;
			setActivePage(getFirstInvalidPage());
			DisplaySaveErrors(WorkflowMessages.WorkflowEditor_EXECUTE_ERROR);
			return;
		}
		try
		{
			WorkflowDataManager wdm = WorkflowDataManager.getInstance();
			String[] myWF = wdm.getMyWorkflows(false);
			// Adds this workflow's name only if it is absent: [A, B] plus C gives [A, B, C], while
			// B leaves the list unchanged. A DataException here is ignored, so execution still
			// proceeds.
			ArrayList<String> l = new ArrayList<String>(Arrays.asList(myWF));
			if(!l.contains(taskListW.getName(false)))
			{
				l.add(taskListW.getName(false));
			}
			myWF = new String[l.size()];
			l.toArray(myWF);
			wdm.setMyWorkflows(myWF);
			WorkflowGlobalFilter.getInstance().refresh();
		} catch (DataException e1) {;}

		try
		{
			String defaultOutDir = "";
			// Falls back to an empty string when the preference is unset.
			if(Activator.getInstance().getPreferenceStore().contains("default_out_dir"))
        	{
        		defaultOutDir = Activator.getInstance().getPreferenceStore().getString("default_out_dir");
        	}

			taskListW.defaultBuildDir = defaultOutDir;

			// A workflow already stored on the server is refreshed before running, and an unstored
			// one is saved first; if that save throws, the action does not run.
			if(taskListW.isTaskListSavedOnServer())
			{
				taskListW.refreshKBSObject();
    	        ExecuteWorkflowAction executeAction = new ExecuteWorkflowAction(taskListW, miWrapper);
    	        executeAction.run();
			}
			else
			{
			  taskListW.doSave();
			  ExecuteWorkflowAction executeAction = new ExecuteWorkflowAction(taskListW, miWrapper);
			  executeAction.run();
			}
		} catch (EditCheckException ece)
		{
			// Shows the object that failed the edit check before reporting the error.
			revealInputObject(ece.getFailedObject());
			DisplaySaveErrors(WorkflowMessages.WorkflowEditor_EXECUTE_ERROR, ece);
		} catch (DataException de)
		{
			Activator.log(WorkflowMessages.WorkflowEditor_EXECUTE_ERROR_MSG, IStatus.WARNING, de);
			MessageDialog.openError(getSite().getShell(), WorkflowMessages.WorkflowEditor_EXECUTE_ERROR, WorkflowMessages.WorkflowEditor_EXECUTE_ERROR_MSG + "\n" + de.getMessage());
		}

	}

	public void doSave(IProgressMonitor monitor)
	{
		commitFormPages(true);
		if (!validateFormPages(true))
		{
			taskListW.hasErrors = true;
			setActivePage(getFirstInvalidPage());
			DisplaySaveErrors();
		}
		else
		{
			try
			{
				WorkflowDataManager wdm = WorkflowDataManager.getInstance();

				String[] myWF = wdm.getMyWorkflows(false);
				ArrayList<String> l = new ArrayList<String>(Arrays.asList(myWF));
				if(!l.contains(taskListW.getName(false)))
				{
					l.add(taskListW.getName(false));
				}
				myWF = new String[l.size()];
				l.toArray(myWF);
				wdm.setMyWorkflows(myWF);
				WorkflowGlobalFilter.getInstance().refresh();
			} catch (DataException e1) {}

			try
			{
				final String originalName = this.taskListW.getOriginalName();
				final String workflowName = this.taskListW.getName(false);

				// Only renaming an existing, non-duplicate workflow that has reports under its old
				// name prompts the user. Yes deletes those reports, No keeps them and saves, and
				// Cancel restores the old name and abandons the save.
				if (!this.taskListW.isDuplicate() && !this.taskListW.isNewObject() && workflowName != null && !originalName.equals(workflowName))
				{
					ReportsDataManager rdm = ReportsDataManager.getInstance();
					if (rdm != null && rdm.hasReports(originalName))
					{
						int style = SWT.ICON_WARNING;
						style = style | SWT.YES | SWT.NO | SWT.CANCEL;

						final MessageBox mbArchiveLogs = new MessageBox(UIUtils.getActiveWorkbenchShell(), style);
						mbArchiveLogs.setMessage(NLS.bind(WorkflowMessages.WorkflowEditor_RENAME_LOG_MSG, originalName));

						final int val = mbArchiveLogs.open();

						switch (val)
						{
							case SWT.YES :
								//delete log
								ReportsDataManager.getInstance().deleteAllReportsWrappers(originalName);
								break;
							case SWT.CANCEL :
								//not saved
								taskListW.setName(originalName);
								return;
							default :
								break;
						}
					}
				}

				// A scheduled workflow cannot be saved while macros in its build directories are
				// undefined; if they stay unresolved, forceSaveNeeded is called and the save
				// stops.
				if(taskListW.getScheduleName(false) != null && !taskListW.getScheduleName(false).equals(""))
				{
					if(!resolveUndefindedMacros(taskListW, null))
					{
						forceSaveNeeded();
						return;
					}
				}

				String defaultOutDir = "";
				if(Activator.getInstance().getPreferenceStore().contains("default_out_dir"))
	        	{
	        		defaultOutDir = Activator.getInstance().getPreferenceStore().getString("default_out_dir");
	        	}
				taskListW.defaultBuildDir = defaultOutDir;
				taskListW.doSave();
				// The title is refreshed after saving and gains the read-only suffix when the user
				// cannot write this workflow.
				setEditorTitle(!EnablementFactory.canWrite(taskListW));
			}
			catch (EditCheckException ece)
			{
				revealInputObject(ece.getFailedObject());
				this.DisplaySaveErrors(WorkflowMessages.WorkflowEditor_SAVE_ERROR, ece);
			} catch (DataException de)
			{
				Activator.log(WorkflowMessages.WorkflowEditor_SAVE_ERROR_MSG, IStatus.WARNING, de);
				MessageDialog.openError(getSite().getShell(), WorkflowMessages.WorkflowEditor_SAVE_ERROR, WorkflowMessages.WorkflowEditor_SAVE_ERROR_MSG + "\n" + de.getMessage());
			}
		}

		// Reached after both a successful save and a failed validation, but not after a cancelled
		// rename or unresolved macros, which return early.
		MachineInfoWrapper[] miw = taskListW.getExecuteMachines();

		if(miw == null)
			return;

		for(int k=0;k<miw.length;k++)
		{
			try
			{
				// A case-insensitive match on the local machine name shows one notice and stops at
				// the first match; a machine whose name lookup throws is skipped.
				if(miw[k].getMachineName(false).equalsIgnoreCase("My Computer"))
				{
					MessageBox messageBox = new MessageBox(getEditorSite().getShell(), SWT.OK);
					messageBox.setMessage("When executing this Workflow from the Web Management Control Console, the Knowledge Base server will be used as the Local Machine.");
					messageBox.setText("Execution Notice");
					messageBox.open();
					return;
				}
			}catch(EditCheckException e) {}
		}

	}

	/**
	 * Returns true when nothing needs resolving or the dialog resolved it. Returns false for a
	 * missing wrapper or task list, a cancelled dialog, or a dialog with no resolved task list.
	 */
	private boolean resolveUndefindedMacros(final TaskListWrapper tlWrapper, final String machineName)
	{

		if(tlWrapper == null || tlWrapper.getTaskList() == null)
			return false;

		Hashtable machineNameToUndefined = tlWrapper.editCheckUndefinedMacroInBuildDirHash(machineName);

		if(machineNameToUndefined ==null || machineNameToUndefined.size() <= 0)
			return true;


		String message = "One or more parameters in the Workflow that you are attempting to save contain Macro references that do not have associated values. Because the Workflow is set to execute on a schedule all the macro references must be defined prior to saving:";

		final UndefinedBuildDirMacrosDialog dialog = new UndefinedBuildDirMacrosDialog(UIUtils.getActiveWorkbenchShell(), message, tlWrapper, machineNameToUndefined, true);

		// syncExec runs the dialog on the UI thread and waits for it, so the return code is set
		// before it is read below.
		Display.getDefault().syncExec(new Runnable()
   		{
    		public void run()
    		{
        		dialog.open();
    		}
		});

		if(dialog.getReturnCode() == IDialogConstants.CANCEL_ID)
		{
			return false;
		}
		if(dialog.getResolvedTaskList()==null)
		{
			return false;
		}

		return true;
	}



}
