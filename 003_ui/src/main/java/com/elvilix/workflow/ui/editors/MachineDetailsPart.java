/*
 * Builds the details form for a selected MachineInfoWrapper, which is a server pool. The form has
 * a read-only pool name entry, a build directory entry with a browse button, an execute button, a
 * link to the last workflow log and an environment-variable section. selectionChanged stores the
 * selected wrapper in input and calls update, which copies the wrapper's values into the entries
 * through setAll. User edits go back through the commit methods, which call the wrapper setters
 * and record each entry as valid or invalid with addError and removeError. The listener and
 * registration methods read fields that fillBody creates, so they work only after fillBody has
 * run.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.SessionManager;
import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.ui.OMFormToolkit;
import com.elvilix.core.ui.controls.FormEntry;
import com.elvilix.core.ui.controls.FormEntryAdapter;
import com.elvilix.core.ui.controls.OMLabel;
import com.elvilix.core.ui.editors.FormUtils;
import com.elvilix.core.ui.editors.OMDetailsPart;
import com.elvilix.reports.core.ReportsDataManager;
import com.elvilix.reports.core.models.LogWrapper;
import com.elvilix.reports.ui.actions.LaunchReportAction;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.models.MachineInfoWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.Activator;
import com.elvilix.workflow.ui.WorkflowMessages;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;

/**
 * Details part for editing a server pool.
 */

public class MachineDetailsPart extends OMDetailsPart implements IWorkflowConstants {

	/**
	 * The wrapper currently shown, set only by selectionChanged; it stays null until a single
	 * MachineInfoWrapper is selected, and update, the set and commit methods and showLogView all
	 * read it.
	 */
	private MachineInfoWrapper input;
	/**
	 * Created on the first log request and reused for every later one.
	 */
	private LaunchReportAction launchReportAction;
	private ReportsDataManager reportsDataManager;

	FormEntry buildDirFE;
	FormEntry machineNameFE;
	Button executeBT;

	OMLabel workflowLogsLBL;
	
	EnvVarSection envVarSection;

	/**
	 * Constructor for MachineDetailsPart.
	 */
	public MachineDetailsPart() {
		super(1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elvilix.core.ui.editors.OMDetailsPart#fillBody(org.eclipse.ui.forms.IManagedForm, com.elvilix.core.ui.OMFormToolkit,
	 *      org.eclipse.swt.widgets.Composite)
	 */
	protected void fillBody(IManagedForm managedForm, OMFormToolkit toolkit, Composite parent) {
		// The section and the layout both use three columns, matching the span of 3 given to the
		// spacers, the button composite and the log link.
		Composite client = FormUtils.createSection(managedForm, toolkit, parent, "Pool Details", "This is where you edit pool information.", 3);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.verticalSpacing = 1;
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		client.setLayout(layout);

		// spacer
		FormUtils.createSpacer(toolkit, client, 3);

		// pool name
		machineNameFE = FormUtils.createFormEntry(client, toolkit, "Pool Name:", false);
		// Only the wrapper sets this value, through setMachineName; the user cannot type into it.
		machineNameFE.setEditable(false);

		// build dir
		buildDirFE = FormUtils.createFormEntryWithButton(client, toolkit, "Server Pool Workflow Directory:", false, "Browse...");

		// execute button
		Composite executeBtComp = FormUtils.createComposite(client, toolkit, 1, 3, true);
		executeBT = FormUtils.createButton(toolkit, executeBtComp, "Execute...", SWT.PUSH, 1);
		GridData gd = new GridData();
		executeBT.setLayoutData(gd);

		FormUtils.createSpacer(toolkit, client, 3);

		// workflow logs link
		workflowLogsLBL = FormUtils.createOMLabel(client, toolkit, 3, false, true);
		workflowLogsLBL.setText("View last Workflow log for this pool...");

		// Created on parent rather than client, so the environment section sits outside the pool
		// details section.
		Composite envComp = FormUtils.createComposite(parent, toolkit, 1, 1, true);

		envVarSection = new EnvVarSection(WorkflowMessages.ENVVAR_CONFIG_MACH_ENV, WorkflowMessages.ENVVAR_CONFIG_MACH_ENV_DESC,
				managedForm, toolkit, envComp);
		envVarSection.expandSection(false);

	}

	/**
	 * Button controls are registered only when the entry has one, because createFormEntry may
	 * build an entry without a button.
	 */
	protected void registerControls() {
		registerControl(executeBT);
		registerControl(buildDirFE.getText());
		if (buildDirFE.getButton() != null) {
			registerControl(buildDirFE.getButton());
		}
		registerControl(machineNameFE.getText());
		if (machineNameFE.getButton() != null) {
			registerControl(machineNameFE.getButton());
		}
	}

	protected void unregisterControls() {
		unregisterControl(executeBT);
		unregisterControl(buildDirFE.getText());
		if (buildDirFE.getButton() != null) {
			unregisterControl(buildDirFE.getButton());
		}
		unregisterControl(machineNameFE.getText());
		if (machineNameFE.getButton() != null) {
			unregisterControl(machineNameFE.getButton());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elvilix.core.ui.editors.OMDetailsPart#initListeners()
	 */
	protected void initListeners() {
		// pool name
		machineNameFE.setFormEntryListener(new FormEntryAdapter(this) {
			public void textValueChanged(FormEntry entry) {
				// Every text change commits straight to the wrapper; the form keeps no pending
				// copy.
				commitMachineName();
			}
		});

		// build dir
		buildDirFE.setFormEntryListener(new FormEntryAdapter(this) {
			public void textValueChanged(FormEntry entry) {
				commitBuildDir();
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see com.elvilix.core.ui.controls.FormEntryAdapter#browseButtonSelected(com.elvilix.core.ui.controls.FormEntry)
			 */
			public void browseButtonSelected(FormEntry entry) {
				DirectoryDialog dialog = new DirectoryDialog(getShell());
				// set the dialog texts
				dialog.setMessage("Select Directory");
				// The dialog starts in the current directory only when the value is not blank and
				// the path exists; otherwise it opens at its own default.
				String currentWorkingDir = buildDirFE.getValue();
				if (!currentWorkingDir.trim().equals("")) {
					File path = new File(currentWorkingDir);
					if (path.exists())
						dialog.setFilterPath(currentWorkingDir);
				}

				// open returns null on cancel, so the entry and the wrapper stay unchanged.
				String selectedDirectory = dialog.open();
				if (selectedDirectory != null) {
					buildDirFE.setValue(selectedDirectory);
					// After setting the value programmatically, the code commits explicitly so the
					// chosen directory reaches the wrapper.
					commitBuildDir();
				}
			}
		});

		// execute button
		executeBT.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent e) {
				// The page's editor is cast to WorkflowEditor so that execution can be delegated
				// to it.
				WorkflowEditor editor = (WorkflowEditor) getPage().getEditor();
				editor.doExecute();

				// Refreshes the form from the wrapper after execution, so the entries show any
				// values the execution changed.
				update();

			}
		});

		// workflow logs
		workflowLogsLBL.addHyperlinkListener(new IHyperlinkListener() {

			public void linkActivated(HyperlinkEvent event) {
				showLogView();
			}

			public void linkEntered(HyperlinkEvent event) {
			}

			public void linkExited(HyperlinkEvent event) {
			}

		});

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elvilix.core.ui.editors.OMDetailsPart#castEditorInput(org.eclipse.ui.IEditorInput)
	 */
	protected void castEditorInput(IEditorInput input) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elvilix.core.ui.editors.OMDetailsPart#update()
	 */
	protected void update() {
		// update can arrive before fillBody has created the controls, so it does nothing until the
		// part is initialized.
		if (!isInitialized()) {
			return;
		}

		if (input != null) {
			setAll(false);
			envVarSection.update(input);
			if (input instanceof MachineInfoWrapper) {
				MachineInfoWrapper thisMIW = input;
				// Browse is enabled only for the pool named exactly "My Computer", and only when
				// the page can write its input; any other pool name disables it.
				if (thisMIW.getName().equals("My Computer")) {
					if (buildDirFE.getButton() != null) {
						buildDirFE.getButton().setEnabled(getPage().canWriteToInput());
					}
				} else {
					if (buildDirFE.getButton() != null) {
						buildDirFE.getButton().setEnabled(false);
					}
				}
			}
		} else {
			// When nothing is selected, both entries are cleared and browsing is disabled.
			machineNameFE.setValue("", true);
			buildDirFE.setValue("", true);
			if (buildDirFE.getButton() != null) {
				buildDirFE.getButton().setEnabled(false);
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elvilix.core.ui.editors.OMDetailsPart#setAll(boolean)
	 */
	public void setAll(boolean onSave) {
		setMachineName();
		setBuildDir();
	}

	private void setMachineName() {
		try {
			// getMachineName(true) can throw EditCheckException. In that case the raw name from
			// the machine info is shown instead, and the entry is marked invalid with the
			// exception's message.
			machineNameFE.setValue(this.input.getMachineName(true), true);
			machineNameFE.setValid();
			removeError(machineNameFE);
		} catch (EditCheckException ece) {
			machineNameFE.setValue(input.getMachineInfo().getMachineName(), true);
			machineNameFE.setInvalid(ece.getMessage());
			addError(machineNameFE, ece.getMessage());
		}
	}

	private void setBuildDir() {
		try {
			String defaultOutDir = "";
			
			// The preference is read only when the store contains it; otherwise an empty default
			// is passed to getBuildDir.
			if (Activator.getInstance().getPreferenceStore().contains("default_out_dir")){
				defaultOutDir = Activator.getInstance().getPreferenceStore().getString("default_out_dir");
			}
			
			buildDirFE.setValue(this.input.getBuildDir(true,defaultOutDir), true);
			buildDirFE.setValid();
			removeError(buildDirFE);
		} catch (EditCheckException ece) {
			// On a failed check, the initial build directory from the machine info is shown beside
			// the error.
			buildDirFE.setValue(input.getMachineInfo().getInitialBuildDirectory(), true);
			buildDirFE.setInvalid(ece.getMessage());
			addError(buildDirFE, ece.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.forms.AbstractFormPart#commit(boolean)
	 */
	public void commit(boolean onSave) {
		// Entry values are written into the wrapper before the base class finishes the commit.
		if (isInitialized()) {
			commitMachineName();
			commitBuildDir();
		}
		super.commit(onSave);
	}

	private void commitMachineName() {
		try {
			input.setMachineName(machineNameFE.getValue());

			machineNameFE.setValid();
			removeError(machineNameFE);
		} catch (EditCheckException ece) {
			machineNameFE.setInvalid(ece.getMessage());
			addError(machineNameFE, ece.getMessage());
		}
	}

	private void commitBuildDir() {
		try {
			// A null or blank directory is replaced by the "default_out_dir" preference before
			// committing; for example, "   " becomes the stored preference value.
			if (buildDirFE.getValue() == null || buildDirFE.getValue().trim().equals("")) {
				buildDirFE.setValue(Activator.getInstance().getPreferenceStore().getString("default_out_dir"));
			}
			buildDirFE.setValid();
			removeError(buildDirFE);

			// If setBuildDir throws, the catch below overrides the valid state set just above with
			// an invalid one.
			input.setBuildDir(buildDirFE.getValue());
			buildDirFE.setValid();
			removeError(buildDirFE);
		} catch (EditCheckException ece) {
			buildDirFE.setInvalid(ece.getMessage());
			addError(buildDirFE, ece.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.forms.IPartSelectionListener#selectionChanged(org.eclipse.ui.forms.IFormPart, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {
		// Only a selection of exactly one MachineInfoWrapper replaces input; any other selection
		// leaves the previous wrapper shown.
		IStructuredSelection ssel = (IStructuredSelection) selection;
		if (ssel.size() == 1 && ssel.getFirstElement() instanceof MachineInfoWrapper) {
			input = (MachineInfoWrapper) ssel.getFirstElement();
			update();
		}
	}

	public void modelChanged(IModelChangedEvent event) {

		event.getChangeProvider();

	}

	/**
	 * Scans the private or public log table, chosen by isPublicBuild, for the entry keyed by the
	 * workflow name. It keeps the lexicographically greatest log name containing "-" + MachineName
	 * + "-". For example, between "job-PC1-0002" and "job-PC1-0010" it returns the second, because
	 * '1' > '0' at the first differing character. "-PC1-" does not match "job-PC10-0001". It
	 * returns an empty string when the table is null or empty or when no name matches.
	 */
	private String getLastLogFileName(String WorkflowName, String MachineName, boolean isPublicBuild) throws DataException {

		String lastLogName = "";

		try {

			if (isPublicBuild == false) {

				Hashtable myLogs = SessionManager.getSession().getDataManager().getPrivateLogs(false);

				if (myLogs != null && myLogs.size() > 0) {

					Enumeration en = myLogs.keys();

					while (en.hasMoreElements()) {

						String jobName = (String) en.nextElement();

						if (jobName != null) {

							if (jobName.equals(WorkflowName)) {

								// Each table value is an array of log names; a null array is
								// skipped.
								String[] logNames = (String[]) myLogs.get(jobName);

								if (logNames == null)
									continue;

								for (int i = 0; i < logNames.length; i++) {

									if (logNames[i].indexOf("-" + MachineName + "-") >= 0) {

										if (logNames[i].compareTo(lastLogName) > 0)
											lastLogName = logNames[i];
									}
								}
							}
						}
					}

					return lastLogName;
				}
			} else {

				Hashtable publicLogs = SessionManager.getSession().getDataManager().getPublicLogs(false);

				if (publicLogs != null && publicLogs.size() > 0) {

					Enumeration en = publicLogs.keys();

					while (en.hasMoreElements()) {

						String jobName = (String) en.nextElement();

						if (jobName != null) {

							if (jobName.equals(WorkflowName)) {

								String[] logNames = (String[]) publicLogs.get(jobName);

								if (logNames == null)
									continue;

								for (int i = 0; i < logNames.length; i++) {

									if (logNames[i].indexOf("-" + MachineName + "-") >= 0) {

										if (logNames[i].compareTo(lastLogName) > 0)
											lastLogName = logNames[i];
									}
								}
							}
						}
					}

					return lastLogName;
				}

			}

		} catch (DataException e) {
			throw e;
		}

		return lastLogName;
	}

	private void showLogView() {

		try {

			// The machine's parent supplies the workflow name and the public or private flag that
			// are used for the lookup.
			TaskListWrapper tlW = (TaskListWrapper) input.getParent();

			String logFileName = getLastLogFileName(tlW.getName(), input.getMachineName(false), tlW.isPublicBuild(false));

			// An empty name means no log matched, so a message box is shown and no report is
			// launched.
			if (logFileName.length() == 0) {
				MessageBox messageBox = new MessageBox(getShell(), SWT.OK);
				messageBox.setMessage("No logs available for " + input.getMachineName(false));
				messageBox.setText("Log Detail");
				messageBox.open();
				return;
			}

			LogWrapper logW = new LogWrapper(null, logFileName, tlW.getName(), tlW.isPublicBuild(false));
			if (launchReportAction == null) {

				launchReportAction = new LaunchReportAction();

			}
			launchReportAction.setInput(logW);
			launchReportAction.run();

		} catch (Exception e) {
			// Any failure, including the parent cast and data access errors, is reported in an
			// error dialog that names the pool.
			MessageDialog.openError(getShell(), "Log Detail", "Could not open the log of " + input.getName() + ": " + e.getMessage());
		}

	}

}
